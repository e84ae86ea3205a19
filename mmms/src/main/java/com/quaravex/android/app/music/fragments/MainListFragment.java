/*
 * Shows a page's singles (albums, audio books, tracks and artists) as a list that loads in pages.
 * onActivityCreated creates the adapter with the page's campaign id and requests the first 20
 * items. onScroll hands the visible range to onScrollPaging, and each result is appended. The
 * fragment observes the app-wide remaining-credits observable from onAttach to onDestroy. On each
 * change, update reloads every row shown so far and restores the scroll position through
 * pendingSelectionPosition. Broadcasts with purchase and in-progress ids update the adapter, which
 * redraws only when an id changed.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.adapters.list.SingleListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.list.RemainingCreditsObservable;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A list fragment representing a list of Singles.
 */
public class MainListFragment extends AbstractMainFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Observer {

	// Fields for Views and View Adapters
	private ListView listView;
	private CustomFontTextView emptyView;
	private ProgressBar loadingView;
	private SingleListAdapter listAdapter;

	// Fields
	private RemainingCreditsObservable remainingCreditsObservable;
	/**
	 * The first visible row, saved by update before a full reload. onReceiveResult scrolls back to
	 * it and resets it to 0, so 0 means nothing is pending.
	 */
	private int pendingSelectionPosition;

	public static MainListFragment newInstance(PageViewModel pageViewModel) {
		MainListFragment fragment = new MainListFragment();
		AbstractMainFragment.setArguments(fragment, pageViewModel);
		return fragment;
	}

	public MainListFragment() { }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// java.util.Observable ignores a second addObserver of the same observer, so a retained
		// instance that is attached again is not notified twice.
		remainingCreditsObservable = MmmsApplication.getInstance().getRemainingCreditsObservable();
		registerOnRemainingCreditsObservable();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_fragment_main, container, false);
		listView = (ListView) v.findViewById(R.id.list);
		loadingView = (ProgressBar) v.findViewById(R.id.loading);
		emptyView = (CustomFontTextView) v.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listAdapter = new SingleListAdapter(getActivity());

		listAdapter.setCampaignId(pageViewModel.getCampaignId());
		listView.setAdapter(listAdapter);
		listAdapter.setListView(listView);

		Intent intent = createGetPageIntentServiceIntent();
		setPagingParameters(intent, 0, 20);
		startIntentServiceForResult(intent);
		// The empty text stays hidden while the first page loads. onReceiveResult shows it only if
		// the adapter is still empty.
		emptyView.setVisibility(AbsListView.INVISIBLE);
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter from the wallet store before the view goes. A new adapter is
		// created in the next onActivityCreated.
		listAdapter.unwatchWalletStore();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		unregisterFromRemainingCreditsObservable();
		super.onDestroy();
	}

	@Override
	public void onReceiveResult(final int resultCode, final Bundle data, final String callerClass) {
		if (isAdded()) {
			if (Activity.RESULT_OK == resultCode) {
				ArrayList singles = data.getParcelableArrayList("list");
				listAdapter.addAll(singles);
				listAdapter.notifyDataSetChanged();
				// This is set only after a credits reload. For example, a list scrolled to row 37
				// returns to row 37 once the reloaded rows arrive.
				if (pendingSelectionPosition != 0) {
					listView.setSelectionFromTop(pendingSelectionPosition, 0);
					pendingSelectionPosition = 0;
				}
			}
		}
		// Runs even for dropped or failed results, so the loading state always ends.
		if (listAdapter.isEmpty()) {
			emptyView.setVisibility(AbsListView.VISIBLE);
		}
		loadingView.setVisibility(AbsListView.GONE);
	}

	@Override
	protected void handleHandlerMessage(final Object msg) {
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Intent intent = createGetPageIntentServiceIntent();
		onScrollPaging(intent, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) { }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		TrackViewModel singleViewModel = listAdapter.getItem(position);
		Intent intent = null;
		if (SingleType.ALBUM.equals(singleViewModel.getSingleType())) {
			intent = AlbumDetailsActivity.newIntentWithAlbum(
					getActivity(),
					singleViewModel.getId(),
					false);
			intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
		} else if (SingleType.AUDIO_BOOK.equals(singleViewModel.getSingleType())) {
			intent = AlbumDetailsActivity.newIntentWithAlbum(
					getActivity(),
					singleViewModel.getId(),
					true);
			intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
		} else if (SingleType.TRACK.equals(singleViewModel.getSingleType())) {
			intent = AlbumDetailsActivity.newIntentWithAlbumAndTrack(
					getActivity(),
					singleViewModel.getAlbumId(),
					singleViewModel.getId(),
					false);
			intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
		} else if (SingleType.ARTIST.equals(singleViewModel.getSingleType())) {
			intent = ArtistDetailsActivity.createIntent(
					getActivity(),
					singleViewModel.getArtistId());
			intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
		}
		startActivity(intent);
	}

	@Override
	public void onReceiveBroadcast(Context context, Intent intent) {
		if (listAdapter != null && intent != null) {
			if ("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
				// A missing extra reads as 0.
				long newPurchaseId = intent.getLongExtra("purchaseId", 0L);
				long newInProgressId = intent.getLongExtra("inProgressId", 0L);
				boolean dataSetChanged = false;

				// Comparing first means a repeated broadcast with the same ids causes no redraw.
				if (listAdapter.getPurchaseId() != newPurchaseId) {
					listAdapter.setPurchaseId(newPurchaseId);
					dataSetChanged = true;
				}
				if (listAdapter.getInProgressId() != newInProgressId) {
					listAdapter.setInProgressId(newInProgressId);
					dataSetChanged = true;
				}
				if (dataSetChanged) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void registerOnRemainingCreditsObservable() {
		remainingCreditsObservable.addObserver(this);
	}

	public void unregisterFromRemainingCreditsObservable() {
		remainingCreditsObservable.deleteObserver(this);
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// Saved before clear drops the rows.
		pendingSelectionPosition = listView.getFirstVisiblePosition();

		// Reload everything currently shown, then restore the scroll position
		Intent intent = createGetPageIntentServiceIntent();
		// Uses the count of loaded rows as the page size, so one request refetches them all. For
		// example, three pages of 20 give offset 0 and size 60. The count is read before clear
		// empties the adapter.
		setPagingParameters(intent, 0, listView.getCount());
		startIntentServiceForResult(intent);
		listAdapter.clear();
		loadingView.setVisibility(AbsListView.VISIBLE);
	}
}
