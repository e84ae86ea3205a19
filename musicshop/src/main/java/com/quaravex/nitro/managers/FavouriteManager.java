/*
 * Tracks which article ids the user has marked as favourites, in a static in-memory set of id
 * strings. It syncs that set with the server through APIManager calls. Each change to the set, or
 * each rollback after a failed call, is posted on the default EventBus as a "favourite" NitroEvent
 * carrying the id and an isLiked flag. The set changes only after a successful response, and the
 * server-error events send the opposite flag back.
 */
package com.quaravex.nitro.managers;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.api.HttpStatusChecks;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class FavouriteManager {
    /**
     * Static and shared by all callers. Ids are kept in string form, so lookups must convert ids
     * the same way.
     */
    private static HashSet<String> mFavouriteIds = new HashSet<>();

    private static EventBus mBus = EventBus.getDefault();
    private static FavouriteManager ourInstance = new FavouriteManager();

    public static FavouriteManager getInstance() {
        return ourInstance;
    }

    /**
     * The payload holds the id as a string and the liked flag. Views listen for the "favourite"
     * event name to update their state.
     */
    private void sendEvent(Object id, boolean liked) {

        mBus.post(new NitroEvent("favourite", new HashMap<String, Object>() {{
            put("id", String.valueOf(id));
            put("isLiked", liked);
        }}));
    }

    /**
     * Skips articles without an "id". The set grows only on a successful non-null response. A
     * client or server error posts isLiked false so the view can roll back. Any other status posts
     * nothing.
     */
    public void addArticle(final HashMap<String, Object> articleData) {
        if (!articleData.containsKey("id"))
            return;

        HashMap<String, Object> queryParams = new HashMap<>();

        queryParams.put("articleId", articleData.get("id"));
        queryParams.put("contentType", articleData.get("contentType"));
        APIManager.getInstance().performCall("gatewayGames",
                "addToMyLibrary",
                (apiCall, responseCode, jsonObject, jsonException, statusCode) -> {
                    if (HttpStatusChecks.isSuccessful(statusCode) && jsonObject != null) {
                        mFavouriteIds.add(String.valueOf(articleData.get("id")));
                        sendEvent(articleData.get("id"), true);
                    } else if (HttpStatusChecks.isClientOrServerError(statusCode)) {
                        NitroLogger.logError("Failed to put in favourite library");
                        //Put back as unfavourite and notify the view to update to unfavourited
                        sendEvent(articleData.get("id"), false);
                    }

                }, queryParams);
    }

    /**
     * Posts an unliked event for each cached id before clearing, so views showing those ids can
     * reset. It makes no server call.
     */
    public void clearAll() {
        for (String id : mFavouriteIds)
            sendEvent(id, false);
        mFavouriteIds.clear();
    }

    /**
     * Runs only when the signed-in flag is set and true. Both null and false return with no call.
     */
    public void fetchFavourites() {
        if (NitroApplication.getInstance().getSettingsManager().signedIn.get() == null) {
            return;
        }
        if (NitroApplication.getInstance().getSettingsManager().signedIn.get()) {
            APIManager.getInstance().performCall("structure",
                    "structure",
                    (apiCall, responseCode, jsonObject, jsonException, statusCode) -> {
                        if (HttpStatusChecks.isSuccessful(statusCode) && jsonObject != null) {
                            // Searches the response's "data" map at any depth for an "entries"
                            // list. Each entry's "id" is added to the set.
                            ArrayList<HashMap> items = (ArrayList<HashMap>) Utils.findValueRecursive((HashMap) Utils.toMap((JsonObject) jsonObject).get("data"), "entries", ArrayList.class);
                            // Ids are only added, never cleared, so ids removed on the server stay
                            // cached until clearAll. The set drops duplicates.
                            for (HashMap item : items) {
                                mFavouriteIds.add(String.valueOf(item.get("id")));
                                sendEvent(item.get("id"), true);
                            }
                        }
                    }, Utils.joinPath("templates", "fragment", "favourites"), false, APIManager.getDefaultParamsForService("structure"));
        }
    }

    public boolean isFavourite(Object id) {
        if (id == null) return false;
        // Ids are stored as strings, so the id is converted to a string before the lookup.
        return mFavouriteIds.contains(String.valueOf(id));
    }

    /**
     * Mirrors addArticle. The id is removed only after success, and on a client or server error
     * isLiked true is posted to restore the favourite state.
     */
    public void removeArticle(final HashMap<String, Object> articleData) {
        if (!articleData.containsKey("id"))
            return;

        APIManager.getInstance().performCall("gatewayGames",
                "removeFromMyLibrary",
                (apiCall, responseCode, jsonObject, jsonException, statusCode) -> {
                    if (HttpStatusChecks.isSuccessful(statusCode) && jsonObject != null) {
                        mFavouriteIds.remove(String.valueOf(articleData.get("id")));
                        sendEvent(articleData.get("id"), false);
                    } else if (HttpStatusChecks.isClientOrServerError(statusCode)) {
                        NitroLogger.logError("Failed to remove article from favourites");
                        //Put back as favourite and notify the view to update to favourited
                        sendEvent(articleData.get("id"), true);
                    }
                }, articleData.get("id"));
    }
}
