/*
 * Shows one album, audiobook or track as a header (cover, text, and purchase or download buttons)
 * above a list of its tracks. The factory intents or a deep link choose a DisplayMode. Once
 * PurchaseService is bound, parseIntent loads the content. Online it comes from the detail intent
 * services, whose results return through onReceiveResult; offline it is built from the
 * WalletStore. Every path ends in loadAlbumDetails filling the views. WalletStore notifications
 * and PurchaseService messages recompute the header buttons, and a remaining-credits notification
 * clears the list and reloads it.
 */
package com.quaravex.android.app.music.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selnozo.shutterbug.FetchableImageView;
import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.list.SingleListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.list.RemainingCreditsObservable;
import com.quaravex.android.app.music.application.list.WalletStore;
import com.quaravex.android.app.music.communication.services.GetAlbumDetailsIntentService;
import com.quaravex.android.app.music.communication.services.GetTrackDetailsIntentService;
import com.quaravex.android.app.music.communication.services.GetWalletIntentService;
import com.quaravex.android.app.music.communication.services.PostCampaignIdIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.fragments.CollectionSyncProgressDialogFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.dialog.DialogHelper;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as Observer on both WalletStore and RemainingCreditsObservable at the end of
 * onCreate; update tells the two apart with instanceof.
 */
public class AlbumDetailsActivity extends AbstractActivity implements Observer {

    /**
     * The album id is read with a default of 0, which the load paths treat as no album given.
     */
    public static final String PARAM_ALBUM_ID = "albumId";
    public static final String PARAM_TRACK_ID = "trackId";

    /**
     * The value is kept in the campaignId field and passed to the adapter and to every purchase
     * started here. The campaignId extra read in onCreate is different: it is only posted once to
     * PostCampaignIdIntentService.
     */
    public static final String PARAM_DEFAULT_CAMPAIGN_ID = "defaultCampaignId";
    /**
     * When true, login, the network check and campaign posting are skipped, the options menu gets
     * no base items, and content is built from WalletStore records instead of the detail services.
     */
    public static final String PARAM_IS_OFFLINE = "parameterIsOffline";

    /**
     * Ordinals of these constants travel in the parameterModeOrdinal extra and are turned back
     * with values()[ordinal], so reordering or inserting constants changes what existing intents
     * mean. INVALID is ordinal 0 and is also the fallback when the extra is missing.
     */
    private enum DisplayMode {
        INVALID,
        ALBUM, AUDIO_BOOK, AUDIO_BOOK_CHAPTER, AUDIO_BOOK_AND_CHAPTER, TRACK, ALBUM_AND_TRACK
    }

    /**
     * Set by parseIntent and read later by the result handlers, buildOfflineAlbum and the
     * action-bar title, so it must be set before any load starts. A deep link whose prefix matches
     * nothing leaves the previous value in place.
     */
    private DisplayMode displayMode = DisplayMode.INVALID;

    /**
     * Zero means unset: ALBUM_AND_TRACK and AUDIO_BOOK_AND_CHAPTER load the track instead when
     * albumId is 0.
     */
    private long albumId;
    /**
     * Used as the list highlight when the intent has no data URI, and as the fallback load target
     * when the album cannot be fetched in ALBUM_AND_TRACK mode.
     */
    private long trackId;

    // album header elements
    private RelativeLayout headerLayout;

    private FetchableImageView coverImage;
    private CustomFontTextView titleView;
    private CustomFontTextView artistView;
    private CustomFontTextView releaseDateView;
    private CustomFontTextView trackCountView;

    private View descriptionHolder;
    private CustomFontTextView aboutView;
    private CustomFontTextView descriptionView;
    private View descriptionEndFade;
    private CustomFontButton moreLessButton;

    private CustomFontButton preBuyButton;
    private CustomFontButton buyButton;
    private CustomFontButton downloadAllButton;
    private CustomFontButton stopDownloadButton;
    private CardView walletFunctionsCard;
    private ProgressBar progressBar;

    private ListView listView;
    private CustomFontTextView emptyView;
    private ProgressBar loadingProgress;

    private SingleListAdapter adapter;
    private AlbumViewModel albumViewModel;
    private String campaignId;

    /**
     * Starts true to match a description shown at three lines; onMoreLessButtonClicked flips it on
     * each tap.
     */
    private boolean descriptionCollapsed = true;

    /**
     * Boxed, so each if unboxes it; it is only ever assigned from a boolean extra, so it is never
     * null.
     */
    private Boolean isOffline = false;

    /**
     * Set for a download deep link; setHeaderButtons clears it after triggering the download-all
     * action once.
     */
    private boolean collectionSyncPending;

    /**
     * Application-wide store of downloaded tracks, queried per article id for state, wallet id and
     * licenses, and observed for changes.
     */
    private WalletStore walletStore;
    private RemainingCreditsObservable remainingCreditsObservable;

    // list position restored after reloading
    private int scrollPosition;

    /**
     * The mode ordinal chosen here is what parseIntent turns back into a DisplayMode when the
     * intent carries no data URI.
     */
    public static Intent newIntentWithAlbum(Context context, long albumId, boolean isAudiobook) {
        Intent i = new Intent(context, AlbumDetailsActivity.class);
        i.putExtra(PARAM_ALBUM_ID, albumId);
        i.putExtra("parameterModeOrdinal", isAudiobook ? DisplayMode.AUDIO_BOOK.ordinal() : DisplayMode.ALBUM.ordinal());
        i.putExtra("targetActivity", ActivityType.ALBUM_DETAILS);
        return i;
    }

