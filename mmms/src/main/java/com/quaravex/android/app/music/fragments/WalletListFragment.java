/*
 * Shows one wallet tab (tracks, albums or audiobooks) as a list of TrackViewModel rows, from one
 * of two sources chosen by the isOnline argument. Offline, a CursorLoader whose id matches the
 * page type queries the downloaded-tracks content provider, and onLoadFinished turns each row into
 * a view model that replaces the adapter's contents. Online, GetPagedWalletIntentService pages are
 * requested at start and while scrolling, and onReceiveResult appends each returned page. A change
 * signalled by the shared remaining-credits Observable reloads the page, and purchase broadcasts
 * update highlight ids on the adapter. setFragmentContext must be called before an offline load,
 * because onCreateLoader builds its loaders with that context.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import com.quaravex.android.app.music.communication.services.GetPagedWalletIntentService;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * ListFragment used for representing the "Tracks", "Albums", "Audiobooks" tab on the wallet screen.
 * This class contains adapter, which loads data from ContentProvider filtering by SingleType.
 */
public class WalletListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, Observer {
    
    /** Used for getting page type (Tracks, Albums, Audiobooks) for this fragment */
    protected static final String ARGS_WALLET_PAGE_TYPE = "walletPageType";
    /** Used for notifying the fragment from where the call was done - from online or offline. */
    protected static final String ARGS_IS_ONLINE = "isOnline";
    
    private ListView listView;
    /**
     * Created in onActivityCreated, so broadcasts that arrive earlier are dropped by the null
     * check in onReceiveBroadcast.
     */
    private SingleListAdapter adapter;
    /**
     * Resolved from the arguments in onCreate; its ordinal (TRACK 0, ALBUM 1, AUDIO_BOOK 2) is
     * both the loader id used by restartPageLoader and the page id given to the item count
     * listener.
     */
    private WalletPageType pageType;
    private ProgressBar progressBar;
    private CustomFontTextView emptyView;
    /**
     * Set only through setFragmentContext and read only by onCreateLoader.
     */
    private Context context;

    /**
     * Fixed for the fragment's life in onCreate; it picks the service path or the loader path in
     * onActivityCreated and update, and becomes the inverted parameterIsOffline extra on click.
     */
    private Boolean isOnline = false;
    
    private ItemCountReceivedListener itemCountListener;

    private RemainingCreditsObservable creditsObservable;

    /**
     * First visible row saved by update before a reload; onReceiveResult scrolls back to it and
     * resets it to 0, so 0 means nothing is pending.
     */
    private int pendingScrollPosition;

    /**
     * Page type travels as its label and is turned back into the enum by resolveFromValue in
     * onCreate, so each label must round-trip.
     */
    public static WalletListFragment newInstance(WalletPageType page, Boolean isOnline) {
        WalletListFragment fragment = new WalletListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_WALLET_PAGE_TYPE, page.toString());
        args.putBoolean(ARGS_IS_ONLINE, isOnline);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Every loader reads the same downloaded-tracks URI, newest purchase first; only the selection
     * differs per id, and an unknown id is logged and gives a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        CursorLoader loader = null;
        
        switch (id) {
            case 0: // this is tracks
                List<String> trackTypeArgs = new ArrayList<String>();
                trackTypeArgs.add(SingleType.TRACK.toString());
                trackTypeArgs.add(SingleType.AUDIO_BOOK_CHAPTER.toString());
                // The three arguments bind to the placeholders in order: track label, chapter
                // label, then "0" for collectionId, so this tab lists only tracks and chapters
                // whose collectionId is 0.
                String selectionTrack = "( type = ? OR type = ? )";
                selectionTrack += " AND collectionId = ? ";
                trackTypeArgs.add("0");
                loader = new CursorLoader(context, MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, null, selectionTrack,
                        trackTypeArgs.toArray(new String[] {}), "purchaseDate DESC");
                break;
            case 1: // this is album
                String selectionAlbums = "type = ? ";
                List<String> albumTypeArgs = new ArrayList<String>();
                albumTypeArgs.add(SingleType.ALBUM.toString());
                loader = new CursorLoader(context, MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, null, selectionAlbums,
                        albumTypeArgs.toArray(new String[] {}), "purchaseDate DESC");
                break;
            case 2: // this is audiobook
                String selectionAudiobooks = "type = ? ";
                List<String> audiobookTypeArgs = new ArrayList<String>();
                audiobookTypeArgs.add(SingleType.AUDIO_BOOK.toString());
                loader = new CursorLoader(context, MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, null, selectionAudiobooks,
                        audiobookTypeArgs.toArray(new String[] {}), "purchaseDate DESC");
                break;
            default:
                Logger.warn(R.string.walletActivity_createLoaderNotImplemented, id);
        }
        
