/*
 * A section header cell that, on each setData, merges the hosting activity's root query parameters
 * into the supplied data map in place. It then makes the image view send clicks with that same
 * map.
 */
package com.quaravex.musicshop.templates

import android.content.Context
import android.util.AttributeSet
import com.quaravex.nitro.Library
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.templates.RenderableCellConstraintLayout

class RenderableCellSectionHeader(context: Context, attrs: AttributeSet?) : RenderableCellConstraintLayout(context, attrs) {

    override fun setData(data: HashMap<String, Any>?) {
        super.setData(data)
        // This runs after super.setData and changes the caller's map, so root parameters replace
        // any keys with the same name.
        addRootQueryParams(data)

        mImageView?.let {
            it.setOnClickListener { v ->
                Library.handleClick(context, v, "clickUrl", data);
            }
        }
    }

    private fun addRootQueryParams(params: HashMap<String, Any>?) {
        val context = context
        // Outside a RenderableActivity the data map is left unchanged.
        if (context !is RenderableActivity) {
            return
        }
        val queryParams = context.getRootQueryParams()
        if (queryParams != null && params != null) {
            params.putAll(queryParams)
        }
    }
}
