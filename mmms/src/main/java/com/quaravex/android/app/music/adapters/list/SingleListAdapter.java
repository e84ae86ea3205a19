/*
 * Renders each TrackViewModel row of a music list, and turns taps on its buttons into purchase,
 * download, playback and pre-listening actions. For every bind, getView resets the recycled row to
 * defaults and then applies a chain of overrides in order: the item's type and price, the
 * highlight, purchase and in-progress ids, the album wallet state, the length and price texts, the
 * pre-listening flipper, the cover image, and finally the download or play state read from the
 * wallet store. The click listeners change the shared id fields (purchaseId, inProgressId,
 * prelisteningId) or the wallet model and call notifyDataSetChanged, so getView redraws every row
 * from that state. Purchases and pre-listening are handed to the hosting AbstractActivity, and
 * downloads go to DownloadService as intents. The adapter observes the wallet store from
 * construction until unwatchWalletStore is called, and refreshes the whole list on each change.
 */
package com.quaravex.android.app.music.adapters.list;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.list.WalletStore;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.utils.PreListeningHelper;
import com.quaravex.android.app.music.utils.UIUtils;
import com.quaravex.android.app.music.utils.android.AndroidHelper;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.tekle.oss.android.animation.AnimationFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Each row's item id is the track's own id, and the state fields below are compared against that
 * id during every bind.
 */
public class SingleListAdapter extends BaseArrayAdapter<TrackViewModel> implements Observer {

    /**
     * Passed to the activity when pre-listening starts; it stays null until setListView is called.
     */
    private ListView listView;
    /**
     * Forwarded to every purchase start, and for money-priced tracks it also decides whether the
     * first tap only reveals the buy button.
     */
    private boolean autoSelectPayment;
    /**
     * Handed unchanged to the activity's startPurchase call; it is null unless setCampaignId was
     * called.
     */
    private String campaignId;

