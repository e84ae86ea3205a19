package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.GET;

/**
 * Takes no parameters. The location is whatever the server derives from the request's source
 * address.
 */
public interface GeoLocatingService {

    /**
     * Get Location  based on the IP of the device
     */
    @GET("maxmind/location")
    Call<ResponseBody> getLocation();

}
