/*
 * Keeps an in-memory index of downloaded track models and notifies observers when they change.
 * Each entry is stored twice, by wallet id in one map and in a per-article list in the other, and
 * only mergeTrack adds to them, so the two indexes hold the same models. The update overloads
 * either change fields of an existing entry, notifying only when the model reports a change, or
 * merge whole models. No method here removes entries. All public methods synchronize on the store,
 * so observers run while that lock is held.
 */
package com.quaravex.android.app.music.application.list;

import android.annotation.SuppressLint;

import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

@SuppressLint("UseSparseArrays")
public class WalletStore extends Observable {

	private Map<Long, DownloadedTracksModel> tracksByWalletId = new HashMap<Long, DownloadedTracksModel>();
	private Map<Long, ArrayList<DownloadedTracksModel>> tracksByArticleId = new HashMap<Long, ArrayList<DownloadedTracksModel>>();

	/**
	 * Unknown wallet ids are ignored; |= does not short-circuit, so the URI update still runs
	 * after a state change and observers hear one notification if either changed.
	 */
	public synchronized void update(long walletId, DownloadedState state, String localfileUri) {
		final DownloadedTracksModel wallet = getByWalletId(walletId);
		if (wallet != null) {
			boolean didChange = wallet.updateState(state);
			didChange |= wallet.updateLocalfileUri(localfileUri);
			if (didChange) {
				setChanged();
				notifyObservers();
			}
		}
	}

	/**
	 * Progress is applied before state, and both always run for a known id; one notification
	 * follows if either reports a change.
	 */
	public synchronized void update(long walletId, DownloadedState state, int downloadProgress) {
		final DownloadedTracksModel wallet = getByWalletId(walletId);
		if (wallet != null) {
			boolean didChange = wallet.updateDownloadProgress(downloadProgress);
			didChange |= wallet.updateState(state);
			if (didChange) {
				setChanged();
				notifyObservers();
			}
		}
	}

	public synchronized void update(long walletId, DownloadedState state) {
		final DownloadedTracksModel wallet = getByWalletId(walletId);
		if (wallet != null) {
			if (wallet.updateState(state)) {
				setChanged();
				notifyObservers();
			}
		}
	}

	/**
	 * mergeTrack decides whether setChanged is called, so notifyObservers here reaches observers
	 * only when the merge added or modified something.
	 */
	public synchronized void update(DownloadedTracksModel track, boolean resetPreviousState) {
		mergeTrack(track, resetPreviousState);
		notifyObservers();
	}

	/**
	 * Merges every track first and notifies at most once at the end, since any merge that called
	 * setChanged leaves the flag that notifyObservers checks.
	 */
	public synchronized void update(ArrayList<DownloadedTracksModel> tracks, boolean resetPreviousState) {
		for (DownloadedTracksModel wallet : tracks) {
			mergeTrack(wallet, resetPreviousState);
		}
		notifyObservers();
	}

	/**
	 * An existing entry keeps its model object: state and URI are copied over only when
	 * resetPreviousState is true, while remaining licenses are always copied. A new wallet id is
	 * added to both maps, creating the article list on first use, and always marks the store
	 * changed.
	 */
	private void mergeTrack(DownloadedTracksModel newWallet, boolean resetPreviousState) {
		final DownloadedTracksModel oldWallet = getByWalletId(newWallet.getWalletId());
		if (oldWallet != null) {
			boolean didChange = false;

			if (resetPreviousState) {
				didChange |= oldWallet.updateState(newWallet.getState());
				didChange |= oldWallet.updateLocalfileUri(newWallet.getLocalfileUri());

			}

			if (oldWallet.updateRemainingLicenses(newWallet.getRemainingLicenses())) {
				didChange = true;
			}

			if (didChange) {
				setChanged();
			}
		} else {
			tracksByWalletId.put(newWallet.getWalletId(), newWallet);
			ArrayList<DownloadedTracksModel> walletsByArticle = tracksByArticleId.get(newWallet.getArticleId());
			if (walletsByArticle == null) {
				ArrayList<DownloadedTracksModel> tmp = new ArrayList<DownloadedTracksModel>();
				tmp.add(newWallet);
				tracksByArticleId.put(newWallet.getArticleId(), tmp);
			} else {
				walletsByArticle.add(newWallet);
			}
			setChanged();
		}
	}

	private DownloadedTracksModel getByWalletId(long walletId) {
		return tracksByWalletId.get(walletId);
	}

	/**
	 * Returns null when the article has no entries. With exactly two entries the second is
	 * returned if the first has 0 remaining licenses and the second more than 0; otherwise the
	 * first is returned, carrying the second's count as its alternative license. E.g. counts 0 and
	 * 3 give the second model, counts 2 and 3 give the first with alternative 3. One entry, or
	 * three or more, returns the first unchanged. The alternative license is set on the stored
	 * model without notifying observers.
	 */
	public synchronized DownloadedTracksModel findByArticleId(long articleId) {
		ArrayList<DownloadedTracksModel> wallets = tracksByArticleId.get(articleId);
		if (wallets != null && wallets.size() > 0) {
			DownloadedTracksModel wallet = wallets.get(0);
			if (wallets.size() == 2) {
				if (wallet.getRemainingLicenses() == 0 && wallets.get(1).getRemainingLicenses() > 0) {
					wallet = wallets.get(1);
				} else {
					wallet.setAlternativeLicense(wallets.get(1).getRemainingLicenses());
				}
			}

			return wallet;
		} else {
			return null;
		}
	}

	/**
	 * Scans every entry in the wallet-id map, so the result follows HashMap iteration order rather
	 * than track order; an unknown collection id gives an empty list.
	 */
	public synchronized ArrayList<DownloadedTracksModel> getAlbumTracks(long collectionId) {
		ArrayList<DownloadedTracksModel> allTracks = new ArrayList<DownloadedTracksModel>();
		for (Map.Entry<Long, DownloadedTracksModel> entry : tracksByWalletId.entrySet()) {
			if (entry.getValue().getCollectionId() == collectionId) {
				allTracks.add(entry.getValue());
			}
		}
		return allTracks;
	}

	/**
	 * Same scan, keeping only entries whose state is IN_PROGRESS; every entry must have a non-null
	 * state for the equals call.
	 */
	public synchronized ArrayList<DownloadedTracksModel> getDownloadingTracksByAlbum(long collectionId) {

		ArrayList<DownloadedTracksModel> allTracks = new ArrayList<DownloadedTracksModel>();
		for (Map.Entry<Long, DownloadedTracksModel> entry : tracksByWalletId.entrySet()) {
			if (entry.getValue().getCollectionId() == collectionId
					&& entry.getValue().getState().equals(DownloadedState.IN_PROGRESS)) {
				allTracks.add(entry.getValue());
			}
		}
		return allTracks;
	}
}
