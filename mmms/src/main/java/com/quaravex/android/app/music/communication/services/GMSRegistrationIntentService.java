/*
 * Fetches a messaging token for the configured sender id and forwards it, with the stored MSISDN,
 * to GetGCMRegistrationIdIntentService for the server. onHandleIntent stores the token in
 * registrationId before sendRegistrationToServer reads it, then sets the application's registered
 * flag. An IOException from getToken skips both steps and is only logged.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.models.view.GCMRegistrationInfo;
import com.quaravex.android.app.music.utils.log.Logger;

import java.io.IOException;

/**
 * Registers the device for google cloud messaging and passes the registration id on to the server.
 */
public class GMSRegistrationIntentService extends IntentService {

    /**
     * Written by onHandleIntent and read by sendRegistrationToServer on the same worker thread.
     */
    private String registrationId;

    public static final String NAME = GMSRegistrationIntentService.class.getName();

    public GMSRegistrationIntentService() {
        super(NAME);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, GMSRegistrationIntentService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // getToken blocks, which suits this call because onHandleIntent runs on the
            // IntentService worker thread; the scope is GCM and no extras are passed.
            registrationId =
                instanceID.getToken(Constants.EnvParameters.GcmEnvparameters.SENDER_ID, "GCM", null);
            Logger
                .info(getApplicationContext().getString(R.string.mainActivity_registerInBackground_deviceIsRegistered, registrationId));

            // send registration info to the server
            sendRegistrationToServer();

            // Reached only when getToken succeeded and the forwarding service was started.
            MmmsApplication.getInstance().setRegisteredToGCM(true);
        } catch (IOException e) {
            Logger.error(R.string.mainActivity_registerInBackground_error, e);
        }

    }

    private void sendRegistrationToServer() {
        // query the MSISDN string
        String msisdn =
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("msisdn",
                null);

        // prepare the object with registration data
        GCMRegistrationInfo gcmRegistrationModel = new GCMRegistrationInfo();
        gcmRegistrationModel.setRegistrationId(registrationId);
        gcmRegistrationModel.setMsisdn(msisdn);

        // create the intent
        Intent intent = GetGCMRegistrationIdIntentService.newIntent(this, gcmRegistrationModel);
        getApplicationContext().startService(intent);
    }

}