    public void setAutoSelectPaymentOption(boolean shouldAutoSelect) {
        this.autoSelectPayment = shouldAutoSelect;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Caches a row's child views so recycled rows avoid repeated lookups. The three
     * hierarchical-wallet buttons are only looked up when Constants.IS_WALLET_HIERARCHICAL is
     * true; otherwise they stay null, which is why later code null-checks downloadAllButton and
     * pauseDownloadButton.
     */
    private static class ViewHolder {
        private CustomFontTextView titleView;
        private CustomFontTextView artistView;
        private CustomFontTextView lengthView;
        private LinearLayout walletItemFunctions;
        private CustomFontTextView albumOnlyView;
        private CustomFontTextView notAvailableView;
        private CustomFontButton preBuyButton;
        private CustomFontButton buyButton;
        private CustomFontButton downloadButton;
        private CustomFontButton playButton;
        private CustomFontButton downloadAllButton;
        private CustomFontButton albumDetailsButton;
        private CustomFontButton pauseDownloadButton;
        private FetchableImageView backImage;
        private FetchableImageView frontImage;
        private FetchableImageView backPicImage;
        private ViewFlipper flipper;
        private PreListeningTag preListeningTag;
        private ProgressBar progressBar;
        private ProgressBar downloadProgressBar;
        private CardView itemFunctionsCard;
    }

    /**
     * Shared as the tag of both flipper images of a row. The flipper is fixed at inflation, and
     * track is rewritten on every bind, so a tap on a recycled row reports the model currently
     * shown.
     */
    private static class PreListeningTag {
        private ViewFlipper flipper;
        private TrackViewModel track;
    }

    /**
     * Row tinted with the highlight colour; 0 means no row, because the check also requires a
     * non-zero value.
     */
    private long highlightId;
    /**
     * Row whose buy button replaces the pre-buy button after a first tap; 0 means none.
     */
    private long purchaseId;
    /**
     * Row whose purchase is running; while it is non-zero, every other row's pre-buy button is
     * disabled, so only one purchase is started at a time.
     */
    private long inProgressId;
    /**
     * Track whose pre-listening is active; set by the start listener and reset to 0 by the stop
     * listener.
     */
    private long prelisteningId;
    /**
     * Applied to each pre-buy button on bind; setEnabled does not refresh, so the change appears
     * at the next getView.
     */
    private boolean enabled = true;
    /**
     * Source of the per-article and per-album download state that getView reads and the listeners
     * act on.
     */
    private WalletStore walletStore;

    /**
     * The observer registration happens here, so from construction on every wallet change calls
     * update until unwatchWalletStore removes the adapter.
     */
    public SingleListAdapter(Context context) {
        super(context, 0);
        walletStore = MmmsApplication.getInstance().getWalletStore();
        watchWalletStore();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the model, so id-based ListView features see the same ids that the
        // highlight, purchase and in-progress fields hold.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final TrackViewModel model = getItem(position);

        if (view == null) {
            // Inflate a new view when there is none to recycle
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because the ListView attaches the returned row itself.
            view = inflater.inflate(R.layout.single_list_item, parent, false);

            // Cache the UI elements of the item
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (CustomFontTextView) view.findViewById(R.id.title);
            viewHolder.artistView = (CustomFontTextView) view.findViewById(R.id.artist);
            viewHolder.lengthView = (CustomFontTextView) view.findViewById(R.id.length);
            viewHolder.walletItemFunctions = (LinearLayout) view.findViewById(R.id.walletItemFunctions);
            viewHolder.albumOnlyView = (CustomFontTextView) view.findViewById(R.id.albumOnlyTextView);
            viewHolder.notAvailableView = (CustomFontTextView) view.findViewById(R.id.notAvailableTextView);
            viewHolder.preBuyButton = (CustomFontButton) view.findViewById(R.id.preBuy);
            viewHolder.buyButton = (CustomFontButton) view.findViewById(R.id.buy);
            viewHolder.playButton = (CustomFontButton) view.findViewById(R.id.play);
            viewHolder.downloadButton = (CustomFontButton) view.findViewById(R.id.download);
            viewHolder.frontImage = (FetchableImageView) view.findViewById(R.id.imageFront);
            viewHolder.backImage = (FetchableImageView) view.findViewById(R.id.imageBack);
            viewHolder.backPicImage = (FetchableImageView) view.findViewById(R.id.imageBackPic);
            viewHolder.flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            viewHolder.downloadProgressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
            viewHolder.itemFunctionsCard = (CardView) view.findViewById(R.id.itemFunctionsCard);

            if (Constants.IS_WALLET_HIERARCHICAL) {
                // The ids are resolved by field name through findViewIdByName, which yields 0 when
                // the name is missing from R.id.
                viewHolder.albumDetailsButton = (CustomFontButton) view.findViewById(findViewIdByName("albumDetailsButton"));
                viewHolder.downloadAllButton = (CustomFontButton) view.findViewById(findViewIdByName("downloadAllButton"));
                viewHolder.pauseDownloadButton = (CustomFontButton) view.findViewById(findViewIdByName("pauseDownloadButton"));
            }

            // One tag object per row, created once and reused across binds.
            viewHolder.preListeningTag = new PreListeningTag();
            viewHolder.preListeningTag.flipper = viewHolder.flipper;

            // Installs the 300 ms left-right flip animations once per row; showFrontWithoutFlip
            // later suspends them for an instant switch.
            AnimationFactory.flipTransition(viewHolder.flipper, AnimationFactory.FlipDirection.LEFT_RIGHT, 300, null);
            view.setTag(viewHolder);
        }

        // A recycled row may carry another item's state, so every visibility, enabled flag and
        // colour that later steps may change is first reset to its default here.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.white));
        viewHolder.preBuyButton.setEnabled(enabled);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.preBuyButton.setVisibility(View.VISIBLE);
        viewHolder.walletItemFunctions.setVisibility(View.VISIBLE);
        viewHolder.playButton.setVisibility(View.GONE);
        viewHolder.downloadButton.setVisibility(View.GONE);
        viewHolder.downloadProgressBar.setVisibility(View.GONE);
        viewHolder.downloadProgressBar.setIndeterminate(false);
        if (Constants.IS_WALLET_HIERARCHICAL) {
            viewHolder.albumDetailsButton.setVisibility(View.GONE);
            viewHolder.downloadAllButton.setVisibility(View.GONE);
            viewHolder.pauseDownloadButton.setVisibility(View.GONE);
        }

        // Base state, chosen in order: audiobook chapters show no purchase controls, bundle-only
        // items show the album-only label, priced items show the pre-buy button, and anything else
        // shows the not-available label.
        if (SingleType.AUDIO_BOOK_CHAPTER.equals(model.getSingleType())) {
            viewHolder.albumOnlyView.setVisibility(View.GONE);
            viewHolder.notAvailableView.setVisibility(View.GONE);
            viewHolder.preBuyButton.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
            viewHolder.itemFunctionsCard.setVisibility(View.GONE);
        } else if (model.isBundleOnly()) {
            viewHolder.albumOnlyView.setVisibility(View.VISIBLE);
            viewHolder.notAvailableView.setVisibility(View.GONE);
            viewHolder.preBuyButton.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
            viewHolder.itemFunctionsCard.setVisibility(View.GONE);
        } else if (model.hasPrice()) {
            viewHolder.albumOnlyView.setVisibility(View.GONE);
            viewHolder.notAvailableView.setVisibility(View.GONE);
            viewHolder.preBuyButton.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setVisibility(View.GONE);
            viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
        } else {
            viewHolder.albumOnlyView.setVisibility(View.GONE);
            viewHolder.notAvailableView.setVisibility(View.VISIBLE);
            viewHolder.preBuyButton.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
            viewHolder.itemFunctionsCard.setVisibility(View.GONE);
        }

        // Check if we should highlight the item
        if (highlightId != 0 && model.getId() == highlightId) {
            view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.single_list_highlighted));
        }

