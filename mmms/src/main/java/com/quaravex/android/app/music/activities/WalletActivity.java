/*
 * Shows the user's licensed tracks in one of two layouts, chosen once by
 * Constants.IS_WALLET_HIERARCHICAL: tabbed pages fed by a pager adapter and PurchaseService, or a
 * flat ListView fed by a CursorLoader over the downloaded-tracks table and DownloadService. In the
 * flat layout, any change to that table or the filter checkbox restarts loader 0 (all rows) or
 * loader 1 (rows not DONE), and the new cursor is swapped into the adapter. Row clicks and the
 * "download all" query both go through handleTrackAction, which picks start, cancel or play from
 * the row state and masks it with the caller's allowed actions before sending service message 2 or
 * 3. On resume, unless the activity exits on back or no service is bound, the wallet is requested
 * from the server, and its result triggers another list reload.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.list.HierarchicalWalletPagerAdapter;
import com.quaravex.android.app.music.adapters.list.WalletCursorAdapter;
import com.quaravex.android.app.music.asynctasks.CleanupDownloadedTrackStatesAsyncTask;
import com.quaravex.android.app.music.communication.services.GetWalletIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.database.contentprovider.MmmsAsyncQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.android.AndroidHelper;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.utils.telephony.TelephonyUtil;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontCheckBox;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.io.File;

/**
 * Represents the activity which lets the user manage the downloads of tracks which are licensed to the user,
 * either as a flat list or as hierarchical tabs.
 */
public class WalletActivity extends AbstractActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        MmmsAsyncQueryHandler.AsyncQueryListener {

    private CustomFontButton downloadAllButton;
    private CustomFontTextView emptyView;
    private ListView walletList;
    private WalletCursorAdapter walletAdapter;
    private ProgressBar loadingProgress;
    private CustomFontCheckBox notDownloadedCheckBox;
    /**
     * Read from the "onBackExit" intent extra; when true it hides "download all", swaps in the
     * offline menu, disables the up button, skips the server request in onResume and is passed
     * negated to the pager adapter.
     */
    private boolean isOnBackExit;
    /**
     * Passed to the wallet request before being set, so the first request in an instance carries
     * false and later ones carry true.
     */
    private boolean walletRequested = false;
    private CustomFontTextView purchaseByTextView;
    private CustomFontTextView msisdnTextView;
    private TabLayout slidingTabs;

    /**
     * Runs the "download all" query off the main thread and reports back to onQueryComplete with
     * token 1.
     */
    private MmmsAsyncQueryHandler queryHandler;

