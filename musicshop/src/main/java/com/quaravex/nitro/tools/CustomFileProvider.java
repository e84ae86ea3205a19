/*
 * Subclasses FileProvider unchanged, giving the app a distinct provider class.
 */
package com.quaravex.nitro.tools;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {
}