        // Check if we should show the buy button
        if (purchaseId != 0 && model.getId() == purchaseId) {
            view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.single_list_selected));
            viewHolder.preBuyButton.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
        }

        // Check if a purchase is in progress
        if (inProgressId != 0 && model.getId() == inProgressId) {
            view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.single_list_selected));
            viewHolder.preBuyButton.setVisibility(View.GONE);
            viewHolder.buyButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.itemFunctionsCard.setVisibility(View.GONE);
        } else if (inProgressId != 0) {
            viewHolder.preBuyButton.setEnabled(false);
            // The card is shown again only when the pre-buy button is still visible from the base
            // state.
            if (viewHolder.preBuyButton.getVisibility() == View.VISIBLE) {
                viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
            }
        }

        // Setup the title
        viewHolder.titleView.setText(model.getTitle());

        // Setup the artist name
        String artistName = model.getArtistName();
        // A null or empty artist name hides the view, so it takes no space.
        if (artistName != null && artistName.length() > 0) {
            viewHolder.artistView.setText(artistName);
            viewHolder.artistView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.artistView.setText("");
            viewHolder.artistView.setVisibility(View.GONE);
        }

        // Beautify artists
        if (SingleType.ARTIST.equals(model.getSingleType())) {
            // Artist rows hide all purchase controls and clear the listeners a recycled track row
            // may have left on the buttons.
            viewHolder.walletItemFunctions.setVisibility(View.GONE);
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.lengthView.setVisibility(View.GONE);
            viewHolder.preBuyButton.setVisibility(View.GONE);
            viewHolder.preBuyButton.setOnClickListener(null);
            viewHolder.buyButton.setOnClickListener(null);
            viewHolder.itemFunctionsCard.setVisibility(View.GONE);
        } else {

            // Craft a length text to display
            viewHolder.titleView.setVisibility(View.VISIBLE);
            String length = null;

            // For albums and audiobooks the length column shows a track count; a count of 0 or
            // less leaves length null, which hides the view.
            if (SingleType.ALBUM.equals(model.getSingleType()) ||
                    SingleType.AUDIO_BOOK.equals(model.getSingleType())) {
                int numberOfTracks = model.getNumberOfTracks();
                length = numberOfTracks > 0 ?
                        AlbumViewModel.toNumberOfTracksDisplay(getContext(), numberOfTracks, model.getSingleType()) :
                        null;

                // Display this item in wallet
                DownloadedTracksModel trackModel = walletStore.findByArticleId(model.getId());
                // The wallet view applies only in hierarchical mode, skips the row whose purchase
                // spinner is showing, and needs either a known purchasability flag or an existing
                // wallet entry.
                if (Constants.IS_WALLET_HIERARCHICAL && viewHolder.progressBar.getVisibility() != View.VISIBLE &&
                        (model.isAlbumPurchasable() != null || trackModel != null)) {
                    if (model.isBundleOnly() || model.hasPrice()) {
                        // && binds tighter than ||, so this reads as (flag known and false) or (in
                        // wallet). For example, an album with no wallet entry and purchasable true
                        // keeps its pre-buy button.
                        if (model.isAlbumPurchasable() != null &&
                                !model.isAlbumPurchasable() || trackModel != null) {
                            viewHolder.albumDetailsButton.setVisibility(View.VISIBLE);
                            viewHolder.albumDetailsButton.setClickable(false);
                            viewHolder.preBuyButton.setVisibility(View.GONE);
                            viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
                        }

                        // Both flags are aggregated over every wallet track of the album. Purchase
                        // is needed when any track has zero remaining and zero alternative
                        // licences; download is needed when any track is NEW, FAILED or PAUSED. An
                        // empty list leaves both flags false, so the album details button set
                        // above remains.
                        boolean shouldDisplayDownloadButton = false;
                        boolean shouldDisplayPurchaseButton = false;

                        List<DownloadedTracksModel> downloadedTracksModels =
                                walletStore.getAlbumTracks(model.getId());
                        for (DownloadedTracksModel albumTrackModel :
                                downloadedTracksModels) {
                            if (albumTrackModel.getRemainingLicenses() == 0 &&
                                    albumTrackModel.getAlternativeLicense() == 0) {
                                shouldDisplayPurchaseButton = true;
                            }

                            if (albumTrackModel.getState() == DownloadedState.NEW || albumTrackModel.getState() == DownloadedState.FAILED || albumTrackModel.getState() == DownloadedState.PAUSED) {
                                shouldDisplayDownloadButton = true;
                            }
                        }

                        List<DownloadedTracksModel> downloadingTracksModels =
                                walletStore.getDownloadingTracksByAlbum(model.getId());
                        // Priority order: any track still downloading shows pause, then a needed
                        // purchase shows pre-buy, then a pending download shows download-all. Each
                        // replaces the album details button.
                        boolean isAnyTrackStillDownloading = downloadingTracksModels.size() != 0;

                        if (isAnyTrackStillDownloading) {
                            viewHolder.albumDetailsButton.setVisibility(View.GONE);
                            viewHolder.pauseDownloadButton.setVisibility(View.VISIBLE);
                            viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
                        } else if (shouldDisplayPurchaseButton) {
                            viewHolder.albumDetailsButton.setVisibility(View.GONE);
                            viewHolder.preBuyButton.setVisibility(View.VISIBLE);
                            viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
                        } else if (shouldDisplayDownloadButton) {
                            viewHolder.albumDetailsButton.setVisibility(View.GONE);
                            viewHolder.downloadAllButton.setVisibility(View.VISIBLE);
                            viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (SingleType.TRACK.equals(model.getSingleType()) ||
                    SingleType.AUDIO_BOOK_CHAPTER.equals(model.getSingleType())) {
                long trackLength = model.getLength();
                // A track length of 0 or less hides the length view, as with the album count.
                length = trackLength > 0 ? TrackViewModel.toMinuteSecondDisplay(trackLength) : null;
            }

            if (length != null) {
                viewHolder.lengthView.setText(length);
                viewHolder.lengthView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lengthView.setText("");
                viewHolder.lengthView.setVisibility(View.GONE);
            }

            // A money-priced track shows the fixed buy-now text when the pre-buy price resource is
            // disabled; otherwise the button shows the model's composed price text. Artist rows
            // never reach this step.
            if (SingleType.TRACK.equals(model.getSingleType()) && model.getPrice() != null &&
                    PriceType.MONEY.equals(model.getPrice().getPriceType()) &&
                    !parent.getContext().getResources().getBoolean(R.bool.show_pre_buy_price_enabled)) {
                viewHolder.preBuyButton.setText(R.string.buy_now);
            } else {
                viewHolder.preBuyButton.setText(model.composePriceText());
            }

            // The listeners are single instances shared by all rows, so the tag is how a tap finds
            // its model.
            viewHolder.preBuyButton.setTag(model);
            viewHolder.preBuyButton.setOnClickListener(priceClickListener);

            viewHolder.buyButton.setTag(model);
            viewHolder.buyButton.setOnClickListener(trackClickListener);

            // These buttons exist only in hierarchical mode. Download-all uses
            // albumDetailsClickListener, which starts the album downloads and then opens the
            // details screen.
            if (viewHolder.downloadAllButton != null) {
                viewHolder.downloadAllButton.setOnClickListener(albumDetailsClickListener);
                viewHolder.downloadAllButton.setTag(model);
            }

            if (viewHolder.pauseDownloadButton != null) {
                viewHolder.pauseDownloadButton.setOnClickListener(pauseDownloadClickListener);
                viewHolder.pauseDownloadButton.setTag(model);
            }
        }

        // Kept current on every bind so the pre-listen listeners act on this row's track.
        viewHolder.preListeningTag.track = model;

        // Check if it is a track and can be pre-listened
        if (SingleType.TRACK.equals(model.getSingleType()) ||
                SingleType.AUDIO_BOOK_CHAPTER.equals(model.getSingleType())) {

            // Handle start and stop of pre-listening
            if (prelisteningId == model.getId()) {
                if (getContext() instanceof AbstractActivity) {
                    PreListeningHelper helper =
                            ((AbstractActivity) getContext()).getPreListeningHelper();

                    if (viewHolder.flipper.getDisplayedChild() == 0 && helper != null &&
                            helper.isPlaying()) {

                        // Start the progress animation
                        viewHolder.flipper.setDisplayedChild(1);
                    } else if (viewHolder.flipper.getDisplayedChild() == 1 && helper != null &&
                            !helper.isPlaying()) {

                        // Reset the progress animation
                        viewHolder.flipper.setDisplayedChild(0);
                    }
                }
            } else {
                showFrontWithoutFlip(viewHolder.flipper);
            }

            // Setup the front image as a button
            viewHolder.frontImage.setTag(viewHolder.preListeningTag);
            viewHolder.frontImage.setOnClickListener(preListenStartListener);
            viewHolder.frontImage.setClickable(true);
            // The images are clickable but not focusable, so they do not take focus from the list
            // row.
            viewHolder.frontImage.setFocusable(false);

            // Setup the back image as a button
            viewHolder.backImage.setTag(viewHolder.preListeningTag);
            viewHolder.backImage.setOnClickListener(preListenStopListener);
            viewHolder.backImage.setClickable(true);
            viewHolder.backImage.setFocusable(false);
        } else {
            // A view recycled from a pre-listening track snaps back to the front child.
            showFrontWithoutFlip(viewHolder.flipper);

            viewHolder.frontImage.setTag(null);
            viewHolder.frontImage.setOnClickListener(null);
            viewHolder.frontImage.setClickable(false);
            viewHolder.frontImage.setFocusable(false);
            viewHolder.backImage.setTag(null);
            viewHolder.backImage.setOnClickListener(null);
            viewHolder.backImage.setClickable(false);
            viewHolder.backImage.setFocusable(false);
        }

        // The covers are fetched at 50 by 50 only when the write-storage permission is granted and
        // the URL is non-empty; otherwise both show the placeholder. backImage is not set here.
        String imageUrl = URLBuilder.ensureHttpScheme(model.getImageUrl());
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && imageUrl != null && imageUrl.length() > 0) {

            viewHolder.frontImage.setImage(imageUrl,
                    getContext().getResources().getDrawable(R.drawable.placeholder_image), 50, 50);
            viewHolder.backPicImage.setImage(imageUrl,
                    getContext().getResources().getDrawable(R.drawable.placeholder_image), 50, 50);
        } else {
            viewHolder.frontImage.setImageResource(R.drawable.placeholder_image);
            viewHolder.backPicImage.setImageResource(R.drawable.placeholder_image);
        }

        // The wallet overlay is skipped for the row whose purchase is running, so its spinner
        // stays the only visible control.
        if (inProgressId == 0 || model.getId() != inProgressId) {
            DownloadedTracksModel downloadedTracksModel =
                    walletStore.findByArticleId(model.getId());

            if (downloadedTracksModel != null) {
                // The download state applies when no local file is recorded and the remaining
                // licence count is non-zero. It overrides every purchase control set earlier.
                if ((downloadedTracksModel.getLocalfileUri() == null ||
                        downloadedTracksModel.getLocalfileUri().length() == 0) &&
                        downloadedTracksModel.getRemainingLicenses() != 0) {
                    viewHolder.albumOnlyView.setVisibility(View.GONE);
                    viewHolder.notAvailableView.setVisibility(View.GONE);
                    viewHolder.preBuyButton.setVisibility(View.GONE);
                    viewHolder.buyButton.setVisibility(View.GONE);
                    viewHolder.playButton.setVisibility(View.GONE);
                    viewHolder.downloadButton.setVisibility(View.VISIBLE);
                    viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
                    // Copies the wallet id into the model, because the download intents carry this
                    // model.
                    model.setWalletId(downloadedTracksModel.getWalletId());
                    viewHolder.downloadButton.setTag(model);
                    // A second keyed tag lets downloadClickListener read and update the wallet
                    // entry's state.
                    viewHolder.downloadButton.setTag(R.id.TAG_DOWNLOADED_TRACK_MODEL, downloadedTracksModel);
                    viewHolder.downloadButton.setOnClickListener(downloadClickListener);

                    boolean isProgressShownInAllCases = getContext().getResources().getBoolean(
                            R.bool.show_download_progress_value_in_all_cases_enabled);

                    // Precedence gives IN_PROGRESS or ((PAUSED or FAILED) and flag). For example,
                    // a PAUSED track with the flag off falls to the else branch and shows a
                    // licence count instead of a percentage.
                    if (downloadedTracksModel.getState().equals(DownloadedState.IN_PROGRESS) ||
                            (downloadedTracksModel.getState().equals(DownloadedState.PAUSED) ||
                                    downloadedTracksModel.getState().equals(DownloadedState.FAILED))
                                    && isProgressShownInAllCases) {
                        viewHolder.downloadButton.setText(String.valueOf(
                                downloadedTracksModel.getDownloadProgress()) + "%");
                        viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                        viewHolder.downloadProgressBar.setProgress(downloadedTracksModel.getDownloadProgress());
                    } else {
                        // Shows the total downloads left: remaining 2 plus alternative 1 gives the
                        // text 3x.
                        int remainingAllowedPurchases = downloadedTracksModel.getRemainingLicenses() +
                                downloadedTracksModel.getAlternativeLicense();
                        viewHolder.downloadButton.setText(remainingAllowedPurchases + "x");
                        viewHolder.downloadProgressBar.setVisibility(View.GONE);
                    }

                    // When this flag is on, the switch below also picks the progress bar's
                    // drawable and visibility per state. When it is off, only the button
                    // background changes.
                    boolean isProgressBarShownInAllCases = getContext().getResources().getBoolean(
                            R.bool.show_download_progress_bar_in_all_cases_enabled);

                    int downloadButtonBackgroundResource;
                    int downloadProgressBarDrawable = R.drawable.downloading_progress;
                    // Each state picks its own button background. IN_PROGRESS leaves the bar as
                    // the percentage branch above set it, while the default case hides the bar.
                    switch (downloadedTracksModel.getState()) {
                        case IN_PROGRESS:
                            downloadButtonBackgroundResource = R.drawable.download_in_progress;

                            if (isProgressBarShownInAllCases) {
                                downloadProgressBarDrawable = R.drawable.downloading_progress;
                            }
                            break;
                        case PAUSED:
                            downloadButtonBackgroundResource = R.drawable.download_paused;

                            if (isProgressBarShownInAllCases) {
                                downloadProgressBarDrawable = R.drawable.paused_progress;
                                viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                            }
                            break;
                        case FAILED:
                            downloadButtonBackgroundResource = R.drawable.download_abort;

                            if (isProgressBarShownInAllCases) {
                                downloadProgressBarDrawable = R.drawable.interrupted_progress;
                                viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            downloadButtonBackgroundResource = R.drawable.download_button;

                            if (isProgressBarShownInAllCases) {
                                downloadProgressBarDrawable = R.drawable.paused_progress;
                                viewHolder.downloadProgressBar.setVisibility(View.GONE);
                            }
                            break;
                    }
                    UIUtils.setBackgroundResourceWithPreservedPadding(viewHolder.downloadButton,
                            downloadButtonBackgroundResource);

                    // The chosen drawable and progress are applied only with the flag on;
                    // otherwise the bar keeps its current drawable.
                    if (isProgressBarShownInAllCases) {
                        viewHolder.downloadProgressBar.setProgressDrawable(
                                ResourcesCompat.getDrawable(getContext().getResources(),
                                        downloadProgressBarDrawable, null));
                        viewHolder.downloadProgressBar.setProgress(
                                downloadedTracksModel.getDownloadProgress());
                    }
                } else {
                    // The play button is shown only when a local file URI exists.
                    if (downloadedTracksModel.getLocalfileUri() != null) {
                        viewHolder.albumOnlyView.setVisibility(View.GONE);
                        viewHolder.notAvailableView.setVisibility(View.GONE);
                        viewHolder.preBuyButton.setVisibility(View.GONE);
                        viewHolder.buyButton.setVisibility(View.GONE);
                        viewHolder.playButton.setVisibility(View.VISIBLE);
                        // The play tag holds the file path as a String, which playClickListener
                        // turns into a File. Clearing the download button's wallet tag stops a
                        // later tap from acting on this entry.
                        viewHolder.playButton.setTag(downloadedTracksModel.getLocalfileUri());
                        viewHolder.downloadButton.setTag(R.id.TAG_DOWNLOADED_TRACK_MODEL, null);
                        viewHolder.playButton.setOnClickListener(playClickListener);
                        viewHolder.downloadButton.setVisibility(View.GONE);
                        viewHolder.itemFunctionsCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return view;
    }

    /**
     * Switches to the front child instantly. The flip animations are stored and removed, running
     * animations on both children are cleared, and the front is displayed. Then the animations are
     * restored so later flips still animate. Nothing happens when child 0 is already shown.
     */
    private static void showFrontWithoutFlip(ViewFlipper flipper) {
        if (flipper.getDisplayedChild() == 1) {

            // Store the current animations
            Animation inAnimation = flipper.getInAnimation();
            Animation outAnimation = flipper.getOutAnimation();

            // Reset the view flipper view
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            flipper.getChildAt(0).clearAnimation();
            flipper.getChildAt(1).clearAnimation();
            flipper.setDisplayedChild(0);
            flipper.setInAnimation(inAnimation);
            flipper.setOutAnimation(outAnimation);
        }
    }

    /**
     * Resolves a view id from R.id by field name through reflection; any failure, such as a
     * missing field, returns 0.
     */
    private int findViewIdByName(String viewName) {
        int id = 0;

        try {
            Class res = R.id.class;
            Field field = res.getField(viewName);
            id = field.getInt(null);
        } catch (Exception e) {
            // Nothing to do
        }

        return id;
    }

    /**
     * Ignored while any purchase is running. Albums and audiobooks always take two steps: this tap
     * sets purchaseId, and the revealed buy button starts the purchase. Credit-priced tracks start
     * at once. Money-priced tracks take two steps only when auto-select is on. Other types and
     * price types do nothing.
     */
    private View.OnClickListener priceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (inProgressId == 0 && view.getTag() instanceof TrackViewModel) {
                TrackViewModel model = (TrackViewModel) view.getTag();

                switch (model.getSingleType()) {
                    case ALBUM:
                    case AUDIO_BOOK:
                        setPurchaseIdAndRefresh(model.getId());
                        break;
                    case TRACK:
                        switch (model.getPrice().getPriceType()) {
                            case CREDIT:
                                startPurchaseFlow(model, autoSelectPayment);
                                break;
                            case MONEY:
                                if (autoSelectPayment) {
                                    setPurchaseIdAndRefresh(model.getId());
                                } else {
                                    startPurchaseFlow(model, autoSelectPayment);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * Second step of the two-step flow: starts the purchase for the row's model.
     */
    private View.OnClickListener trackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof TrackViewModel) {
                TrackViewModel model = (TrackViewModel) view.getTag();
                startPurchaseFlow(model, autoSelectPayment);
            }
        }

    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Acts only when the tag is a String path, as set on the play button.
            if (view.getTag() instanceof String) {
                String filePath = (String) view.getTag();
                AndroidHelper.startMediaPlayerForAudioFile(getContext(), new File(filePath));
            }
        }

    };

    /**
     * Toggles the download: an IN_PROGRESS entry gets a pause intent, and any other state gets a
     * start intent. The local state and background are updated at once and the list is refreshed,
     * so the row changes before the wallet store reports back.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            CustomFontButton clickedButton = ((CustomFontButton) view);


            if (view.getTag() instanceof TrackViewModel) {
                TrackViewModel model = (TrackViewModel) view.getTag();

                if (view.getTag(R.id.TAG_DOWNLOADED_TRACK_MODEL) instanceof
                        DownloadedTracksModel) {
                    DownloadedTracksModel downloadedTracksModel =
                            (DownloadedTracksModel) view.getTag(R.id.TAG_DOWNLOADED_TRACK_MODEL);
                    DownloadedState currentDownloadingState = downloadedTracksModel.getState();

                    if (currentDownloadingState.equals(DownloadedState.IN_PROGRESS)) {
                        UIUtils.setBackgroundResourceWithPreservedPadding(clickedButton,
                                R.drawable.download_paused);
                        pauseDownload(model);
                        downloadedTracksModel.updateState(DownloadedState.PAUSED);
                    } else {
                        UIUtils.setBackgroundResourceWithPreservedPadding(clickedButton,
                                R.drawable.download_in_progress);
                        startDownload(model);
                        downloadedTracksModel.updateState(DownloadedState.IN_PROGRESS);
                    }
                    notifyDataSetChanged();
                }
            }
        }

    };

    private View.OnClickListener albumDetailsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Unlike the other listeners, this one casts the tag without a type check.
            TrackViewModel model = (TrackViewModel) view.getTag();

            List<DownloadedTracksModel> albumTracksModels =
                    walletStore.getAlbumTracks(model.getId());

            // Starts a download for every track the wallet lists for the album, whatever its
            // state. Each request carries a fresh model holding only the wallet id.
            for (DownloadedTracksModel albumTrackModel : albumTracksModels) {
                TrackViewModel trackViewModel = new TrackViewModel();
                trackViewModel.setWalletId(albumTrackModel.getWalletId());
                startDownload(trackViewModel);
            }

            // Opens the album details screen, flagged as an audiobook when the item type is
            // AUDIO_BOOK.
            if (getContext() instanceof AbstractActivity) {
                AbstractActivity activity = (AbstractActivity) getContext();
                activity.startActivity(
                        AlbumDetailsActivity.newIntentWithAlbum(
                                activity, model.getId(),
                                model.getSingleType().equals(SingleType.AUDIO_BOOK)));
            }
        }

    };

    private View.OnClickListener pauseDownloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TrackViewModel model = (TrackViewModel) view.getTag();

            List<DownloadedTracksModel> downloadingTracksModels =
                    walletStore.getDownloadingTracksByAlbum(model.getId());

            // Pauses only the album tracks the wallet reports as downloading, each through a model
            // holding only its wallet id.
            for (DownloadedTracksModel downloadingTracksModel : downloadingTracksModels) {
                TrackViewModel trackViewModel = new TrackViewModel();
                trackViewModel.setWalletId(downloadingTracksModel.getWalletId());
                pauseDownload(trackViewModel);
            }
        }

    };

    private View.OnClickListener preListenStartListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (getContext() instanceof AbstractActivity && view.getTag() instanceof PreListeningTag) {
                AbstractActivity activity = (AbstractActivity) getContext();
                PreListeningTag tag = (PreListeningTag) view.getTag();
                // Records the id before notifying the activity, so later binds recognise this row
                // as the pre-listening one.
                prelisteningId = tag.track.getId();
                activity.onStartPreListening(listView, tag.flipper, tag.track);
            }
        }

    };

    private View.OnClickListener preListenStopListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (getContext() instanceof AbstractActivity && view.getTag() instanceof PreListeningTag) {
                AbstractActivity activity = (AbstractActivity) getContext();
                PreListeningTag tag = (PreListeningTag) view.getTag();
                // Resets to 0, so later binds snap this row's flipper to the front.
                prelisteningId = 0;
                activity.onStopPreListening(tag.flipper, tag.track);
            }
        }

    };

    /**
     * Marks the row for the buy button and redraws the list.
     */
    private void setPurchaseIdAndRefresh(long id) {
        purchaseId = id;
        notifyDataSetChanged();
    }

    /**
     * Does nothing unless the context is an AbstractActivity. After handing off the purchase, it
     * clears any pending buy selection and marks this row in progress; within this class only
     * setInProgressId clears inProgressId again.
     */
    private void startPurchaseFlow(TrackViewModel model, boolean autoSelectPayment) {
        if (getContext() instanceof AbstractActivity) {
            AbstractActivity activity = (AbstractActivity) getContext();
            activity.startPurchase(model, autoSelectPayment, campaignId);
            purchaseId = 0;
            inProgressId = model.getId();
            notifyDataSetChanged();
        }
    }


    /**
     * startDownload and pauseDownload differ only in the value stored under the donwloadTrackState
     * extra; each starts DownloadService with the model.
     */
    private void startDownload(TrackViewModel model) {
        final Intent serviceIntent = new Intent(getContext(), DownloadService.class);
        serviceIntent.putExtra("model", model);
        serviceIntent.putExtra("donwloadTrackState", 402);
        getContext().startService(serviceIntent);
    }

    private void pauseDownload(TrackViewModel model) {
        final Intent serviceIntent = new Intent(getContext(), DownloadService.class);
        serviceIntent.putExtra("model", model);
        serviceIntent.putExtra("donwloadTrackState", 403);
        getContext().startService(serviceIntent);
    }

    public long getHighlightId() {
        return highlightId;
    }

    /**
     * These setters do not refresh the list; the change appears only after the next
     * notifyDataSetChanged.
     */
    public void setHighlightId(long highlightId) {
        this.highlightId = highlightId;
    }

    public long getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(long purchaseId) {
        this.purchaseId = purchaseId;
    }

    public long getInProgressId() {
        return inProgressId;
    }

    public void setInProgressId(long inProgressId) {
        this.inProgressId = inProgressId;
    }

    public long getPrelisteningId() {
        return prelisteningId;
    }

    public void setPrelisteningId(long prelisteningId) {
        this.prelisteningId = prelisteningId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Already called by the constructor; calling it again depends on the store's observer handling
     * of duplicates.
     */
    public void watchWalletStore() {
        walletStore.addObserver(this);
    }

    /**
     * Stops wallet-driven refreshes; until this is called the store keeps a reference to the
     * adapter.
     */
    public void unwatchWalletStore() {
        walletStore.deleteObserver(this);
    }

    /**
     * Wallet changes may arrive off the UI thread, so the refresh is posted through the activity's
     * runOnUiThread. This assumes the adapter's context is an AbstractActivity.
     */
    @Override
    public void update(Observable observable, Object data) {
        ((AbstractActivity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

}
