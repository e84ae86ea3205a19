/*
 * Shows a teaser popup with an image, an optional caption, and cancel and click buttons. The host
 * fills the fields through setContent and setReleaseId before showing it, and onSaveInstanceState
 * and onCreate carry them across recreation under matching keys. A tap on the image or the click
 * button opens the target that contentType selects: a URL, a track, an album, an audio book, an
 * artist, a genre or a category. The campaign extras travel with that screen. Both the cancel path
 * and the click path store the release id in the default shared preferences, and showing or
 * cancelling the popup sends an AT Internet click tag that includes the campaign id.
 */
package com.quaravex.android.app.music.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selnozo.shutterbug.FetchableImageView;
import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.TeaserContentType;
import com.quaravex.android.app.music.models.view.TeaserPopupItemViewModel;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.ResizableImageView;

/**
 * A fragment dialog to show the teaser popup
 */
public class TeaserPopupDialogFragment extends DialogFragment {

    private String caption;
    private String thumbnailUrl;
    /**
     * Selects the click target: url serves the URL case, mapiId the track, album, audio book and
     * artist cases, genreId the genre case and categoryId the category case.
     */
    private TeaserContentType contentType;
    /**
     * Not filled by setContent; it comes only through setReleaseId and is written to preferences
     * when a button is tapped.
     */
    private long releaseId;
    private String genreId;
    private long mapiId;
    private long categoryId;
    private String url;
    private String campaignId;
    /**
     * Used only when campaignId is null or empty, in createCampaignIntent.
     */
    private String defaultCampaignId;
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(long releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * No arguments are set; the content is supplied later through the setters, which is why every
     * field is written to the saved state.
     */
    public static TeaserPopupDialogFragment newInstance() {
        TeaserPopupDialogFragment termsOfUseDialogFragment = new TeaserPopupDialogFragment();
        return termsOfUseDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are restored only on recreation; on first creation they come from setContent and
        // setReleaseId called before the dialog is shown.
        if (savedInstanceState != null) {
            caption = savedInstanceState.getString("caption");
            thumbnailUrl = savedInstanceState.getString("thumbnailUrl");
            contentType = (TeaserContentType) savedInstanceState.getSerializable("contentType");
            releaseId = savedInstanceState.getLong("releaseId");
            genreId = savedInstanceState.getString("genreId");
            mapiId = savedInstanceState.getLong("mapiId");
            categoryId = savedInstanceState.getLong("categoryId");
            url = savedInstanceState.getString("url");
            campaignId = savedInstanceState.getString("campaignId");
            defaultCampaignId = savedInstanceState.getString("defaultCampaignId");
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here must match the one read in onCreate, or that field comes back as null or 0
        // after recreation.
        outState.putString("caption", caption);
        outState.putString("thumbnailUrl", thumbnailUrl);
        outState.putSerializable("contentType", contentType);
        outState.putLong("releaseId", releaseId);
        outState.putString("genreId", genreId);
        outState.putLong("mapiId", mapiId);
        outState.putLong("categoryId", categoryId);
        outState.putString("url", url);
        outState.putString("campaignId", campaignId);
        outState.putString("defaultCampaignId", defaultCampaignId);
        outState.putString("title", title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_fragment_teaser_popup, null, false);
        CustomFontTextView titleView = (CustomFontTextView) view.findViewById(R.id.title);
        final ResizableImageView imageView = (ResizableImageView) view.findViewById(R.id.image);
        final LinearLayout loadingView = (LinearLayout) view.findViewById(R.id.item_loading);

        // An empty or null caption hides both the title and its divider instead of showing an
        // empty header.
        if (!(StringUtil.isNullOrEmpty(caption))) {
            titleView.setText(caption);
        } else {
            View dividerView = view.findViewById(R.id.divider);
            dividerView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }

        CustomFontButton cancelButton = (CustomFontButton) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ATParams params = new ATParams();
                params.xt_click(null, getActivity().getString(R.string.teaser_popup_atinternet_no) + ": " + campaignId,
                        ATParams.clicType.action);
                // The cancel button records the release id just as a click does. Closing the popup
                // with back or a touch outside, which setCancelable allows, goes through neither
                // listener and does not record it.
                saveLastPopupReleaseId(releaseId);
                TeaserPopupDialogFragment.this.getDialog().dismiss();
                params.xt_sendTag();
            }
        });
        CustomFontButton clickButton = (CustomFontButton) view.findViewById(R.id.clickButton);
        clickButton.setOnClickListener(createClickListener());

