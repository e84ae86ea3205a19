/*
 * Shows the entries of one category on one page as a paged list, loading them through
 * CategoryIntentService into a SingleListAdapter. onActivityCreated reads the page and category
 * ids and optional campaign, sets up the adapter and requests the first page; onScroll hands
 * further paging to onScrollPaging and results arrive in onReceiveResult. While attached the
 * fragment observes the shared RemainingCreditsObservable, and an update empties the adapter and
 * reloads all rows shown so far, restoring the first visible row. Clicks open album or audio book
 * details, or the album of a clicked track.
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
import com.quaravex.android.app.music.adapters.list.SingleListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.list.RemainingCreditsObservable;
import com.quaravex.android.app.music.communication.services.CategoryIntentService;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The main list contains all data of a specific category.
 * It's mandatory to provide a page id and a category id
 * through the {@link #newInstance(long, long)} to get any data.
 * <p/>
 * Results are received in {@link #onReceiveResult(int, android.os.Bundle, String)}.
 * The result gets stored in the {@link #adapter} and the view is getting notified of the changed data-set.
 * <p/>
 * Paging implemented with {@link CategoryIntentService}.
 *
 * @see ListAdapterObservableFragment
 * @see com.quaravex.android.app.music.communication.services.CategoryIntentService
 * @see com.quaravex.android.app.music.models.view.TrackViewModel
 * @see com.quaravex.android.app.music.models.view.SingleType
 */
public class CategoryListFragment extends ListAdapterObservableFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Observer {
    private ListView listView;
    private CustomFontTextView emptyView;
    private ProgressBar progressBar;
    private SingleListAdapter adapter;
    /**
     * Comes from the first parameter of either newInstance, stored under "pageId".
     */
    private long pageId;
    private long categoryId;
    /**
     * Null unless the three-argument newInstance was used; then the adapter receives it.
     */
    private String campaignId;
    private RemainingCreditsObservable remainingCreditsObservable;
    /**
     * Row saved by update; nonzero makes the next successful result scroll back to it once.
     */
    private int scrollPosition;

    /**
     * The first argument is stored under "pageId", the same key the other factory uses for its
     * pageId.
     */
    public static CategoryListFragment newInstance(long containerId, long categoryId) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putLong("pageId", containerId);
        args.putLong("categoryId", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    public static CategoryListFragment newInstance(long pageId, long categoryId, String campaignId) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putLong("pageId", pageId);
        args.putLong("categoryId", categoryId);
        args.putString("defaultCampaignId", campaignId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //observe remaining credits
        remainingCreditsObservable = MmmsApplication.getInstance().getRemainingCreditsObservable();
        // The observable is shared by the whole application; Observable.addObserver skips an
        // observer already added, so reattaching does not double the registration.
        registerOnRemainingCreditsObservable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.list_fragment_main, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (CustomFontTextView) view.findViewById(android.R.id.empty);

        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // Hidden as soon as the view exists, and again after the first request starts, so no empty
        // message shows before data.
        emptyView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The retained instance still reruns this method after a configuration change, building a
        // new adapter and loading the first page again.
        setRetainInstance(true);

        adapter = new SingleListAdapter(getActivity());

        applyObservers();
        pageId = getArguments().getLong("pageId");
        categoryId = getArguments().getLong("categoryId");

        campaignId = getArguments().getString("defaultCampaignId");
        if (campaignId != null) {
            adapter.setCampaignId(campaignId);
        }

        listView.setAdapter(adapter);
        adapter.setListView(listView);

        // Note the argument order: category id first, then page id, the same order onScroll and
        // update use.
        Intent intent = CategoryIntentService.newIntent(getActivity(), categoryId, pageId);
        // Paging arguments 0 and 20 for the first page.
        setPagingParameters(intent, 0, 20);
        startIntentServiceForResult(intent);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // Ends the observation started in onAttach.
        unregisterFromRemainingCreditsObservable();
        super.onDestroy();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String error) {
        // Ignored when detached or when the result code is not RESULT_OK; the empty view and
        // progress bar are still updated below in either case.
        if (isAdded() && resultCode == Activity.RESULT_OK) {
            //restore response data
            ArrayList<TrackViewModel> musicList = resultData.getParcelableArrayList("list");
            // No default is given here, so a missing key reads as 0.
            int numberOfAllItems = resultData.getInt("numberOfAllItems");
            // The total is set before the rows are appended.
            adapter.setAllItemsCount(numberOfAllItems);
            adapter.addAll(musicList);
            // After a reload that began with row 25 at the top, the list jumps back to row 25 and
            // the field resets to 0 so later pages leave the scroll alone.
            if (scrollPosition != 0) {
                listView.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void handleHandlerMessage(Object message) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrackViewModel music = adapter.getItem(position);
        Intent intent = null;
        // One branch per single type: albums and audio books differ only in the boolean, while a
        // track opens its album with the track id added.
        if (SingleType.ALBUM.equals(music.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), music.getId(), false);
        } else if (SingleType.AUDIO_BOOK.equals(music.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), music.getId(), true);
        } else if (SingleType.TRACK.equals(music.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbumAndTrack(getActivity(), music.getAlbumId(), music.getId(), false);
        }
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll builds a new category intent with the same ids and leaves the paging
        // decision to onScrollPaging.
        onScrollPaging(CategoryIntentService.newIntent(getActivity(), categoryId, pageId), firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        // Guards against broadcasts that arrive before the adapter exists.
        if (adapter == null || intent == null) return;
        boolean changed = false;
        // Other actions are ignored.
        if ("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
            // A missing extra reads as 0, so such a broadcast clears any other id on the adapter.
            long state = intent.getLongExtra("purchaseId", 0);
            if (adapter.getPurchaseId() != state) {
                adapter.setPurchaseId(state);
                changed = true;
            }
            long state2 = intent.getLongExtra("inProgressId", 0);
            if (adapter.getInProgressId() != state2) {
                adapter.setInProgressId(state2);
                changed = true;
            }
            // One redraw at most, only when an id actually changed.
            if (changed) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public SingleListAdapter getAdapter() {
        return adapter;
    }

    public void registerOnRemainingCreditsObservable() {
        remainingCreditsObservable.addObserver(this);
    }

    public void unregisterFromRemainingCreditsObservable() {
        remainingCreditsObservable.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Saved before clear() empties the list.
        scrollPosition = listView.getFirstVisiblePosition();
        Intent intent = CategoryIntentService.newIntent(getActivity(), categoryId, pageId);
        // Reload from 0 with the current row count in place of 20, e.g. 80 after four pages, so
        // the restored row is part of the result.
        setPagingParameters(intent, 0, listView.getCount());
        startIntentServiceForResult(intent);
        // Emptied after the request starts; onReceiveResult then appends into the empty adapter.
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);
    }
}
