package com.quaravex.nitro.api;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Url;

/**
 * Paths that start with a slash resolve from the host root and drop any path on the base URL.
 * Paths without one are appended to the base URL's path. Both styles are mixed here, so adding or
 * removing a leading slash changes the endpoint.
 */
public interface GatewayGamesService {

    /**
     * Gateway games service key in the api configuration
     */
    String NAME = "gatewayGames";

    /**
     * Request parameter for the artwork types of getArticleArtworks method
     */
    String ARTWORK_TYPES = "awCl";

    /**
     * API call for sending newsletter
     */
    @POST
    Call<ResponseBody> sendNewsletter(@Body HashMap<String, Object> newsletter, @Url String url);

    /**
     * Rate article
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @PUT("v1/api/rating")
    Call<ResponseBody> rating(@Body HashMap<String, Object> params);

    /**
     * Purchase article
     */
    @GET("v1/api/purchase/option/{articleId}")
    Call<ResponseBody> purchase(@Path("articleId") String articleId, @Query("inclWalletCheck") Boolean inclWalletCheck);

    /**
     * Redeem voucher
     */
    @POST("/v1/api/voucher/consumption/subscription")
    Call<ResponseBody> redeemVoucher(@Body HashMap<String, Object> voucher);

    /**
     * Get user data
     */
    @GET("/api/userdata")
    Call<ResponseBody> getUserData();

    /**
     * Put user data
     */
    @PUT("/api/userdata")
    Call<ResponseBody> putUserData(@Body HashMap<String, Object> dataToSave);

    /**
     * Revert subscription cancellation
     */
    @PUT("/v1/api/subscription/{subscriptionId}/revert/cancellation")
    Call<ResponseBody> revertCancellation(@Path("subscriptionId") String subscriptionId, @Query("requestChannel") String requestChannel);

    /**
     * Get token details
     */
    @GET("/v2/rest/token")
    Call<ResponseBody> getTokenDetails();

    /**
     * API call for get article
     */
    @GET("v1/api/evtetra/get-article")
    Call<ResponseBody> getArticle(@Query("id") String articleId);

    /**
     * API call for get article by flag type and entity type
     */
    @GET("/v1/api/flag/{flagType}/{entityType}/{articleId}")
    Call<ResponseBody> getArticleFlag(@Path("flagType") String flagType,
                                      @Path("entityType") String entityType,
                                      @Path("articleId") String articleId);

    /**
     * API call for delete article by flag type and entity type
     */
    @DELETE("/v1/api/flag/{flagType}/{entityType}/{articleId}")
    Call<ResponseBody> deleteArticleFlag(@Path("flagType") String flagType,
                                         @Path("entityType") String entityType,
                                         @Path("articleId") String articleId);

    /**
     * API call for put like article
     */
    @PUT("/v1/api/like/{entityType}/{articleId}")
    Call<ResponseBody> putLikeArticle(@Path("entityType") String entityType,
                                      @Path("articleId") String articleId);

    /**
     * API call for article delivery
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("v1/api/delivery/article")
    Call<ResponseBody> delivery(@Body HashMap<String, Object> downloadInfo);

    /**
     * API call for online article delivery
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @POST("v1/api/delivery/online/article")
    Call<ResponseBody> onlineDelivery(@Body HashMap<String, Object> evtetra);

    /**
     * API call for user paywall status check
     */
    @GET("v1/api/device")
    Call<ResponseBody> device(@Query("ua") String url);

    /**
     * API call for user paywall status check with a gateway key header
     */
    @GET("v1/api/device")
    Call<ResponseBody> device(@Header(GatewayServicesConstants.GATEWAY_HEADER_KEY) String gatewayHeader, @Query("ua") String url);

    /**
     * API call for post token client
     */
    @FormUrlEncoded
    @POST ("/v0/api/gateway/token/client")
    Call<ResponseBody> postTokenClient(@Header(GatewayServicesConstants.GATEWAY_HEADER_KEY) String gatewayHeader,
                                       @FieldMap HashMap<String, String> postTokenHashMap);

    /**
     * API call for get article artworks
     */
    @GET("/v1/api/content/article/{articleId}/artwork")
    Call<ResponseBody> getArticleArtworks(@Path("articleId") String id,
                                          @Query(ARTWORK_TYPES) ArrayList<String> awCl);

    /**
     * API call to check if the article is already added to this users myLibrary
     */
    @GET ("/api/mylibrary/{articleId}")
    Call<ResponseBody> isAddedToMyLibrary(@Path("articleId") String articleId);

    /**
     * API call to add the article to the myLibrary of the logged in user.
     */
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    @PUT("/api/mylibrary")
    Call<ResponseBody> addToMyLibrary(@Body HashMap<String, Object> myLibraryArticle);

    /**
     * API call to remove the article from the myLibrary of the logged in user.
     */
    @DELETE("/api/mylibrary/{articleId}")
    @Headers({GatewayServicesConstants.HEADER_CONTENT_TYPE_VALUE, GatewayServicesConstants.HEADER_ACCEPT_VALUE})
    Call<ResponseBody> removeFromMyLibrary(@Path("articleId") String articleId);

    /**
     * API call to get the users wallet data from the backend.
     */
    @GET("v1/api/wallet")
    Call<ResponseBody> wallet(@Query("devId") String simToken);

    /**
     * Get wallet article by id
     */
    @GET("v1/api/wallet/walletarticle/article/{articleId}")
    Call<ResponseBody> walletArticleId(@Path("articleId") String articleId);
}
