/*
 * Reacts to an instance ID token refresh by starting GMSRegistrationIntentService, which fetches
 * the new token and registers it again.
 */
package com.quaravex.android.app.music.communication.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GMSInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GMSRegistrationIntentService.class);
        startService(intent);
    }
}