    /**
     * Track-only entry: parseIntent loads the track first and derives the album from the track
     * result.
     */
    public static Intent newIntentWithTrack(Context context, long trackId, boolean isAudiobook) {
        Intent i = new Intent(context, AlbumDetailsActivity.class);
        i.putExtra(PARAM_TRACK_ID, trackId);
        i.putExtra("parameterModeOrdinal", isAudiobook ? DisplayMode.AUDIO_BOOK_CHAPTER.ordinal() : DisplayMode.TRACK.ordinal());
        i.putExtra("targetActivity", ActivityType.ALBUM_DETAILS);
        return i;
    }

    /**
     * Both ids are sent. parseIntent loads the album when albumId is non-zero and otherwise the
     * track, and loadAlbumDetails uses the track id to highlight its row.
     */
    public static Intent newIntentWithAlbumAndTrack(Context context, long albumId, long trackId, boolean isAudiobook) {
        Intent i = new Intent(context, AlbumDetailsActivity.class);
        i.putExtra(PARAM_ALBUM_ID, albumId);
        i.putExtra(PARAM_TRACK_ID, trackId);
        i.putExtra("parameterModeOrdinal", isAudiobook ? DisplayMode.AUDIO_BOOK_AND_CHAPTER.ordinal() : DisplayMode.ALBUM_AND_TRACK.ordinal());
        i.putExtra("targetActivity", ActivityType.ALBUM_DETAILS);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for campaignIn intent extra data
        String campaignIdExtra = null;
        // Campaign handling reads the extras first. A campaignType of teaserPopUpIntent or
        // PushNotificationIntent picks the tag click name; any other value still sends a click
        // tag, with an empty name.
        if (getIntent().getExtras() != null && ! getIntent().getExtras().isEmpty()) {
            if (getIntent().getExtras().containsKey("campaignId")) {
                campaignIdExtra = getIntent().getExtras().getString("campaignId");
                if (getIntent().getExtras().containsKey("campaignType")) {
                    String clickName = "";
                    String memberCampaignType = getIntent().getExtras().getString("campaignType");
                    if ("teaserPopUpIntent".equals(memberCampaignType)) {
                        clickName = String.format(getString(R.string.teaserPopupDialogFragment_track_click), campaignIdExtra);
                    }
                    if ("PushNotificationIntent".equals(memberCampaignType)) {
                        clickName = String.format(getString(R.string.pushNotificationintentService_track_click), campaignIdExtra);
                        MmmsApplication.getInstance().setHeavyCheckDone(true);
                    }
                    ATParams params = new ATParams();
                    params.xt_click(null, clickName, ATParams.clicType.navigation);
                    params.xt_sendTag();
                }
            }
            if (getIntent().getExtras().containsKey(PARAM_DEFAULT_CAMPAIGN_ID)) {
                this.campaignId = getIntent().getExtras().getString(PARAM_DEFAULT_CAMPAIGN_ID);
            }
            if (getIntent().getExtras().containsKey(PARAM_IS_OFFLINE)) {
                this.isOffline = getIntent().getExtras().getBoolean(PARAM_IS_OFFLINE);
            }
        }

        // Offline launches skip both the login redirect and the network check, so they open
        // without a session or connection.
        if (! isOffline) {

            // If not logged-in redirect to LoginActivity
            if (!((MmmsApplication) getApplication()).isLoggedIn()) {
                // The redirect carries the data URI and names this screen as targetActivity. This
                // activity finishes before any view is created, leaving adapter null.
                Intent logIntent = new Intent(this, LoginActivity.class);
                logIntent.setData(getIntent().getData());
                logIntent.putExtra("targetActivity", ActivityType.ALBUM_DETAILS);
                if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
                    // putExtras(Intent) copies every extra of the current intent, the campaign and
                    // offline keys included.
                    logIntent.putExtras(getIntent());
                }
                startActivity(logIntent);
                finish();
                return;
            }

            // When this returns false, onCreate stops before setContentView, so adapter stays null
            // and the lifecycle methods that check it do nothing.
            if (!ConnectivityUtil.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(this)) {
                return;
            }
        }

        // Check for campaignIn url extra data (overwrites any from extras)
        if (getIntent().getData() != null) {
            // getQueryParameter returns null when cc is absent, so any data URI replaces the
            // campaign id taken from the extras, even with null.
            campaignIdExtra = getIntent().getData().getQueryParameter("cc");
        }

        // Posted once per creation and only online; onReceiveResult has no branch for this service
        // beyond the super call.
        if (! isOffline) {
            if (campaignIdExtra != null) {
                startIntentServiceForResult(PostCampaignIdIntentService.newIntent(this, campaignIdExtra));
            }
        }

        setContentView(R.layout.activity_album_details);

        addToolbar();

        enableDrawerButton();
        initializeNavigationDrawer(this);

        headerLayout = (RelativeLayout) findViewById(R.id.albumHeader);

        coverImage = (FetchableImageView) findViewById(R.id.image);
        titleView = (CustomFontTextView) findViewById(R.id.title);
        artistView = (CustomFontTextView) findViewById(R.id.artist);
        releaseDateView = (CustomFontTextView) findViewById(R.id.releaseDate);
        trackCountView = (CustomFontTextView) findViewById(R.id.trackCount);

        descriptionHolder = findViewById(R.id.descriptionHolder);
        aboutView = (CustomFontTextView) findViewById(R.id.about);
        descriptionView = (CustomFontTextView) findViewById(R.id.description);
        descriptionEndFade = findViewById(R.id.descriptionEndFade);
        moreLessButton = (CustomFontButton) findViewById(R.id.moreLessButton);

        preBuyButton = (CustomFontButton) findViewById(R.id.preBuy);
        downloadAllButton = (CustomFontButton) findViewById(R.id.downloadAllButton);
        stopDownloadButton = (CustomFontButton) findViewById(R.id.stopDownloadButton);
        buyButton = (CustomFontButton) findViewById(R.id.buy);
        walletFunctionsCard = (CardView) findViewById(R.id.walletItemFunctionsCard);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        listView = (ListView) findViewById(R.id.list);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        emptyView = (CustomFontTextView) findViewById(android.R.id.empty);
        // The empty view is hidden again in onResume and shown by onReceiveResult only when a
        // result leaves the adapter empty.
        listView.setEmptyView(emptyView);
        adapter = new SingleListAdapter(this);
        listView.setAdapter(adapter);
        adapter.setListView(listView);

