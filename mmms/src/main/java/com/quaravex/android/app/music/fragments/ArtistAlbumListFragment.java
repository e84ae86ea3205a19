/*
 * Shows an artist's albums of one list type as a paged list, loading each page through
 * GetArtistDetailsIntentService and appending the rows it returns to a SingleListAdapter.
 * onActivityCreated reads the arguments, wires the adapter to the list and requests the first
 * page; onScroll passes further requests to onScrollPaging, and every answer arrives in
 * onReceiveResult. From onAttach until onDestroy the fragment observes the application's
 * RemainingCreditsObservable, and each update clears the adapter and reloads everything shown so
 * far while keeping the first visible row. Purchase broadcasts only change two ids on the adapter
 * and redraw the rows.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.quaravex.android.app.music.communication.services.GetArtistDetailsIntentService;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The main list contains all albums data of an specific artist.
 * It's mandatory to provide an artist id through the {@link #newInstance(long, java.lang.String)} to get any data.
 * <p/>
 * Results are received in {@link #onReceiveResult(int, android.os.Bundle, String)}.
 * The result gets stored in the {@link #adapter} and the view is getting notified of the changed data-set.
 * </br>
 * The {@link com.quaravex.android.app.music.communication.services.GetArtistDetailsIntentService} is fetching the album details of an artist
 * depending on the set paging parameters.
 *
 * @see ListAdapterObservableFragment
 * @see com.quaravex.android.app.music.communication.services.GetArtistDetailsIntentService
 * @see com.quaravex.android.app.music.models.view.TrackViewModel
 * @see com.quaravex.android.app.music.models.view.SingleType
 */
public class ArtistAlbumListFragment extends ListAdapterObservableFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Observer {

    private ListView listView;
    private CustomFontTextView emptyView;
    private ProgressBar progressBar;
    private SingleListAdapter adapter;
    /**
     * Null unless the three-argument newInstance was used; when set it goes to the adapter and
     * onto every details intent a click starts.
     */
    private String campaignId;
    private long artistId;
    /**
     * Sent with every request; when null or empty onScroll asks for no further pages, although the
     * first load in onActivityCreated still runs.
     */
    private String listType;
    private RemainingCreditsObservable remainingCreditsObservable;
    /**
     * First visible row saved by update before the list is cleared; 0 means nothing to restore, so
     * onReceiveResult scrolls only for a nonzero value and then resets it.
     */
    private int scrollPosition;

    /**
     * Stores the ids under the keys onActivityCreated reads; with no defaultCampaignId the
     * campaign stays null.
     */
    public static ArtistAlbumListFragment newInstance(long artistId, String listType) {
        ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
        Bundle args = new Bundle();
        args.putLong("artistId", artistId);
        args.putString("listType", listType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument form plus a campaign id, which onActivityCreated hands to the
     * adapter.
     */
    public static ArtistAlbumListFragment newInstance(long artistId, String campaignId, String listType) {
        ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
        Bundle args = new Bundle();
        args.putLong("artistId", artistId);
        args.putString("defaultCampaignId", campaignId);
        args.putString("listType", listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //observe remaining credits
        remainingCreditsObservable = MmmsApplication.getInstance().getRemainingCreditsObservable();
        registerOnRemainingCreditsObservable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.list_fragment_main, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (CustomFontTextView) view.findViewById(android.R.id.empty);

        // The empty view is hidden while loads are running and shown by onReceiveResult when
        // nothing was loaded.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The instance survives configuration changes, yet onActivityCreated still runs again,
        // building a new adapter and requesting the first page anew.
        setRetainInstance(true);

        adapter = new SingleListAdapter(getActivity());

        applyObservers();

        artistId = getArguments().getLong("artistId");
        listType = getArguments().getString("listType");

        campaignId = getArguments().getString("defaultCampaignId");
        if (campaignId != null) {
            adapter.setCampaignId(campaignId);
        }

        listView.setAdapter(adapter);
        adapter.setListView(listView);

        Intent intent = GetArtistDetailsIntentService.newIntent(getActivity(), artistId, listType);
        // The first request uses paging arguments 0 and 20; later pages come from onScrollPaging.
        setPagingParameters(intent, 0, 20);
        startIntentServiceForResult(intent);
        // Hidden so the empty message does not appear before any result has arrived.
        emptyView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onDestroyView() {
        adapter.unwatchWalletStore();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onAttach; after this no credit update reaches the fragment.
        unregisterFromRemainingCreditsObservable();
        super.onDestroy();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String error) {
        // Results are ignored once the fragment is detached, and an error code adds nothing; in
        // both cases the lines below still hide the progress bar and show the empty view if the
        // adapter holds no rows.
        if (isAdded() && resultCode == Activity.RESULT_OK) {
            //restore response data
            ArrayList<TrackViewModel> musicList = resultData.getParcelableArrayList("list");
            // Defaults to 0 when the key is missing.
            int numberOfAllItems = resultData.getInt("numberOfAllItems", 0);
            // Rows are appended, so each page extends the list; update clears the adapter first,
            // which makes a reload replace the rows instead of duplicating them.
            adapter.addAll(musicList);
            adapter.setAllItemsCount(numberOfAllItems);
            adapter.notifyDataSetChanged();
            // Set only after a credit-driven reload: with row 35 at the top before update, the
            // refilled list returns to row 35, and the field goes back to 0 so later pages do not
            // jump.
            if (scrollPosition != 0) {
                listView.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }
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
        // Albums and audio books open the same details screen, told apart only by the boolean; any
        // other single type builds no intent and the click does nothing.
        if (SingleType.ALBUM.equals(music.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), music.getId(), false);
        } else if (SingleType.AUDIO_BOOK.equals(music.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), music.getId(), true);
        }
        if (intent != null) {
            if (campaignId != null) {
                // The same key as in the arguments, so the details screen receives the campaign as
                // defaultCampaignId.
                intent = intent.putExtra("defaultCampaignId", campaignId);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // TextUtils.isEmpty is true for both null and "", so without a list type scrolling never
        // asks for more.
        if (!TextUtils.isEmpty(listType)) {
            onScrollPaging(GetArtistDetailsIntentService.newIntent(getActivity(), artistId, listType), firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        // A broadcast can arrive before onActivityCreated has built the adapter.
        if (adapter == null || intent == null) return;
        boolean changed = false;
        if ("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
            // A missing extra counts as 0, so a broadcast without purchaseId resets any other
            // value on the adapter to 0.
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
            // One redraw even when both ids changed, and none when both already matched.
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
        // Read before clear() empties the list, or the position would be lost.
        scrollPosition = listView.getFirstVisiblePosition();
        Intent intent = GetArtistDetailsIntentService.newIntent(getActivity(), artistId, listType);
        // Same paging call as the first load but with the list's current count in place of 20, for
        // example 60 after three pages, so the reload covers every row already reached.
        setPagingParameters(intent, 0, listView.getCount());
        startIntentServiceForResult(intent);
        // Cleared after the request is started; the rows come back through onReceiveResult, which
        // appends them to the now empty adapter.
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);
    }
}
