/*
 * A snackbar content layout that ignores the orientation its caller asks for. It uses the client
 * config's "snackbarOrientation" value instead, which Utils.parseOrientation turns into an
 * orientation with horizontal as the fallback.
 */
package com.quaravex.nitro

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.snackbar.SnackbarContentLayout
import com.quaravex.nitro.tools.Utils

@SuppressLint("RestrictedApi")
class CustomSnackbarContentLayout : SnackbarContentLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The orientation argument is shadowed by the local below and never used, and the config is
     * read again on every call.
     */
    override fun setOrientation(orientation: Int) {
        val orientationValue = NitroApplication.getInstance()
                .settingsManager
                .getValueFromClientConfig(KEY_ORIENTATION)
        val orientation = Utils.parseOrientation(
                orientationValue,
                LinearLayout.HORIZONTAL
        )
        super.setOrientation(orientation)
    }

    companion object {
        private const val KEY_ORIENTATION = "snackbarOrientation"
    }
}
