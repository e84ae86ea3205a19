/*
 * Stand-in for AT Internet's legacy Android tagging SDK class com.atinternet.tag.ATTag
 * (not served by a Maven registry). Keeps the configuration the app sets; ATParams records the
 * tags that are sent.
 */
package com.atinternet.tag;

import android.content.Context;

public class ATTag {

    public enum OfflineMode {
        OfflineModeRequired
    }

    private static ATTag instance;

    private final Context context;
    private String subDomain;
    private final String siteId;
    private boolean modeHttps;
    private OfflineMode offlineMode;

    private ATTag(Context context, String subDomain, String siteId) {
        this.context = context;
        this.subDomain = subDomain;
        this.siteId = siteId;
    }

    public static ATTag init(Context context, String subDomain, String siteId) {
        instance = new ATTag(context.getApplicationContext(), subDomain, siteId);
        return instance;
    }

    public void setModeHttps(boolean modeHttps) {
        this.modeHttps = modeHttps;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public void setOfflineMode(OfflineMode offlineMode) {
        this.offlineMode = offlineMode;
    }
}
