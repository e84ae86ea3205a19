package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * version and osVersion are sent as integers, and a null one is left out of the query.
 * postAuthToken takes a raw map, so its body gets no type check at compile time.
 */
public interface PoliceService {

    /**
     * Service key in the api configuration
     */
    String name = "police";

    /**
     * API call to for checking app version from police
     */
    @GET("appVersionCheck")
    Call<ResponseBody> checkAppVersion(@Query("identifier") String identifier,
                                       @Query("version") Integer version,
                                       @Query("osVersion") Integer osVersion);

    /**
     * API call for received token
     */
    @POST("auth/token")
    Call<ResponseBody> postAuthToken(@Body HashMap body);
}
