/*
 * A coordinator layout that first applies its section contents, then walks the substructure array
 * of its JSON. Each entry whose data.customProperties.type is header or body goes to the matching
 * frame layout, which stores the entry and renders it with this container's root structure name.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.Utils

class RenderableCoordinatorContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RenderableCoordinatorLayout(context, attrs, defStyleAttr) {
    companion object {
        const val TYPE_HEADER = "header"
        const val TYPE_BODY = "body"
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun setData(data: HashMap<String, Any?>) {
        DynamicViewContainerHelper.applySectionContents(this, data)
        // Entries are handled in array order; a later entry of the same type calls setJson and
        // render again on the same container.
        Utils.getJsonElementByPath(json, "substructure").asJsonArray.forEach {
            val substructureType = Utils.getJsonElementByPath(it.asJsonObject, "data.customProperties.type")
            if (substructureType.asString.isNullOrEmpty().not()) {
                if (substructureType.asString == TYPE_HEADER) {
                    findViewById<RenderableFrameLayout>(R.id.headerContainer).run {
                        setJson(it)
                        // The qualified this reads the outer container's rootStructureName,
                        // because inside run this is the frame layout.
                        render(this@RenderableCoordinatorContainer.rootStructureName, null)
                    }
                }
                if (substructureType.asString == TYPE_BODY) {
                    findViewById<RenderableFrameLayout>(R.id.bodyContainer).run {
                        setJson(it)
                        render(this@RenderableCoordinatorContainer.rootStructureName, null)
                    }
                }
            }
        }
    }
}
