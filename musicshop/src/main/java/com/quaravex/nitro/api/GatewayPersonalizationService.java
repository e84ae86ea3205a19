/*
 * Retrofit interface for the user personalisation resource: one relative path is read with GET,
 * switched with a PUT whose activate flag goes into the query string, and removed with DELETE.
 * Every call sends JSON Content-Type and Accept headers and returns the raw response body for the
 * caller to parse.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import retrofit2.Call;

public interface GatewayPersonalizationService {

    /**
     * Get recommendation list
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @GET("v2/rest/user/personalisation")
    Call<ResponseBody> getPersonalisation();

    /**
     * Put recommendation list
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @PUT("v2/rest/user/personalisation")
    Call<ResponseBody> putPersonalisation(@Query("activate") Boolean activate);

    /**
     * Delete recommendation list
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @DELETE("v2/rest/user/personalisation")
    Call<ResponseBody> deletePersonalization();

}
