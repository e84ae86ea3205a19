/*
 * Observable whose update marks it changed, then notifies every registered observer.
 */
package com.quaravex.android.app.music.application.list;

import java.util.Observable;

public class RemainingCreditsObservable extends Observable {
	public synchronized void update() {
		setChanged();
		notifyObservers();
	}
}
