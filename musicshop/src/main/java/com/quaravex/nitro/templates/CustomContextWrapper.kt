package com.quaravex.nitro.templates

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager

/**
 * A context wrapper that serves assets from its own resources.
 *
 * @param base The base context to wrap
 */
class CustomContextWrapper(base: Context) : ContextWrapper(base) {

    /**
     * Get the AssetManager from resources.
     */
    override fun getAssets(): AssetManager {
        // Assets are read through the resources' AssetManager instead of the base context's own.
        return getResources().assets
    }
}
