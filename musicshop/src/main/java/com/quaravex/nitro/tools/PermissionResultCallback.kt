/*
 * Reports whether the permission request with a given request code was granted or denied.
 */
package com.quaravex.nitro.tools

interface PermissionResultCallback {
    fun onPermissionGranted(requestCode: Int)

    fun onPermissionDenied(requestCode: Int)
}
