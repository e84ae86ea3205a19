package com.quaravex.nitro.tutorial;

import android.content.Context;

import com.quaravex.nitro.managers.SettingsManager;

/**
 * Keeps which tutorial elements were displayed and resolves the resource names that tutorial
 * configs give.
 */
public class TutorialManager {

    private static final String DISPLAYED_KEY_PREFIX = "tutorialDisplayed_";

    private static TutorialManager sInstance;

    public static void init() {
        sInstance = new TutorialManager();
    }

    public static TutorialManager getInstance() {
        return sInstance;
    }

    public void saveTutorialIdIsDisplayed(String tutorialId) {
        SettingsManager.storeValue(DISPLAYED_KEY_PREFIX + tutorialId, true);
    }

    public static int getStringResourceByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDrawableResourceIdByStringName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
