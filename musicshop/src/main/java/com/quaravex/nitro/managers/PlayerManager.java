/*
 * Holds playback state for one player: the current, previous and next articles, the playlist and
 * the current content type. setCurrentArticle moves the old current article to previous and reads
 * the new content type. setPlaylist then works out the next article from that type. playNext only
 * forwards to a registered Callback, which does the actual switch.
 */
package com.quaravex.nitro.managers;

import android.content.Context;

import com.quaravex.nitro.NitroApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerManager {

    public enum ContentType {
        FULL_LENGTH_VIDEO,
        FULL_LENGTH_MOVIE,
        VIDEOCOLLECTION,
        VIDEO
    }

    private static  PlayerManager sInstance;
    private ContentType mContentType;
    private Callback mCallback;

    private HashMap<String, Object> mCurrentArticle;
    private HashMap<String, Object> mNextArticle;
    private HashMap<String, Object> mPreviousArticle;
    private ArrayList<HashMap<String, Object>> mPlaylist;

    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    public static PlayerManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayerManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayerManager();
                }
            }
        }
        return sInstance;
    }

    public HashMap<String, Object> getCurrentArticle() {
        return mCurrentArticle;
    }

    public HashMap<String, Object> getNextArticle() {
        return mNextArticle;
    }

    public ArrayList<HashMap<String, Object>> getPlaylist() {
        return mPlaylist;
    }

    public HashMap<String, Object> getPreviousArticle() {
        return mPreviousArticle;
    }

    public void playNext() {
        mCallback.playNext();
    }

    public void playPrevious() {

    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setCurrentArticle(HashMap<String, Object> currentArticle) {
        mPreviousArticle = mCurrentArticle;

        mCurrentArticle = currentArticle;

        // The contentType must match an enum constant name exactly, such as "VIDEO". Any other
        // value, including a missing one read as "null", makes valueOf throw
        // IllegalArgumentException.
        mContentType = ContentType.valueOf(String.valueOf(currentArticle.get("contentType")));
    }

    public void setNextArticle(HashMap<String, Object> nextArticle) {
        mNextArticle = nextArticle;
    }

    /**
     * Computes the next article at once, so setCurrentArticle must come first. The switch on a
     * null content type throws NullPointerException.
     */
    public void setPlaylist(ArrayList<HashMap<String, Object>> playlist) {
        mPlaylist = playlist;
        setNextArticle();
    }

    public void setPreviousArticle(HashMap<String, Object> previousArticle) {
        mPreviousArticle = previousArticle;
    }

    /**
     * Collection and full-length video types pick the entry after the current one and wrap to the
     * first. Full-length movie skips the first entry only when it is current. All other types,
     * VIDEO included, take the first entry.
     */
    public void setNextArticle() {
        switch (mContentType) {
            case VIDEOCOLLECTION:
            case FULL_LENGTH_VIDEO:
                HashMap<String, Object> nextVideo = null;
                // Stops before the last index, so a current article in last place finds no
                // follower and wraps. With [A, B, C], current B gives C and current C gives A. If
                // the id appears more than once, the later match wins.
                for (int i = 0; i < mPlaylist.size() -1; i++) {
                    HashMap<String, Object> video = mPlaylist.get(i);
                    if (video.containsKey("id") && mCurrentArticle.containsKey("id") && video.get("id").equals(mCurrentArticle.get("id"))) {
                        nextVideo = mPlaylist.get(i + 1);
                    }
                }
                // An empty playlist leaves next null here. The movie and default branches read
                // index 0 and need at least one entry.
                if (nextVideo == null && mPlaylist.size() > 0) {
                    mNextArticle = mPlaylist.get(0);
                }
                else {
                    mNextArticle = nextVideo;
                }
                break;
            case FULL_LENGTH_MOVIE:
                // Skip the first item when it is the current article
                if (mPlaylist.get(0).containsKey("id") && mCurrentArticle.containsKey("id") && mPlaylist.get(0).get("id").equals(mCurrentArticle.get("id")) && mPlaylist.size() > 1) {
                    // With [M1, M2] and current M1, next is M2. With [M1] alone, the size check
                    // fails and next is M1 again.
                    mNextArticle = mPlaylist.get(1);
                }
                else {
                    mNextArticle = mPlaylist.get(0);
                }
                break;
            default:
                mNextArticle = mPlaylist.get(0);
        }

    }

    /**
     * Implemented by the player screen so that playNext can hand control back to it.
     */
    public interface Callback {
        void playNext();
    }
}