        // Both observers are registered last, after every view exists, because update touches
        // listView, adapter and the header buttons. onDestroy removes them only when adapter is
        // set, which pairs with the early returns above.
        this.walletStore = MmmsApplication.getInstance().getWalletStore();
        watchWalletStore();

        this.remainingCreditsObservable = MmmsApplication.getInstance().getRemainingCreditsObservable();
        registerOnRemainingCreditsObservable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing was set up when onCreate stopped early.
        if (adapter == null) {
            return;
        }
        // Loading waits for this binding: onServiceConnected runs parseIntent, so content is only
        // fetched once PurchaseService is connected.
        doBindService(PurchaseService.class);
        if (serviceIsBound) {
            // For an existing binding, the purchase-in-progress display is requested right away;
            // onServiceConnected sends the same message after a fresh binding.
            sendServiceMessage(6, null);
        }
        // hide a possible error message
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Destroy this activity if a new Intent is received and fire a new
        // Intent that bypasses onNewIntent()
        super.onNewIntent(intent);
        // The current instance finishes and the new intent starts a fresh one, so onCreate and
        // parseIntent see only the new extras and data.
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // adapter is non-null only when onCreate reached its end, which is also where both
        // observers were added, so this check keeps adding and deleting them paired.
        if (adapter != null) {
            adapter.unwatchWalletStore();
            unwatchWalletStore();
            unregisterFromRemainingCreditsObservable();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without calling super, so offline the base class adds no menu items.
        if (isOffline) {
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binderService) {
        super.onServiceConnected(className, binderService);

        // false means no collection sync has completed yet, so a download deep link opens the sync
        // dialog and requests the wallet.
        parseIntent(false);

        sendServiceMessage(6, null);
    }

    private void parseIntent(boolean completedCollectionSync) {
        Intent intent = getIntent();
        // Read even when a data URI is present, but only used when there is none.
        int parameterModeOrdinalFromAlbumOrTrackActivity = intent.getIntExtra("parameterModeOrdinal", DisplayMode.INVALID.ordinal());

        boolean parsedFromUri = false;

        // Reset on every parse; only the two download prefixes set it again.
        collectionSyncPending = false;

        if (intent.getData() == null) {
            displayMode = DisplayMode.values()[parameterModeOrdinalFromAlbumOrTrackActivity];
        } else {
            parsedFromUri = true;

            String deeplinkUri = intent.getData().getPath();

            String albumDeeplinkPrefix = getResources().getString(R.string.deeplink_prefix_album);
            String audioBookDeeplinkPrefix = getResources().getString(R.string.deeplink_prefix_audio_book);
            String albumDeeplinkDownloadPrefix = getResources().getString(R.string.deeplink_prefix_album_download);
            String audioBookDeeplinkDownloadPrefix = getResources().getString(R.string.deeplink_prefix_audio_book_download);
            String trackDeeplinkPrefix = getResources().getString(R.string.deeplink_prefix_track);

            // The prefix runs from the first slash up to, but not including, the last one. A path
            // /x/y/42 gives /x/y, and the 42 after the last slash is the id parsed further down.
            String deeplinkUriPrefix = deeplinkUri.substring(deeplinkUri.indexOf("/"), deeplinkUri.lastIndexOf("/"));
            if (deeplinkUriPrefix.equals(albumDeeplinkPrefix)) {
                displayMode = DisplayMode.ALBUM;
            } else if (deeplinkUriPrefix.equals(albumDeeplinkDownloadPrefix)) {
                displayMode = DisplayMode.ALBUM;
                collectionSyncPending = true;
            } else if (deeplinkUriPrefix.equals(audioBookDeeplinkPrefix)) {
                displayMode = DisplayMode.AUDIO_BOOK;
            } else if (deeplinkUriPrefix.equals(audioBookDeeplinkDownloadPrefix)) {
                displayMode = DisplayMode.AUDIO_BOOK;
                collectionSyncPending = true;
            } else if (deeplinkUriPrefix.equals(trackDeeplinkPrefix)) {
                displayMode = DisplayMode.TRACK;
            }

            // With completedCollectionSync true, as in the reload from update, the flag stays set
            // but no dialog or wallet request is made. The pending download-all can then still
            // fire when the buttons are recomputed.
            if (collectionSyncPending && ! completedCollectionSync) {
                // add sync fragment if not existing yet
                if (getSupportFragmentManager().findFragmentByTag("CollectionSyncProgressDialogFragment") == null) {
                    CollectionSyncProgressDialogFragment collectionSyncProgressDialogFragment = CollectionSyncProgressDialogFragment.newInstance();
                    collectionSyncProgressDialogFragment.setTitle(getString(R.string.syncDialog_title));
                    collectionSyncProgressDialogFragment.setMessage(getString(R.string.syncDialog_message));
                    collectionSyncProgressDialogFragment.show(getSupportFragmentManager(), "CollectionSyncProgressDialogFragment");
                }
                startIntentServiceForResult(GetWalletIntentService.newIntent(this, true));
            }
        }

        // Each case reads or parses its ids, starts one load and sends one page tag.
        // Long.parseLong throws NumberFormatException when the last path segment is not a number.
        switch (displayMode) {
            case INVALID :
                Logger.error(R.string.albumDetailsActivity_invalidParameterMode);
                break;
            // In the chapter mode the track is loaded first, and its result decides whether the
            // album is fetched afterwards.
            case AUDIO_BOOK_CHAPTER :
                if (parsedFromUri) {
                    String trackUri = intent.getData().getPath();
                    trackId = Long.parseLong(trackUri.substring(trackUri.lastIndexOf("/") + 1, trackUri.length()));
                } else {
                    trackId = intent.getLongExtra(PARAM_TRACK_ID, 0);
                }
                loadTrack(trackId);
                ATParams params = new ATParams();
                params.setPage("Album details with track highlighted");
                params.xt_sendTag();
                break;
            case AUDIO_BOOK :
                if (parsedFromUri) {
                    String audioBookUri = intent.getData().getPath();
                    albumId = Long.parseLong(audioBookUri.substring(audioBookUri.lastIndexOf("/") + 1, audioBookUri.length()));
                } else {
                    albumId = intent.getLongExtra(PARAM_ALBUM_ID, 0);
                }
                loadAlbum(albumId, true);
                ATParams params1 = new ATParams();
                params1.setPage("Audiobook details");
                params1.xt_sendTag();
                break;
            // Only extras are read here, since no deep-link prefix maps to this mode; the same
            // holds for ALBUM_AND_TRACK.
            case AUDIO_BOOK_AND_CHAPTER:
                albumId = intent.getLongExtra(PARAM_ALBUM_ID, 0);
                trackId = intent.getLongExtra(PARAM_TRACK_ID, 0);
                if (albumId != 0) {
                    loadAlbum(albumId, true);
                } else {
                    loadTrack(trackId);
                }
                ATParams params2 = new ATParams();
                params2.setPage("Audio book details with chapter highlighted");
                params2.xt_sendTag();
                break;
            case ALBUM :
                if (parsedFromUri) {
                    String albumUri = intent.getData().getPath();
                    albumId = Long.parseLong(albumUri.substring(albumUri.lastIndexOf("/") + 1, albumUri.length()));
                } else {
                    albumId = intent.getLongExtra(PARAM_ALBUM_ID, 0);
                }
                loadAlbum(albumId, false);
                ATParams params3 = new ATParams();
                params3.setPage("Album details");
                params3.xt_sendTag();
                break;
            case TRACK :
                if (parsedFromUri) {
                    String trackUri = intent.getData().getPath();
                    trackId = Long.parseLong(trackUri.substring(trackUri.lastIndexOf("/") + 1, trackUri.length()));
                } else {
                    trackId = intent.getLongExtra(PARAM_TRACK_ID, 0);
                }
                loadTrack(trackId);
                ATParams params4 = new ATParams();
                params4.setPage("Album details with track highlighted");
                params4.xt_sendTag();
                break;
            case ALBUM_AND_TRACK:
                albumId = intent.getLongExtra(PARAM_ALBUM_ID, 0);
                trackId = intent.getLongExtra(PARAM_TRACK_ID, 0);
                if (albumId != 0) {
                    loadAlbum(albumId, false);
                } else {
                    loadTrack(trackId);
                }
                ATParams params5 = new ATParams();
                params5.setPage("Album details with track highlighted");
                params5.xt_sendTag();
                break;
            default :
                Logger.error(R.string.albumDetailsActivity_notImplementedParameterMode, displayMode.name());
        }
    }

    /**
     * Enables the up arrow and sets the action-bar title. AUDIO_BOOK and AUDIO_BOOK_AND_CHAPTER
     * get the audiobook title; every other mode, AUDIO_BOOK_CHAPTER included, gets the album
     * title. It runs from loadAlbumDetails, after displayMode is known.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void registerLoginReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            int titleResourceId = (displayMode == DisplayMode.AUDIO_BOOK_AND_CHAPTER || displayMode == DisplayMode.AUDIO_BOOK) ? R.string.title_activity_audio_book_details : R.string.title_activity_album_details;
            getSupportActionBar().setTitle(getCustomFontActivityTitle(getString(titleResourceId)));
        }
    }

    /**
     * Builds the view model from WalletStore records alone: the record for id fills both an album
     * and a track model, and getAlbumTracks(id) supplies the list. With no record for id, the
     * empty album still gets a type and is shown, so the screen opens with blank fields and no
     * tracks.
     */
    protected void buildOfflineAlbum(long id, boolean fromTrack, boolean audioBook) {
        AlbumViewModel album = new AlbumViewModel();
        TrackViewModel track = new TrackViewModel();

        // The same findByArticleId lookup serves album ids coming from loadAlbum and track ids
        // coming from loadTrack.
        DownloadedTracksModel downloadedTracksModel = walletStore.findByArticleId(id);
        if (downloadedTracksModel != null) {
            album.setTitle(downloadedTracksModel.getTitle());
            track.setTitle(downloadedTracksModel.getTitle());
            album.setArtistName(downloadedTracksModel.getArtist());
            track.setArtistName(downloadedTracksModel.getArtist());
            album.setImageUrl(downloadedTracksModel.getThumb());
            track.setImageUrl(downloadedTracksModel.getThumb());
            track.setWalletId(downloadedTracksModel.getWalletId());
            album.setId(downloadedTracksModel.getArticleId());
            track.setId(downloadedTracksModel.getArticleId());
            track.setAlbumId(downloadedTracksModel.getCollectionId());
            track.setLength(downloadedTracksModel.getDuration());

            ArrayList<TrackViewModel> tracks = new ArrayList<>();
            for (DownloadedTracksModel model : walletStore.getAlbumTracks(id)) {
                TrackViewModel trackViewModel = new TrackViewModel();
                trackViewModel.setId(model.getArticleId());
                trackViewModel.setArtistName(model.getArtist());
                trackViewModel.setAlbumId(model.getCollectionId());
                trackViewModel.setLength(model.getDuration());
                trackViewModel.setTitle(model.getTitle());
                trackViewModel.setImageUrl(model.getThumb());
                trackViewModel.setWalletId(model.getWalletId());
                tracks.add(trackViewModel);
            }
            // The header count is the number of downloaded records found, e.g. four records for
            // the id give a count of 4.
            album.setNumberOfTracks(tracks.size());
            album.setTracks(tracks);

            // For a track id, the track's collection id decides. In the two combined modes the
            // album is derived from the track itself; in other modes the album is rebuilt from its
            // own records; a collection id of 0 gives a one-track album.
            if (fromTrack) {
                if (track.getAlbumId() != 0) {
                    if (displayMode == DisplayMode.ALBUM_AND_TRACK) {
                        album = AlbumViewModel.fromMissingAlbumInfoTrack(track, false);
                    } else if (displayMode == DisplayMode.AUDIO_BOOK_AND_CHAPTER) {
                        album = AlbumViewModel.fromMissingAlbumInfoTrack(track, true);
                    } else {
                        // Offline, loadAlbum calls back into this method synchronously. That inner
                        // call sets albumViewModel and shows the album, so this outer call stops
                        // here.
                        loadAlbum(track.getAlbumId(), track.getSingleType().equals(SingleType.AUDIO_BOOK));
                        return;
                    }
                } else {
                    album = AlbumViewModel.fromAlbumlessTrack(track, false);
                }
            }
        }

        // The type is set after the album is built, so it replaces whatever the builders set. The
        // audioBook flag wins, then any track load becomes TRACK, and otherwise the mode decides.
        // ALBUM_AND_TRACK and INVALID have no case and keep the type as built.
        if (audioBook) {
            album.setType(SingleType.AUDIO_BOOK);
        } else if (fromTrack) {
            album.setType(SingleType.TRACK);
        } else {
            if (displayMode != null) {
                switch (displayMode) {
                    case ALBUM:
                        album.setType(SingleType.ALBUM);
                        break;
                    case AUDIO_BOOK:
                    case AUDIO_BOOK_AND_CHAPTER:
                        album.setType(SingleType.AUDIO_BOOK);
                        break;
                    case TRACK:
                        album.setType(SingleType.TRACK);
                        break;
                    case AUDIO_BOOK_CHAPTER:
                        album.setType(SingleType.AUDIO_BOOK_CHAPTER);
                        break;
                }
            }
        }
        // Assigned before loadAlbumDetails because that method reads this field and returns at
        // once when it is null.
        albumViewModel = album;
        loadAlbumDetails();
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Fills the header and list from albumViewModel and is the common end of every load path,
     * online and offline; it does nothing until a model exists.
     */
    protected void loadAlbumDetails() {
        if (albumViewModel == null) {
            return;
        }

        registerLoginReceiver();

        String imageUrl = URLBuilder.ensureHttpScheme(albumViewModel.getImageUrl() + "?page=album");

        coverImage.setVisibility(View.VISIBLE);
        // The remote cover, requested at 150 by 150, is only fetched when WRITE_EXTERNAL_STORAGE
        // is granted; otherwise the placeholder is shown.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            coverImage.setImage(
                    imageUrl,
                    getResources().getDrawable(R.drawable.placeholder_image),
                    150,
                    150);
        } else {
            coverImage.setImageResource(R.drawable.placeholder_image);
        }
        titleView.setText(albumViewModel.getTitle());
        artistView.setText(albumViewModel.getArtistName());

        // A release date of 0 leaves the view's previous text, as does an album id of 0 for the
        // track count.
        if (albumViewModel.getReleaseDate() != 0) {
            releaseDateView.setText(AlbumViewModel.toReleaseDateDisplay(albumViewModel.getReleaseDate()));
        }

        if (albumViewModel.getId() != 0) {
            trackCountView.setText(AlbumViewModel.toNumberOfTracksDisplay(this, albumViewModel.getNumberOfTracks(), albumViewModel.getType()));
        }

        setHeaderButtons(albumViewModel);

        // The literal string null counts as no description, like an empty one; only audiobooks
        // show the description block.
        if (SingleType.AUDIO_BOOK.equals(albumViewModel.getType()) && !TextUtils.isEmpty(albumViewModel.getDescription()) && !albumViewModel.getDescription().equals("null")) {
            descriptionHolder.setVisibility(View.VISIBLE);
            aboutView.setText(String.format(getString(R.string.audioBookDetailsActivity_about), albumViewModel.getTitle()));
            descriptionView.setText(albumViewModel.getDescription());
        }

        long highlightId;
        // With a data URI the highlight is the number after its last slash, e.g. /x/y/42
        // highlights id 42; otherwise it is trackId, which is 0 when no track was given.
        if (getIntent().getData() == null) {
            highlightId = trackId;
        } else {
            String trackUri = getIntent().getData().getPath();
            highlightId = Long.parseLong(trackUri.substring(trackUri.lastIndexOf("/") + 1, trackUri.length()));
        }
        adapter.setHighlightId(highlightId);
        // addAll appends, which is why update clears the adapter before reloading. The highlight
        // and campaign id are set before the single notifyDataSetChanged.
        adapter.addAll(albumViewModel.getTracks());
        adapter.setCampaignId(campaignId);
        adapter.notifyDataSetChanged();
        // Scrolls to the first row whose id equals the highlight; an id not in the list leaves the
        // position unchanged.
        if (highlightId != 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == highlightId) {
                    listView.smoothScrollToPosition(i);
                    break;
                }
            }
        }

        // A position saved by update is restored once and then reset, so later loads start at the
        // top; a saved position of 0 needs no restore.
        if (scrollPosition != 0) {
            listView.setSelectionFromTop(scrollPosition, 0);
            scrollPosition = 0;
        }

        // trigger purchase in progress display
        sendServiceMessage(6, null);
    }

    public void setHeaderButtons(AlbumViewModel albumViewModel) {
        setHeaderButtons(albumViewModel, false);
    }

    /**
     * isWalletItemUpdate true, as sent from WalletStore notifications, keeps the button currently
     * shown instead of resetting to the pre-buy button. Without a priced album every header button
     * is hidden.
     */
    public void setHeaderButtons(AlbumViewModel albumViewModel, boolean isWalletItemUpdate) {
        if (albumViewModel == null || ! albumViewModel.hasPrice()) {
            unregisterLoginReceiver();
            return;
        }

        if (!isWalletItemUpdate) {
            showHeaderButton(preBuyButton);
        }
        preBuyButton.setText(albumViewModel.composePriceText());
        // With a hierarchical wallet, the tracks' wallet records can replace the purchase button
        // with download controls. A track counts as unavailable when it has no record or no
        // remaining licenses, and as not downloaded when its state is anything but DONE.
        // hasPurchasedTracks marks any IN_PROGRESS state.
        if (Constants.IS_WALLET_HIERARCHICAL) {
            boolean hasPurchasedTracks =  false;
            boolean hasNotYetDownloadedTracks =  false;
            boolean hasUnavailableTracks =  false;
            for (TrackViewModel trackViewModel : albumViewModel.getTracks()) {
                DownloadedTracksModel downloadedTracksModel = this.walletStore.findByArticleId(trackViewModel.getId());
                if (downloadedTracksModel != null) {
                    if (! hasUnavailableTracks && downloadedTracksModel.getRemainingLicenses() == 0) {
                        hasUnavailableTracks = true;
                    }
                    if (downloadedTracksModel.getState() != DownloadedState.DONE) {
                        hasNotYetDownloadedTracks = true;
                    }
                    if (downloadedTracksModel.getState() == DownloadedState.IN_PROGRESS) {
                        hasPurchasedTracks = true;
                    }
                } else {
                    hasUnavailableTracks = true;
                }
            }

            // hide the buttons if the only track is sold separately at the album's price
            if (albumViewModel.getTracks().size() == 1) {
                for (TrackViewModel trackViewModel : albumViewModel.getTracks()) {
                    if (! trackViewModel.isBundleOnly() && trackViewModel.hasPrice() && trackViewModel.getPrice().getPrice().equals(albumViewModel.getPrice().getPrice())) {
                        unregisterLoginReceiver();
                    }
                }
            }

            // Example: three tracks, all with records and licenses left, in states DONE, NEW and
            // DONE. That gives no unavailable track, one not downloaded and none in progress, so
            // every button is hidden and then the download-all button is shown. With all three
            // DONE, everything stays hidden; if any lacked a record, whatever was shown before
            // stays.
            if (hasUnavailableTracks) {
                // do not offer any purchase button

            } else {
                unregisterLoginReceiver();
                if (hasNotYetDownloadedTracks) {
                    if (hasPurchasedTracks) {
                        showHeaderButton(stopDownloadButton);
                    } else { // not yet downloaded
                        showHeaderButton(downloadAllButton);
                        // A download deep link ends here. The first time the download-all button
                        // is reached with a sync pending, the sync dialog closes and the button's
                        // attached click listener runs once. Clearing the flag stops later
                        // recomputes from starting it again.
                        if (collectionSyncPending) {
                            dismissCollectionSyncDialog();
                            downloadAllButton.callOnClick();
                            collectionSyncPending = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes at most one header control visible: all are hidden first, then the given one is shown.
     * The card around them is shown only when a buy or download button is visible, so passing
     * progressBar or null leaves the card hidden.
     */
    private void showHeaderButton(View button) {
        preBuyButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        downloadAllButton.setVisibility(View.GONE);
        stopDownloadButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        walletFunctionsCard.setVisibility(View.GONE);

        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }

        if (progressBar.getVisibility() == View.VISIBLE) {
            walletFunctionsCard.setVisibility(View.GONE);
        } else if (preBuyButton.getVisibility() == View.VISIBLE ||
                buyButton.getVisibility() == View.VISIBLE ||
                downloadAllButton.getVisibility() == View.VISIBLE ||
                stopDownloadButton.getVisibility() == View.VISIBLE) {
            walletFunctionsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every header control and the card by passing no button to showHeaderButton.
     */
    private void unregisterLoginReceiver() {
        showHeaderButton(null);
    }

    /**
     * Toggles between a three-line preview with the fade shown and the full text with the fade
     * hidden, and switches the button label to match.
     */
    public void onMoreLessButtonClicked(View view) {
        if (!descriptionCollapsed) {
            descriptionView.setMaxLines(3);
            descriptionEndFade.setVisibility(View.VISIBLE);
            moreLessButton.setText(getString(R.string.audioBookDetailsActivity_showMore));
            descriptionView.invalidate();
            descriptionCollapsed = true;
            return;
        }

        descriptionView.setMaxLines(Integer.MAX_VALUE);
        descriptionEndFade.setVisibility(View.INVISIBLE);
        moreLessButton.setText(getString(R.string.audioBookDetailsActivity_showLess));
        descriptionView.invalidate();
        descriptionCollapsed = false;
    }

    /**
     * First of two taps to buy: it tints the header and swaps the pre-buy button for the buy
     * button, whose handler asks for payment options.
     */
    public void onPreBuyButtonClick(View view) {
        headerLayout.setBackgroundColor(getResources().getColor(R.color.album_header_prebuy));
        showHeaderButton(buyButton);
    }

    /**
     * Shows the progress bar and disables the track list before asking the base class for payment
     * options. The list is enabled again by resetDisplayState when message 5 arrives.
     */
    public void onBuyAlbumButtonClick(View view) {
        if (albumViewModel != null) {
            showHeaderButton(progressBar);
            adapter.setEnabled(false);
            adapter.notifyDataSetChanged();
            // use campaignId / albumViewModel field for buying albums from wallet
            TrackViewModel trackViewModel = albumViewModel.toTrackViewModel();
            super.getPaymentOptions(trackViewModel, false, this.campaignId);
        }
    }

    /**
     * Expects a WalletStore record for every track, which holds when this button came from
     * setHeaderButtons, since it is only shown when no track lacks a record. Each track in state
     * NEW, FAILED or PAUSED gets its wallet id copied in and its own DownloadService start. The
     * stop button is shown right away rather than after a state change.
     */
    public void onDownloadAlbumButtonClick(View view) {
        if (albumViewModel != null) {
            for (TrackViewModel trackViewModel : albumViewModel.getTracks()) {
                DownloadedTracksModel downloadedTracksModel = this.walletStore.findByArticleId(trackViewModel.getId());
                if (downloadedTracksModel.getState() == DownloadedState.NEW || downloadedTracksModel.getState() == DownloadedState.FAILED || downloadedTracksModel.getState() == DownloadedState.PAUSED) {
                    trackViewModel.setWalletId(downloadedTracksModel.getWalletId());
                    showAlbumDownloadDialog(trackViewModel);
                }
            }
            showHeaderButton(stopDownloadButton);
        }
    }

    /**
     * Sends a stop request for each track in state IN_PROGRESS and then offers download-all again;
     * like the download handler, it expects a wallet record for every track.
     */
    public void onStopDownloadButtonClick(View view) {
        if (albumViewModel != null) {
            for (TrackViewModel trackViewModel : albumViewModel.getTracks()) {
                DownloadedTracksModel downloadedTracksModel = this.walletStore.findByArticleId(trackViewModel.getId());
                if (downloadedTracksModel.getState() == DownloadedState.IN_PROGRESS) {
                    stopDownload(trackViewModel);
                }
            }
            showHeaderButton(downloadAllButton);
        }
    }

    /**
     * Starts DownloadService directly with the track model and request code 402; stopDownload
     * sends the same model with 403.
     */
    private void showAlbumDownloadDialog(TrackViewModel trackViewModel) {
        Intent albumDownloadIntent = new Intent(AlbumDetailsActivity.this, DownloadService.class);
        albumDownloadIntent.putExtra("model", trackViewModel);
        albumDownloadIntent.putExtra("donwloadTrackState", 402);
        startService(albumDownloadIntent);
    }

    private void stopDownload(TrackViewModel trackViewModel) {
        Intent albumDownloadIntent = new Intent(AlbumDetailsActivity.this, DownloadService.class);
        albumDownloadIntent.putExtra("model", trackViewModel);
        albumDownloadIntent.putExtra("donwloadTrackState", 403);
        startService(albumDownloadIntent);
    }

    /**
     * Routes each intent-service result by service name. After any result, handled here or not,
     * the loading spinner is hidden and the empty text is shown if the list is still empty.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String serviceName) {
        super.onReceiveResult(resultCode, resultData, serviceName);
        if ("GetAlbumDetailsIntentService".equals(serviceName)) {
            playPreListeningUrl(resultCode, resultData);
        } else if ("GetTrackDetailsIntentService".equals(serviceName)) {
            onTextualContentResultReceived(resultCode, resultData);
        } else if ("GetWalletIntentService".equals(serviceName)) {
            onRemainingCreditsResultReceived(resultCode, resultData);
        }

        // Nothing was set up when onCreate stopped early.
        if (adapter == null) {
            return;
        }
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Offline, the model is built synchronously, so loadAlbumDetails has already run when this
     * returns. Online, the result arrives later through onReceiveResult and playPreListeningUrl.
     */
    private void loadAlbum(long albumId, boolean isAudiobook) {
        if (isOffline) {
            buildOfflineAlbum(albumId, false, isAudiobook);
        } else {
            startIntentServiceForResult(GetAlbumDetailsIntentService.newIntent(this, albumId, isAudiobook));
        }
    }

    /**
     * Handles the album details result. On RESULT_OK the albumInfo parcel becomes the model and is
     * shown. On RESULT_CANCELED, errorReason 1 in ALBUM_AND_TRACK mode falls back to the track;
     * every other case shows an error dialog. Other result codes change nothing.
     */
    private void playPreListeningUrl(int resultCode, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            this.albumViewModel = (AlbumViewModel) resultData.getParcelable("albumInfo");
            loadAlbumDetails();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (resultData.getInt("errorReason")) {
                case 1 :
                    Logger.info(R.string.albumDetailsActivity_albumInfoCouldNotBeRetrieved, albumId);
                    if (displayMode == DisplayMode.ALBUM_AND_TRACK) {
                        loadTrack(trackId); // delegate to track information which may contain a uid for the album
                    } else {
                        showErrorDialog(resultData);
                    }
                    break;
                default :
                    Logger.error(R.string.albumDetailsActivity_queryAlbumInfoFailed, albumId);
                    showErrorDialog(resultData);
            }
        }
    }

    /**
     * Offline, the track id is looked up in the WalletStore with fromTrack set and audioBook
     * false; online, the result goes to onTextualContentResultReceived.
     */
    private void loadTrack(long trackId) {
        if (isOffline) {
            buildOfflineAlbum(trackId, true, false);
        } else {
            startIntentServiceForResult(GetTrackDetailsIntentService.newIntent(this, trackId));
        }
    }

    /**
     * Handles the track details result. In TRACK, ALBUM_AND_TRACK and AUDIO_BOOK_AND_CHAPTER, a
     * track with an album id becomes the album model directly. In any other mode the album itself
     * is fetched, as an audiobook when the track's type is AUDIO_BOOK. A track with album id 0 is
     * shown as a one-track album.
     */
    private void onTextualContentResultReceived(int resultCode, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK) {
            TrackViewModel trackViewModel = (TrackViewModel) resultData.getParcelable("trackInfo");
            if (trackViewModel.getAlbumId() != 0) {
                // In ALBUM_AND_TRACK this branch never fetches the album again, so the fallback
                // from a failed album load stops here.
                if ((displayMode == DisplayMode.ALBUM_AND_TRACK || displayMode == DisplayMode.TRACK)) {
                    this.albumViewModel = AlbumViewModel.fromMissingAlbumInfoTrack(trackViewModel, false);
                    loadAlbumDetails();
                } else if (displayMode == DisplayMode.AUDIO_BOOK_AND_CHAPTER) {
                    this.albumViewModel = AlbumViewModel.fromMissingAlbumInfoTrack(trackViewModel, true);
                    loadAlbumDetails();
                } else {
                    this.albumId = trackViewModel.getAlbumId();
                    loadAlbum(albumId, trackViewModel.getSingleType().equals(SingleType.AUDIO_BOOK));
                }
            } else {
                this.albumViewModel = AlbumViewModel.fromAlbumlessTrack(trackViewModel, false);
                loadAlbumDetails();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            showErrorDialog(resultData);
        }
    }

    private void onRemainingCreditsResultReceived(int resultCode, Bundle resultData) {
        dismissCollectionSyncDialog();
        // No need to see returning value. All updates are done via WalletStore update
    }

    /**
     * Does nothing when no fragment has the tag, so it can run after every wallet result and again
     * from setHeaderButtons.
     */
    private void dismissCollectionSyncDialog() {
        CollectionSyncProgressDialogFragment collectionSyncProgressDialogFragment = (CollectionSyncProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("CollectionSyncProgressDialogFragment");
        if (collectionSyncProgressDialogFragment != null) {
            // Dismiss dialog if running
            collectionSyncProgressDialogFragment.dismiss();
        }
    }

    /**
     * The mmmsErrorReason value is used as a string resource id for the message, and confirming
     * the dialog closes the screen; without it, a generic unknown-server-error dialog is shown.
     */
    private void showErrorDialog(Bundle resultData) {
        // if the activity is being destroyed then don't show the error
        if (!isFinishing()) {
            if (resultData.containsKey("mmmsErrorReason")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_box_title)
                        .setMessage(resultData.getInt("mmmsErrorReason"))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                DialogHelper.errorDialog(this, R.string.unknown_server_error, false).show();
            }
        }
    }

    /**
     * Applies PurchaseService messages. Message 6 with inProgress set disables pre-buy and marks
     * the purchase. An album purchase disables the whole list whatever album it is for, while the
     * header shows progress only for the open album; a track purchase marks just that row. Message
     * 5 restores the idle state and recomputes the buttons.
     */
    @Override
    protected void handleHandlerMessage(Message msg) {
        super.handleHandlerMessage(msg);

        Bundle data = msg.getData();
        // getParcelable returns null when the message carries no model, which the branches below
        // check before use.
        TrackViewModel messageTrack = (TrackViewModel) data.getParcelable("model");

        switch (msg.what) {
            case 6 :
                boolean inProgress = data.getBoolean("inProgress", false);
                if (inProgress) {
                    preBuyButton.setEnabled(false); // if something is in progress disable the pre buy button
                    if (messageTrack != null && SingleType.ALBUM.equals(messageTrack.getSingleType())) {
                        if (albumViewModel != null && messageTrack.getId() == albumViewModel.getId()) { // only show header buttons changes if album is opened
                            headerLayout.setBackgroundColor(getResources().getColor(R.color.album_header_prebuy));
                            showHeaderButton(progressBar);
                        }
                        adapter.setEnabled(false);
                    } else if (messageTrack != null && SingleType.TRACK.equals(messageTrack.getSingleType())) {
                        adapter.setInProgressId(messageTrack.getId());
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case 5 :
                resetDisplayState();
                setHeaderButtons(albumViewModel);
                break;
        }
    }

    /**
     * Replaces the campaign id passed in with this screen's campaignId field, and keeps pre-buy
     * disabled until resetDisplayState enables it.
     */
    @Override
    public void startPurchase(TrackViewModel trackViewModel, boolean paymentOptionsOpen, String campaignId) {
        super.startPurchase(trackViewModel, paymentOptionsOpen, this.campaignId);
        preBuyButton.setEnabled(false);
    }

    /**
     * Returns header and list to the idle state: white header and pre-buy offered only for a
     * priced album. The list and adapter are enabled, and the adapter's in-progress and purchase
     * ids are cleared with 0.
     */
    private void resetDisplayState() {
        headerLayout.setBackgroundColor(Color.WHITE);
        coverImage.setVisibility(albumViewModel == null ? View.GONE : View.VISIBLE);
        preBuyButton.setEnabled(true);
        if (albumViewModel != null && albumViewModel.hasPrice()) {
            showHeaderButton(preBuyButton);
        } else {
            unregisterLoginReceiver();
        }
        listView.setEnabled(true);
        adapter.setEnabled(true);
        adapter.setInProgressId(0);
        adapter.setPurchaseId(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Pairs with unwatchWalletStore in onDestroy; java.util.Observable ignores an observer that is
     * already registered.
     */
    public void watchWalletStore() {
        walletStore.addObserver(this);
    }

    public void unwatchWalletStore() {
        walletStore.deleteObserver(this);
    }

    public void registerOnRemainingCreditsObservable() {
        remainingCreditsObservable.addObserver(this);
    }

    public void unregisterFromRemainingCreditsObservable() {
        remainingCreditsObservable.deleteObserver(this);
    }

    /**
     * WalletStore changes are posted to the UI thread and only recompute the header buttons,
     * without resetting them to pre-buy. A RemainingCreditsObservable change reloads the content.
     * The first visible row is saved for loadAlbumDetails and the adapter is cleared so addAll
     * starts empty. Then parseIntent(true) runs, so no second sync dialog or wallet request
     * starts.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof WalletStore) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setHeaderButtons(albumViewModel, true);
                }
            });
        } else if (observable instanceof RemainingCreditsObservable) {
            scrollPosition = listView.getFirstVisiblePosition();
            adapter.clear();
            loadingProgress.setVisibility(View.VISIBLE);
            parseIntent(true);
        }
    }
}
