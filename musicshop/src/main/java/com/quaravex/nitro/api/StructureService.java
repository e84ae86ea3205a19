/*
 * Retrofit interface that loads a named structure, optionally with its data.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

@SuppressWarnings({"unused", "SameParameterValue"})
public interface StructureService {

    @GET("structure/{name}")
    Call<ResponseBody> structure(@Path("name") String structureName, @Query("includeData") Boolean includeData);

    // The name is inserted without percent-encoding, so slashes in it form extra path segments,
    // and the query map is appended as already encoded.
    @GET("structure/{name}")
    Call<ResponseBody> structure(@Path(value = "name", encoded = true) String structureName, @Query("includeData") Boolean includeData, @QueryMap(encoded = true) HashMap<String, String> queries);
}
