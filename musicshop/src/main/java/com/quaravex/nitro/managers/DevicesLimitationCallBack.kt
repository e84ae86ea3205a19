package com.quaravex.nitro.managers

/**
 * Each getDevicesInfo request calls one of these two methods, depending on the result.
 */
interface DevicesLimitationCallBack {
    /**
     * this method triggered after the getDevicesInfo succeed to get the info of the devices
     *
     * @param data devices info
     */
    fun onSuccess(data: Map<String, Any>)

    /**
     * This method triggered when the getDevicesInfo failed to get the devices info
     *
     * @param error the error description
     */
    fun onFailed(error: String)
}
