/*
 * Retrofit interface for video streaming: downloadVideo posts a JSON map, and a ticket path
 * segment selects the streaming report that progress is posted to or that is deleted; every call
 * returns the raw response body.
 */
package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.http.DELETE;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Body;

import retrofit2.Call;

/**
 * Leading-slash paths resolve from the host root of the Retrofit base URL, while the delete path
 * is appended to the base URL's own path.
 */
public interface GatewayVideosService {

    /**
     * API call for download video
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("/v2/api/video/streaming")
    Call<ResponseBody> downloadVideo(@Body HashMap<String, Object> downloadInfo);

    /**
     * API call for report a streaming progress
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("/v2/api/streaming/report/{ticket}")
    Call<ResponseBody> reportStreaming(@Path("ticket") String ticket, @Body HashMap progressInfo);

    /**
     * API call for delete the streaming report
     */
    @DELETE("streaming/report/{ticket}")
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    Call<ResponseBody> deleteReportTicket(@Path("ticket") String ticket);

}
