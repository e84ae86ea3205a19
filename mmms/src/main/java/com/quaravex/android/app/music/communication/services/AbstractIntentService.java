/*
 * Base for the app's IntentServices. Each one reports its outcome to a ResultReceiver carried in
 * the starting intent and writes its own name into the result bundle, so one receiver can tell the
 * services apart.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public abstract class AbstractIntentService extends IntentService {
    public static final String SENDER = "sender";
    public static final String RESULT_RECEIVER = "RESULT_RECEIVER";

    protected final String name;

    public AbstractIntentService(String name) {
        super(name);

        this.name = name;
    }

    /**
     * Without a RESULT_RECEIVER extra the result is dropped silently; resultData must not be null,
     * because the sender name is written into it.
     */
    protected void sendResult(int resultCode, Bundle resultData, Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra(RESULT_RECEIVER);
        if (resultReceiver != null) {
            resultData.putString(SENDER, name);

            resultReceiver.send(resultCode, resultData);
        }
    }

    public String getName() {
        return name;
    }

    protected String getNameScopedOnHandleIntentString() {
        return name + ".onHandleIntent";
    }
}
