/*
 * Waits on the event bus for one activity result with a matching request code. It forwards that
 * result to the callback only when it is RESULT_OK, then stops listening. Until then, the
 * companion set keeps the helper referenced.
 */
package com.quaravex.nitro.tools

import android.app.Activity
import com.quaravex.nitro.event.ActivityResultEvent
import org.greenrobot.eventbus.Subscribe

data class ActivityResultHelper(
    private val requestCode: Int,
    private val resultCallback: ActivityResultCallback?
) {
    companion object ActivityResultCompanion {
        private val pending = mutableSetOf<ActivityResultHelper>()
    }
    init {
        pending.add(this)
        Utils.registerEventBus(this)
    }
    @Subscribe
    fun onActivityResultEvent(event: ActivityResultEvent) {
        if (event.requestCode == requestCode) {
            if (event.resultCode == Activity.RESULT_OK) {
                resultCallback?.onActivityResult(event.requestCode, event.resultCode, event.data)
            }
            // Cleanup runs for every result code on a match, so a cancelled result ends the wait
            // without calling the callback.
            pending.remove(this)
            Utils.unregisterEventBus(this)
        }
    }
}
