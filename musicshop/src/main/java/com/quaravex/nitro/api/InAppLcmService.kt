/*
 * Declares Retrofit calls for the in-app account flow: login, two-step registration, password
 * reset and listing the user's subscriptions. NAME is the constant name for this service.
 */
package com.quaravex.nitro.api

import okhttp3.ResponseBody

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The subscriptions path already carries inclSubscriptionType=true. Retrofit appends the
 * inclContTypes and lang parameters after it, and repeats inclContTypes once for each list
 * element.
 */
interface InAppLcmService {

    /**
     * Call to get the user's subscriptions.
     */
    @GET("subscription?inclSubscriptionType=true")
    fun getUserSubscriptions(@Query("inclContTypes") inclContTypes: ArrayList<String>,
                             @Query("lang") lang: String): Call<ResponseBody>

    /**
     * Call to login.
     */
    @POST("login")
    fun loginWithCredentials(@Body body: HashMap<String, Any>): Call<ResponseBody>

    /**
     * Call to register a user.
     */
    @POST("register/confirmation")
    fun registerUser(@Body body: HashMap<String, Any>): Call<ResponseBody>

    /**
     * This call and changePassword post to sibling paths, in the same way as registerUser and
     * verifyUser.
     */
    @POST("resetPassword/confirmation")
    fun submitEmailForReset(@Body body: HashMap<String, Any>): Call<ResponseBody>

    @POST("resetPassword")
    fun changePassword(@Body body: HashMap<String, Any>): Call<ResponseBody>

    /**
     * Verification call.
     */
    @POST("register")
    fun verifyUser(@Body body: HashMap<String, Any>): Call<ResponseBody>

    companion object {
        const val NAME = "inAppLcm"
    }
}
