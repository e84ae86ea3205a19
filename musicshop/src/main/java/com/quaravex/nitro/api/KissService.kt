package com.quaravex.nitro.api

import okhttp3.ResponseBody

import java.util.HashMap

import retrofit2.Call

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * getAudiobook and getAlbum call the same release/{id} path; only the include flag they send
 * differs.
 */
interface KissService {

    /** Calls kiss server to get an audiobook. */
    @GET("release/{id}")
    @Suppress("CheckResult")
    fun getAudiobook(@Path("id") releaseId: String, @Query("includeChapters") includeChapters: Boolean = false): Call<ResponseBody>

    /** Calls kiss server to get an album. */
    @GET("release/{id}")
    fun getAlbum(
        @Path("id") albumId: String,
        @Query("includeSongs") includeSongs: Boolean = false
    ): Call<ResponseBody>

    /** Calls kiss server to get a song preview link. */
    @POST("song/preview")
    @Suppress("CheckResult")
    fun getSongPreview(@Body jsonObject: HashMap<String, Any>): Call<ResponseBody>

    /**
     * Each CALL_ value equals the name of the method it refers to.
     */
    companion object {
        const val SERVICE_NAME = "kiss"
        const val CALL_GET_AUDIOBOOK = "getAudiobook"
        const val CALL_GET_ALBUM = "getAlbum"
        const val CALL_GET_SONG_PREVIEW = "getSongPreview"
    }
}
