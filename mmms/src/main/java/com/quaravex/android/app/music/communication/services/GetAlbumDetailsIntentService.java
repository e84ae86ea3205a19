/*
 * Fetches one album or audio book from the REST API and hands back its parsed details in a result
 * bundle. The request URL is built from the album id and the audio-book flag that newIntent puts
 * into the intent. The JSON response body is parsed into an AlbumViewModel, and failures are
 * mapped to error-reason codes in the same result bundle. A download request parcelable, if the
 * caller attached one, is copied unchanged from the intent into the results so that it comes back
 * together with them.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.communication.http.HttpResponse;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlbumDetailsIntentService extends AbstractRestApiIntentService {

    public static final String NAME = "GetAlbumDetailsIntentService";

    public static final String PARAM_ALBUM_ID = "albumId";
    public static final String PARAM_IS_AUDIO_BOOK = "isAudioBook";
    /**
     * Carried through untouched. newIntent does not set it, so callers add it themselves, and
     * buildRequestUrl copies whatever is there (null if absent) into the result data.
     */
    public static final String IN_OUT_DOWNLOAD_REQUEST = "downloadRequest";

    public static final String RESULT_ALBUM_INFO = "albumInfo";

    public static final String RESULT_ERROR_REASON = "errorReason";
    public static final int RESULT_ERROR_REASON_ALBUM_INFO_COULD_NOT_BE_RETRIEVED = 1;
    public static final int RESULT_ERROR_REASON_UNDEFINED = 2;

    public static final String PATH_ALBUM = "/api/content/album/";
    public static final String PATH_AUDIO_BOOK = "/api/content/audiobook/";

    public static final String QUERY_STRING_FORMAT = "includeDescription=%1$s";

    public static Intent newIntent(Context context, long albumId, boolean isAudioBook) {
        Intent intent = new Intent(context, GetAlbumDetailsIntentService.class);
        intent.putExtra(PARAM_ALBUM_ID, albumId);
        intent.putExtra(PARAM_IS_AUDIO_BOOK, isAudioBook);
        return intent;
    }

    public GetAlbumDetailsIntentService() {
        super(NAME);
    }

    @Override
    protected RestApiRequest buildRequestUrl(Intent intent, Bundle resultData) {

        DownloadRequest downloadRequest = intent.getParcelableExtra(IN_OUT_DOWNLOAD_REQUEST);
        // A missing id defaults to 0, giving a path such as /api/content/album/0.
        long albumId = intent.getLongExtra(PARAM_ALBUM_ID, 0);
        boolean isAudioBook = intent.getBooleanExtra(PARAM_IS_AUDIO_BOOK, false);

        URL url;

        // Only audio books ask for the description: id 7 gives /api/content/audiobook/7 with the
        // query includeDescription=true, while album 7 gives /api/content/album/7 with no query.
        if (isAudioBook) {
            url = URLBuilder.defaultRESTApiURLBuilder()
                    .setPath(PATH_AUDIO_BOOK + albumId)
                    .setQuery(String.format(QUERY_STRING_FORMAT, "true"))
                    .build();
        } else {
            url = URLBuilder.defaultRESTApiURLBuilder()
                    .setPath(PATH_ALBUM + albumId)
                    .build();
        }
        resultData.putParcelable(IN_OUT_DOWNLOAD_REQUEST, downloadRequest);
        return new RestApiRequest(url, RestApiRequestType.GET, true);
    }

    @Override
    protected int processHttpResponse(HttpResponse httpResponse, Intent intent, Bundle bundle) throws JSONException {

        String response = httpResponse.getResponse();
        JSONObject jsonAlbum = new JSONObject(response);
        AlbumViewModel albumInfo = AlbumViewModel.parseJSON(jsonAlbum);
        bundle.putParcelable(RESULT_ALBUM_INFO, albumInfo);
        // Returns -1 once the model is in the bundle; a body that is not a JSON object throws
        // JSONException out of this method instead.
        return -1;
    }

    @Override
    protected void processException(Exception e, Intent intent, Bundle resultData) {
        // Each branch matches the exact exception class, so subclasses of these types fall through
        // to the last branch.
        if (JSONException.class.equals(e.getClass())) {
            Logger.error(NAME + ".onHandleIntent", e);
        } else if (HttpResponseException.class.equals(e.getClass())) {
            HttpResponseException httpResponseException = (HttpResponseException) e;
            // A 404 stores both the album-not-found string resource id and reason code 1; any
            // other HTTP status stores only reason code 2, and neither path logs.
            if (httpResponseException.getStatusCode() == 404) {
                resultData.putInt("mmmsErrorReason", R.string.error_album_not_found);
                resultData.putInt(RESULT_ERROR_REASON, RESULT_ERROR_REASON_ALBUM_INFO_COULD_NOT_BE_RETRIEVED);
            } else {
                resultData.putInt(RESULT_ERROR_REASON, RESULT_ERROR_REASON_UNDEFINED);
            }
        } else if (IOException.class.equals(e.getClass())) {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        } else {
            Logger.error(getNameScopedOnHandleIntentString(), e);
        }
    }
}
