/*
 * Plays video and audio with an ExoPlayer hosted inside an inflated layout, and adds an
 * end-of-video countdown that moves on to the next article. playVideo places a media item on the
 * host activity's intent, and initializePlayer turns that intent into media items, a track
 * selector and a player. PlayerEventListener feeds player state into two self-rescheduling loops:
 * a 41 ms view loop that drives the countdown overlay and a one-second Handler loop that counts
 * watched seconds for streaming tracking records. The lifecycle overrides create and release the
 * player, and releasePlayer saves the position and track parameters so the next initializePlayer
 * can resume from them.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.VideoDownloadTracker;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.PlayerManager;
import com.quaravex.nitro.managers.StreamingTrackingManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.IntentMediaHelper;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.PlayerFactories;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.android.exoplayer2.audio.AudioAttributes;

import kotlin.Unit;

import re.AppEventKt;
import re.EventType;

import org.greenrobot.eventbus.EventBus;

import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import com.google.android.exoplayer2.source.ads.AdsLoader;

/**
 * Serves as its own PlaybackPreparer, so a retry from the player view reaches preparePlayback.
 * Above API 23 the player is created in onStartActivity and released in onStopActivity; at 23 and
 * below it is released in onPauseActivity.
 */
public class RenderableVideoView extends RenderableConstraintLayout implements PlaybackPreparer {
    /**
     * Client config key for the countdown length, given in whole seconds as a string;
     * onFinishInflate parses it with Integer.parseInt, so a non-numeric value throws during
     * inflation.
     */
    public static final String NEXT_VIDEO_TIMER = "nextVideoTimer";
    public static final String NEXT_VIDEO_TIMER_DEFAULT_VALUE = "3";
    /**
     * Client config key for how many counted seconds pass between partial tracking records.
     */
    public static final String STREAMING_TRACKING_TIMER = "streamingTrackingTimer";
    public static final String STREAMING_TRACKING_TIMER_DEFAULT_VALUE = "15";

    /**
     * Scale of the countdown bar; getNextVideoProgress also returns values on a 0 to 100 scale.
     */
    private static final int NEXT_VIDEO_PROGRESS_STEPS = 100;
    /**
     * Delay between countdown refreshes; 41 ms gives about 24 refreshes per second.
     */
    private static final int FRAME_TIME_IN_MILLIS = 41;
    /**
     * One cookie manager shared by every instance; it accepts cookies only from the origin server
     * and is installed as the JVM-wide default CookieHandler.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private AdsLoader adsLoader;
    private PlayerView playerView;
    private TextView debugTextView;
    private ProgressBar progressBar;

    private DynamicButton cancelButton;
    private AppCompatImageView playNextVideoImage;
    private TextView nextVideoText;
    private TextView remainingTimeText;
    private ProgressBar nextVideoProgressBar;
    private ConstraintLayout nextVideoTimerLayout;

    /**
     * Start state written by updateStartPosition and read by initializePlayer; C.INDEX_UNSET in
     * startWindow means the player starts from its default position.
     */
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;

    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private DebugTextViewHelper debugViewHelper;
    /**
     * Track groups already checked for unsupported tracks; compared by identity, so each new set
     * raises its warning toasts at most once.
     */
    private TrackGroupArray lastSeenTrackGroupArray;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private List<MediaItem> mediaItems = new ArrayList<MediaItem>();
    /**
     * Set by the cancel button and cleared by resetNextVideoOverlay once the remaining time is
     * outside the countdown window again.
     */
    private boolean canceledNextProgressTimer;
    /**
     * Countdown window in milliseconds, for example the default "3" becomes 3000.
     */
    private long nextVideoProgressTimer;
    private Runnable updateProgressAction;

