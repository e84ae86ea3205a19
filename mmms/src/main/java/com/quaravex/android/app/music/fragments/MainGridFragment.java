/*
 * Shows a page's genres as a two-column grid that loads in pages. onCreateView sets up the
 * recycler with spacing, loading and empty views, plus a scroll listener that passes the visible
 * range to onScrollPaging. onActivityCreated attaches an adapter over the genres list and requests
 * the first 20 items. Each result appends to that same list. A click indexes genres directly and
 * opens search results for the genre.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.adapters.recycler.SpacingItemDecoration;
import com.quaravex.android.app.music.adapters.recycler.grid.SingleGridAdapter;
import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import java.util.ArrayList;

/**
 * A grid fragment containing a simple view.
 */
public class MainGridFragment extends AbstractMainFragment implements SingleGridAdapter.OnItemClickListener {

	// Fields for Views and View Adapters
	private EmptyRecyclerView recyclerView;
	/**
	 * Set to null in onDestroyView and rebuilt in onActivityCreated.
	 */
	private SingleGridAdapter gridAdapter;
	private CustomFontTextView emptyView;
	private ProgressBar loadingView;

	// Fields
	private ArrayList<GenreViewModel> genres;

	public static MainGridFragment newInstance(PageViewModel pageViewModel) {
		MainGridFragment fragment = new MainGridFragment();
		AbstractMainFragment.setArguments(fragment, pageViewModel);
		return fragment;
	}

	public MainGridFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps genres across configuration changes. onActivityCreated then
		// clears the list before requesting it again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_fragment_main, container, false);
		loadingView = (ProgressBar) v.findViewById(R.id.loading);
		recyclerView = (EmptyRecyclerView) v.findViewById(R.id.grid);
		emptyView = (CustomFontTextView) v.findViewById(android.R.id.empty);
		recyclerView.setEmptyView(emptyView);
		recyclerView.setLoadingView(loadingView);
		// The spinner shows until the first result. onReceiveResult hides it whatever the result
		// code.
		recyclerView.showLoading(true);
		int gridItemSpacing = (int) getResources().getDimension(R.dimen.single_grid_item_spacing);
		recyclerView.addItemDecoration(new SpacingItemDecoration(gridItemSpacing));
		// Two columns; the span decides how many cells a screen holds and so how soon paging
		// triggers.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);

		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				Intent intent = createGetPageIntentServiceIntent();
				RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				if (layoutManager != null) {
					GridLayoutManager gridLayoutManager1 = (GridLayoutManager) layoutManager;
					int firstVisibleItem = gridLayoutManager1.findFirstVisibleItemPosition();
					// This is last minus first visible position, one less than the number of
					// visible cells. For example, positions 4 through 9 give 5.
					int visibleItemCount = gridLayoutManager1.findLastVisibleItemPosition() - firstVisibleItem;
					int totalItemCount = gridLayoutManager1.getItemCount();
					onScrollPaging(intent, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clearing the retained list avoids duplicates when the first page is fetched again below.
		// The same list object is then shared with the new adapter.
		if (savedInstanceState != null && genres != null) {
			genres.clear();
		} else {
			genres = new ArrayList<>();
		}

		gridAdapter = new SingleGridAdapter(genres);
		gridAdapter.setOnItemClickListener(this);
		recyclerView.setAdapter(gridAdapter);

		Intent intent = createGetPageIntentServiceIntent();
		// Offset 0, 20 items.
		setPagingParameters(intent, 0, 20);
		startIntentServiceForResult(intent);
	}

	@Override
	public void onReceiveResult(final int resultCode, final Bundle data, final String callerClass) {
		// A result that arrives while the fragment is not added is dropped, but the spinner is
		// still turned off.
		if (isAdded()) {
			if (Activity.RESULT_OK == resultCode) {
				ArrayList receivedGenres = data.getParcelableArrayList("grid");
				// Appends, so each page extends the grid in the order results arrive.
				genres.addAll(receivedGenres);
				gridAdapter.notifyDataSetChanged();
			}
		}
		recyclerView.showLoading(false);
	}

	@Override
	protected void handleHandlerMessage(Object msg) {
	}

	@Override
	public void onReceiveBroadcast(Context context, Intent intent) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		gridAdapter = null;
	}

	@Override
	public void onItemClicked(View view, int position) {
		// The position maps straight into genres because the adapter was built on that list.
		GenreViewModel genre = genres.get(position);
		Intent intent = SearchResultsActivity.createGenreIntent(getActivity(), genre.getSearchKeyword(), genre.getTitle());
		// The page's campaign id goes along under "defaultCampaignId".
		intent.putExtra("defaultCampaignId", pageViewModel.getCampaignId());
		startActivity(intent);
	}

}
