/*
 * Copies boolean settings once from the default SharedPreferences into SettingsManager, using an
 * old-key to new-key map read from PrefsMigrationKeys.json. The copy runs only while the migrated
 * flag is false and the old store has at least one entry. The flag is set after every mapped key
 * is stored, so later calls do nothing.
 */
package com.quaravex.nitro.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.managers.SettingsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PrefsMigrator {

    private static PrefsMigrator instance = null;

    /**
     * Synchronized lazy singleton; the instance holds no state.
     */
    public synchronized static PrefsMigrator getInstance() {
        if (instance == null) {
            instance = new PrefsMigrator();
        }
        return instance;
    }

    private boolean hasExistingPrefs(SharedPreferences prefs) {
        return prefs.getAll().size() > 0;
    }

    public void migratePreferences() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NitroApplication.getInstance());

        if (!NitroApplication.getInstance().getSettingsManager().sharedPrefsMigrated.getValue() && hasExistingPrefs(preferences)) {

            JsonObject prefsMap = (JsonObject) Utils.loadAssetOrParse("PrefsMigrationKeys.json", true);
            HashMap migrationMap = Utils.toMap(prefsMap);
            // An empty map returns before the migrated flag is set, so every later call reloads
            // the asset and checks again.
            if (migrationMap.size() == 0) {
                return;
            }

            for (Map.Entry next : (Set<Map.Entry>) migrationMap.entrySet()) {
                String oldKey = (String) next.getKey();
                String newKey = (String) next.getValue();
                // The value already held under the new key acts as the default. When it is null,
                // the old preference is not read and false is stored, so old true values are lost
                // for keys with no current value.
                Boolean fallback = (Boolean) SettingsManager.fetchValue(newKey);

                boolean value = false;
                if (fallback != null) {
                    value = preferences.getBoolean(oldKey, fallback);
                }
                // Only this key is also recorded as a pending change, before its value is stored.
                if (newKey.equals("pushNotificationOption")) {
                    Utils.setPendingChange(newKey, value);
                }
                SettingsManager.storeValue(newKey, Boolean.valueOf(value));
            }

            // Set only after the whole loop, so an exception part-way leaves the flag false and
            // the migration runs again from the start.
            NitroApplication.getInstance().getSettingsManager().sharedPrefsMigrated.setValue(Boolean.TRUE);


        }
    }
}