    /**
     * Drives the one-second ticks of updateStreamingTime on the looper of the thread that
     * constructed the view.
     */
    private Handler updateStreamingTimeHandler = new Handler();
    /**
     * Mirrors of player state set in onPlayerStateChanged; while either one is true,
     * updateStreamingTime stops counting.
     */
    private boolean buffering;
    private boolean paused;
    /**
     * Counters in seconds: current is the stretch since the last seek or content change, total
     * covers the whole content, and max is the longest current stretch seen so far.
     */
    private long currentUsageDuration;
    private long totalUsageDuration;
    private long maxUsageDuration;
    private int streamingTrackingTimer;
    private Runnable updateStreamingTimeRunnable;
    private String articleId;
    /**
     * Ticket sent with each record; getStreamingTrackingRecord fills it from the article when it
     * is empty.
     */
    private String streamingTrackingTicket;

    private RenderableVideoView.Callback callback;

    public RenderableVideoView(Context context) {
        super(context);
        _init();
    }

    public RenderableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // generic init
        this.dataSourceFactory = buildDataSourceFactory();
        // Identity check, so the shared manager is installed only when another handler, or none,
        // is the default.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        debugTextView = findViewById(R.id.debug_text_view);

        // player views init
        playerView = findViewById(R.id.playerView);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();
        // Converts configured seconds to milliseconds, for example 3 becomes 3000, which matches
        // player positions for the countdown comparison.
        nextVideoProgressTimer = TimeUnit.SECONDS.toMillis(Integer.parseInt(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(NEXT_VIDEO_TIMER, NEXT_VIDEO_TIMER_DEFAULT_VALUE)));
        streamingTrackingTimer = Integer.parseInt(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig(STREAMING_TRACKING_TIMER, STREAMING_TRACKING_TIMER_DEFAULT_VALUE));
        progressBar = findViewById(R.id.progress_bar);

        nextVideoTimerLayout = findViewById(R.id.next_video_timer_layout);
        nextVideoProgressBar = findViewById(R.id.next_video_timer_progress);
        nextVideoText = findViewById(R.id.next_video_text);
        remainingTimeText = findViewById(R.id.next_video_remaining_time);
        playNextVideoImage = findViewById(R.id.play_next);
        cancelButton = findViewById(R.id.cancel_next_video_timer);
        cancelButton.setText(LocalizationManager.getInstance().getTranslatedStringById(R.string.videos_track_next_timer_cancel));
        nextVideoProgressBar.setMax(NEXT_VIDEO_PROGRESS_STEPS);
        // A full secondary bar sits behind the primary progress, so the filled part shows elapsed
        // time against the whole window.
        nextVideoProgressBar.setSecondaryProgress(NEXT_VIDEO_PROGRESS_STEPS);

