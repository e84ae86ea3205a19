/*
 * Shows all tracks of one artist as a paged list, always asking GetArtistDetailsIntentService for
 * the TRACK single type. onActivityCreated reads the artist id and optional campaign, connects a
 * SingleListAdapter and requests the first page; scrolling feeds onScrollPaging and each answer is
 * appended in onReceiveResult. A RemainingCreditsObservable update, observed between onAttach and
 * onDestroy, empties the adapter and reloads every row shown so far, returning to the first
 * visible one. Purchase broadcasts only update two ids on the adapter.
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
import com.quaravex.android.app.music.communication.services.GetArtistDetailsIntentService;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The main list contains all tracks data of an specific artist.
 * It's mandatory to provide an artist id through the {@link #newInstance(long)} to get any data.
 * <p/>
 * Results are received in {@link #onReceiveResult(int, android.os.Bundle, String)}.
 * The result gets stored in the {@link #adapter} and the view is getting notified of the changed data-set.
 * </br>
 * The {@link com.quaravex.android.app.music.communication.services.GetArtistDetailsIntentService} is fetching the track details of an artist
 * depending on the set paging parameters.
 *
 * @see ListAdapterObservableFragment
 * @see com.quaravex.android.app.music.communication.services.GetArtistDetailsIntentService
 * @see com.quaravex.android.app.music.models.view.TrackViewModel
 * @see com.quaravex.android.app.music.models.view.SingleType
 */
public class ArtistTrackListFragment extends ListAdapterObservableFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Observer {

    private ListView listView;
    private CustomFontTextView emptyView;
    private ProgressBar progressBar;
    private SingleListAdapter adapter;

    /**
     * Stays null unless the two-argument newInstance supplied it; then it is passed to the adapter
     * and added to each details intent.
     */
    private String campaignId;

    private long artistId;

    private RemainingCreditsObservable remainingCreditsObservable;
    /**
     * Fixed list type, so the artist request always asks for tracks and needs no argument.
     */
    private final String trackType = SingleType.TRACK.toString();
    /**
     * First visible row saved when credits change; a nonzero value makes the next result scroll
     * back there once.
     */
    private int scrollPosition;

    /**
     * Only the artist id is stored, under the key onActivityCreated reads.
     */
    public static ArtistTrackListFragment newInstance(long id) {
        ArtistTrackListFragment fragment = new ArtistTrackListFragment();
        Bundle args = new Bundle();
        args.putLong("artistId", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the campaign id under defaultCampaignId next to the artist id.
     */
    public static ArtistTrackListFragment newInstance(long id, String campaignId) {
        ArtistTrackListFragment fragment = new ArtistTrackListFragment();
        Bundle args = new Bundle();
        args.putLong("artistId", id);
        args.putString("defaultCampaignId", campaignId);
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
        // The list controls the empty view as its adapter fills or empties.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The retained instance keeps its fields across configuration changes, while this method
        // still reruns and starts with a fresh adapter and first-page request.
        setRetainInstance(true);

        adapter = new SingleListAdapter(getActivity());

        applyObservers();

        artistId = getArguments().getLong("artistId");

        campaignId = getArguments().getString("defaultCampaignId");
        if (campaignId != null) {
            adapter.setCampaignId(campaignId);
        }

        listView.setAdapter(adapter);
        adapter.setListView(listView);

        Intent intent = GetArtistDetailsIntentService.newIntent(getActivity(), artistId, trackType);
        // Paging arguments 0 and 20 for the first request; onScrollPaging builds the later ones.
        setPagingParameters(intent, 0, 20);
        startIntentServiceForResult(intent);
        // Kept hidden until a result shows whether there are rows.
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView() {
        adapter.unwatchWalletStore();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onAttach.
        unregisterFromRemainingCreditsObservable();
        super.onDestroy();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String error) {
        // A result arriving after detach or with an error code adds no rows, but the progress bar
        // is still hidden and the empty view shown if the adapter is empty.
        if (isAdded() && resultCode == Activity.RESULT_OK) {
            //restore response data
            ArrayList<TrackViewModel> musicList = resultData.getParcelableArrayList("list");
            // 0 when the service did not send a total.
            int numberOfAllItems = resultData.getInt("numberOfAllItems", 0);
            // Appends, so pages accumulate; only update clears the adapter, just before its
            // reload.
            adapter.addAll(musicList);
            adapter.setAllItemsCount(numberOfAllItems);
            adapter.notifyDataSetChanged();
            // After a reload that started with row 12 at the top, the list returns to row 12 and
            // the field is reset so further pages keep the user's place.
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
        // Tracks open the details screen of their album, with the track id as well; rows of any
        // other type start nothing.
        if (SingleType.TRACK.equals(music.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbumAndTrack(getActivity(), music.getAlbumId(), music.getId(), false);
        }
        if (intent != null) {
            if (campaignId != null) {
                // Forwarded under the same key the arguments use.
                intent = intent.putExtra("defaultCampaignId", campaignId);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Unlike the album list there is no list-type check, since trackType is never empty.
        onScrollPaging(GetArtistDetailsIntentService.newIntent(getActivity(), artistId, trackType), firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        // Broadcasts may arrive before onActivityCreated has created the adapter.
        if (adapter == null || intent == null) return;
        boolean changed = false;
        if ("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
            // Missing extras read as 0, which clears a nonzero id on the adapter.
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
            // Redraws at most once per broadcast, and only if an id changed.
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
        // Taken before clear(), which would otherwise reset the list and lose the position.
        scrollPosition = listView.getFirstVisiblePosition();
        Intent intent = GetArtistDetailsIntentService.newIntent(getActivity(), artistId, trackType);
        // Asks from 0 for as many rows as the list now holds instead of 20, e.g. 40 after two
        // pages, so the saved position is inside the reloaded data.
        setPagingParameters(intent, 0, listView.getCount());
        startIntentServiceForResult(intent);
        // Emptied after the request starts; onReceiveResult refills the adapter from nothing.
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);
    }
}
