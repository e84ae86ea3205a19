/*
 * Deletes a user's registered devices and re-reads the device list through gateway API calls,
 * reporting the outcome through DevicesLimitationCallBack. deleteAllDevice starts one concurrent
 * delete per entry in the map's devices list and waits for all of them. It then calls
 * getDevicesInfo with a DeleteAllDevicesCallback, which compares the new count with the configured
 * limit. All work runs in the caller's lifecycleScope on the main dispatcher.
 */
package com.quaravex.nitro.managers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.api.Result
import com.quaravex.nitro.tools.getValueByKey
import com.quaravex.nitro.tools.performApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DeviceLimitation is responsible for getting the info of authenticated devices and also is
 * responsible for disconnecting the user from his devices when the user reached the limitation.
 */
class DeviceLimitation {

    companion object {
        const val ALERT_MESSAGE_DISCONNECTOR_BUTTON = "alertMessageDisconnectorButton"
        const val DISMISS_POPUP_KEY = "dismissPopupKey"
        const val INSTALLATION_UUID = "installationUuid"
        const val popupKey = "deviceLimitationPopUp"
        const val MAX_DEVICE_LIMITATION = "maxDevicesLimitation"
        const val DEVICES_LIST = "devices"
    }

    /**
     * Looked up through APIManager.getInstance() on every access instead of being stored.
     */
    private val apiManager: APIManager
        get() = APIManager.getInstance()

    fun deleteAllDevice(
        lifecycleOwner: LifecycleOwner,
        value: HashMap<String, Any>,
        devicesLimitationCallBack: DevicesLimitationCallBack
    ) {
        // The coroutine is cancelled with the owner's lifecycle, so the deletions and the
        // follow-up read may not finish if the owner is destroyed.
        lifecycleOwner.lifecycleScope.launch {
            // If there is no devices entry, deletion is skipped and the code goes straight to
            // re-reading the list.
            val devicesList =
                value.getValueByKey<Any>(DEVICES_LIST) as ArrayList<HashMap<String, Any>>?
            if (devicesList != null) {
                // Each async starts at once, so the deletions run in parallel; for example, three
                // devices give three concurrent deleteDeviceInfo calls.
                val deviceDeleteRequests =
                    devicesList.map { item ->
                        async { deleteOneDevice(item[INSTALLATION_UUID].toString()) }
                    }
                // Suspends until every deletion has finished, so the re-read sees the state after
                // all of them.
                deviceDeleteRequests.map { it.await() }
            }
            // The wrapper forwards the original value map on success, or the disconnect alert text
            // if the count still equals the limit.
            getDevicesInfo(
                lifecycleOwner,
                DeleteAllDevicesCallback(value, devicesLimitationCallBack)
            )
        }
    }

    /**
     * Yields true for a successful call and false for a failure result.
     */
    suspend fun deleteOneDevice(installationUuid: String) =
        withContext(Dispatchers.Main) {
            val apiResult = performApiCall(
                apiManager,
                "gatewayUserData",
                "deleteDeviceInfo",
                arrayOf(installationUuid)
            )
            when (apiResult) {
                is Result.Success -> true
                is Result.Failure -> false
            }
        }

    fun getDevicesInfo(
        lifecycleOwner: LifecycleOwner,
        devicesLimitationCallBack: DevicesLimitationCallBack
    ) {
        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main,) {
            val apiResult = performApiCall(apiManager, "gatewayUserData", "getDevicesInfo", emptyArray())
            if (apiResult is Result.Success) {
                // Puts the returned array under the devices key, which is the shape
                // DeleteAllDevicesCallback reads.
                devicesLimitationCallBack.onSuccess(
                        hashMapOf(DEVICES_LIST to (apiResult.data as JsonArray).asJsonArray)
                )
            } else if (apiResult is Result.Failure) {
                // Only the string form of the error reaches the callback.
                devicesLimitationCallBack.onFailed(apiResult.error.toString())
            }
        }
    }
}
