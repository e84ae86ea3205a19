/*
 * Binds a video recommendation card with a thumbnail, a title, and either an episode count or a
 * duration, and makes the whole cell open the item's clickUrl. onFinishInflate finds the child
 * views and rounds every thumbnail corner, so it must run before setData.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quaravex.nitro.ArticleHelper;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.PlayerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import com.facebook.drawee.generic.RoundingParams;

public class RenderableCellGridVideoDetails extends RenderableCellConstraintLayout {

    DynamicImageView mThumbnail;

    DynamicTextView mVideoDurationTextView;
    DynamicTextView mVideoTitleTextView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mThumbnail = findViewById(R.id.videoThumbnail);
        mVideoDurationTextView = findViewById(R.id.videoDurationTextView);
        mVideoTitleTextView = findViewById(R.id.videoTitleTextView);

        // The integer resource is treated as a dp value and converted to pixels, and that radius
        // is applied to all four corners.
        RoundingParams cornersRadius = RoundingParams.fromCornersRadius(Utils.dpToPx(getContext().getResources().getInteger(R.integer.video_recommendations_card_radius)));
        mThumbnail.getHierarchy().setRoundingParams(cornersRadius);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);

        // BANNER is tried first, then SCREENSHOT, and the first non-null URL is used. If neither
        // exists, null is passed on.
        String[] artworkTypes = new String[] {"BANNER", "SCREENSHOT"};
        String artworkUrl = null;
        for (int i = 0; i < artworkTypes.length; i++) {
            artworkUrl = ArticleHelper.getArtworkUrl(data, artworkTypes[i], 1.7f, 2.1f, 768);
            if (artworkUrl != null) {
                break;
            }
        }
        mThumbnail.setContent(artworkUrl);

        // Both conditions must hold. A collection without entryCount falls through to the duration
        // branch when a duration is present.
        if (PlayerManager.ContentType.VIDEOCOLLECTION.name().equals(data.get("contentType")) && data.containsKey("entryCount")) {
            String plural = getResources().getQuantityString(R.plurals.episodes_number_label, Integer.valueOf((String) data.get("entryCount")));

            String singleLabel = NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(plural);
            String actualText = String.format(singleLabel, String.valueOf(data.get("entryCount")));

            mVideoDurationTextView.setContent(actualText);
        } else if (data.containsKey("duration")) {
            mVideoDurationTextView.setContent(Utils.formatDuration(Long.valueOf(String.valueOf(data.get("duration")))));
            // For full-length videos the formatted duration is still set, but the view is hidden.
            if (PlayerManager.ContentType.FULL_LENGTH_VIDEO.name().equals(data.get("contentType"))) {
                mVideoDurationTextView.setVisibility(View.GONE);
            }
        }

        // String.valueOf turns a missing title into the text "null".
        mVideoTitleTextView.setContent(String.valueOf(data.get("title")));

        // Each call replaces the previous listener, which captures this call's map. A tap does
        // nothing when that map has no clickUrl.
        setOnClickListener((v) -> {
            if (data.containsKey("clickUrl"))
                Library.handleClick(getContext(), RenderableCellGridVideoDetails.this, "clickUrl", data);
        });
    }

    public RenderableCellGridVideoDetails(Context context) {
        super(context);
    }

    public RenderableCellGridVideoDetails(Context context, AttributeSet attrs) {
        super(context, attrs);

        _init();
    }

    public RenderableCellGridVideoDetails(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        _init();
    }

    private void _init() {

    }
}
