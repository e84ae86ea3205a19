/*
 * A form cell with two edit texts, a positive button and a link. setData fills each of these from
 * the data map and wires the button and link to "action" URIs. It also lets the keyboard's search,
 * done or enter key trigger the positive button's action, and it schedules the first focus. Before
 * an action runs, the trimmed texts of both fields go into the data map under topText and
 * bottomText, and the map is passed to Library.handleClick. Each direct child gets a focus
 * listener that gives focus back to a view if that view loses it within 300 ms of taking it.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RenderableCellEditTexts extends RenderableCellConstraintLayout {

    public static final String TOP_EDIT_TEXT = "topEditText";
    public static final String BOTTOM_EDIT_TEXT = "bottomEditText";
    public static final String POSITIVE_BUTTON_TITLE = "positiveButtonTitle";
    public static final String POSITIVE_BUTTON_CLICK_URL = "positiveButtonClickUrl";

    public static final String LINK_TEXT = "linkText";
    public static final String LINK_BUTTON_CLICK_URL = "linkButtonClickUrl";

    public static final String TOP_TEXT = "topText";
    public static final String BOTTOM_TEXT = "bottomText";

    /**
     * Used both as the window, in milliseconds, for giving focus back and as the delay before the
     * first focus request.
     */
    private static final int FOCUS_THRESHOLD = 300;
    private DynamicEditText mBottomEditText;
    private DynamicEditText mTopEditText;
    private DynamicButton mPositiveButton;

    private DynamicTextView mLinkTextView;
    /**
     * mFocusTime and mFocusTargetRef record when and which child last took focus outside the
     * window. The weak reference does not keep that view alive.
     */
    private long mFocusTime = 0;
    private WeakReference<View> mFocusTargetRef = null;

    public RenderableCellEditTexts(Context context) {
        super(context);
    }

    public RenderableCellEditTexts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellEditTexts(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void _init() {}

    private Uri getUri(HashMap<String, Object> data, String key) {
        if (data.containsKey(key)) {
            return Uri.parse(String.valueOf(data.get(key)));
        }
        return null;
    }

    private void handleOnClickListener(HashMap<String, Object> data, View view, Uri uri) {
        if (mTopEditText.getText() != null) {
            // Writes into the caller's map, so the entered texts stay in data after the click.
            data.put(TOP_TEXT, mTopEditText.getText().toString().trim());
        }

        if (mBottomEditText.getText() != null) {
            data.put(BOTTOM_TEXT, mBottomEditText.getText().toString().trim());
        }

        Library.handleClick(getContext(), uri.getHost(), view, data);
    }

    private void setClickAction(final HashMap<String, Object> data, String key, View view) {
        final Uri uri = getUri(data, key);
        if (uri == null) {
            return;
        }
        // Only URIs with the "action" scheme get a click handler
        if ("action".equals(uri.getScheme())) {
            view.setOnClickListener(v -> handleOnClickListener(data, view, uri));
        }
    }

    private void setDynamicViewContent(HashMap<String, Object> data, String key, DynamicView dynamicView) {
        if (data.containsKey(key)) {
            // An absent key leaves the view's current content in place.
            dynamicView.setContent(data.get(key));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mFocusTargetRef != null) {
            // After this, the reference returns null, so the focus listener no longer matches any
            // view as the target.
            mFocusTargetRef.clear();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTopEditText = (DynamicEditText) findViewById(R.id.topEditText);
        mBottomEditText = (DynamicEditText) findViewById(R.id.bottomEditText);
        mLinkTextView = (DynamicTextView) findViewById(R.id.linkTextView);
        mPositiveButton = (DynamicButton) findViewById(R.id.button_positive);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        super.setData(data);
        setDynamicViewContent(data, POSITIVE_BUTTON_TITLE, mPositiveButton);
        setDynamicViewContent(data, LINK_TEXT, mLinkTextView);
        setDynamicViewContent(data, TOP_EDIT_TEXT, mTopEditText);
        setDynamicViewContent(data, BOTTOM_EDIT_TEXT, mBottomEditText);

        setClickAction(data, POSITIVE_BUTTON_CLICK_URL, mPositiveButton);
        setClickAction(data, LINK_BUTTON_CLICK_URL, mLinkTextView);

        mBottomEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Search, done and an enter key-down all count as submitting. The listener returns
            // true for them even when there is no positive URI, so the event is consumed either
            // way.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH ||  // soft keyboard
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                final Uri uri = getUri(data, POSITIVE_BUTTON_CLICK_URL);
                if (uri != null) {
                    // Uses the positive button's URI whatever its scheme, while setClickAction
                    // wires only "action" URIs.
                    handleOnClickListener(data, mPositiveButton, uri);
                }
                return true;
            }
            return false;
        });

        DynamicEditText defaultFocusEditText = null;
        // Only direct children get the focus listener and count as default-focus candidates; views
        // nested deeper are not included.
        for (int i = 0; i < getChildCount(); i++) {
            final int current = i;
            View child = getChildAt(current);
            child.setOnFocusChangeListener((v, hasFocus) -> {
                long time = System.currentTimeMillis();
                long diff = time - mFocusTime;
                // Example: a child gains focus at 1000 ms with the last record at 0, so diff 1000
                // > 300 and it becomes the target. It loses focus at 1100 ms (diff 100), so the
                // else branch posts a requestFocus back to it. A child gaining focus at 1500 ms
                // (diff 500) becomes the new target.
                if (hasFocus && diff > FOCUS_THRESHOLD) {
                    mFocusTime = time;
                    mFocusTargetRef = new WeakReference<>(v);
                } else if (diff <= FOCUS_THRESHOLD && v == mFocusTargetRef.get()) {
                    if (mFocusTargetRef != null) {
                        mFocusTargetRef.get().post(() -> v.requestFocus());
                    }
                }
            });
            // The first visible DynamicEditText in child order becomes the default-focus
            // candidate.
            if (getChildAt(i).getVisibility() == View.VISIBLE && getChildAt(i) instanceof DynamicEditText) {
                if (defaultFocusEditText == null) {
                    defaultFocusEditText = ((DynamicEditText) getChildAt(i));
                }
            }
        }

        if (defaultFocusEditText != null) {
            // After 300 ms, this layout (not the chosen edit text) requests focus, and the
            // keyboard is shown for the view that took it.
            defaultFocusEditText.postDelayed(() -> {
                requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(findFocus(), InputMethodManager.SHOW_IMPLICIT);
                }
            }, FOCUS_THRESHOLD);
        }
    }
}
