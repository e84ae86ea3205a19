/*
 * Retrofit interface that fetches translations from a project and platform export path for one
 * language, with the gateway key sent as a request header.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * fetchTranslation sends JSON Content-Type and Accept headers and returns the raw response body,
 * leaving parsing to the caller.
 */
public interface I18nService {

    /**
     * Service key in the api configuration
     */
    String name = "i18n";

    /**
     * Fetch translation
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @GET("i18next/export/{projectKey}/{platformKey}")
    Call<ResponseBody> fetchTranslation(@Path("projectKey") String projectKey,
                                        @Path("platformKey") String platformKey,
                                        @Query("lang") String lang,
                                        @Header(GatewayServicesConstants.GATEWAY_HEADER_KEY) String gatewayKey);
}
