package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;

import java.util.ArrayList;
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
 * serviceTrackerConfig is not a constant, so it is computed once, when this interface is first
 * initialized, by reading the application settings. The application instance must exist by then,
 * and later changes to the tracker config are not seen here. Reading only the String constants
 * does not trigger this.
 */
public interface LcmService {

    /**
     * Key of the LCM service in the api configuration, as read by LcmUrlBuilder.
     */
    String name = "lcm";
    /**
     * Default subscription track reason
     */
    String DEFAULT_TRACK_REASON = "SERVICE_USAGE";

    /**
     * Query parameter name for the request channel
     */
    String REQUEST_CHANNEL = "requestChannel";

    /**
     * The service tracker config object.
     */
    JsonObject serviceTrackerConfig = NitroApplication.getInstance().getSettingsManager().getServiceTrackerConfig();

    /**
     * API call to log in by using auto login api without generating login
     * url and without visual interactions
     */
    @GET("user/autologin/{accessToken}")
    Call<ResponseBody> autologin(@Path("accessToken") String token,
                                 @Query("distributionChannel") String distributionChannelId);

    /**
     * API call for get userdata
     */
    @GET("user/data")
    Call<ResponseBody> getUserData();

    /**
     * API call for put userdata
     */
    @PUT("user/data")
    Call<ResponseBody> putUserData(@Body HashMap<String, Object> data);

    /**
     * API call for get userInfo
     */
    @GET("user/info")
    Call<ResponseBody> userInfo();

    /**
     * API call to send pin to user device to verify answers to the security questions
     * after login.
     */
    @POST("user/sendPin/{msisdn}")
    Call<ResponseBody> sendPin(@Path("msisdn") String msisdn);


    /**
     * API call to verification with pin after security question answers is send to the
     * device
     */
    @GET("user/validatePin/{pin}/token/{genericToken}")
    Call<ResponseBody> verifyPin(@Path("pin") String pin, @Path("genericToken") String genericToken);

    /**
     * API call to get user subscription including cancelled ones on request
     */
    @GET("subscription?inclSubscriptionType=true")
    Call<ResponseBody> subscription(@Query("inclContTypes") ArrayList<String> contentType,
                                    @Query("inclCancelled") Boolean includeDeltaday,
                                    @Query("lang") String lang);

    /**
     * API call to get user subscription
     */
    @GET("subscription?inclSubscriptionType=true")
    Call<ResponseBody> subscription(@Query("inclContTypes") ArrayList<String> contentType, @Query("lang") String lang);

    /**
     * API call to get user purchasable subscriptionType
     */
    @GET("subscription/type")
    Call<ResponseBody> subscriptionType(@Query("purchasableOnly") boolean purchasableOnly,
                                        @Query("isTrialAllowed") Boolean isTrialAllowed);

    /**
     * API call to get user purchasable subscriptionType
     */
    @GET("subscription/type?purchasableOnly=true&isTrialAllowed=true")
    Call<ResponseBody> subscriptionType();

    /**
     * API call for consume subscription
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("subscription/consumption")
    Call<ResponseBody> consumeSubscription(@Body HashMap<String, Object> json);

    /**
     * API call for purchase subscription
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("payment/subscription")
    Call<ResponseBody> purchaseSubscription(@Body HashMap<String, Object> json);

    /**
     * API call for purchase and consume subscription
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("payment/subscription/consumption")
    Call<ResponseBody> purchaseAndConsumeSubscription(@Body HashMap<String, Object> json);

    /**
     * API call for purchase article
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("payment/article")
    Call<ResponseBody> purchaseArticle(@Body HashMap<String, Object> json);

    /**
     * API call for refund subscription
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("payment/subscription/refund/{subscriptionId}")
    Call<ResponseBody> refundSubscription(@Path("subscriptionId") String subscriptionId,
                                          @Query("cancelSubscription") Boolean cancelSubscription,
                                          @Query("inclAllTransactions") Boolean inclAllTransactions);

    /**
     * API call for get purchasable subscription type
     */
    @GET("subscription/type/purchasable")
    Call<ResponseBody> purchasableSubscriptionType(@Query("inclContTypes") ArrayList<String> contentType,
                                                   @Query("lang") String lang);

    /**
     * Revert subscription cancellation
     */
    @PUT("subscription/{subscriptionId}/revert/cancellation")
    Call<ResponseBody> revertCancellation(@Path("subscriptionId") String subscriptionId, @Query(REQUEST_CHANNEL) String requestChannel);

    /**
     * API call for delete user subscription
     */
    @DELETE("subscription/{subscriptionId}")
    Call<ResponseBody> deleteSubscription(@Path("subscriptionId") String subscriptionId, @Query("immediately") Boolean immediately,
                                          @Query(REQUEST_CHANNEL) String requestChannel);

    @POST("subscription/verify")
    Call<ResponseBody> verifyInAppSubscription(@Body HashMap<String, Object> json);
    /**
     * API call for upgrade user subscription
     */
    @POST("subscription/{subscriptionId}/upgrade")
    Call<ResponseBody> upgradeSubscription(@Path("subscriptionId") String subscriptionId, @Body HashMap<String, Object> json);
}
