/*
 * Callback that receives an activity's request code, result code and optional result Intent.
 */
package com.quaravex.nitro.tools

import android.content.Intent

interface ActivityResultCallback {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
