package com.quaravex.android.app.music.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.constants.Constants;

/**
 * Keeps the referrer the store hands over after the install; the promotion popup shows only for
 * the campaign that referrer names.
 */
public class InstallReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Constants.SharedPrefKeys.INSTALL_REFERRER, intent.getStringExtra("referrer")).commit();
    }
}
