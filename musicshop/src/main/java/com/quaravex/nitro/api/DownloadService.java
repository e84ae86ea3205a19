package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {

    /**
     * Service key in the api configuration
     */
    String DOWNLOAD_SERVICE = "download";
    /**
     * Method used to calculate the download progress and Download the file using
     * dynamic URL
     * Method used to download the video file
     */
    String DOWNLOAD_FILE_USING_DYNAMIC_URL = "downloadFileUsingDynamicURL";
    /**
     * Header item with range
     */
    String RANGE = "Range";

    /**
     * Method used to calculate the download progress and Download the file using
     * dynamic URL
     * Method used to download the video file
     *
     * @param dynamicUrl  the url of the file to download
     * @param rangeHeader the value of the Range header
     */
    @GET
    @Streaming
    Call<ResponseBody> downloadFileUsingDynamicURL(@Url String dynamicUrl, @Header(RANGE) String rangeHeader);

}
