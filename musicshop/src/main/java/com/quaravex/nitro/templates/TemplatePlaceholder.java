/*
 * Declares an empty final class with no members or behavior.
 */
package com.quaravex.nitro.templates;

public final class TemplatePlaceholder {}