        return loader;
    }
    
    /**
     * Copies every cursor row into a new view model before it touches the adapter, so the adapter
     * never holds the cursor itself; a null or empty cursor leaves the list empty and shows the
     * empty view.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        
        List<TrackViewModel> list = new ArrayList<TrackViewModel>();
        
        // The branch follows pageType, not the loader id, so the columns read here must exist in
        // the rows that the matching loader from restartPageLoader selects.
        if (WalletPageType.TRACK == pageType) {
            if (data != null && data.moveToFirst()) {
                do {
                    // Stored types are lowercased with the default locale before they are compared
                    // with the SingleType names.
                    String type = data.getString(data.getColumnIndex("type")).toLowerCase(Locale.getDefault());
                    
                    TrackViewModel track = new TrackViewModel();
                    track.setId(data.getLong(data.getColumnIndex("articleId")));
                    track.setArtistName(data.getString(data.getColumnIndexOrThrow("artist")));
                    track.setAlbumId(data.getLong(data.getColumnIndexOrThrow("collectionId")));
                    track.setLength(data.getLong(data.getColumnIndexOrThrow("duration")));
                    track.setAlbumTitle(data.getString(data.getColumnIndexOrThrow("albumTitle")));
                    track.setTitle(data.getString(data.getColumnIndexOrThrow("title")));
                    // Thumbnail URLs pass through encodeImageUrl, so spaces and other unlisted
                    // characters are escaped before the adapter uses them.
                    track.setImageUrl(encodeImageUrl(data.getString(data.getColumnIndexOrThrow("thumbnailUrl"))));
                    track.setWalletId(data.getLong(data.getColumnIndex("_id")));
                    if (!data.isNull(data.getColumnIndexOrThrow("priceString"))) {
                    }
                    
                    // Chapters are marked bundle-only and tracks are not; a type matching neither
                    // keeps whatever single type the view model starts with.
                    if (SingleType.TRACK.equalsName(type)) {
                        track.setSingleType(SingleType.TRACK);
                        track.setBundleOnly(false);
                    } else if (SingleType.AUDIO_BOOK_CHAPTER.equalsName(type)) {
                        track.setSingleType(SingleType.AUDIO_BOOK_CHAPTER);
                        track.setBundleOnly(true);
                    }
                    
                    list.add(track);
                } while (data.moveToNext());
                
            }
        } else if (WalletPageType.ALBUM == pageType) {
            if (data != null && data.moveToFirst()) {
                do {
                    String type = data.getString(data.getColumnIndex("type")).toLowerCase(Locale.getDefault());
                    
                    TrackViewModel track = new TrackViewModel();
                    track.setId(data.getLong(data.getColumnIndex("articleId")));
                    track.setArtistName(data.getString(data.getColumnIndexOrThrow("artist")));
                    track.setAlbumId(data.getLong(data.getColumnIndexOrThrow("collectionId")));
                    track.setNumberOfTracks(data.getInt(data.getColumnIndexOrThrow("numberOfTracks")));
                    track.setAlbumTitle(data.getString(data.getColumnIndexOrThrow("albumTitle")));
                    track.setTitle(data.getString(data.getColumnIndexOrThrow("title")));
                    track.setImageUrl(encodeImageUrl(data.getString(data.getColumnIndexOrThrow("thumbnailUrl"))));
                    track.setWalletId(data.getLong(data.getColumnIndex("_id")));
                    // A NULL column leaves the view model's albumPurchasable at its default, and
                    // any positive integer counts as true.
                    if (!data.isNull(data.getColumnIndexOrThrow("albumPurchasable"))) {
                        track.setAlbumPurchasable(data.getInt(data.getColumnIndexOrThrow("albumPurchasable")) > 0);
                    }
                    if (!data.isNull(data.getColumnIndexOrThrow("priceString"))) {
                    }
                    
                    if (SingleType.ALBUM.equalsName(type)) {
                        track.setSingleType(SingleType.ALBUM);
                    }
                    
                    list.add(track);
                } while (data.moveToNext());
            }
        } else if (WalletPageType.AUDIO_BOOK == pageType) {
            if (data != null && data.moveToFirst()) {
                do {
                    String type = data.getString(data.getColumnIndex("type")).toLowerCase(Locale.getDefault());
                    
                    TrackViewModel track = new TrackViewModel();
                    track.setId(data.getLong(data.getColumnIndex("articleId")));
                    track.setArtistName(data.getString(data.getColumnIndexOrThrow("artist")));
                    track.setAlbumId(data.getLong(data.getColumnIndexOrThrow("collectionId")));
                    track.setNumberOfTracks(data.getInt(data.getColumnIndexOrThrow("numberOfTracks")));
                    track.setAlbumTitle(data.getString(data.getColumnIndexOrThrow("albumTitle")));
                    track.setTitle(data.getString(data.getColumnIndexOrThrow("title")));
                    track.setImageUrl(encodeImageUrl(data.getString(data.getColumnIndexOrThrow("thumbnailUrl"))));
                    track.setWalletId(data.getLong(data.getColumnIndex("_id")));
                    if (!data.isNull(data.getColumnIndexOrThrow("albumPurchasable"))) {
                        track.setAlbumPurchasable(data.getInt(data.getColumnIndexOrThrow("albumPurchasable")) > 0);
                    }
                    if (!data.isNull(data.getColumnIndexOrThrow("priceString"))) {
                    }
                    
                    if (SingleType.AUDIO_BOOK.equalsName(type)) {
                        track.setSingleType(SingleType.AUDIO_BOOK);
                    }
                    
                    list.add(track);
                } while (data.moveToNext());
            }
        }
        
        // The rows of the new cursor replace the ones shown before.
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        
        // Offline the reported count is the number of local rows, for example 3 for three
        // downloaded albums, unlike the server total reported online.
        if (itemCountListener != null) {
            itemCountListener.onItemCountReceived(pageType.ordinal(), list.size());
        }
        
        if (list.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
        
        // The progress bar is hidden even when the result is empty.
        progressBar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Drops the rows tied to the discarded cursor and hides the empty view until the next load
     * result decides it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clear();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Restarting rather than initialising forces a fresh query on every call, including reloads
     * from update; a null pageType starts nothing.
     */
    private void restartPageLoader() {
        if (WalletPageType.TRACK == pageType) {
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        } else if (WalletPageType.ALBUM == pageType) {
            getActivity().getSupportLoaderManager().restartLoader(1, null, this);
        } else if (WalletPageType.AUDIO_BOOK == pageType) {
            getActivity().getSupportLoaderManager().restartLoader(2, null, this);
        }
    }
    
    @Override
    protected void handleHandlerMessage(final Object msg) {
    }

    /**
     * Each attach registers with the application-wide credits observable; java.util.Observable
     * ignores an observer that is already registered, so a repeat attach adds no second entry.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        creditsObservable = MmmsApplication.getInstance().getRemainingCreditsObservable();
        registerOnRemainingCreditsObservable();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Labels match case-sensitively; an unknown label leaves pageType null.
        this.pageType = WalletPageType.resolveFromValue(arguments.getString(ARGS_WALLET_PAGE_TYPE));
        this.isOnline = arguments.getBoolean(ARGS_IS_ONLINE);

        // The instance is retained across activity recreation, so the fields set here and the
        // adapter keep their values.
        setRetainInstance(true);
    }
    
    /**
     * Only broadcasts whose action equals the literal below are handled; a missing purchaseId or
     * inProgressId extra counts as 0.
     */
    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        if (adapter == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        String className = "com.quaravex.android.app.music.fragments.AbstractFragment";
        if (className.equals(action)) {
            long purchaseId = intent.getLongExtra("purchaseId", 0);
            long inProgressId = intent.getLongExtra("inProgressId", 0);
            boolean shouldNotifyDataSetChanged = false;
            // The adapter is redrawn once, and only when at least one of the two ids changed, so
            // repeated identical broadcasts cause no redraw.
            if (adapter.getPurchaseId() != purchaseId) {
                adapter.setPurchaseId(purchaseId);
                shouldNotifyDataSetChanged = true;
            }
            if (adapter.getInProgressId() != inProgressId) {
                adapter.setInProgressId(inProgressId);
                shouldNotifyDataSetChanged = true;
            }
            if (shouldNotifyDataSetChanged) {
                adapter.notifyDataSetChanged();
            }
        }

    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_main, container, false);
        
        listView = (ListView) view.findViewById(R.id.list);
        progressBar = (ProgressBar) view.findViewById(R.id.loading);
        
        emptyView = (CustomFontTextView) view.findViewById(android.R.id.empty);
        // The list toggles the empty view by itself once the adapter is set, and the callbacks in
        // this class also set its visibility directly.
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        
        return view;
    }
    
    /**
     * The adapter is built here rather than in onCreateView, and is handed the list view it fills.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adapter = new SingleListAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setListView(listView);
        
        if (isOnline) {
            // start online mode for loading remote data
            Intent intent = GetPagedWalletIntentService.newIntent(getActivity(), pageType.toString());
            // The first online request passes 0 and 20 to setPagingParameters; later pages are
            // requested from onScroll.
            setPagingParameters(intent, 0, 20);
            startIntentServiceForResult(intent);
        } else {
            // try to load data from local storage
            restartPageLoader();
        }
        
        // Hidden until a load result arrives, so the empty text does not show while data is still
        // loading.
        emptyView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Albums and audiobooks open the details screen by their own id, while tracks and chapters
     * open their parent album (albumId) with the track id; the boolean passed is true for the
     * audiobook kinds.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final TrackViewModel track = adapter.getItem(position);
        Intent i = null;
        
        if (SingleType.ALBUM.equals(track.getSingleType())) {
            i = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), track.getId(), false);
            i.putExtra("defaultCampaignId", "");
            i.putExtra("parameterIsOffline", !isOnline);
        } else if (SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
            i = AlbumDetailsActivity.newIntentWithAlbum(getActivity(), track.getId(), true);
            i.putExtra("defaultCampaignId", "");
            i.putExtra("parameterIsOffline", !isOnline);
        } else if (SingleType.AUDIO_BOOK_CHAPTER.equals(track.getSingleType())) {
            i = AlbumDetailsActivity.newIntentWithAlbumAndTrack(getActivity(), track.getAlbumId(), track.getId(), true);
            i.putExtra("defaultCampaignId", "");
            i.putExtra("parameterIsOffline", !isOnline);
        } else if (SingleType.TRACK.equals(track.getSingleType())) {
            i = AlbumDetailsActivity.newIntentWithAlbumAndTrack(getActivity(), track.getAlbumId(), track.getId(), false);
            i.putExtra("defaultCampaignId", "");
            i.putExtra("parameterIsOffline", !isOnline);
        }
        
        startActivity(i);
    }
    
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // unused
    }
    
    /**
     * Called on every scroll callback, each time with a fresh page intent for this tab, and hands
     * the visible window to onScrollPaging.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        Intent scrollIntent = GetPagedWalletIntentService.newIntent(getActivity(), pageType.toString());
        onScrollPaging(scrollIntent, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Matches the registration in onAttach, so the shared observable keeps no reference to a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        unregisterFromRemainingCreditsObservable();
        super.onDestroy();
    }
    
    /**
     * Results are appended, not replaced, so pages arrive in request order; a result code other
     * than RESULT_OK adds nothing but still runs the empty check and hides the progress bar.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String receivedActionName) {
        if (resultCode == Activity.RESULT_OK) {
            List<TrackViewModel> resultList = resultData.getParcelableArrayList("list");
            // total number of items available on server
            int itemCount = resultData.getInt("numberOfAllItems");
            
            if (itemCountListener != null) {
                // Online the count is the server total from numberOfAllItems, not the size of the
                // page just received.
                itemCountListener.onItemCountReceived(pageType.ordinal(), itemCount);
            }
            
            adapter.addAll(resultList);
            adapter.notifyDataSetChanged();

            // Restores the position saved in update only after the reloaded rows exist, since the
            // adapter was cleared when the reload began.
            if (pendingScrollPosition != 0) {
                listView.setSelectionFromTop(pendingScrollPosition, 0);
                pendingScrollPosition = 0;
            }
        }
        
        // The empty view is only shown here, never hidden.
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }

        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Registers new ItemCountReceived listener.
     * 
     * @param listener listener notified with the item count of this page
     */
    public void registerItemCountReceivedListener(ItemCountReceivedListener listener) {
        this.itemCountListener = listener;
    }

    /**
     * Interface for receiving notifications with number of items for this page.
     */
    public interface ItemCountReceivedListener {
        /**
         * Notifies the listener with the item count for this page.
         * 
         * @param pageId ordinal of the page type
         * @param count number of items
         */
        void onItemCountReceived(long pageId, int count);
    }

    public void registerOnRemainingCreditsObservable() {
        creditsObservable.addObserver(this);
    }

    public void unregisterFromRemainingCreditsObservable() {
        creditsObservable.deleteObserver(this);
    }

    /**
     * Credits changed: saves the scroll position and reloads the whole page.
     */
    @Override
    public void update(Observable observable, Object data) {
        pendingScrollPosition = listView.getFirstVisiblePosition();
        if (isOnline) {
            // start online mode for loading remote data
            Intent intent = GetPagedWalletIntentService.newIntent(getActivity(), pageType.toString());
            // Passes the current row count instead of 20; for example, with 60 rows listed it
            // passes 0 and 60, so the reload can cover every row that was visible.
            setPagingParameters(intent, 0, listView.getCount());
            startIntentServiceForResult(intent);
            // Clearing makes the rows appended by onReceiveResult replace the old list instead of
            // following it.
            adapter.clear();
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // try to load data from local storage
            restartPageLoader();
        }
    }

    /**
     * Labels are what newInstance stores in the arguments and what resolveFromValue and the
     * service intent read back.
     */
    public static enum WalletPageType {
        TRACK("track"), ALBUM("album"), AUDIO_BOOK("audiobook");
        
        private final String label;
        
        WalletPageType(final String label) {
            this.label = label;
        }
        
        /**
         * Case-sensitive and null-tolerant: "album" matches ALBUM, but "Album" and null match
         * nothing.
         */
        public boolean equalsName(final String otherName) {
            return otherName != null && label.equals(otherName);
        }
        
        @Override
        public String toString() {
            return label;
        }
        
        /**
         * Walks the constants in declaration order and returns the first whose label equals the
         * value, or null when none does.
         */
        public static WalletPageType resolveFromValue(final String value) {
            for (WalletPageType pageType : WalletPageType.values()) {
                if (pageType.equalsName(value)) {
                    return pageType;
                }
            }
            
            return null;
        }
    };

    /**
     * Encodes the url, leaving the listed characters unencoded.
     * @param url url to encode
     * @return encoded url, or null if url is null
     */
    private String encodeImageUrl(String url){
        if (url != null) {
            return Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        }
        return url;
    }

    /**
     * Must be called before an offline load starts; the context given here is the one passed to
     * every CursorLoader.
     */
    public void setFragmentContext(Context context) {
        this.context = context;
    }
}
