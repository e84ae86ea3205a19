/*
 * verifyPin's outcome, delivered on the main thread: tokens or error text.
 */
package com.quaravex.nitro.managers

interface PinVerificationCallBack {

    fun verifySuccess(accessToken: String, refreshToken: String)

    fun verifyFailed(error: String)
}