        // The remote image is fetched only when external storage write permission is granted;
        // otherwise the placeholder is shown and no spinner appears.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The spinner is shown only when this resource flag is on; the listener then hides it
            // whether the fetch succeeds or fails, and a failure also puts the placeholder in
            // place.
            if (getContext().getResources().getBoolean(R.bool.show_loading_on_placeholder_enabled)) {
                loadingView.setVisibility(View.VISIBLE);
                imageView.setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(Bitmap bitmap, String key) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onImageFailure(String key) {
                        loadingView.setVisibility(View.GONE);
                        imageView.setImageResource(R.drawable.placeholder_image);
                    }
                });
            } else {
                loadingView.setVisibility(View.GONE);
            }
            // A page marker is appended to the thumbnail address, e.g. "img/42.jpg" becomes
            // "img/42.jpg?page=teaserPopup".
            imageView.setImage(thumbnailUrl + "?page=teaserPopup");
        } else {
            loadingView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.placeholder_image);
        }
        // The image and the click button each get their own listener instance, with the same
        // routing.
        imageView.setOnClickListener(createClickListener());

        // This popup tag is sent every time the dialog is built, recreation included, not only the
        // first time it is shown.
        final ATParams params = new ATParams();
        params.xt_click(null, getString(R.string.teaser_popup_atinternet_popup) + ": " + campaignId,
                ATParams.clicType.action);
        params.xt_sendTag();

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true)
                .create();
    }

    /**
     * The intent only carries extras for the putExtras calls below. At most one campaign extra is
     * added, with campaignId taking precedence: an empty campaignId and a default of "X" yields
     * only defaultCampaignId "X". campaignType is always set.
     */
    private Intent createCampaignIntent() {
        Intent intent = new Intent();
        if (campaignId != null && campaignId.length() > 0) {
            intent.putExtra("campaignId", campaignId);
        } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
            intent.putExtra("defaultCampaignId", defaultCampaignId);
        }
        intent.putExtra("campaignType", "teaserPopUpIntent");
        return intent;
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Every target is started from the activity's base context rather than the
                // activity, so each intent below sets FLAG_ACTIVITY_NEW_TASK.
                Context context = getActivity().getBaseContext();
                switch (contentType) {

                    case URL:

                        try {
                            // The URL case attaches only campaignId and none of the
                            // createCampaignIntent extras. When no app can open the address, the
                            // error is logged and the popup is still closed below.
                            Intent teaserClickedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            teaserClickedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (campaignId != null && campaignId.length() > 0) {
                                teaserClickedIntent.putExtra("campaignId", campaignId);
                            }
                            context.startActivity(teaserClickedIntent);
                        } catch (ActivityNotFoundException e) {
                            Logger.error(R.string.singleTileAdapter_noActivityFoundToShowUrl, e, url);
                        }
                        break;
                    case TRACK:
                        Intent trackIntent = AlbumDetailsActivity.newIntentWithTrack(context, mapiId, false);
                        trackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        trackIntent.putExtras(createCampaignIntent());
                        context.startActivity(trackIntent);
                        break;
                    case ALBUM:
                        Intent albumIntent = AlbumDetailsActivity.newIntentWithAlbum(context, mapiId, false);
                        albumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        albumIntent.putExtras(createCampaignIntent());
                        context.startActivity(albumIntent);
                        break;
                    case AUDIO_BOOK:
                        Intent albumBookIntent = AlbumDetailsActivity.newIntentWithAlbum(context, mapiId, true);
                        albumBookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        albumBookIntent.putExtras(createCampaignIntent());
                        context.startActivity(albumBookIntent);
                        break;
                    case ARTIST:
                        // The artist, genre and category screens receive the fixed label "Teaser
                        // popup" where a name or title would otherwise go.
                        Intent artistIntent = ArtistDetailsActivity.createIntent(context, mapiId, "Teaser popup");
                        artistIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        artistIntent.putExtras(createCampaignIntent());
                        context.startActivity(artistIntent);
                        break;
                    case GENRE:
                        Intent genreIntent = SearchResultsActivity.createGenreIntent(context, genreId, "Teaser popup");
                        genreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        genreIntent.putExtras(createCampaignIntent());
                        context.startActivity(genreIntent);
                        break;
                    case CATEGORY:
                        Intent categoryIntent = CategoryDetailsActivity.createIntent(context, categoryId, "Teaser popup");
                        categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        categoryIntent.putExtras(createCampaignIntent());
                        context.startActivity(categoryIntent);
                        break;
                    default:
                        Logger.error(R.string.singleTileAdapter_teaserContentTypeNotImplemented, contentType);
                        break;
                }
                // Runs after every branch, including the default and a failed URL launch, so any
                // click closes the popup and records the release id.
                TeaserPopupDialogFragment.this.getDialog().dismiss();
                saveLastPopupReleaseId(releaseId);
            }
        };
    }

    /**
     * Set the release Id as the last popup id in the shared preferences.
     */
    private void saveLastPopupReleaseId(long releaseId) {
        // Writes to the app's default preferences under "lastPopupTeaserReleaseId"; commit writes
        // synchronously, so the value is stored before the method returns.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("lastPopupTeaserReleaseId", releaseId);
        editor.commit();
    }

    /**
     * Copies every displayed and routing field except releaseId and title, which have their own
     * setters.
     */
    public void setContent(TeaserPopupItemViewModel item) {
        caption = item.getCaption();
        thumbnailUrl = item.getThumbnailURL();
        contentType = item.getContentType();
        genreId = item.getGenreId();
        mapiId = item.getMapiId();
        categoryId = item.getCategoryId();
        url = item.getUrl();
        campaignId = item.getCampaignId();
        defaultCampaignId = item.getDefaultCampaignId();
    }
}
