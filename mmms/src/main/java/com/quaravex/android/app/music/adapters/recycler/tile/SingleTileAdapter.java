/*
 * Binds rows of tiles into a RecyclerView, where each row holds one to four TileViews and its
 * layout is chosen from the tile count and the first tile's weight. Each tile's behaviour follows
 * its SingleType: album, audio book and artist tiles open detail screens, teaser tiles open
 * whatever their content type points to, and track tiles flip over to show buy and pre-listening
 * controls. All rows share three ids (selectedId, purchaseId, inProgressId, with 0 meaning none).
 * Click handlers change these ids and call notifyDataSetChanged, so every rebind works out each
 * track tile's face and buttons again from them. Purchases and pre-listening are handed to the
 * hosting AbstractActivity, so they only work when the Context is such an activity.
 */
package com.quaravex.android.app.music.adapters.recycler.tile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TeaserContentType;
import com.quaravex.android.app.music.models.view.TileGroupViewModel;
import com.quaravex.android.app.music.models.view.TileViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.TileView;
import com.tekle.oss.android.animation.AnimationFactory;

import java.util.ArrayList;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} used for showing the tile grid view,
 * where each row is a group of tiles laid out by the number and weight of its tiles
 */
public class SingleTileAdapter extends RecyclerView.Adapter<SingleTileAdapter.ViewHolder> {

    /**
     * Used to start activities, to read resources, and, when it is an AbstractActivity, as the
     * host for purchases and pre-listening.
     */
    private Context context;
    /**
     * Written in onCreateViewHolder and onBindViewHolder and read by bindTile for teaser tiles, so
     * it always reflects the row currently being created or bound.
     */
    private int layoutRes;

    /**
     * Track tile whose back face is shown; 0 means no tile is selected.
     */
    private long selectedId;
    /**
     * Track tile whose buy layout is shown on its back face; 0 means none.
     */
    private long purchaseId;
    /**
     * Track tile whose purchase is running; while it is non-zero, toggleFlip ignores taps on every
     * tile.
     */
    private long inProgressId;
    /**
     * The adapter-wide campaign, sent with purchases and as "defaultCampaignId" to album details;
     * teaser tiles send their own campaign id instead.
     */
    private String campaignId;

    /**
     * Forwarded to startPurchase, and for money-priced tracks it decides whether pre-buy first
     * shows the buy layout or purchases at once.
     */
    private boolean autoSelectPaymentOption;

    /**
     * Replaced wholesale by setParcelableArrayList, which does not notify, so the caller must
     * refresh the adapter afterwards.
     */
    private ArrayList<TileGroupViewModel> groups = new ArrayList<>();

    /**
     * @param autoSelectPaymentOption the autoSelectPaymentOption to set
     */
    public void setAutoSelectPaymentOption(boolean autoSelectPaymentOption) {
        this.autoSelectPaymentOption = autoSelectPaymentOption;
    }