        playNextVideoImage.setOnClickListener(view -> {
            AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.Event, null, "Video Details", "Auto Play tapped", null, bundle -> Unit.INSTANCE), 1);
            PlayerManager.getInstance().playNext();
        });

        // Both runnables are held in fields because removeCallbacks matches the same instance; a
        // fresh lambda would never be removed.
        updateStreamingTimeRunnable = () -> updateStreamingTime();
        updateProgressAction = () -> checkRemainingTime(nextVideoProgressTimer);
        // Only sets the flag; the overlay changes on the next checkRemainingTime tick, and the
        // flag also stops auto-advance at STATE_ENDED.
        cancelButton.setOnClickListener(view -> {
            canceledNextProgressTimer = true;
        });

        DefaultTrackSelector.ParametersBuilder builder =
                new DefaultTrackSelector.ParametersBuilder(getContext());
        // Default parameters for the first player; releasePlayer replaces them with the selector's
        // current ones, so choices such as the audio language carry into the next player.
        trackSelectorParameters = builder.build();
        // Starts with autoplay on and no saved window or position.
        clearStartPosition();

    }

    @Override
    public void setData(HashMap<String, Object> data) {
        DynamicViewContainerHelper.applySectionContents(this, data);
    }

    @Override
    public void onStartActivity() {
        NitroLogger.logDebug("onStart");
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResumeActivity() {
        NitroLogger.logDebug("onResume");
        // Resumes the player view at API 23 and below, or when no player has been created yet.
        if (Util.SDK_INT <= 23 || player == null) {
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPauseActivity() {
        NitroLogger.logDebug("onPause");
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
        // Stops the watched-seconds tick on every SDK level, so no time is counted while the
        // screen is paused.
        updateStreamingTimeHandler.removeCallbacks(updateStreamingTimeRunnable);
    }

    @Override
    public void onStopActivity() {
        NitroLogger.logDebug("onStop");
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onDestroyActivity() {
        releaseAdsLoader();
    }

    public void hideVideoControls() {
        // Disabling the controller as well as hiding it keeps touches from bringing it back.
        playerView.setUseController(false);
        playerView.hideController();
    }

    public void showVideoControls() {
        playerView.setUseController(true);
        // A timeout of 0 keeps the controller visible, and because touches no longer hide it, it
        // stays on screen until hideVideoControls runs.
        playerView.setControllerShowTimeoutMs(0);
        playerView.setControllerHideOnTouch(false);
        playerView.showController();
    }

    /**
     * Writes the new item into the host activity's intent for initializePlayer to read; extension
     * decoders are turned off. When a player already exists, initializePlayer skips building one
     * and sets its stored mediaItems list again.
     */
    public void playVideo(String url, String articleId, String streamingTrackingTicket, String drmToken) {
        Intent intent = getActivity(this).getIntent();
        intent.putExtra("prefer_extension_decoders", false);

        MediaItem item = createItem(url, drmToken);
        IntentMediaHelper.putMediaItem(item, intent);

        // Stops the running tick before the counters are read and reset, so no late second lands
        // in the next content's totals.
        updateStreamingTimeHandler.removeCallbacks(updateStreamingTimeRunnable);

        // The previous content's final record is sent while its identifiers are still set.
        if (totalUsageDuration > 0) {
            StreamingTrackingManager.getInstance()
                    .addTrackingRecord(getStreamingTrackingRecord(false));
            currentUsageDuration = 0;
            totalUsageDuration = 0;
            maxUsageDuration = 0;
        }

        // Set only after the final record above is sent, so later records carry the new content's
        // identifiers.
        this.articleId = articleId;
        this.streamingTrackingTicket = streamingTrackingTicket;

        initializePlayer();
    }

    /**
     * With a non-empty drmToken, the item uses Widevine with a fixed license URI and an
     * Authorization header built from the token; otherwise it has no DRM and the headers stay
     * null.
     */
    private MediaItem createItem(String uri, String drmToken) {
        MediaItem.Builder builder = new MediaItem.Builder();

        Map<String, String> headers = null;
        if (!TextUtils.isEmpty(drmToken)) {
            builder.setDrmUuid(Util.getDrmUuid("widevine"));
            builder.setDrmLicenseUri("https://license.keydelivery.example/Widevine/");
            headers = new HashMap<String, String>() {{
                put("Authorization", String.format("Bearer=%s", drmToken));
            }};
        }

        Uri toUri = Uri.parse(uri);
        // The MIME type comes from the URI's content type: a ".m3u8" URI is inferred as HLS and
        // gets the HLS MIME type, while a progressive URI maps to null, which leaves the MIME type
        // unset.
        String adaptiveMimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(toUri, null));
        builder.setUri(uri)
                .setMimeType(adaptiveMimeType)
                .setDrmLicenseRequestHeaders(headers);
        return builder.build();
    }

    public void pauseVideo() {
        if (player != null) {
            // Publishes the analytics event only when a player exists; the listener then sees
            // playWhenReady false and stops the countdown loop.
            AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.Event, null, "Video Details", "Pause Video", null, bundle -> Unit.INSTANCE), 1);
            player.setPlayWhenReady(false);
        }
    }

    public void resumeVideo() {
        if (player != null) {
            AnalyticsExtensionsKt.publish(AppEventKt.buildEvent(EventType.Event, null, "Video Details", "Resume Video", null, bundle -> Unit.INSTANCE), 1);
            player.setPlayWhenReady(true);
        }
    }

    // ExoPlayer Implementation
    @Override
    public void preparePlayback() {
        // Called by the player view's retry action after an error; it assumes a player exists.
        player.retry();
    }

    private DataSource.Factory buildDataSourceFactory() {
        return PlayerFactories.buildDataSourceFactory(getContext());
    }

    private void showToast(int messageId) {
        showToast(NitroUtilsKt.getFormattedString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false with nothing prepared when the intent has no data URI or no media items remain
     * after the checks in createMediaItems. A new player, track selector and debug helper are
     * built only when player is null; the start position and preparation steps below run on every
     * call.
     */
    private boolean initializePlayer() {
        if (player == null) {
            Intent intent = getActivity(this).getIntent();
            Uri uri = intent.getData();
            if (uri == null) {
                return false;
            }

            mediaItems = createMediaItems(intent);
            if (mediaItems.isEmpty()) {
                return false;
            }

            // playVideo stores false here, so platform decoders are preferred.
            boolean preferExtensionDecoders =
                    intent.getBooleanExtra("prefer_extension_decoders", false);
            RenderersFactory renderersFactory =
                    PlayerFactories.createRenderersFactory(getContext(), preferExtensionDecoders);

            DefaultMediaSourceFactory mediaSourceFactory =
                    new DefaultMediaSourceFactory(dataSourceFactory)
                            .setAdViewProvider(playerView);

            trackSelector = new DefaultTrackSelector(getContext());
            trackSelector.setParameters(trackSelectorParameters);
            // Cleared so the new player's first track groups are checked for unsupported tracks.
            lastSeenTrackGroupArray = null;
            player =
                    new SimpleExoPlayer.Builder(getContext(), renderersFactory)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .setTrackSelector(trackSelector)
                            .build();
            player.addListener(new PlayerEventListener());
            player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
            // True after clearStartPosition, otherwise the play state saved when the last player
            // was released.
            player.setPlayWhenReady(startAutoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
            debugViewHelper = new DebugTextViewHelper(player, debugTextView);
            debugViewHelper.start();
            if (adsLoader != null) {
                adsLoader.setPlayer(player);
            }
        }
        // For example, after a release at window 0 and 42000 ms, the player seeks there and
        // setMediaItems is called with resetPosition false, so that position is kept; with no
        // saved window, playback starts from the default position.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(startWindow, startPosition);
        }
        player.setMediaItems(mediaItems, /* resetPosition= */ !haveStartPosition);
        player.prepare();
        return true;
    }

    /**
     * Checks every item and returns an empty list at the first failure, which makes
     * initializePlayer return false. An unsupported DRM setup also finishes the host activity.
     */
    private List<MediaItem> createMediaItems(Intent intent) {
        List<MediaItem> mediaItems =
                createMediaItems(intent, PlayerFactories.getDownloadTracker(getContext()));
        boolean needsAdsLoader = false;
        for (int i = 0; i < mediaItems.size(); i++) {
            MediaItem mediaItem = mediaItems.get(i);

            if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
                showToast(R.string.error_cleartext_not_permitted);
                return Collections.emptyList();
            }
            // When a storage permission request is issued, playback is not started here.
            if (Util.maybeRequestReadExternalStoragePermission(getActivity(this), mediaItem)) {
                return Collections.emptyList();
            }

            MediaItem.DrmConfiguration drmConfiguration =
                    Assertions.checkNotNull(mediaItem.playbackProperties).drmConfiguration;
            if (drmConfiguration != null) {
                if (Util.SDK_INT < 18) {
                    showToast(NitroUtilsKt.localize(NitroUtilsKt.getFormattedString(R.string.error_drm_unsupported_before_api_18)));
                    getActivity(this).finish();
                    return Collections.emptyList();
                } else if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.uuid)) {
                    showToast(NitroUtilsKt.localize(NitroUtilsKt.getFormattedString(R.string.error_drm_unsupported_scheme)));
                    getActivity(this).finish();
                    return Collections.emptyList();
                }
            }

            // Accumulates across all items; when none has an ads configuration, the ads loader is
            // released.
            needsAdsLoader |= mediaItem.playbackProperties.adsConfiguration != null;
        }
        if (!needsAdsLoader) {
            releaseAdsLoader();
        }
        return mediaItems;
    }

    /**
     * Replaces each item that has a download request with a copy built from that request's id,
     * MIME type, stream keys, cache key and key set id; for such items the URI is the intent's
     * data URI instead of the item's own. Other items pass through unchanged.
     */
    private static List<MediaItem> createMediaItems(
            Intent intent, VideoDownloadTracker downloadTracker) {
        List<MediaItem> mediaItems = new ArrayList<>();
        for (MediaItem item : IntentMediaHelper.getMediaItems(intent)) {
            DownloadRequest downloadRequest =
                    downloadTracker.getDownloadRequest(Assertions.checkNotNull(item.playbackProperties).uri);
            if (downloadRequest != null) {
                MediaItem.Builder builder = item.buildUpon();
                builder
                        .setMediaId(downloadRequest.id)
                        .setUri(intent.getData())
                        .setMimeType(downloadRequest.mimeType)
                        .setStreamKeys(downloadRequest.streamKeys)
                        .setCustomCacheKey(downloadRequest.customCacheKey)
                        .setDrmKeySetId(downloadRequest.keySetId);
                mediaItems.add(builder.build());
            } else {
                mediaItems.add(item);
            }
        }
        return mediaItems;
    }

    private void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            playerView.getOverlayFrameLayout().removeAllViews();

        }
    }

    /**
     * Saves the live selector's parameters so the next player starts with the same preferences.
     */
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // Clamped at 0 so the saved position is never negative.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Clears the resume point so the next initializePlayer starts from the default position with
     * autoplay on.
     */
    public void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Saves the resume state before releasing the player, because both reads need the live player
     * and selector. Also removes the countdown loop, which reads player on every tick.
     */
    public void releasePlayer() {
        if (player != null) {
            updateTrackSelectorParameters();
            updateStartPosition();
            debugViewHelper.stop();
            debugViewHelper = null;
            removeCallbacks(updateProgressAction);
            player.release();
            player = null;
            trackSelector = null;
        }
        if (adsLoader != null) {
            adsLoader.setPlayer(null);
        }
    }

    // Counts played seconds while playing and not buffering, reschedules itself every second
    private void updateStreamingTime() {
        // Returning without posting ends the chain; onPlayerStateChanged starts a new one when
        // playWhenReady is true.
        if (paused || buffering) {
            return;
        }
        currentUsageDuration++;
        totalUsageDuration++;
        // For example, with current 40 after a seek reset it to 0 and max 90, current grows from 1
        // again and max stays 90 until current passes it.
        maxUsageDuration = currentUsageDuration > maxUsageDuration ? currentUsageDuration : maxUsageDuration;
        NitroLogger.logDebug("updateStreaming " + " current " + currentUsageDuration + "  total " + totalUsageDuration + "  max " + maxUsageDuration);

        // With the default 15, partial records go out at totals 15, 30, 45 and so on;
        // streamingTrackingTimer must be positive, because 0 makes this modulo throw
        // ArithmeticException.
        if (totalUsageDuration % streamingTrackingTimer == 0) {
            StreamingTrackingManager.getInstance().addTrackingRecord(getStreamingTrackingRecord(true));
        }
        updateStreamingTimeHandler.postDelayed(updateStreamingTimeRunnable, 1000);
    }

    /**
     * The ticket falls back to the article's "ticket" value when it is empty or the literal string
     * "null". The durations are sent as int, and partial is false only for final records.
     */
    private HashMap<String, Object> getStreamingTrackingRecord(boolean partial) {
        HashMap<String, Object> article = DataManager.getInstance().getArticleById(articleId);
        if (article != null) {
            if (TextUtils.isEmpty(streamingTrackingTicket) || streamingTrackingTicket.equals("null")) {
                streamingTrackingTicket = (String) article.get("ticket");
            }
        }

        HashMap<String, Object> tracking = new HashMap<String, Object>();
        tracking.put("ticket", streamingTrackingTicket);
        tracking.put("usageDuration", (int) totalUsageDuration);
        tracking.put("maxUsageDuration", (int) maxUsageDuration);
        tracking.put("offline", !Utils.isNetworkConnected());
        tracking.put("partial", partial);

        return tracking;
    }

    /**
     * Translates player callbacks into overlay, auto-advance, tracking and language updates; it
     * reads the outer fields directly.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Read from the player rather than from the playWhenReady argument.
            paused = !player.getPlayWhenReady();
            buffering = playbackState == Player.STATE_BUFFERING;
            if (callback != null) {
                callback.onPlayerStateChanged(playWhenReady, playbackState);
            }

            // Refreshes the overlay and restarts the 41 ms loop on each state change.
            checkRemainingTime(nextVideoProgressTimer);

            if (playbackState == Player.STATE_BUFFERING) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_ENDED && !canceledNextProgressTimer) {
                removeCallbacks(updateProgressAction);
                PlayerManager.getInstance().playNext();
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (playWhenReady) {
                checkRemainingTime(nextVideoProgressTimer);
                // Removes any pending tick before calling, so only one chain runs; the call itself
                // counts one second at once and schedules the next one a second later.
                updateStreamingTimeHandler.removeCallbacks(updateStreamingTimeRunnable);
                updateStreamingTime();
            } else {
                removeCallbacks(updateProgressAction);
            }

            // Keeps the screen on only while playback is requested and the player is neither idle
            // nor ended.
            playerView.setKeepScreenOn(playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
                    && playWhenReady);
        }

        @Override
        public void onSeekProcessed() {
            // A seek ends only the current stretch; total and max are kept.
            currentUsageDuration = 0;
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, @Player.TimelineChangeReason int reason) {
            // Sends a final record for the counters so far and starts the next content from zero.
            StreamingTrackingManager.getInstance()
                    .addTrackingRecord(getStreamingTrackingRecord(false));
            currentUsageDuration = 0;
            totalUsageDuration = 0;
            maxUsageDuration = 0;
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Posts the current article id on every track change, so getCurrentArticle must return
            // a non-null map here.
            EventBus.getDefault().post(new NitroEvent("current_played_article_changed", PlayerManager.getInstance().getCurrentArticle().get("id")));
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(NitroUtilsKt.localize(NitroUtilsKt.getFormattedString(R.string.error_unsupported_video)));
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(NitroUtilsKt.localize(NitroUtilsKt.getFormattedString(R.string.error_unsupported_audio)));
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }

            // Entries can be null for renderers with no selection. The audio format's label, not
            // its language field, is reported as the language.
            for (TrackSelection selection : trackSelections.getAll()) {
                if (selection != null) {
                    Format format = ((ExoTrackSelection) selection).getSelectedFormat();
                    if (MimeTypes.isAudio(format.sampleMimeType)) {
                        String lang = format.label;
                        if (callback != null) {
                            callback.onAudioLanguageChanged(lang);
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // A stream that fell behind the live window is restarted from its default position;
            // other errors are left to the player view's error message.
            if (isBehindLiveWindow(e)) {
                clearStartPosition();
                initializePlayer();
            }
        }
    }

    /**
     * For example, with a duration of 60000 and a position of 58200, remaining is 1800, which is
     * at most 3000, so the overlay shows. An unknown duration is negative, so the getDuration() >
     * 0 check keeps the overlay hidden. Every call posts itself again, and the loop ends only
     * through removeCallbacks.
     */
    private void checkRemainingTime(long nextVideoProgressTimer) {
        long position = player == null ? 0 : player.getCurrentPosition();
        long duration = player == null ? 0 : player.getDuration();

        long remaining = duration - position;
        if (remaining <= nextVideoProgressTimer && player != null && player.getDuration() > 0) {
            showNextVideoOverlay(nextVideoProgressTimer, remaining);
        } else {
            resetNextVideoOverlay();
        }
        removeCallbacks(updateProgressAction);
        postDelayed(updateProgressAction, FRAME_TIME_IN_MILLIS);
    }

    private void resetNextVideoOverlay() {
        // Also clears the cancel flag, so a cancel applies only to the countdown window in which
        // it was pressed.
        cancelButton.setVisibility(View.VISIBLE);
        nextVideoTimerLayout.setVisibility(View.GONE);
        canceledNextProgressTimer = false;
    }

    private void showNextVideoOverlay(long nextVideoProgressTimer, long remaining) {
        // getNextArticle must return a non-null map; a missing title becomes the text "null".
        String nextVideoTitle = String.valueOf(PlayerManager.getInstance().getNextArticle().get("title"));
        // Once cancelled, the bar is shown full and the cancel button is hidden; the layout's
        // visibility is left as it was.
        if (canceledNextProgressTimer) {
            nextVideoProgressBar.setProgress(NEXT_VIDEO_PROGRESS_STEPS);
            nextVideoText.setText(nextVideoTitle);
            cancelButton.setVisibility(View.INVISIBLE);
        } else {
            nextVideoProgressBar.setProgress(getNextVideoProgress(nextVideoProgressTimer, remaining));

            // The plural form uses whole seconds, so 1800 ms selects quantity 1; the chosen string
            // is then translated by name and formatted with that same count.
            String secondsPlural = getResources().getQuantityString(R.plurals.seconds_number_label, (int) TimeUnit.MILLISECONDS.toSeconds(remaining));
            secondsPlural = NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(secondsPlural);
            String remainingText = String.format(secondsPlural, (int) TimeUnit.MILLISECONDS.toSeconds(remaining));

            nextVideoText.setText(nextVideoTitle);
            remainingTimeText.setText(remainingText);

            // Publishes the page view only when the overlay changes to visible, not on every 41 ms
            // refresh.
            if (nextVideoTimerLayout.getVisibility() != View.VISIBLE) {
                RenderableHelper.publishPageView("Auto Play overlay", "Video Details", "");
            }
            nextVideoTimerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Share of the window already elapsed, scaled to 0 to 100: with a window of 3000 and 1200
     * remaining, 1800 / 3000 × 100 gives 60.
     */
    private int getNextVideoProgress(double nextVideoProgressTimer, double remaining) {
        double elapsed = nextVideoProgressTimer - remaining;
        return (int) ((elapsed / nextVideoProgressTimer) * 100);
    }

    // Internal methods
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors are checked; the whole cause chain is walked, because the live-window
        // exception can be wrapped.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        for (Throwable cause = e.getSourceException(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            // Falls back to the generic message for any error that is not a decoder initialization
            // failure.
            String errorString = NitroUtilsKt.getFormattedString(R.string.error_playback_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was found, so the message names the MIME
                    // type; otherwise a decoder existed but failed to start, and the message names
                    // the codec.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = NitroUtilsKt.getFormattedString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = NitroUtilsKt.getFormattedString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = NitroUtilsKt.getFormattedString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                NitroUtilsKt.getFormattedString(R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo.name);
                    }
                }
            }
            // The first element of the pair is always 0, with the text carried in the second.
            return Pair.create(0, errorString);
        }
    }

    /**
     * Call only while a player exists, because trackSelector is null before initializePlayer and
     * after releasePlayer.
     */
    public void changeAudioLanguage(String language) {
        // apply the given language as the preferred audio language
        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setPreferredAudioLanguage(language));
    }

    /**
     * Checks only the first format of each current track group and lists labels of audio groups
     * that have both codecs and a label; the player must not be null.
     */
    public List<String> getAvailableAudioLangs() {
        List<String> langs = new ArrayList<>();
        for (int i = 0; i < player.getCurrentTrackGroups().length; i++) {
            Format format = player.getCurrentTrackGroups().get(i).getFormat(0);
            String mimeType = null;
            String label = null;
            String codecs = null;

            mimeType = format.sampleMimeType;
            label = format.label;
            codecs = format.codecs;

            if (mimeType != null && mimeType.contains("audio")) {
                if (codecs != null && label != null) {
                    langs.add(label);
                }
            }
        }
        return langs;
    }

    /**
     * Receives raw player state changes and the label of the selected audio track from
     * PlayerEventListener.
     */
    public interface Callback {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onAudioLanguageChanged(String language);
    }

    public void setCallback(RenderableVideoView.Callback callback) {
        this.callback = callback;
    }

    /**
     * Null whenever no player exists.
     */
    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }
}
