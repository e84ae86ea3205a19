/*
 * Shows a page as a vertical list of tile groups in a RecyclerView. onActivityCreated sets up the
 * adapter with the page's auto-select payment flag and campaign id, then requests the first 20
 * items. A result replaces the adapter's whole data set instead of appending.
 * getDataSourceIndexForPosition maps a list row to the data-source index of that group's last
 * tile. Broadcasts with purchase and in-progress ids update the adapter's ids and selected id, and
 * redraw only when one of them changed.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.recycler.tile.SingleTileAdapter;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.TileGroupViewModel;
import com.quaravex.android.app.music.models.view.TileViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import java.util.ArrayList;

public class MainTileFragment extends AbstractMainFragment {

	// Fields for Views and View Adapters
	private EmptyRecyclerView recyclerView;
	private CustomFontTextView emptyView;
	private ProgressBar loadingView;
	private SingleTileAdapter tileAdapter;

	public static MainTileFragment newInstance(PageViewModel pageViewModel) {
		MainTileFragment fragment = new MainTileFragment();
		AbstractMainFragment.setArguments(fragment, pageViewModel);
		return fragment;
	}

	public MainTileFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained, yet the adapter is still rebuilt in each onActivityCreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tile_fragment_main, container, false);
		// The layout manager is set in onActivityCreated, before the adapter.
		recyclerView = (EmptyRecyclerView) v.findViewById(R.id.list);
		loadingView = (ProgressBar) v.findViewById(R.id.loading);
		emptyView = (CustomFontTextView) v.findViewById(android.R.id.empty);
		recyclerView.setEmptyView(emptyView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tileAdapter = new SingleTileAdapter(getActivity());

		tileAdapter.setAutoSelectPaymentOption(pageViewModel.isAutoSelectPaymentOption());
		tileAdapter.setCampaignId(pageViewModel.getCampaignId());
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(tileAdapter);

		Intent intent = createGetPageIntentServiceIntent();
		// Offset 0, 20 items.
		setPagingParameters(intent, 0, 20);
		startIntentServiceForResult(intent);
		// Redraws the new adapter at once, before any data has arrived.
		tileAdapter.notifyDataSetChanged();
		emptyView.setVisibility(AbsListView.INVISIBLE);
	}

	@Override
	public void onReceiveResult(final int resultCode, final Bundle data, final String callerClass) {
		if (isAdded()) {
			if (Activity.RESULT_OK == resultCode) {
				ArrayList tileGroups = data.getParcelableArrayList("list");
				// Replaces the adapter's data rather than adding to it.
				tileAdapter.setParcelableArrayList(tileGroups);
				tileAdapter.notifyDataSetChanged();
			}
		}
		// Runs even for dropped or failed results, so the spinner always goes away.
		loadingView.setVisibility(AbsListView.GONE);
	}

	@Override
	protected void handleHandlerMessage(final Object msg) {
	}

	@Override
	protected int getDataSourceIndexForPosition(final AbsListView absListView, final int position) {
		// A position of -1 maps to -1.
		int dataSourceIndex = -1;
		if (position != -1) {
			TileGroupViewModel tileGroup = (TileGroupViewModel) absListView.getAdapter().getItem(position);
			// The group's last tile gives the index, so a group holding items 20 to 22 maps to 22.
			// This requires every group to hold at least one tile.
			TileViewModel lastTile = (TileViewModel) tileGroup.getTiles().get(tileGroup.getTiles().size() - 1);
			dataSourceIndex = lastTile.getDataSourceIndex();
		}
		return dataSourceIndex;
	}

	@Override
	public void onReceiveBroadcast(Context context, Intent intent) {
		if (tileAdapter != null && intent != null) {
			if ("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
				long newPurchaseId = intent.getLongExtra("purchaseId", 0L);
				long newInProgressId = intent.getLongExtra("inProgressId", 0L);
				boolean dataSetChanged = false;

				// A changed purchase id also becomes the selected id. If the in-progress id
				// changed too, it is set second and ends up as the selected id.
				if (tileAdapter.getPurchaseId() != newPurchaseId) {
					tileAdapter.setSelectedId(newPurchaseId);
					tileAdapter.setPurchaseId(newPurchaseId);
					dataSetChanged = true;
				}
				if (tileAdapter.getInProgressId() != newInProgressId) {
					tileAdapter.setSelectedId(newInProgressId);
					tileAdapter.setInProgressId(newInProgressId);
					dataSetChanged = true;
				}
				if (dataSetChanged) {
					tileAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