    /**
     * Reloads the flat list whenever the downloaded-tracks URI or a descendant changes; registered
     * in onCreate and unregistered in onDestroy.
     */
    private final ContentObserver downloadedTracksObserver = new ContentObserver(getHandler()) {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onChange(boolean selfChange) {
            // Older platforms call only this one-argument form, so it delegates to reach the same
            // reload.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            unregisterLoginReceiver();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        // Use the custom toolbar.
        addToolbar();

        registerLoginReceiver();

        isOnBackExit = getIntent().getBooleanExtra("onBackExit", false);

        // Only the chosen layout's views are looked up, so flat-only fields (walletAdapter,
        // emptyView, notDownloadedCheckBox and others) stay null in hierarchical mode and
        // flat-only paths must not run there.
        if (Constants.IS_WALLET_HIERARCHICAL) {
            RelativeLayout flatWalletLayout = (RelativeLayout) findViewById(R.id.flatWallet);
            LinearLayout hierarchicalWalletLayout = (LinearLayout) findViewById(R.id.hierarchicalWallet);

            flatWalletLayout.setVisibility(View.GONE);
            hierarchicalWalletLayout.setVisibility(View.VISIBLE);

            msisdnTextView = (CustomFontTextView) findViewById(R.id.msisdnTextView);

            // A stored "msisdn" preference wins; the number read from the device is used only when
            // none is stored.
            String phoneNumber = sharedPreferences.getString("msisdn", TelephonyUtil.getMsisdn(this));
            msisdnTextView.setText(getResources().getString(R.string.purchases_by, phoneNumber));

            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            HierarchicalWalletPagerAdapter hierarchicalWalletPagerAdapter = new HierarchicalWalletPagerAdapter(
                    getSupportFragmentManager(), this, !isOnBackExit);
            // A limit of count - 1 keeps every page alive off screen, e.g. three tabs give a limit
            // of 2, so switching tabs never rebuilds a page.
            viewPager.setOffscreenPageLimit(hierarchicalWalletPagerAdapter.getCount() - 1);
            viewPager.setAdapter(hierarchicalWalletPagerAdapter);

            slidingTabs = (TabLayout) findViewById(R.id.sliding_tabs);
            slidingTabs.setupWithViewPager(viewPager);

            // set custom tab view
            for (int pos = 0; pos < slidingTabs.getTabCount(); pos++) {
                // Custom views can only be set after setupWithViewPager, because that call creates
                // the tabs from the adapter.
                slidingTabs.getTabAt(pos).setCustomView(hierarchicalWalletPagerAdapter.getTabView(pos));
            }

            hierarchicalWalletPagerAdapter.setSlidingTabLayout(slidingTabs);

            // Message code 6 also goes out in onResume, but only once the service is bound.
            sendServiceMessage(6, null);

        } else {

            purchaseByTextView = (CustomFontTextView) findViewById(R.id.purchaseByTextView);
            String phoneNumber = sharedPreferences.getString("msisdn", TelephonyUtil.getMsisdn(this));
            purchaseByTextView.setText(getResources().getString(R.string.purchases_by, phoneNumber));

            downloadAllButton = (CustomFontButton) findViewById(R.id.downloadAllButton);
            downloadAllButton.setVisibility(isOnBackExit ? View.GONE : View.VISIBLE);
            // Negative letter spacing tightens the button label.
            downloadAllButton.setTextViewLetterSpacing(-2.0F);

            notDownloadedCheckBox = (CustomFontCheckBox) findViewById(R.id.checkBox1);
            walletList = (ListView) findViewById(R.id.list);
            loadingProgress = (ProgressBar) findViewById(R.id.loading);
            emptyView = (CustomFontTextView) findViewById(android.R.id.empty);
            walletList.setEmptyView(emptyView);

            // Instantiate and set the list adapter
            walletAdapter = new WalletCursorAdapter(this, null, true);
            walletAdapter.setOnClickListener(this);
            walletList.setAdapter(walletAdapter);
        }

        queryHandler = new MmmsAsyncQueryHandler(getContentResolver());
        queryHandler.setQueryListener(this);

        enableDrawerButton();

        // The true flag also matches URIs below the table URI, so a change to a single row
        // triggers the observer too.
        getContentResolver().registerContentObserver(MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS, true,
                downloadedTracksObserver);

        ATParams params = new ATParams();
        params.setPage("Wallet");
        params.xt_sendTag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.IS_WALLET_HIERARCHICAL) {
            doBindService(PurchaseService.class);

            // The message is sent only when a bound service exists to receive it.
            if (serviceIsBound) {
                sendServiceMessage(6, null);
            }
        } else {
            doBindService(DownloadService.class);
        }

        // Each branch reloads the flat list or requests the wallet, which ends in a reload, so a
        // resumed flat wallet always refreshes.
        if (!this.isOnBackExit && this.serviceIsBound) {
            if (!isReloginApplicationState) {
                unregisterFinishReceiver();
                // Set after the request starts, so the value passed on this call is the previous
                // one.
                this.walletRequested = true;
            } else {
                unregisterLoginReceiver();
            }
        } else {
            unregisterLoginReceiver();
        }

        if (emptyView != null) {
            // Hidden until loading finishes, so "empty" never shows over stale or loading data;
            // onLoadFinished shows it again if the adapter is empty.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(downloadedTracksObserver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.isOnBackExit) {
            getMenuInflater().inflate(R.menu.wallet_offline, menu);
        } else {
            super.onCreateOptionsMenu(menu);
        }
        // Returning true shows the menu in both branches.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isDrawerInitialized) {
            boolean isDrawerOpen = isDrawerOpen();

            // The credits and search items are only looked up when the base menu was inflated; the
            // offline menu takes the other branch.
            if (!this.isOnBackExit) {
                MenuItem menuItem1 = menu.findItem(R.id.action_credits);
                menuItem1.setVisible(!isDrawerOpen);

                MenuItem menuItem2 = menu.findItem(R.id.action_search);
                menuItem2.setVisible(!isDrawerOpen);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the action bar's home/up button unless the activity exits on back.
     */
    @SuppressLint("NewApi")
    private void registerLoginReceiver() {
        // Reads the intent extra again instead of using isOnBackExit, because onCreate calls this
        // before that field is set.
        boolean onBackExit = getIntent().getBooleanExtra("onBackExit", false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(!onBackExit);
        getSupportActionBar().setHomeButtonEnabled(!onBackExit);
    }

    /**
     * Updates the download progress of a wallet item in the flat wallet.
     */
    @Override
    protected void handleHandlerMessage(Message msg) {
        if (Constants.IS_WALLET_HIERARCHICAL) {
            super.handleHandlerMessage(msg);
        } else {
            // Flat mode expects the message data to hold the track row "_id" and an int
            // "progress"; the adapter is redrawn so the row shows the new value.
            if (msg != null) {
                Bundle extras = msg.getData();
                long trackId = extras.getLong("_id");
                int progress = extras.getInt("progress");
                walletAdapter.setInProgressWalletItemProgress(trackId, progress);
                walletAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;
        // Both loaders list the newest purchases first.
        String sortOrder = "purchaseDate DESC";
        switch (id) {
            case 0:
                // all downloaded tracks
                cursorLoader = new CursorLoader(
                        this,
                        MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                        null, null, null, sortOrder);
                break;

            case 1:
                // only tracks which are not downloaded yet
                cursorLoader = new CursorLoader(
                        this,
                        MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                        null,
                        "state <> ?",
                        new String[]{DownloadedState.DONE.toString()},
                        sortOrder);
                break;
            default:
                // Unknown ids are logged and get a null loader back.
                Logger.warn(R.string.walletActivity_createLoaderNotImplemented, id);
        }
        return cursorLoader;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (Build.VERSION.SDK_INT >= 11) {
            // swapCursor hands back the previous cursor without closing it, so it is closed here;
            // changeCursor below closes it itself.
            final Cursor oldCursor = walletAdapter.swapCursor(data);
            // if swapCursor returned the previous (old) cursor, then close that
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        } else {
            walletAdapter.changeCursor(data);
        }

        // Shows the empty view only once real data has arrived, pairing with the hide in onResume.
        if (walletAdapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }

        loadingProgress.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Build.VERSION.SDK_INT >= 11) {
            // Drops the adapter's reference before the loader frees its data, so the list never
            // reads a closed cursor.
            final Cursor oldCursor = walletAdapter.swapCursor(null);

            // if swapCursor returned the previous (old) cursor, then close that
            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        } else {
            walletAdapter.changeCursor(null);
        }
    }

    /**
     * Reloads the flat wallet list.
     */
    private void unregisterLoginReceiver() {
        // Does nothing in hierarchical mode, where no flat adapter or loader exists. restartLoader
        // throws away the old query, so switching between ids 0 and 1 always runs a fresh one.
        if (!Constants.IS_WALLET_HIERARCHICAL) {
            // Take action based on what the user has chosen - not downloaded or all downloads
            if (isNotDownloadedChecked()) {
                getSupportLoaderManager().restartLoader(1, null, this);
            } else {
                getSupportLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * 'Show only not downloaded tracks' button click event handler.
     */
    public void onShowOnlyNotDownloadedTracksClicked(View view) {
        // The user-state of the checkbox will already be toggled, we only need to reflect the change
        if (isNotDownloadedChecked()) {
            // Runs only when the filter is turned on; the list reload below does not wait for it
            // to finish.
            new CleanupDownloadedTrackStatesAsyncTask(this).execute();
        }
        unregisterLoginReceiver();
    }

    /**
     * Indicates whether the 'Show only not downloaded tracks' checkbox is checked.
     *
     * @return true if it is checked, false if not.
     */
    private boolean isNotDownloadedChecked() {
        return notDownloadedCheckBox.isChecked();
    }

    /**
     * 'Download all' button click event handler.
     */
    public void onDownloadAllClicked(View view) {
        // Token 1 routes the result to startDownloadsFor; rows already IN_PROGRESS and rows with
        // no remaining licenses are skipped, and only the columns handleTrackAction needs are
        // fetched.
        queryHandler.startQuery(
                1,
                null,
                MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                new String[]{
                        "_id",
                        "state",
                        "localfileUri"},
                "remainingLicenses <> 0 AND state <> ?",
                new String[]{DownloadedState.IN_PROGRESS.toString()},
                "purchaseDate DESC");
    }

    /**
     * start download for all purchased tracks
     */
    private void startDownloadsFor(Cursor queryResult) {
        // The cursor is closed by onQueryComplete, not here; moveToNext starts before the first
        // row, so every row is visited once.
        while (queryResult.moveToNext()) {
            long trackId = queryResult.getLong(queryResult.getColumnIndex("_id"));
            String trackState = queryResult.getString(queryResult.getColumnIndex("state"));
            String localFileUri = queryResult.getString(queryResult.getColumnIndex("localfileUri"));
            // only starting a download is allowed
            handleTrackAction(trackId, localFileUri, trackState, 1);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if ((tag instanceof Integer)) {
            int itemPosition = (Integer) tag;
            // The view tag holds the list position, set by the adapter, and getItem returns the
            // adapter's cursor moved to that row.
            Cursor cursor = (Cursor) walletAdapter.getItem(itemPosition);
            if (cursor != null && !cursor.isClosed()) {
                int isPurchased = cursor.getInt(cursor.getColumnIndex("remainingLicenses"));
                // With no remaining licenses, the row only opens its details page; types other
                // than the four listed do nothing.
                if (isPurchased == 0) {
                    String singleTypeName = cursor.getString(cursor.getColumnIndex("type"));
                    long articleId = cursor.getLong(cursor.getColumnIndex("articleId"));

                    if (SingleType.ALBUM.equalsName(singleTypeName)) {
                        openAlbumDetails(articleId, false);
                    } else if (SingleType.AUDIO_BOOK.equalsName(singleTypeName)) {
                        openAlbumDetails(articleId, true);
                    } else if (SingleType.AUDIO_BOOK_CHAPTER.equalsName(singleTypeName)) {
                        openTrackDetails(articleId, true);
                    } else if (SingleType.TRACK.equalsName(singleTypeName)) {
                        openTrackDetails(articleId, false);
                    }
                } else {
                    long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String trackState = cursor.getString(cursor.getColumnIndex("state"));
                    String localFileUri = cursor.getString(cursor.getColumnIndex("localfileUri"));
                    // start download, cancel download and play are allowed
                    handleTrackAction(trackId, localFileUri, trackState, 7);
                }
            }
        }
    }

    /**
     * Handle actions to the tracks in different states and with different allowed actions.
     *
     * @param trackId        Unique id of track record in local db
     * @param localFileUri   Local filesystem URI of downloaded tracks (can be null for new records e.g. currently)
     * @param trackState     Current state of track in wallet
     * @param allowedActions The actions that are allowed for this track (1 start, 2 cancel, 4 play)
     */
    private void handleTrackAction(long trackId, String localFileUri, String trackState, int allowedActions) {
        // start download unless the state says otherwise
        int trackAction = 1;
        // Set only in the file-URI branch, which is the only path that can yield action 4, so play
        // always gets a real file.
        File localFile = null;
        if (DownloadedState.NEW.equalsName(trackState)) {
            trackAction = 1;
        } else if (DownloadedState.IN_PROGRESS.equalsName(trackState)) {
            trackAction = 2;
        } else if (!StringUtil.isNullOrEmpty(localFileUri)) {
            localFile = new File(localFileUri);

            // Example: a DONE row whose file exists gives action 4; with mask 7, 4 & 7 = 4 plays
            // it, but with "download all"'s mask 1, 4 & 1 = 0 and nothing happens. A DONE row
            // whose file is missing keeps action 1 and downloads again.
            if (DownloadedState.DONE.equalsName(trackState)) {
                // only lets the user play the download if file exists
                if (localFile.exists()) {
                    trackAction = 4;
                }
            } else if (!DownloadedState.FAILED.equalsName(trackState)) {
                // Valid trackState, not new/in progress/done/failed
                // No action if such a file exists
                if (localFile.exists()) {
                    // Action 0 never passes the mask check, so nothing happens.
                    trackAction = 0;
                }
            }
        }

        // Check only allowed actions for media files on SD card
        if ((trackAction & allowedActions) != 0) {
            switch (trackAction) {

                case 1:
                    startDownload(trackId);
                    break;

                case 2:
                    cancelDownload(trackId);
                    break;

                case 4:
                    AndroidHelper.startMediaPlayerForAudioFile(this, localFile);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Start download of selected track.
     */
    private void startDownload(long trackId) {
        // Message code 2 starts a download of this track row in the bound service; code 3 below
        // cancels one.
        sendServiceMessage(2, trackId);
    }

    /**
     * Cancel download of selected track.
     */
    private void cancelDownload(long trackId) {
        // cancel download
        sendServiceMessage(3, trackId);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor queryResult) {
        if (queryResult != null) {
            try {
                switch (token) {
                    case 1:
                        startDownloadsFor(queryResult);
                        break;
                }
            } finally {
                // Closed in finally so the cursor is freed even if starting downloads throws, and
                // also for tokens no case handles.
                queryResult.close();
            }
        }
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        // Nothing to do
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        // Nothing to do
    }

    @Override
    public void onBulkInsertComplete(int token, Object cookie, int result) {
        // Nothing to do
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String serviceName) {
        super.onReceiveResult(resultCode, resultData, serviceName);

        // Only the wallet service's result reloads the list; results from other services go only
        // to the base class.
        if ("GetWalletIntentService".equals(serviceName)) {
            playPreListeningUrl(resultCode, resultData);
        }
    }

    /**
     * Requests the wallet from the server.
     */
    private void unregisterFinishReceiver() {
        // The flag is read before onResume sets it to true.
        startIntentServiceForResult(GetWalletIntentService.newIntent(this, this.walletRequested));
    }

    /**
     * Reloads the wallet list once the wallet service has returned.
     */
    private void playPreListeningUrl(int resultCode, Bundle resultData) {
        // The result code and data are ignored; success or failure both just reload the flat list,
        // which does nothing in hierarchical mode.
        unregisterLoginReceiver();
    }

    /**
     * Open the Album Details Activity.
     */
    private void openAlbumDetails(long albumId, boolean isAudioBook) {
        // The flag tells the details screen whether the album is an audio book.
        startActivity(AlbumDetailsActivity.newIntentWithAlbum(this, albumId, isAudioBook));
    }

    /**
     * Starts Album Details Activity for a given track.
     *
     * @param trackId               Unique code that represents the Track entity.
     * @param isAudioBookTrackTrack Set to true if track content is audio book.
     */
    private void openTrackDetails(long trackId, boolean isAudioBookTrackTrack) {
        // Opens the same details activity as albums, but keyed by the track's article id.
        startActivity(AlbumDetailsActivity.newIntentWithTrack(this, trackId, isAudioBookTrackTrack));
    }
}
