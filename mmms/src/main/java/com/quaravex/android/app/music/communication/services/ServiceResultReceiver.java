package com.quaravex.android.app.music.communication.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Class that acts as a decorator for {@link ResultReceiver}. This decorator's purpose is to add a sender
 * to the method used to process the result receiver
 * 
 */
public class ServiceResultReceiver extends ResultReceiver {

	// the receiver that fires the onReceiveResult method
	private final Receiver receiver;

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData, String defaultServiceClassName);
	}

	/**
	 * A null receiver is accepted, and results are then dropped.
	 */
	public ServiceResultReceiver(Handler handler, final Receiver receiver) {
		super(handler);
		this.receiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if (receiver != null) {
			// we read the sender
			String sender = resultData.getString("sender");
			// The sender is read from the "sender" entry of resultData and is null when that entry
			// is missing. resultData itself must not be null here.
			receiver.onReceiveResult(resultCode, resultData, sender);
		}
	}

}
