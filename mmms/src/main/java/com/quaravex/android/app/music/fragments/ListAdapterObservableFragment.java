/*
 * Keeps two lists of DataSetObservers: those to attach to the fragment's adapter and those to
 * detach. Both lists are replayed against getAdapter() whenever either one changes. An observer
 * moves between the lists, so it sits in at most one. With no adapter, nothing is replayed.
 */
package com.quaravex.android.app.music.fragments;

import android.database.DataSetObserver;

import com.quaravex.android.app.music.adapters.ListAdapterObservable;
import com.quaravex.android.app.music.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ListAdapterObservableFragment extends AbstractFragment implements ListAdapterObservable {

	private Collection<DataSetObserver> registeredObservers;
	private Collection<DataSetObserver> unregisteredObservers;

	{
		registeredObservers = new ArrayList<DataSetObserver>();
		unregisteredObservers = new ArrayList<DataSetObserver>();
	}

	@Override
	public void registerListAdapterDataSetObserver(final DataSetObserver observer) {
		// Taking the observer out of the other list stops a later replay from undoing this call.
		if (unregisteredObservers.contains(observer)) {
			unregisteredObservers.remove(observer);
		}
		if (!registeredObservers.contains(observer)) {
			registeredObservers.add(observer);
		}
		// Each call replays both lists in full, so observers that are already attached reach the
		// adapter again. The catch blocks absorb that.
		removeObservers();
		applyObservers();
	}

	@Override
	public void unregisterListAdapterDataSetObserver(final DataSetObserver observer) {
		if (registeredObservers.contains(observer)) {
			registeredObservers.remove(observer);
		}
		if (!unregisteredObservers.contains(observer)) {
			unregisteredObservers.add(observer);
		}
		removeObservers();
		applyObservers();
	}

	protected void applyObservers() {
		if (getAdapter() != null) {
			for (DataSetObserver observer : registeredObservers) {
				try {
					// An Android DataSetObservable throws IllegalStateException for a repeated
					// registration. The exception is logged and the loop goes on with the next
					// observer.
					getAdapter().registerDataSetObserver(observer);
				} catch (IllegalStateException e) {
					Logger.warn("Ignoring Observer because it is already registered");
				}
			}
		}
	}

	protected void removeObservers() {
		if (getAdapter() != null) {
			for (DataSetObserver observer : unregisteredObservers) {
				try {
					// Likewise, unregistering an observer that is not registered throws
					// IllegalStateException, which is logged and skipped.
					getAdapter().unregisterDataSetObserver(observer);
				} catch (IllegalStateException e) {
					Logger.warn("Ignoring Observer because it is already unregistered");
				}
			}
		}
	}
}
