/*
 * Shows a sequence of tutorial steps as a dialog, where each step is a HashMap keyed by
 * TutorialConfig names. Each step places an image centered at given coordinates and shows a
 * tooltip anchored to it. newInstance stores the list in the arguments, and onCreate reads it
 * back. onCreateDialog inflates the layout and wires the buttons, and onActivityCreated shows the
 * page at mCurrentTutorialPagePosition. Each page replaces the previous anchor and tooltip,
 * updates which navigation buttons are visible, publishes an analytics event with the page index,
 * and marks the elements as displayed through TutorialManager.
 */
package com.quaravex.nitro.tutorial;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.quaravex.nitro.LifecycleReportingDialog;
import com.quaravex.nitro.R;
import com.quaravex.nitro.analytics.AnalyticsExtensionsKt;
import com.quaravex.nitro.managers.LocalizationManager;

import java.util.ArrayList;
import java.util.HashMap;

import io.tooltip.Tooltip;
import io.tooltip.TooltipUtils;

public class TutorialDialogFragment extends DialogFragment {

    /**
     * Arguments key under which the element list is stored as a Serializable.
     */
    public static final String PARAM_TUTORIAL_ELEMENTS = "tutorialElements";

    /**
     * Null when the fragment was created without elements; most methods then return early.
     */
    private ArrayList<HashMap<String, Object>> mTutorialsElements;
    private Tooltip mTooltip;
    /**
     * Zero-based index of the page on screen, changed only by the previous and next buttons. It is
     * not written to saved state, so a recreated fragment starts again at page 0.
     */
    private int mCurrentTutorialPagePosition = 0;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private ImageButton mCloseButton;
    private RelativeLayout mTutorialContentView;
    /**
     * The anchor image currently in mTutorialContentView, kept so the next page can remove it.
     */
    private View mBubbleAnchorView;

    private void closeTutorial() {
        getDialog().dismiss();
    }

    public static TutorialDialogFragment newInstance(ArrayList<HashMap<String, Object>> tutorialElements) {
        TutorialDialogFragment tutorialDialogFragment = new TutorialDialogFragment();

        Bundle bundle = new Bundle();
        if (tutorialElements != null) {
            // When the list is null, the key is left out, so onCreate reads null and no page is
            // ever shown.
            bundle.putSerializable(PARAM_TUTORIAL_ELEMENTS, tutorialElements);
        }
        tutorialDialogFragment.setArguments(bundle);
        return tutorialDialogFragment;
    }

    private void showTutorial(int currentTutorialPagePosition) {
        if (mTutorialsElements == null) return;
        // The index is not range-checked here. The buttons are only visible where a neighboring
        // page exists.
        showTutorial(mTutorialsElements.get(currentTutorialPagePosition));
        AnalyticsExtensionsKt.publish(AnalyticsExtensionsKt.getPublicationsProvider().getTutorialScreenNumberEvent(currentTutorialPagePosition));
    }

    private void showTutorialButtonsIndicators(boolean showPreviousButton, boolean showNextButton) {
        // Both arrows are hidden first, so only the requested ones end up visible; close is always
        // shown.
        mCloseButton.setVisibility(View.VISIBLE);
        mPreviousButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);

        if (showPreviousButton) mPreviousButton.setVisibility(View.VISIBLE);
        if (showNextButton) mNextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Updates all tutorials elements to be marked as displayed
     */
    private void updateTutorialDisplayStatus() {
        // Marks every element, not only the current one, each time any page is shown.
        if (mTutorialsElements == null || mTutorialsElements.isEmpty()) return;

        for (HashMap<String, Object> stringObjectHashMap : mTutorialsElements) {
            // The VIEW_TAG value serves as the tutorial id and is cast to String.
            TutorialManager.getInstance().saveTutorialIdIsDisplayed((String) stringObjectHashMap.get(TutorialConfig.VIEW_TAG));
        }
    }

