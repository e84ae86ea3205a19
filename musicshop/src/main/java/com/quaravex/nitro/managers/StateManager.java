/*
 * Tracks each article's numeric state as operations start, pause, finish, fail, are cancelled or
 * become pending. Articles are HashMaps with string keys such as "id" and "articleState".
 * getArticleState reads the copy stored in DataManager and falls back to the initial PURCHASABLE
 * state when no record exists or the value is not an integer. Each operation method asks
 * ArticleState for the new state and hands it to updateArticleState. That method writes the state
 * into the map, stores the map and posts an ArticleStateUpdateEvent on the default EventBus held
 * in the static field.
 */
package com.quaravex.nitro.managers;

import android.content.Context;

import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.tools.NitroLogger;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class StateManager {

    /**
     * Static, so every StateManager instance posts to the same default bus.
     */
    private static EventBus mBus = EventBus.getDefault();

    public void actualizeArticleState(Context appContext) {
    }

    public void checkForUpdatableArticleState(HashMap<String, Object> article, Context applicationContext, String storeIdentifier) {

    }

    public int getArticleState(HashMap<String, Object> article) {

        // The id is passed through String.valueOf, so a missing id is looked up as the text
        // "null". The state comes from the stored copy, not from the caller's map.
        HashMap<String, Object> articleFromDb = DataManager.getInstance().getArticleById(String.valueOf(article.get("id")));
        if (articleFromDb == null) {
            return getInitialArticleState(article);
        }
        // The cast throws ClassCastException if the stored appIdentifier is not a String.
        String appIdentifer = (String) articleFromDb.get("appIdentifier");

        checkForUpdatableArticleState(articleFromDb, NitroApplication.getInstance(), appIdentifer);

        // Read the article again, the check above may have stored a new state
        articleFromDb = DataManager.getInstance().getArticleById(String.valueOf(articleFromDb.get("id")));
        int articleState;

        try {
            // A stored value of 3 or "3" both give 3. A missing key becomes "null" and throws
            // NumberFormatException, and a null re-read record throws NullPointerException; the
            // broad catch sends both cases to the initial state.
            articleState = Integer.valueOf(String.valueOf(articleFromDb.get("articleState")));
        } catch (Exception e) {
            articleState = getInitialArticleState(article);
        }

        return articleState;
    }

    /**
     * Gets the initial state of an article
     *
     * @param article
     */
    public int getInitialArticleState(HashMap<String, Object> article) {

        // The article is ignored, so every article starts as PURCHASABLE.
        return ArticleState.PURCHASABLE;
    }

    public int getWalletArticleState(HashMap<String, Object> article) {
        // The article is ignored, so wallet entries always report PURCHASED.
        return ArticleState.PURCHASED;
    }

    /**
     * Mutates the caller's map in place. Because the map is stored before the event is posted,
     * subscribers receive a map that already holds the new state and is already persisted.
     */
    protected void updateArticleState(HashMap<String, Object> article, int newState) {
        article.put("articleState", newState);
        NitroLogger.logDebugFormat("article id %s has State %s ", article.get("id"), article.get("articleState"));
        DataManager.getInstance().storeArticle(article);
        mBus.post(new ArticleStateUpdateEvent(article));
    }

    public void startOperation(HashMap<String, Object> article, int operation) {
        // A null or empty map is ignored without any state change or event.
        if (article == null || article.isEmpty()) {
            return;
        }

        // The article is passed, so ArticleState can take its current state into account.
        final int newState = ArticleState.startOperation(article, operation);
        // Logged before updateArticleState, so articleState here is still the old value.
        NitroLogger.logDebugFormat("start operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    public void pauseOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        // Only the operation is passed, so the article's current state cannot affect the result.
        final int newState = ArticleState.pauseOperation(operation);
        NitroLogger.logDebugFormat("pause operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    public void finishOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        final int newState = ArticleState.finishOperation(article, operation);
        NitroLogger.logDebugFormat("finish operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    public void failOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        final int newState = ArticleState.failedOperation(article, operation);
        NitroLogger.logDebugFormat("failed operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    public void cancelOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        final int newState = ArticleState.cancelOperation(operation);
        NitroLogger.logDebugFormat("cancel operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    public void pendingOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }

        final int newState = ArticleState.pendingOperation(operation);
        NitroLogger.logDebugFormat("pending operation %s for article id %s old state was %s", operation, article.get("id"), article.get("articleState"));
        updateArticleState(article, newState);
    }

    public void removePendingOperation(HashMap<String, Object> article, int operation) {
        if (article == null || article.isEmpty()) {
            return;
        }
        final int newState = ArticleState.removePendingOperation(operation);
        // Unlike the other methods, this logs the new state instead of the old one.
        NitroLogger.logDebugFormat("remove pending operation %s for article id %s new state is %s", operation, article.get("id"), newState);
        updateArticleState(article, newState);
    }
}
