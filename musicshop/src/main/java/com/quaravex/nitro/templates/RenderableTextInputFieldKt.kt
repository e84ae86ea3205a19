/*
 * Casts any view to the text input field, so a mismatched view throws ClassCastException.
 */
package com.quaravex.nitro.templates

import android.view.View

fun View.asInputField(): RenderableTextInputField {
    return this as RenderableTextInputField
}
