package com.quaravex.nitro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a connectivity_change NitroEvent whose extra data tells whether the network is connected.
 */
public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NitroEvent(NitroEvent.CONNECTIVITY_CHANGE, Utils.isNetworkConnected()));
    }
}
