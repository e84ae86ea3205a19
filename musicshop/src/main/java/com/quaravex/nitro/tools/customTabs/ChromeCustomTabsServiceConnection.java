/*
 * Forwards Custom Tabs service connect and disconnect notifications to a Callback that is held
 * only through a weak reference. Once that listener has been garbage-collected, both notifications
 * are dropped without effect.
 */
package com.quaravex.nitro.tools.customTabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

class ChromeCustomTabsServiceConnection extends CustomTabsServiceConnection {

    /**
     * The callback is weak, so a bound service connection does not keep its listener reachable,
     * and get() may return null at any time.
     */
    private WeakReference<Callback> mCallback;

    public ChromeCustomTabsServiceConnection(Callback callback) {
        mCallback = new WeakReference<Callback>(callback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // A null here means the listener was collected, so the client is never delivered to
        // anyone.
        Callback callback = mCallback.get();
        if (callback != null)
            callback.onServiceConnected(client);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Callback callback = mCallback.get();
        if (callback != null)
            callback.onServiceDisconnected();
    }

    public interface Callback {

        void onServiceConnected(CustomTabsClient client);

        void onServiceDisconnected();
    }
}
