package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The settings, user data, device registration and verifyPasscode paths start with a slash and
 * resolve from the host root. The search history and other passcode paths have none and extend the
 * base URL's path. Every call sends the JSON Content-Type and Accept headers, including those
 * without a body.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public interface GatewayUserDataService {

    /**
     * Settings name
     */
    String SETTINGS_NAME_RESTRICT_TO_MY_LIBRARY = "restrictToMyLibrary";
    /**
     * Settings name
     */
    String SETTINGS_NAME_AGE_GROUP = "ageGroup";
    /**
     * Settings name
     */
    String SETTINGS_NAME_STREAMING_START_TIME = "streamingStartTime";
    /**
     * Settings name
     */
    String SETTINGS_NAME_STREAMING_END_TIME = "streamingEndTime";
    /**
     * Settings name
     */
    String SETTINGS_NAME_STREAMING_LIMIT = "streamingLimit";
    /**
     * Settings name
     */
    String SETTINGS_NAME_STREAMING_CONSUMED = "streamingConsumed";
    /**
     * Settings name
     */
    String SETTINGS_NAME_EXTRA_HOUR_GRANTED = "extraHourGranted";

    /**
     * Gateway User Data service key in the api configuration
     */
    String NAME = "gatewayUserData";

    /**
     * API call for get user settings by name.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("/api/settings/{settingName}")
    Call<ResponseBody> getSettingsByName(@Path("settingName") String settingName);

    /**
     * API call for put user settings by name.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @PUT("/api/settings/{settingName}")
    Call<ResponseBody> putSettingsByName(@Path("settingName") String settingName, @Body HashMap<String, Object> settingObject);

    /**
     * API call for delete user settings entry.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @DELETE("/api/settings/{settingName}")
    Call<ResponseBody> deleteSettingsByName(@Path("settingName") String settingName);

    /**
     * API call to get the all search history of a user.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("api/search/history")
    Call<ResponseBody> getAllSearchHistory();

    /**
     * API call to get the search history of a user.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("api/search/history")
    Call<ResponseBody> getSearchHistory(@Query("searchQuery") String query);

    /**
     * API call to save a user's search query.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @POST("api/search/history")
    Call<ResponseBody> saveSearchQuery(@Body HashMap<String, Object> requestBody);

    /**
     * API call to set pass code..
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @POST("api/passcode")
    Call<ResponseBody> setPasscode(@Body HashMap<String, Object> requestBody);

    /**
     * API call to get if pass code is set..
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("api/passcode")
    Call<ResponseBody> passcodeIsSet();

    /**
     * API call to change passcode to this device
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @PUT("api/passcode")
    Call<ResponseBody> changePasscode(@Body HashMap<String, Object> body);


    /**
     * API call to delete passcode from this device
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @DELETE("api/passcode")
    Call<ResponseBody> deletePasscode();

    /**
     * API call to request a reminder to be send for the passcode
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @POST("api/passcode/remind")
    Call<ResponseBody> forgetPasscode();

    /**
     * Get devices info
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("/device-limitation-api-v1/api/deviceregistration")
    Call<ResponseBody> getDevicesInfo();

    /**
     * API call to verify passcode to this device
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("/api/passcode/{code}")
    Call<ResponseBody> verifyPasscode(@Path("code") String passcode);

    /**
     * API call to register device
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @PUT("/device-limitation-api-v1/api/deviceregistration/{uuid}")
    Call<ResponseBody> registerDevice(@Path("uuid") String uuid, @Body HashMap<String, Object> deviceData);

    /**
     * API call to delete registered device info
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @DELETE("/device-limitation-api-v1/api/deviceregistration/{uuid}")
    Call<ResponseBody> deleteDeviceInfo(@Path("uuid") String uuid);

    /**
     * API call to get user data by key.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("/api/userdata/{key}")
    Call<ResponseBody> getUserDataByKey(@Path("key") String key);

    /**
     * API call for put user data by key.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @PUT("/api/userdata/{key}")
    Call<ResponseBody> putUserDataByKey(@Path("key") String key, @Body HashMap<String, Object> data);

    /**
     * API call for get authorization code.
     */
    @Headers({
            GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE,
            GatewayServicesConstants.HEADER_ACCEPT_VALUE,
    })
    @GET("v2/rest/authorize?response_type=code")
    Call<ResponseBody> getAuthorizationCode(
            @Query("client_id") String clientId,
            @Query("identity_value") String identityValue,
            @Query("identity_type") String identityType);
}
