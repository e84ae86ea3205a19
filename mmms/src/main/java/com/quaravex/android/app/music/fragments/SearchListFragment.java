/*
 * Shows one paged list of tracks, albums, audio books or artists, loaded from either the genre
 * service or the search service depending on the isGenres argument. newInstance packs the
 * arguments into a Bundle, and onCreate reads them back. onActivityCreated then builds the adapter
 * and requests the first 20 items. onScroll passes later paging to the inherited onScrollPaging,
 * and onReceiveResult appends each answer and reports the total count to an optional listener. The
 * fragment observes the app-wide remaining-credits observable from onAttach until onDestroy; each
 * notification reloads every loaded row and restores the scroll position. Broadcasts update the
 * adapter's purchase and in-progress ids.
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
import com.quaravex.android.app.music.communication.services.GenreIntentService;
import com.quaravex.android.app.music.communication.services.SearchIntentService;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * This fragment contains a single list. The object that is visible in the list can be
 * a track, an album, an audio book or an artist. The content of the list is loaded either
 * from the genre or from the search service, depending on the arguments given to newInstance.
 */
public class SearchListFragment extends ListAdapterObservableFragment implements
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, Observer {

    /**
     * Prefix joined with the keyword to form the default campaign id when none is given, e.g.
     * keyword "jazz" gives "Search_jazz"; the adapter and the detail intents both use it.
     */
    public static final String CAMPAIGN_ID_PREFIX = "Search_";
    public static final String ARGS_KEY_CAMPAIGN_ID = "campaignId";
    private ListView listView;
    private ProgressBar loadingProgressBar;
    private SingleListAdapter adapter;
    private CustomFontTextView emptyView;
    private long pageId;
    private boolean isGenres;
    private String keyword;
    private SearchType searchType;
    private ItemCountReceivedListener itemCountListener;
    private String campaignId;
    private RemainingCreditsObservable remainingCreditsObservable;
    /**
     * First visible row remembered by update before a full reload; onReceiveResult jumps back to
     * it and resets it to 0, so 0 means there is nothing to restore.
     */
    private int scrollPosition;

    /**
     * This variant stores no campaign id, so onCreate reads null and the prefix-plus-keyword
     * default is used.
     */
    public static SearchListFragment newInstance(long pageId,
                                                 SearchType searchType, String keyword,
                                                 boolean isGenres) {
        SearchListFragment searchListFragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putLong("page_id", pageId);
        args.putInt("searchType", searchType.getValue());
        args.putString("keyword", keyword);
        args.putBoolean("isGenres", isGenres);
        searchListFragment.setArguments(args);
        return searchListFragment;
    }

    /**
     * This method can be used to set a custom campaignId
     *
     * @param campaignId set to null to use the default one
     */
    public static SearchListFragment newInstance(long pageId,
                                                 SearchType searchType, String keyword,
                                                 boolean isGenres,
                                                 String campaignId) {
        SearchListFragment searchListFragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putLong("page_id", pageId);
        args.putInt("searchType", searchType.getValue());
        args.putString("keyword", keyword);
        args.putBoolean("isGenres", isGenres);
        // A null campaignId stored here reads back as null in onCreate, which selects the same
        // default as the shorter newInstance.
        args.putString(ARGS_KEY_CAMPAIGN_ID, campaignId);
        searchListFragment.setArguments(args);
        return searchListFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because the instance is retained, onAttach can run again after a configuration change
        // without an onDestroy in between; java.util.Observable ignores an observer that is
        // already present, so the fragment is not registered twice.
        remainingCreditsObservable = MmmsApplication.getInstance().getRemainingCreditsObservable();
        registerOnRemainingCreditsObservable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isGenres = getArguments().getBoolean("isGenres", false);
        pageId = getArguments().getLong("page_id");
        // The int written by newInstance through getValue is turned back into a SearchType here.
        searchType = SearchType.resolveFromValue(getArguments().getInt("searchType"));
        keyword = getArguments().getString("keyword");
        campaignId = getArguments().getString(ARGS_KEY_CAMPAIGN_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_main, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (CustomFontTextView) view.findViewById(android.R.id.empty);
        // The ListView toggles the empty view itself, so it starts invisible and is hidden again
        // after setAdapter until a result has arrived.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        emptyView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the fields across configuration changes, but this method
        // still runs for each new view, so a fresh adapter is built and the first page is
        // requested again each time.
        setRetainInstance(true);

        adapter = new SingleListAdapter(getActivity());
        if (campaignId == null) {
            adapter.setCampaignId(CAMPAIGN_ID_PREFIX + keyword);
        } else {
            adapter.setCampaignId(campaignId);
        }
        this.applyObservers();
        listView.setAdapter(adapter);
        adapter.setListView(listView);

        Intent intent;
        if (isGenres) {
            intent = GenreIntentService.newIntent(getActivity(), searchType, keyword);
        } else {
            intent = SearchIntentService.newIntent(getActivity(), searchType, keyword);
        }
        // The first request asks for items from position 0 with a size of 20; later pages come
        // through onScroll.
        setPagingParameters(intent, 0, 20);
        // The answer comes back in onReceiveResult, which tells the genre and search services
        // apart by their NAME.
        this.startIntentServiceForResult(intent);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Paired with the adapter built in onActivityCreated, which is replaced each time a new
        // view is created.
        adapter.unwatchWalletStore();
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        // Ends the registration made in onAttach; it is done here rather than on detach, so a
        // retained instance stays registered across reattachments.
        unregisterFromRemainingCreditsObservable();
        super.onDestroy();
    }

    /**
     * This will give the ability to the invoker of the fragment to receive the count of the list to the fragment hosts.
     */
    public void registerItemCountReceivedListener(ItemCountReceivedListener itemCountListener) {
        // Only one listener is held: a new call replaces the old one, and null turns reporting off
        // because onReceiveResult checks for null.
        this.itemCountListener = itemCountListener;
    }

    @Override
    protected void handleHandlerMessage(Object msg) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        TrackViewModel model = adapter.getItem(position);

        // Uses the same campaign id fallback as the adapter, so the detail screens get the value
        // the list was tagged with.
        String campaignId;
        if (this.campaignId == null) {
            campaignId = CAMPAIGN_ID_PREFIX + keyword;
        } else {
            campaignId = this.campaignId;
        }
        Intent intent = null;
        if (SingleType.ALBUM.equals(model.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), model.getId(), false);
            intent.putExtra("defaultCampaignId", campaignId);
        } else if (SingleType.AUDIO_BOOK.equals(model.getSingleType())) {
            intent = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), model.getId(), true);
            intent.putExtra("defaultCampaignId", campaignId);
        } else if (SingleType.TRACK.equals(model.getSingleType())) {
            // A track opens its album with that track selected, so the album id comes from
            // getAlbumId while getId supplies the track.
            intent = AlbumDetailsActivity.newIntentWithAlbumAndTrack(getActivity(), model.getAlbumId(), model.getId(), false);
            intent.putExtra("defaultCampaignId", campaignId);
        } else if (SingleType.ARTIST.equals(model.getSingleType())) {
            intent = ArtistDetailsActivity.createIntent(getActivity(), model.getId(), model.getArtistName());
            intent.putExtra("defaultCampaignId", campaignId);
        }
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This runs on every scroll callback; it builds a fresh intent for the matching service
        // and lets the inherited onScrollPaging decide from the three counts whether to load more.
        Intent intent = isGenres ? GenreIntentService.newIntent(getActivity(), searchType, keyword) :
                SearchIntentService.newIntent(getActivity(), searchType, keyword);
        this.onScrollPaging(intent, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String intentServiceName) {
        ArrayList<TrackViewModel> trackViewModels = null;
        int numberOfAllItems = 0;
        // Results are ignored when the fragment is no longer added or the call failed. The empty
        // check and the hidden progress bar below still run, so a failed first load shows the
        // empty text.
        if (isAdded() && resultCode == Activity.RESULT_OK) {
            if (SearchIntentService.NAME.equals(intentServiceName)) {
                trackViewModels = resultData.getParcelableArrayList("list");
                numberOfAllItems = resultData.getInt("numberOfAllItems");
            } else if (GenreIntentService.NAME.equals(intentServiceName)) {
                trackViewModels = resultData.getParcelableArrayList("list");
                numberOfAllItems = resultData.getInt("numberOfAllItems");
            }
            if (itemCountListener != null) {
                itemCountListener.onItemCountReceived(pageId, numberOfAllItems);
            }

            // The total known to the server is kept separately from the rows loaded so far, e.g.
            // 20 rows out of 134.
            adapter.setAllItemsCount(numberOfAllItems);
            adapter.addAll(trackViewModels);
            // Only a reload started by update sets scrollPosition. For example, if row 35 was on
            // top, the reloaded list jumps back to row 35 and the value returns to 0.
            if (scrollPosition != 0) {
                listView.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }
        }
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        loadingProgressBar.setVisibility(View.GONE);
    }

    public interface ItemCountReceivedListener {
        void onItemCountReceived(long pageId, int count);
    }

    @Override
    public SingleListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        if (adapter != null) {
            if (intent != null) {
                // Only this action is handled: its purchaseId and inProgressId extras default to
                // 0, and the list is redrawn only when either value differs from what the adapter
                // holds.
                if ("com.quaravex.android.app.music.fragments.AbstractFragment".equals(intent.getAction())) {
                    long purchaseId = intent.getLongExtra("purchaseId", 0);
                    long inProgressId = intent.getLongExtra("inProgressId", 0);
                    boolean changed = false;
                    if (adapter.getPurchaseId() != purchaseId) {
                        adapter.setPurchaseId(purchaseId);
                        changed = true;
                    }
                    if (adapter.getInProgressId() != inProgressId) {
                        adapter.setInProgressId(inProgressId);
                        changed = true;
                    }
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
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
    public void update(Observable observable, Object o) {
        // The current row count is read before adapter.clear, so the reload asks for as many rows
        // as were visible. For example, 60 loaded rows become a single request from 0 with a size
        // of 60.
        scrollPosition = listView.getFirstVisiblePosition();
        Intent intent;
        if (isGenres) {
            intent = GenreIntentService.newIntent(getActivity(), searchType, keyword);
        } else {
            intent = SearchIntentService.newIntent(getActivity(), searchType, keyword);
        }
        setPagingParameters(intent, 0, listView.getCount());
        this.startIntentServiceForResult(intent);
        adapter.clear();
        loadingProgressBar.setVisibility(View.VISIBLE);
    }

}