    /**
     * @param campaignId the campaignId to set
     */
    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public SingleTileAdapter(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the group, not from its tiles.
        return groups.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType from getItemViewType picks the row layout, and the holder keeps it so it
        // knows which tile slots exist.
        layoutRes = layoutForViewType(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Recomputed on every bind because a holder created for one row is later rebound to
        // others, and bindTile reads layoutRes for teaser tiles.
        layoutRes = layoutForViewType(holder.getViewType());

        TileGroupViewModel group = groups.get(position);
        int viewType = holder.getViewType();

        // Tiles bound per view type: 0 binds 1, 1 binds 2, 2 and 3 bind 3, and 4 binds 4; these
        // thresholds match the lookups in ViewHolder.
        bindTile(holder.getTileView1(), (TileViewModel) group.getTiles().get(0));

        if (viewType > 0) {
            bindTile(holder.getTileView2(), (TileViewModel) group.getTiles().get(1));
        }
        if (viewType > 1) {
            bindTile(holder.getTileView3(), (TileViewModel) group.getTiles().get(2));
        }
        // The threshold is "> 3" so that type 3, a three-tile row, does not reach for a fourth
        // tile.
        if (viewType > 3) {
            bindTile(holder.getTileView4(), (TileViewModel) group.getTiles().get(3));
        }
    }

    private void bindTile(final TileView tileView, final TileViewModel model) {

        // Only track tiles can flip to their back face.
        tileView.setFlippable(SingleType.TRACK.equals(model.getSingleType()));

        String imageUrl = model.getImageUrl();
        // A null or empty URL is left as it is; otherwise the page query is appended and the
        // scheme is added when needed.
        imageUrl = (imageUrl == null || imageUrl.length() <= 0) ? imageUrl : URLBuilder.ensureHttpScheme(imageUrl + "?page=highlights");  // TODO: don't manually append the uri params

        // The permission is checked on every bind; without it, or without a URL, both faces show
        // the placeholder and no fetch starts.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || imageUrl == null || imageUrl.length() <= 0) {
            tileView.getFrontLoadingLinearLayout().setVisibility(View.GONE);
            tileView.getFrontImage().setImageResource(R.drawable.placeholder_image);
            tileView.getBackLoadingLinearLayout().setVisibility(View.GONE);
            tileView.getBackImage().setImageResource(R.drawable.placeholder_image);
        } else {
            // Each face gets its own listener, which hides that face's overlay on success and also
            // shows the placeholder on failure.
            if (context.getResources().getBoolean(R.bool.show_loading_on_placeholder_enabled)) {
                tileView.getFrontLoadingLinearLayout().setVisibility(View.VISIBLE);
                tileView.getFrontImage().setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(Bitmap bitmap, String uri) {
                        tileView.getFrontLoadingLinearLayout().setVisibility(View.GONE);
                    }

                    @Override
                    public void onImageFailure(String uri) {
                        tileView.getFrontLoadingLinearLayout().setVisibility(View.GONE);
                        tileView.getFrontImage().setImageResource(R.drawable.placeholder_image);
                    }
                });
                tileView.getBackLoadingLinearLayout().setVisibility(View.VISIBLE);
                tileView.getBackImage().setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(Bitmap bitmap, String uri) {
                        tileView.getBackLoadingLinearLayout().setVisibility(View.GONE);
                    }

                    @Override
                    public void onImageFailure(String uri) {
                        tileView.getBackLoadingLinearLayout().setVisibility(View.GONE);
                        tileView.getBackImage().setImageResource(R.drawable.placeholder_image);
                    }
                });
            } else {
                // Without the overlay the images are fetched with no callbacks set here.
                tileView.getFrontLoadingLinearLayout().setVisibility(View.GONE);
                tileView.getBackLoadingLinearLayout().setVisibility(View.GONE);
            }
            // Both faces fetch the same URL at the same size in both dimensions.
            int height = ((int) context.getResources().getDimension(R.dimen.single_grid_item_loading_height));
            tileView.getFrontImage().setImage(imageUrl, height, height);
            tileView.getBackImage().setImage(imageUrl, height, height);
        }

        tileView.getFrontTitle().setText(model.getTitle());
        tileView.getBackTitle().setText(model.getTitle());
        tileView.getPreBuyButton().setText(model.composePriceText());
        tileView.getFrontImage().setContentDescription(model.getSingleType().toString());
        // Tiles are square by default; a teaser tile in a 4x2 row turns this off further down.
        tileView.setIsSquare(true);

        if (SingleType.ALBUM.equals(model.getSingleType()) || SingleType.AUDIO_BOOK.equals(model.getSingleType())) {

            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAlbumDetails(model);
                }
            });

        } else if (SingleType.TRACK.equals(model.getSingleType())) {

            // This resets a track tile to its front-face state: pre-buy is shown only if the tile
            // has a price, and INVISIBLE keeps its space. The buy layout and the progress bar stay
            // hidden unless the purchase checks below override them.
            tileView.getPreBuyButton().setVisibility(model.hasPrice() ? View.VISIBLE : View.INVISIBLE);
            tileView.getBuyLayout().setVisibility(View.GONE);
            tileView.getBuyButton().setVisibility(View.VISIBLE);
            tileView.getProgressBar().setVisibility(View.GONE);

            // Every bind of a track tile calls onStopPreListening for its pre-listening button,
            // matching the fresh PreListeningClickListener set below, whose playing flag starts
            // false.
            if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).onStopPreListening(tileView.getPrelisteningButton(), model);
            }

            // The flip is set up with a 300 ms transition. The cases below keep the flipper's in
            // and out animations only for the selected tile with no purchase pending; for every
            // other tile they are cleared, so setFace switches without animating.
            AnimationFactory.flipTransition(tileView.getViewFlipper(), AnimationFactory.FlipDirection.LEFT_RIGHT, 300, null);

            // Example: with selectedId 42 and purchaseId and inProgressId both 0, tile 42 animates
            // to its back face. If either other id is set, tile 42 shows its back face at once,
            // and every other tile shows its front face at once.
            if (selectedId != 0 && selectedId == model.getId()) {
                if (purchaseId == 0 && inProgressId == 0) {
                    // animate
                } else {
                    tileView.getViewFlipper().setOutAnimation(null);
                    tileView.getViewFlipper().setInAnimation(null);
                }
                tileView.setFace(true);
            } else {
                tileView.getViewFlipper().setOutAnimation(null);
                tileView.getViewFlipper().setInAnimation(null);
                tileView.setFace(false);
            }

            // startPurchase2 sets purchaseId and inProgressId to the same id, so the in-progress
            // check that follows runs last and wins, replacing the buy button with the progress
            // bar.
            if (purchaseId != 0 && purchaseId == model.getId()) {
                tileView.getPreBuyButton().setVisibility(View.GONE);
                tileView.getBuyLayout().setVisibility(View.VISIBLE);
                tileView.getBuyButton().setVisibility(View.VISIBLE);
                tileView.getProgressBar().setVisibility(View.GONE);
            }

            if (inProgressId != 0 && inProgressId == model.getId()) {
                tileView.getPreBuyButton().setVisibility(View.GONE);
                tileView.getBuyLayout().setVisibility(View.VISIBLE);
                tileView.getBuyButton().setVisibility(View.GONE);
                tileView.getProgressBar().setVisibility(View.VISIBLE);
            }

            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFlip(tileView, model);
                }
            });

            // The model goes in the tag so that the shared pre-buy and buy listeners can tell
            // which track was tapped.
            tileView.getPreBuyButton().setTag(model);
            tileView.getPreBuyButton().setOnClickListener(preBuyClickListener);

            tileView.getBuyButton().setTag(model);
            tileView.getBuyButton().setOnClickListener(buyClickListener);

            tileView.getPrelisteningButton().setTag(model);
            // A new listener is created on each bind, so its playing flag resets whenever the list
            // is notified.
            tileView.getPrelisteningButton().setOnClickListener(new PreListeningClickListener());

        } else if (SingleType.ARTIST.equals(model.getSingleType())) {

            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openArtistDetails(model);
                }
            });

        } else if (SingleType.TEASER.equals(model.getSingleType())) {

            // Teaser tiles in a 4x2 row, which is also the layout for groups that do not have 2, 3
            // or 4 tiles, wrap their height and fit-center the image with its tag cleared. In
            // other rows they fill the parent and center-crop, with the scale type stored in the
            // image tag.
            if (layoutRes == R.layout.tile_row_4x2) {

                /* Need to adjust the layout params of each TileView */

                ViewGroup.LayoutParams lp = tileView.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tileView.setLayoutParams(lp);

                // Set the image view layout params to wrap content
                tileView.getFrontImage().setAdjustViewBounds(true);
                tileView.getFrontImage().setScaleType(ImageView.ScaleType.FIT_CENTER);
                tileView.getFrontImage().setTag(null);

                // Set layout params of image view (assigned above)
                lp = tileView.getFrontImage().getLayoutParams();
                lp.height = (int) ViewGroup.LayoutParams.WRAP_CONTENT;

                tileView.getFrontImage().setLayoutParams(lp);

                // This overrides the setIsSquare(true) above, so the tile's height follows the
                // image.
                tileView.setIsSquare(false);

            } else {

                /* Need to adjust the layout params of each TileView */

                ViewGroup.LayoutParams lp = tileView.getLayoutParams();
                lp.height = (int) ViewGroup.LayoutParams.MATCH_PARENT;
                tileView.setLayoutParams(lp);

                // Let the image view fill its parent and crop the image
                tileView.getFrontImage().setAdjustViewBounds(true);
                tileView.getFrontImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
                tileView.getFrontImage().setTag(ImageView.ScaleType.CENTER_CROP);

                // Set layout params of image view (assigned above)
                lp = tileView.getFrontImage().getLayoutParams();
                lp.height = (int) ViewGroup.LayoutParams.MATCH_PARENT;

                tileView.getFrontImage().setLayoutParams(lp);
            }

            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTeaser(model);
                }
            });
        }
    }

    /**
     * Album tiles go straight to the buy layout. For track tiles, a credit price purchases at
     * once, and a money price shows the buy layout first when auto-select is on and purchases at
     * once otherwise. Any other type or price type is ignored.
     */
    private View.OnClickListener preBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof TileViewModel) {
                TileViewModel model = ((TileViewModel) view.getTag());
                SingleType singleType = model.getSingleType();
                switch (singleType) {
                    case ALBUM:
                        setSelectedAndPurchaseId(model.getId());
                        break;
                    case TRACK:
                        PriceType priceType = model.getPrice().getPriceType();
                        switch (priceType) {
                            case CREDIT:
                                startPurchase2(model, autoSelectPaymentOption);
                                break;
                            case MONEY:
                                if (autoSelectPaymentOption) {
                                    setSelectedAndPurchaseId(model.getId());
                                } else {
                                    startPurchase2(model, autoSelectPaymentOption);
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
     * The buy button on the back face always starts the purchase.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof TileViewModel) {
                TileViewModel model = ((TileViewModel) view.getTag());
                startPurchase2(model, autoSelectPaymentOption);
            }
        }
    };

    /**
     * Starts the album detail view for an album or audio book {@link TileViewModel} that has been clicked. <br>
     * An {@link com.quaravex.android.app.music.activities.AlbumDetailsActivity} will be started
     * and will be provided the id {@link TileViewModel#getId()} and the default campaign id
     *
     * @param tile {@link TileViewModel}
     */
    private void openAlbumDetails(TileViewModel tile) {
        // The audio-book flag comes from the tile type; the adapter's campaignId is sent as
        // "defaultCampaignId" even when it was never set.
        Intent intent = AlbumDetailsActivity.newIntentWithAlbum(this.context, tile.getId(), tile.getSingleType().equals(SingleType.AUDIO_BOOK));
        intent.putExtra("defaultCampaignId", campaignId);
        this.context.startActivity(intent);
    }

    /**
     * Toggle the flip cards in the view.
     */
    private void toggleFlip(final TileView tileView, final TileViewModel model) {
        // When no purchase is running and the tile is already selected, it flips back, and 300 ms
        // after the flip ends the selection and purchase ids are cleared. When no purchase is
        // running and another tile is tapped, it becomes the selection and the rebind flips it
        // with animation. While inProgressId is non-zero, taps do nothing.
        if (inProgressId == 0 && selectedId == model.getId()) {
            AnimationFactory.flipTransition(tileView.getViewFlipper(),
                    AnimationFactory.FlipDirection.LEFT_RIGHT,
                    300,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // The reset and rebind are delayed until after the flip has played,
                            // because the rebind sets the faces of unselected tiles without
                            // animation.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    purchaseId = 0;
                                    selectedId = 0;
                                    notifyDataSetChanged();
                                }
                            }, 300);
                        }
                    });

            // selectedId already equals this tile's id here, so this turns a flippable tile to its
            // front face when that id is non-zero.
            if (tileView.isFlippable()) {
                if (selectedId != 0 && selectedId == model.getId()) {
                    tileView.setFace(false);
                }
            }

        } else if (inProgressId == 0) {
            selectedId = model.getId();
            purchaseId = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Starts the artist detail view
     * {@link com.quaravex.android.app.music.activities.ArtistDetailsActivity}
     * when an artist {@link TileViewModel} has been clicked
     *
     * @param tile {@link TileViewModel}
     */
    private void openArtistDetails(TileViewModel tile) {
        this.context.startActivity(ArtistDetailsActivity.createIntent(this.context, tile.getId(), tile.getTitle()));
    }

    /**
     * Tries to start a new Activity for the provided {@link com.quaravex.android.app.music.models.view.TeaserContentType}
     * of the provided {@link TileViewModel} <br>
     * In case that the tile content type is
     * <ul>
     * <li>{@link TeaserContentType#TRACK}, an {@link com.quaravex.android.app.music.activities.AlbumDetailsActivity} will be started and provided the track id {@link TileViewModel#getId()}</li>
     * <li>{@link TeaserContentType#ALBUM}, an {@link com.quaravex.android.app.music.activities.AlbumDetailsActivity} will be started and provided the album id {@link TileViewModel#getId()}</li>
     * <li>{@link TeaserContentType#AUDIO_BOOK}, an {@link com.quaravex.android.app.music.activities.AlbumDetailsActivity} will be started and provided the album id {@link TileViewModel#getId()}</li>
     * <li>{@link TeaserContentType#ARTIST}, an {@link com.quaravex.android.app.music.activities.ArtistDetailsActivity} the artist id {@link TileViewModel#getId()}</li>
     * <li>{@link TeaserContentType#GENRE}, a {@link com.quaravex.android.app.music.activities.SearchResultsActivity} will be opened for the genre of the tile</li>
     * <li>{@link TeaserContentType#CATEGORY}, a {@link com.quaravex.android.app.music.activities.CategoryDetailsActivity} will be opened for the category of the tile</li>
     * <li>{@link TeaserContentType#URL}, a view intent for the teased url will be started</li>
     * </ul>
     *
     * @param tile {@link TileViewModel}
     */
    private void openTeaser(TileViewModel tile) {
        long id = tile.getId();
        String title = tile.getTitle();
        TeaserContentType type = tile.getContentType();
        // This local campaignId shadows the adapter field, so teasers send only the tile's own
        // campaign, and only when it is non-empty.
        String campaignId = tile.getCampaignId();
        switch (type) {
            case TRACK:
                Intent i1 = AlbumDetailsActivity.newIntentWithTrack(this.context, id, false);
                if (campaignId.length() > 0) {
                    i1.putExtra("campaignId", campaignId);
                }
                this.context.startActivity(i1);
                break;
            case ALBUM:
                Intent i2 = AlbumDetailsActivity.newIntentWithAlbum(this.context, id, false);
                if (campaignId.length() > 0) {
                    i2.putExtra("campaignId", campaignId);
                }
                this.context.startActivity(i2);
                break;
            case AUDIO_BOOK:
                Intent i3 = AlbumDetailsActivity.newIntentWithAlbum(this.context, id, true);
                if (campaignId.length() > 0) {
                    i3.putExtra("campaignId", campaignId);
                }
                this.context.startActivity(i3);
                break;
            case ARTIST:
                Intent i4 = ArtistDetailsActivity.createIntent(this.context, id, title);
                if (campaignId.length() > 0) {
                    i4.putExtra("campaignId", campaignId);
                }
                this.context.startActivity(i4);
                break;
            case GENRE:
                String genreId = tile.getGenreId();
                Intent i5 = SearchResultsActivity.createGenreIntent(this.context, genreId, title);
                if (campaignId.length() > 0) {
                    i5.putExtra("campaignId", campaignId);
                }
                this.context.startActivity(i5);
                break;
            case CATEGORY:
                long categoryId = tile.getCategoryId();
                Intent i6 = CategoryDetailsActivity.createIntent(this.context, categoryId, title);
                if (campaignId.length() > 0) {
                    i6.putExtra("campaignId", campaignId);
                }
                this.context.startActivity(i6);
                break;
            case URL:
                String url = tile.getUrl();
                // If no activity can handle the URL, the error is logged with the URL instead of
                // being thrown.
                try {
                    Intent i7 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (campaignId.length() > 0) {
                        i7.putExtra("campaignId", campaignId);
                    }
                    this.context.startActivity(i7);
                } catch (ActivityNotFoundException e) {
                    Logger.error(R.string.singleTileAdapter_noActivityFoundToShowUrl, e, url);
                }
                break;
            default:
                // Content types without a case are logged and nothing opens.
                Logger.error(R.string.singleTileAdapter_teaserContentTypeNotImplemented, type);
                break;
        }
    }

    /**
     * After the rebind this tile shows its back face without animation and with the buy layout,
     * because purchaseId is non-zero and matches.
     */
    private void setSelectedAndPurchaseId(long id) {
        selectedId = id;
        purchaseId = id;
        notifyDataSetChanged();
    }

    private void startPurchase2(TileViewModel tile, boolean autoSelectPaymentOption) {
        // Nothing happens unless the context is an AbstractActivity.
        if (context instanceof AbstractActivity) {

            ((AbstractActivity) context).startPurchase(tile, autoSelectPaymentOption, campaignId);
            // Setting all three ids makes the rebind show this tile's back face with the progress
            // bar. In this class inProgressId is cleared only through setInProgressId, so taps are
            // ignored until the host resets it.
            selectedId = tile.getId();
            purchaseId = tile.getId();
            inProgressId = tile.getId();

            notifyDataSetChanged();
        }
    }

    /**
     * Maps 1 to 2x2, 2 to 2x3, 3 to 3x2 and 4 to 1x4; type 0 and any other value fall back to 4x2.
     */
    private int layoutForViewType(int viewType) {
        int layoutRes;
        switch (viewType) {
            case 1:
                layoutRes = R.layout.tile_row_2x2;
                break;
            case 2:
                layoutRes = R.layout.tile_row_2x3;
                break;
            case 3:
                layoutRes = R.layout.tile_row_3x2;
                break;
            case 4:
                layoutRes = R.layout.tile_row_1x4;
                break;
            default:
                layoutRes = R.layout.tile_row_4x2;
        }
        return layoutRes;
    }

    @Override
    public int getItemViewType(int position) {

        // Example: a three-tile group whose first tile has weight 1 gets type 2 (2x3), and any
        // other weight gets type 3 (3x2). One tile, or five or more, gives type 0, and then only
        // the first tile is bound.
        int viewType = 0;

        TileGroupViewModel group = groups.get(position);

        int numberOfTiles = group.getTiles().size();
        int weight = ((TileViewModel) group.getTiles().get(0)).getWeight();

        switch (numberOfTiles) {
            case 2:
                viewType = 1;
                break;
            case 3:
                viewType = weight == 1 ? 2 : 3;
                break;
            case 4:
                viewType = 4;
                break;
            default:
                break;
        }

        return viewType;
    }

    /**
     * Tile slots are looked up only for the view types that use them, and the rest stay null,
     * using the same thresholds as onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TileView tile1;
        private TileView tile2;
        private TileView tile3;
        private TileView tile4;

        private int viewType;

        public ViewHolder(View view, int viewType) {
            super(view);

            this.viewType = viewType;

            tile1 = (TileView) view.findViewById(R.id.tile1);

            if (viewType > 0) {
                tile2 = (TileView) view.findViewById(R.id.tile2);
            }
            if (viewType > 1) {
                tile3 = (TileView) view.findViewById(R.id.tile3);
            }
            if (viewType > 3) {
                tile4 = (TileView) view.findViewById(R.id.tile4);
            }
        }

        public TileView getTileView1() {
            return tile1;
        }

        public TileView getTileView2() {
            return tile2;
        }

        public TileView getTileView3() {
            return tile3;
        }

        public TileView getTileView4() {
            return tile4;
        }

        public int getViewType() {
            return viewType;
        }
    }


    /**
     * Together with the setters below, this lets the host read and restore the three selection
     * ids.
     */
    public long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(long selectedId) {
        // Does not rebind; the host must notify the adapter before the views reflect the change.
        this.selectedId = selectedId;
    }

    public long getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(long purchaseId) {
        // Does not rebind; the host must notify the adapter before the views reflect the change.
        this.purchaseId = purchaseId;
    }

    public long getInProgressId() {
        return inProgressId;
    }

    public void setInProgressId(long inProgressId) {
        // Clearing this id here is what lets toggleFlip respond to taps again after a purchase.
        this.inProgressId = inProgressId;
    }

    public void setParcelableArrayList(ArrayList<TileGroupViewModel> groups) {
        // Keeps the caller's list itself and does not notify the adapter.
        this.groups = groups;
    }


    private class PreListeningClickListener implements View.OnClickListener {

        /**
         * Starts false and flips on every handled tap, so taps alternate between starting and
         * stopping pre-listening for this button.
         */
        private boolean playing;

        @Override
        public void onClick(View v) {
            // If the context is not an AbstractActivity, the view is not a Button, or the tag is
            // not a TileViewModel, the tap is ignored and the flag stays unchanged.
            if (context instanceof AbstractActivity && v instanceof Button && (v.getTag() instanceof TileViewModel)) {
                AbstractActivity activity = ((AbstractActivity) context);
                Button btn = ((Button) v);
                TileViewModel track = ((TileViewModel) v.getTag());
                if (playing) {
                    activity.onStopPreListening(btn, track);
                } else {
                    activity.onStartPreListening(btn, track);
                }
                playing = !playing;
            }
        }
    }
}
