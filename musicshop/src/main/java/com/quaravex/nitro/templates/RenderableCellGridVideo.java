/*
 * Binds one video grid cell from a data map: setData normalises the article, picks a thumbnail,
 * shows either a duration or an episode count, and sets up the favourite toggle and a translated
 * badge. An event bus subscription keeps the toggle in step with favourite changes made elsewhere.
 * It is registered when the view attaches to a window and removed in onDestroyActivity. mData
 * keeps the map from the latest setData call so incoming events can be matched against its id.
 * onFinishInflate must run before setData, because it looks up the child views that setData fills.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.quaravex.nitro.ArticleHelper;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.LoginCallbackHelper;
import com.quaravex.nitro.managers.PlayerManager;
import com.quaravex.nitro.managers.UserManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import app.renderutil.RenderableHelper;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.facebook.drawee.generic.RoundingParams;

public class RenderableCellGridVideo extends RenderableCellConstraintLayout {

    DynamicTextView mBadge;

    DynamicImageView mThumbnail;

    DynamicTextView mVideoDurationTextView;

    DynamicVideoAction mVideoDownloadView;

    AppCompatToggleButton mFavourite;

    /**
     * Starts as an empty map, so an event arriving before setData compares against
     * String.valueOf(null), which is "null", rather than reading from a null map.
     */
    HashMap<String, Object> mData = new HashMap<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("UnusedDeclaration")
    public void onFavouriteEvent(NitroEvent event) {
        // Only "favourite" events are handled, and their extra data must be a map with "id" and
        // "isLiked". Ids are compared as strings, so an id of 42 in mData matches "42" in the
        // event; isLiked is read with false as the default.
        if (event != null && "favourite".equals(event.getEventType())) {
            HashMap<String, Object> extra = (HashMap<String, Object>) event.getExtraData();
            if (extra.get("id").equals(String.valueOf(mData.get("id")))) {
                mFavourite.setChecked(Utils.toBooleanOrDefault(extra.get("isLiked"), false));
            }
        }
    }

    @Override
    public void onDestroyActivity() {
        super.onDetachedFromWindow();
        // Stops favourite events reaching this cell; it pairs with the registration in
        // onAttachedToWindow.
        Utils.unregisterEventBus(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on every attach, so favourite events are only delivered while the cell is
        // registered.
        Utils.registerEventBus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mThumbnail = findViewById(R.id.videoThumbnail);
        mVideoDurationTextView = findViewById(R.id.videoDurationTextView);
        mVideoDownloadView = findViewById(R.id.download);
        mBadge = findViewById(R.id.videoBadge);
        mFavourite = findViewById(R.id.favourite);

        RoundingParams cornersRadius = new RoundingParams();
        // Card style 1 rounds only the top-left and top-right corners by 5 dp and leaves the
        // bottom two square; every other style rounds all four corners by 5 dp.
        if (Utils.getCardStyle() == 1) {
            cornersRadius.setCornersRadii(Utils.dpToPx(5), Utils.dpToPx(5), 0, 0);
        } else {
            cornersRadius.setCornersRadius(Utils.dpToPx(5));
        }
        mThumbnail.getHierarchy().setRoundingParams(cornersRadius);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        // super.setData receives the map before normalisation and before articleState is added.
        // The download action is given the same map afterwards, with the state included.
        ArticleHelper.normalizeArticle(data);

        mData = data;
        mData.put("articleState", Library.getStateManager().getArticleState(mData));
        // Reset on every call because the collection branch below sets it to GONE, and a later
        // call for a plain video would otherwise keep it hidden.
        mVideoDownloadView.setVisibility(View.VISIBLE);
        mVideoDownloadView.setContent(mData);

        // BANNER is tried first, then SCREENSHOT, and the first non-null URL wins. If neither
        // exists, the thumbnail receives null.
        String[] artworkTypes = new String[] {"BANNER", "SCREENSHOT"};
        String artworkUrl = null;
        for (int i = 0; i < artworkTypes.length; i++) {
            artworkUrl = ArticleHelper.getArtworkUrl(data, artworkTypes[i], 1.7f, 2.1f, 768);
            if (artworkUrl != null) {
                break;
            }
        }
        mThumbnail.setContent(artworkUrl);

        // Collections hide the download action and show an episode count instead of a duration.
        // "entryCount", when given, must be a String holding an integer; without it no count is shown.
        if (PlayerManager.ContentType.VIDEOCOLLECTION.name().equals(data.get("contentType"))) {
            mVideoDownloadView.setVisibility(View.GONE);

            if (data.containsKey("entryCount")) {
                // Example: with entryCount "3", the quantity string for 3 is taken from resources.
                // It is used as a name to look up a translation, and that translation is formatted
                // with "3".
                String plural = getResources().getQuantityString(R.plurals.episodes_number_label, Integer.valueOf((String) data.get("entryCount")));

                String singleLabel = NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(plural);
                String actualText = String.format(singleLabel, String.valueOf(data.get("entryCount")));

                mVideoDurationTextView.setContent(actualText);
            }
        } else if(data.containsKey("duration"))
            mVideoDurationTextView.setContent(Utils.formatDuration(Long.valueOf(String.valueOf(data.get("duration")))));

        // The toggle's initial state comes from the favourite manager, looked up by this item's
        // id.
        mFavourite.setChecked(Library.getFavouriteManager().isFavourite(mData.get("id")));
        // A toggle button flips its checked state before the click listener runs, so
        // favouriteArticle acts on the state the tap produced. Users who are not signed in,
        // including when signedIn is null, go through login first.
        mFavourite.setOnClickListener((v) -> {
            if (NitroApplication.getInstance().getSettingsManager().signedIn != null
                    && NitroApplication.getInstance().getSettingsManager().signedIn.get())
                favouriteArticle(data);
            else
                NitroApplication.getInstance().getUserManager().userLogin(getActivity(v), new UserManager.LoginCallback()  {
                    @Override
                    public void onLoginFailed(String message) {
                        // After a failed login the toggle is left unchecked, whatever the tap set
                        // it to.
                        mFavourite.setChecked(false);
                    }

                    @Override
                    public void onLoginSucceeded(String memberUid, String sessionId) {
                        // The helper receives the login result first. favouriteArticle then
                        // applies whatever checked state the toggle holds at that moment.
                        LoginCallbackHelper.onLoginSucceeded(this, memberUid, sessionId);

                        favouriteArticle(data);
                    }
                }, NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("authMode", "AUTO"));
        });

        if (data.containsKey("badgeText")) {
            // Builds a key such as "app.badge.NEW" from badgeText "NEW". If the translation is
            // empty or still starts with "app.badge", the raw badgeText is shown instead, so
            // badgeText must be a String.
            String badgeLabel = LocalizationManager.getInstance().getTranslatedStringByName(String.format("%s.%s", "app.badge", data.get("badgeText")));
            if (TextUtils.isEmpty(badgeLabel) || badgeLabel.startsWith("app.badge"))
                badgeLabel = (String) data.get("badgeText");

            mBadge.setText(badgeLabel);

            mBadge.setVisibility(View.VISIBLE);
        }
        else
            mBadge.setVisibility(View.GONE);
    }

    /**
     * Reads the toggle's current checked state. Checked tracks an add event and adds the article
     * to favourites; unchecked tracks a remove event and removes it.
     */
    private void favouriteArticle(HashMap<String, Object> data) {
        if (mFavourite.isChecked()) {
            RenderableHelper.trackArticleEvent(data, "Add to Favorites button Tapped");
            Library.getFavouriteManager().addArticle(data);
        }
        else {
            RenderableHelper.trackArticleEvent(data, "Remove from Favorites button Tapped");
            Library.getFavouriteManager().removeArticle(data);
        }
    }

    public RenderableCellGridVideo(Context context) {
        super(context);
    }

    public RenderableCellGridVideo(Context context, AttributeSet attrs) {
        super(context, attrs);

        _init();
    }

    public RenderableCellGridVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _init();
    }

    private void _init() {

    }
}
