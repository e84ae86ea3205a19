/*
 * A FrameLayout that shows the download state of one article. It shows the download button, the
 * done icon, the delete icon, the progress layout or the pending spinner, chosen from the article
 * map's state. setContent picks the article map and refreshes with restartDownload true. Three
 * EventBus handlers run on the main thread and refresh with false, so the delete icon can only
 * come up through setContent. The download and delete icons forward clicks to Library.handleClick
 * with the current article map. The view registers with EventBus in _init and on attach, and
 * unregisters on detach; the remaining setters hand layout attributes to ViewAttributes.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.download.FileDownloadingProgressEvent;
import com.quaravex.nitro.event.ArticleStateUpdateEvent;
import com.quaravex.nitro.managers.DataManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.Utils;
import app.renderutil.ViewAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DynamicVideoAction extends FrameLayout implements DynamicView {

    /**
     * Child views looked up by id in _init; showView switches them as siblings inside the inflated
     * ConstraintLayout.
     */
    AppCompatImageView mDownloadDoneImageView;
    AppCompatImageView mDownloadImageView;
    ProgressBar mDownloadProgress;
    TextView mDownloadPercentText;
    ConstraintLayout mDownloadProgressLayout;
    AppCompatImageView mDeleteImageView;
    ProgressBar mDownloadPendingProgress;
    /**
     * The article being shown, set by setContent or replaced by a matching event; null until
     * setContent gets a HashMap, and every event handler skips work while it is null.
     */
    private HashMap<String, Object> mArticleMap;
    /**
     * Read once in _init; when true, a DOWNLOADED article shows the done icon only if the current
     * user's uuid is in the stored article's uuid list.
     */
    private boolean mSupportMultipleUsers = false;
    /**
     * mArticleMap is read when the click happens, so the handler gets the latest map, which may
     * have been replaced by an event since setContent.
     */
    private OnClickListener mActionButtonOnClickListener = view -> {
        Library.handleClick(getContext(), "videoActionButton", DynamicVideoAction.this, mArticleMap);
    };

    private OnClickListener mDeleteButtonOnClickListener = view -> {
        Library.handleClick(getContext(), "showDeletePopup", DynamicVideoAction.this, mArticleMap);
    };

    /**
     * Every constructor calls _init after super, so the layout is inflated and the listeners wired
     * however the view is created.
     */
    public DynamicVideoAction(Context context) {
        super(context);
        _init(context);

    }

    public DynamicVideoAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context);

    }

    public DynamicVideoAction(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init(context);
    }

    public DynamicVideoAction(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _init(context);
    }

    private void _init(Context context) {

        Utils.registerEventBus(this);
        // attachToRoot is true, so the layout's root becomes child 0 of this FrameLayout, which
        // showView casts to ConstraintLayout.
        LayoutInflater.from(context).inflate(R.layout.video_action_view, this, true);
        mSupportMultipleUsers = Utils.getBooleanResource("supportMultipleUsers", false);
        mDownloadImageView = findViewById(R.id.download_icon);
        mDownloadDoneImageView = findViewById(R.id.download_done_icon);
        mDeleteImageView = findViewById(R.id.delete_icon);
        mDownloadProgressLayout = findViewById(R.id.download_progress_layout);
        mDownloadProgress = findViewById(R.id.download_progress);
        mDownloadPendingProgress = findViewById(R.id.download_pending_progress);
        mDownloadPercentText = findViewById(R.id.download_percent_text);
        // Only the download and delete icons get listeners; the done icon and the progress views
        // don't react to clicks.
        mDownloadImageView.setOnClickListener(mActionButtonOnClickListener);
        mDeleteImageView.setOnClickListener(mDeleteButtonOnClickListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach, because onDetachedFromWindow unregisters; the call in
        // _init covers the time before the first attach.
        Utils.registerEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before super, so no event handler touches the views once they are off the
        // window.
        Utils.unregisterEventBus(this);
        super.onDetachedFromWindow();
    }


    /**
     * Accepts a wrapper map that holds the article under "article", or the article map itself; for
     * example {article: {id: 5}} and {id: 5} both store {id: 5}. A value that is not a HashMap,
     * null included, is only logged and leaves the previous article and view unchanged.
     */
    @Override
    public void setContent(Object content) {
        if (content instanceof HashMap) {
            HashMap map = (HashMap) content;
            if (map.containsKey("article")) {
                mArticleMap = (HashMap) map.get("article");
            } else {
                mArticleMap = map;
            }
            // true lets shouldShowDeleteIcon show the delete icon; the event-driven refreshes pass
            // false.
            updateView(true);
        } else {
            NitroLogger.logDebug(String.format("%s %s %s", getClass(), " content ", content == null ? "" : content.toString()));
        }
    }

    /**
     * Looks up the stored article by id and reads its uuid value as a comma-separated list. For a
     * uuid of "a,b" and a current user "b" it returns true. Matching is exact, so a space after a
     * comma stops a match.
     */
    private boolean isVideoDownloadedForCurrentUser() {
        Map<String, Object> articleMap = DataManager.getInstance().getArticleById(String.valueOf(mArticleMap.get("id")));
        String[] list = String.valueOf(articleMap.get("uuid")).split(",");
        String currentUserUUID = NitroApplication.getInstance().getSettingsManager().userUuid.get();
        return Arrays.asList(list).contains(currentUserUUID);
    }

    /**
     * Shows the delete icon and returns true only when the showDeleteIcon resource (default true)
     * is on, restartDownload is true and localProvider is "downloads". On true, callers return at
     * once so no other child replaces it. Otherwise nothing changes.
     */
    private boolean shouldShowDeleteIcon(boolean restartDownload) {
        if (Utils.getBooleanResource("showDeleteIcon", true) && restartDownload &&
                mArticleMap.containsKey("localProvider") && mArticleMap.get("localProvider").equals("downloads")) {
            showView(mDeleteImageView);
            return true;
        }
        return false;
    }

    // Shows only the given child of the action layout and hides the others
    private void showView(View view) {
        // A null view or a missing layout child leaves every visibility as it was.
        if(view == null) return;
        ConstraintLayout actionLayout = (ConstraintLayout) getChildAt(0);
        if(actionLayout == null) return;
        for (int i = 0; i < actionLayout.getChildCount(); i++) {
            if (view.equals(actionLayout.getChildAt(i))) {
                view.setVisibility(VISIBLE);
            } else {
                actionLayout.getChildAt(i).setVisibility(GONE);
            }
        }
        // Also makes the whole view visible again, undoing a GONE set by the drmTTM check in
        // updateView.
        setVisibility(VISIBLE);
    }

    /**
     * States are tested in the order PURCHASED, DOWNLOADED, DOWNLOADING through
     * ArticleState.checkCurrentState, so the first match wins. A state that matches none leaves
     * every visibility as it was.
     */
    private void updateView(boolean restartDownload) {

        // Requires an Integer under "articleState"; a missing value fails when it is unboxed.
        int articleState = ((Integer) mArticleMap.get("articleState")).intValue();

        // With checkArticlesDrmTTM on (default true), an article without a drmTTM key hides the
        // whole view and skips all state handling.
        if (Utils.getBooleanResource("checkArticlesDrmTTM", true) && !mArticleMap.containsKey("drmTTM")) {
            setVisibility(GONE);
            return;
        }

        if (ArticleState.checkCurrentState(articleState, ArticleState.PURCHASED)) {
            if (shouldShowDeleteIcon(restartDownload)) return;
            showView(mDownloadImageView);
        } else if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADED)) {
            if (shouldShowDeleteIcon(restartDownload)) return;
            // In multi-user mode a download by another user counts as not downloaded, so the
            // download button is offered again.
            if (mSupportMultipleUsers) {
                boolean isDownloadedForCurrentUser = isVideoDownloadedForCurrentUser();
                if (!isDownloadedForCurrentUser) {
                    showView(mDownloadImageView);
                } else {
                    showView(mDownloadDoneImageView);
                }
            } else {
                showView(mDownloadDoneImageView);
            }

        } else if (ArticleState.checkCurrentState(articleState, ArticleState.DOWNLOADING)) {
            // The bar and label are reset to 0 first, so a percentage left from an earlier article
            // never shows; 0 renders as "0 %".
            mDownloadProgress.setProgress(0);
            mDownloadPercentText.setText(String.format("%d %%", 0));
            showView(mDownloadProgressLayout);
            // The pending spinner replaces the progress layout that was just shown, because
            // showView keeps only one child visible.
            if (ArticleState.checkCurrentState(articleState, ArticleState.PENDING)) {
                showView(mDownloadPendingProgress);
            } else if (ArticleState.checkCurrentState(articleState, ArticleState.FAILED)) {
                if (shouldShowDeleteIcon(restartDownload)) return;
                showView(mDownloadImageView);
            } else {
                // Restores the progress that DataManager holds for the article, which
                // onDownloadProgressUpdated stores; a value of -1 or lower leaves the bar at 0.
                int downloadProgress = DataManager.getInstance().getArticleDownloadProgress(mArticleMap);
                if (downloadProgress > -1) {
                    mDownloadProgress.setProgress(downloadProgress);
                    mDownloadPercentText.setText(String.format("%d %%", downloadProgress));
                }
            }
        }
    }


    /**
     * Acts only on "download_added" events whose extra data is an article with the same id. The
     * ids are compared as strings, so 5 and "5" match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleAddedToDownloads(NitroEvent event) {
        if ("download_added".equals(event.getEventType())) {
            HashMap articleMap = (HashMap) event.getExtraData();
            if (mArticleMap != null && String.valueOf(mArticleMap.get("id")).equals(String.valueOf(articleMap.get("id")))) {
                mArticleMap = articleMap;
                updateView(false);
            }
        }
    }

    /**
     * Takes the event's map as the new article and redraws it; the ids are compared as strings, as
     * in onArticleAddedToDownloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticleStateUpdated(ArticleStateUpdateEvent event) {
        if (mArticleMap != null && event != null &&
                String.valueOf(mArticleMap.get("id")).equals(String.valueOf(event.getArticleMap().get("id")))) {
            mArticleMap = event.getArticleMap();
            updateView(false);
        }
    }

    /**
     * Parses both ids as Long, so the stored id must be a String of digits. With id "42" and an
     * event for article 42 at 37, the bar shows 37, the label "37%", and 37 is stored for
     * updateView to restore. Visibility is not changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadProgressUpdated(FileDownloadingProgressEvent event) {
        if (mArticleMap != null && mArticleMap.containsKey("id") &&
                event != null && ((Long.valueOf((String) mArticleMap.get("id")).equals(Long.valueOf(event.getArticleId()))))) {

            mDownloadProgress.setProgress(event.getProgress());
            mDownloadPercentText.setText(String.format("%d%%", event.getProgress()));
            DataManager.getInstance().storeArticleDownloadProgress(mArticleMap, event.getProgress());

        }
    }

    /**
     * Only the download icon, the progress bar and the percent text follow the enabled state; the
     * delete and done icons keep their own.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDownloadImageView.setEnabled(enabled);
        mDownloadProgress.setEnabled(enabled);
        mDownloadPercentText.setEnabled(enabled);
    }

    @Override
    public String getTranslatedStringById(int id) {
        // Same delegation as the DynamicView default, with this view as the argument.
        return DynamicViewHelper.translateStringById(this, id);
    }

    @Override
    public void setAnimateLayoutChanges(String animateLayoutChanges) {
        // The setters from here on each forward one attribute to ViewAttributes with this view as
        // the target, and add no logic of their own.
        ViewAttributes.setLayoutTransition(this, animateLayoutChanges);
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        ViewAttributes.setBackgroundColor(this, backgroundColor);
    }

    @Override
    public void setBackgroundResourceName(String backgroundResourceName) {
        ViewAttributes.setBackgroundDrawable(this, backgroundResourceName);
    }

    @Override
    public void setCollapseMode(String collapseMode) {
        ViewAttributes.setCollapseMode(this, collapseMode);
    }

    @Override
    public void setCoordinatorBehavior(String coordinatorBehavior) {
        ViewAttributes.setBehavior(this, coordinatorBehavior);
    }

    @Override
    public void setDimenHeight(String dimenHeight) {
        ViewAttributes.setHeightDimen(this, dimenHeight);
    }

    @Override
    public void setDimenPaddingEnd(String dimenPaddingEnd) {
        ViewAttributes.setPaddingEndDimen(this, dimenPaddingEnd);
    }

    @Override
    public void setDimenPaddingStart(String dimenPaddingStart) {
        ViewAttributes.setPaddingStartDimen(this, dimenPaddingStart);
    }

    @Override
    public void setDimenWidth(String dimenWidth) {
        ViewAttributes.setWidthDimen(this, dimenWidth);
    }

    @Override
    public void setElevation(String elevation) {
        ViewAttributes.setElevation(this, elevation);
    }

    @Override
    public void setGradientBackground(String gradientBackground) {
        ViewAttributes.setGradientBackground(this, gradientBackground);
    }

    @Override
    public void setHeight(String height) {
        ViewAttributes.setHeight(this, height);
    }

    @Override
    public void setMarginBottom(String marginBottom) {
        ViewAttributes.setMarginBottom(this, marginBottom);
    }

    @Override
    public void setMarginLeft(String marginLeft) {
        // Left and right margins are applied as start and end margins, so they swap places in
        // right-to-left layouts.
        ViewAttributes.setMarginStart(this, marginLeft);
    }

    @Override
    public void setMarginRight(String marginRight) {
        ViewAttributes.setMarginEnd(this, marginRight);
    }

    @Override
    public void setMarginTop(String marginTop) {
        ViewAttributes.setMarginTop(this, marginTop);
    }

    /**
     * The int and String overloads call different ViewAttributes helpers, so a pixel int and a
     * resource or text value may resolve differently.
     */
    @Override
    public void setPadding(int padding) {
        ViewAttributes.setPaddingAll(this, padding);
    }

    @Override
    public void setPadding(String padding) {
        ViewAttributes.setPadding(this, padding);
    }

    @Override
    public void setPaddingBottom(int paddingBottom) {
        ViewAttributes.setPaddingBottom(this, paddingBottom);
    }

    @Override
    public void setPaddingBottom(String paddingBottom) {
        ViewAttributes.setPaddingBottom(this, paddingBottom);
    }

    @Override
    public void setPaddingLeft(int paddingLeft) {
        // The int form of left padding goes to the start-padding helper, while the String form
        // calls setPaddingLeft.
        ViewAttributes.setPaddingStart(this, paddingLeft);
    }

    @Override
    public void setPaddingLeft(String paddingLeft) {
        ViewAttributes.setPaddingLeft(this, paddingLeft);
    }

    @Override
    public void setPaddingRight(int paddingRight) {
        // Likewise, the int form of right padding maps to end padding, and the String form keeps
        // right.
        ViewAttributes.setPaddingEnd(this, paddingRight);
    }

    @Override
    public void setPaddingRight(String paddingRight) {
        ViewAttributes.setPaddingRight(this, paddingRight);
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        ViewAttributes.setPaddingTop(this, paddingTop);
    }

    @Override
    public void setPaddingTop(String paddingTop) {
        ViewAttributes.setPaddingTop(this, paddingTop);
    }

    @Override
    public void setScrollFlags(String scrollFlags) {
        ViewAttributes.setScrollFlags(this, scrollFlags);
    }

    @Override
    public void setWidth(String width) {
        // Takes a String width; setDimenWidth goes through the separate dimen helper instead.
        ViewAttributes.setWidth(this, width);
    }
}
