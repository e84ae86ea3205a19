package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quaravex.android.app.music.communication.services.UpdateInfoIntentService;
import com.quaravex.android.app.music.utils.android.AndroidHelper;
import com.quaravex.android.app.music.utils.log.Logger;

/**
 * Base of the login fragment: login and form modes, the host callback, the default preferences
 * and the check of the client major version the server requires.
 */
public abstract class AbstractLoginFragment extends AbstractFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The kind of code a login is made with.
     */
    public enum LoginMode {
        INVALID,
        SMS_CODE,
        PASSWORD,
        ACCESS_TOKEN
    }

    /**
     * The login form that is shown.
     */
    public enum UiMode {
        INVALID,
        MSISDN,
        SMS_CODE,
        MSISDN_PASSWORD
    }

    protected SharedPreferences sharedPreferences;

    protected OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    protected void requestRequiredMajorVersion() {
        startIntentServiceForResult(UpdateInfoIntentService.newIntent(getActivity()));
    }

    /**
     * Launches the application update (store, else browser) when the installed major version is
     * below the one the server requires. A failed check changes nothing.
     */
    protected void onRequiredMajorVersionResultReceived(int resultCode, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK && resultData.containsKey(UpdateInfoIntentService.RESULT_VERSION)) {
            int requiredMajorVersion = resultData.getInt(UpdateInfoIntentService.RESULT_VERSION);
            int majorVersion = AndroidHelper.getMajorVersion(AndroidHelper.getApplicationVersion(getActivity()));
            if (majorVersion < requiredMajorVersion) {
                Logger.info("Major version " + majorVersion + " is below the required " + requiredMajorVersion
                        + ", launching the application update.");
                AndroidHelper.launchApplicationUpdate(getActivity());
            }
        }
    }
}
