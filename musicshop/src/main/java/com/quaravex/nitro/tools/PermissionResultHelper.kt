package com.quaravex.nitro.tools

import com.quaravex.nitro.event.permissions.PermissionResultEvent
import org.greenrobot.eventbus.Subscribe

/**
 * Can be used to obtain the result of ActivityCompat.requestPermissions() directly in the caller class
 * instead of overriding onRequestPermissionsResult() in an Activity/Fragment
 */
data class PermissionResultHelper(private val permissionResultCallback: PermissionResultCallback?, private val requestCode: Int) {
    init {
        // Being a data class, helpers with equal callback and requestCode are equal, so the set
        // holds only one of them.
        instances.add(this)
        Utils.registerEventBus(this)
    }

    @Subscribe
    fun onPermissionEvent(event: PermissionResultEvent) {
        // Results for other request codes are ignored, so several helpers can wait at the same
        // time.
        if (event.permissionRequestCode != requestCode) return
        if (event.isGranted) permissionResultCallback?.onPermissionGranted(requestCode)
        else permissionResultCallback?.onPermissionDenied(requestCode)

        // Each helper is one-shot: it stops listening after its first matching result.
        instances.remove(this)
        Utils.unregisterEventBus(this)
    }

    companion object {
        private val instances: MutableSet<PermissionResultHelper> = mutableSetOf()
    }
}
