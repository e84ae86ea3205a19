package com.quaravex.nitro.managers

import com.google.gson.JsonArray
import com.quaravex.nitro.managers.DeviceLimitation.Companion.ALERT_MESSAGE_DISCONNECTOR_BUTTON
import com.quaravex.nitro.managers.DeviceLimitation.Companion.DEVICES_LIST
import com.quaravex.nitro.managers.DeviceLimitation.Companion.MAX_DEVICE_LIMITATION
import com.quaravex.nitro.tools.Utils

/**
 * Wraps the caller's callback and passes on the original values only when the refreshed device
 * count differs from the configured limit.
 */
internal class DeleteAllDevicesCallback(
    private val devices: HashMap<String, Any>,
    private val callback: DevicesLimitationCallBack
) : DevicesLimitationCallBack {

    override fun onSuccess(data: Map<String, Any>) {
        val maxDevicesLimitation =
            Utils.getClientConfigValue(MAX_DEVICE_LIMITATION, "0")
        // The limit defaults to "0"; a non-numeric config value throws NumberFormatException.
        val reachedLimitNumOfDevices: Int = Integer.parseInt(maxDevicesLimitation.toString())
        val currentNumOfDevices: Int = (data[DEVICES_LIST] as JsonArray).size()
        if (currentNumOfDevices == reachedLimitNumOfDevices) {
            /*
             * The device count is still at the limit after deleting, so report the
             * instruction to disconnect from this phone.
             */
            callback.onFailed(devices[ALERT_MESSAGE_DISCONNECTOR_BUTTON].toString())
        } else {
            /*
             * The device count is below the limit, so pass the original values on.
             */
            callback.onSuccess(devices)
        }
    }

    /**
     * A failed refresh is reported with the same disconnect message as a reached limit.
     */
    override fun onFailed(error: String) {
        callback.onFailed(devices[ALERT_MESSAGE_DISCONNECTOR_BUTTON].toString())
    }
}