    /**
     * Positions a new image so that its center lands at (x, y). For example, a 40x20 drawable at
     * x=100, y=50 gets a start margin of 80 and a top margin of 40.
     */
    public View getBubbleAnchorView(int x, int y, String imageResource) {
        Drawable imageResourceDrawable = ContextCompat.getDrawable(getActivity(), TutorialManager.getDrawableResourceIdByStringName(getActivity(), imageResource));

        // Removes the previous page's anchor and dismisses its tooltip, so only one pair is on
        // screen at a time.
        if (mBubbleAnchorView != null) {
            mTutorialContentView.removeView(mBubbleAnchorView);

            if (mTooltip != null) {
                mTooltip.dismiss();
            }
        }

        ImageView anchorView = new ImageView(getActivity());

        anchorView.setImageDrawable(imageResourceDrawable);
        anchorView.setBackgroundColor(Color.TRANSPARENT);
        anchorView.setAdjustViewBounds(true);
        anchorView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams anchorViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        anchorViewLayoutParams.setMarginStart(x - imageResourceDrawable.getIntrinsicWidth() / 2);
        anchorViewLayoutParams.topMargin = y - imageResourceDrawable.getIntrinsicHeight() / 2;

        anchorView.setLayoutParams(anchorViewLayoutParams);

        mBubbleAnchorView = anchorView;

        return mBubbleAnchorView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first page is shown here because showTutorial needs getActivity() and the views made
        // in onCreateDialog.
        showTutorial(mCurrentTutorialPagePosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Unchecked cast; the stored value must be the ArrayList that newInstance put in.
            mTutorialsElements = (ArrayList<HashMap<String, Object>>) getArguments().getSerializable(PARAM_TUTORIAL_ELEMENTS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View tutorialView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tutorials, null, false);

        mPreviousButton = (ImageButton) tutorialView.findViewById(R.id.tutorial_previous_button);
        // The listener is always attached; decrementing below 0 is avoided only because the button
        // is hidden on page 0.
        mPreviousButton.setOnClickListener(view -> {
            mCurrentTutorialPagePosition--;
            showTutorial(mCurrentTutorialPagePosition);
        });

        mCloseButton = (ImageButton) tutorialView.findViewById(R.id.tutorial_close_button);
        mCloseButton.setOnClickListener(view -> closeTutorial());

        mNextButton = (ImageButton) tutorialView.findViewById(R.id.tutorial_next_button);
        // The next listener is attached only if a second page exists at creation time. With one
        // page, the button has no listener and stays hidden.
        if (mTutorialsElements != null && mCurrentTutorialPagePosition + 1 < mTutorialsElements.size()) {
            mNextButton.setOnClickListener(view -> {
                mCurrentTutorialPagePosition++;
                showTutorial(mCurrentTutorialPagePosition);
            });
        }

        mTutorialContentView = (RelativeLayout) tutorialView.findViewById(R.id.tutorial_content);

        Dialog dialog = new LifecycleReportingDialog(getActivity(), R.style.tutorial_dialog) {
            @Override
            public void onBackPressed() {
                closeTutorial();
            }
        };

        tutorialView.setFocusable(true);
        dialog.setContentView(tutorialView);

        return dialog;
    }

    public void setUpTutorialPageIndicators(int tutorialPagePosition) {
        // With 3 elements, page 0 shows only next, page 2 shows only previous, and page 1 shows
        // both. A single element, or an index that is out of range, shows only close.
        if (mTutorialsElements.size() > 1 && tutorialPagePosition < mTutorialsElements.size()) {
            if (tutorialPagePosition == 0) {
                showTutorialButtonsIndicators(false, true);
            } else if (tutorialPagePosition == mTutorialsElements.size() - 1) {
                showTutorialButtonsIndicators(true, false);
            } else {
                showTutorialButtonsIndicators(true, true);
            }
        } else {
            showTutorialButtonsIndicators(false, false);
        }
    }

    public void showTutorial(HashMap<String, Object> tutorialElement) {

        if (mTutorialsElements == null) return;

        setUpTutorialPageIndicators(mCurrentTutorialPagePosition);

        // X and Y must be stored as Integer; a missing key fails on unboxing.
        int xPosition = (Integer) tutorialElement.get(TutorialConfig.X_POSITION);
        int yPosition = (Integer) tutorialElement.get(TutorialConfig.Y_POSITION);
        View anchorView = getBubbleAnchorView(xPosition, yPosition, (String) tutorialElement.get(TutorialConfig.IMAGE_RESOURCE));

        // The anchor must be attached before the tooltip is built, because the tooltip anchors to
        // this view.
        mTutorialContentView.addView(anchorView);

        String tutorialText;
        // With EXTRA_PARAM present, the localized string acts as a format pattern and the extra
        // value fills its placeholder.
        if (tutorialElement.containsKey(TutorialConfig.EXTRA_PARAM)) {
            tutorialText = String.format(LocalizationManager.getInstance().getTranslatedStringById(TutorialManager.getStringResourceByName(getActivity(), (String) tutorialElement.get(TutorialConfig.TEXT_RESOURCE))), tutorialElement.get(TutorialConfig.EXTRA_PARAM));
        } else {
            tutorialText = LocalizationManager.getInstance().getTranslatedStringById(TutorialManager.getStringResourceByName(getActivity(), (String) tutorialElement.get(TutorialConfig.TEXT_RESOURCE)));
        }

        // Gravity is parsed from its string form, so it may be stored either as an Integer or as a
        // String.
        mTooltip = new Tooltip.Builder(getActivity())
                .anchorView(mBubbleAnchorView)
                .text(tutorialText)
                .gravity(Integer.parseInt(String.valueOf(tutorialElement.get(TutorialConfig.GRAVITY))))
                .textColor(ContextCompat.getColor(getActivity(), com.quaravex.nitro.R.color.tutorial_bubbleTip_textColor))
                .backgroundColor(ContextCompat.getColor(getActivity(), com.quaravex.nitro.R.color.tutorial_bubbleTip_background))
                .arrowColor(ContextCompat.getColor(getActivity(), com.quaravex.nitro.R.color.tutorial_bubbleTip_background))
                .arrowWidth((int) TooltipUtils.pxFromDp(10.0F))
                .arrowHeight((int) TooltipUtils.pxFromDp(5.0F))
                .dismissOnOutsideTouch(false)
                .dismissOnInsideTouch(false)
                .maxWidth(com.quaravex.nitro.R.dimen.tutorial_bubbleTip_maxWidth)
                .build();

        mTooltip.show();

        // Runs after the tooltip is shown, so the elements are marked as displayed on every page
        // change.
        updateTutorialDisplayStatus();
    }
}
