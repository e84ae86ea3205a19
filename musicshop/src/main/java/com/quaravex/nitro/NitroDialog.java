/*
 * Builds a configurable alert dialog whose child views come from a layout passed to setView: a
 * title, HTML web views for the header, message, body and footer, an image, an optional voucher
 * input, a list of footer rows with checkbox, switch and warning, and buttons laid out
 * horizontally or vertically. setView must run before the other setters, because it binds every
 * child view field and enables JavaScript on the web views. Clicks reach handleClick from the
 * native positive button, from custom buttons through onClick(View), and from page scripts through
 * the _JsObject bridge into onWebViewClick; each path ends at the NitroDialogDelegate. While the
 * dialog is started it listens on EventBus for list-button actions and a
 * "could_not_execute_action" event. On dismiss it passes the button type, popup key and optional
 * data to the application manager.
 */
package com.quaravex.nitro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.quaravex.nitro.event.DialogListButtonClickedEvent;
import com.quaravex.nitro.managers.ApplicationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.templates.DynamicImageView;
import com.quaravex.nitro.templates.DynamicSwitch;
import com.quaravex.nitro.templates.DynamicViewContainer;
import com.quaravex.nitro.templates.RenderableRecyclerView;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.Utils;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


/**
 * Implements both click listener types so the AlertDialog's own buttons and the custom buttons of
 * the vertical layout can funnel into the same handleClick logic.
 */
public class NitroDialog extends LifecycleReportingAlertDialog implements DialogInterface.OnClickListener,
        View.OnClickListener {
    /**
     * Keys read from each footer HashMap given to setFooters; FOOTER_IS_CHECKED is also written
     * back into that map whenever the user toggles a checkbox or switch in a row.
     */
    public static final String FOOTER_CONTENT_TYPE = "type";
    public static final String FOOTER_PROPERTY = "settingKey";
    public static final String FOOTER_IS_CHECKED = "isChecked";
    public static final String FOOTER_TEXT = "text";
    public static final String FOOTER_PACKAGE_NAME = "packageName";
    /**
     * Negative like the DialogInterface button ids (-1, -2, -3) but outside that range, so a
     * delegate can tell a link tap from a real button in the same buttonId argument.
     */
    public static final int BUTTON_LINK = -100;
    // button clicked when we don't know what button was clicked(on js side)
    public static final int BUTTON_UNKNOWN = -101;
    /**
     * Stored in the footer map to remember whether the warning icon and text are on screen, so
     * showWarning does not replay its animation for a warning already visible.
     */
    public static final String FOOTER_WARNING_SHOWN = "warningShown";
    public static final String FOOTER_SHOW_WARNING = "showWarning";
    private static final String FOOTER_CLICK_URL = "clickUrl";
    private static final String FOOTER_SHOW_CHECKBOX = "showCheckbox";
    private static final String FOOTER_WARNING = "warning";
    /**
     * Exact lowercase value that ButtonOrientation.getOrientation maps to HORIZONTAL.
     */
    private static final String HORIZONTAL_ORIENTATION = "horizontal";
    private static final String FOOTER_SHOW_TOGGLE_SWITCH = "showToggleSwitch";
    /**
     * Read when a web view gets its settings, in setView and when a footer row holder is created,
     * so changing it later does not affect web views that are already set up.
     */
    private Boolean mJavaScriptEnabled = false;
    /**
     * Gate for clicks coming from page scripts; onWebViewClick clears it, and it turns true again
     * one second after the delegate runs the supplied callback.
     */
    private boolean mPerformClick = true;
    private boolean isVoucher = false;
    private TextView mTextViewTitle;
    private LinearLayout mHeaderSection;
    private SimpleDraweeView mImageView;
    private DialogWebView mBodyWebView;
    /**
     * Explicit image size in pixels taken from setImageHeight and setImageWidth; 0 means not set,
     * so updateImageViewSize falls back to the image's own size or MATCH_PARENT.
     */
    private int mImageHeight;
    private int mImageWidth;
    private TextView mInputDescription;
    private DialogWebView mWebViewHeader;
    private DialogWebView mWebViewMessage;
    private DialogWebView mWebViewDialogFooter;
    private LinearLayout mMessageSection;
    private LinearLayout mButtonSection;
    private NitroDialogDelegate mDelegate;
    private TextInputLayout textInputLayout;
    private View mDialogContainerView;
    private ViewGroup mView = null;
    /**
     * Id of the last custom button tapped, parsed from the view tag; 0 means no custom button was
     * tapped, which onDismiss checks before deriving buttonType from it.
     */
    private int buttonClicked;
    /**
     * Identifies this dialog to the application manager on dismiss and is compared with the key of
     * incoming DISMISS events.
     */
    private String mPopupKey;
    private Object mData = null;
    /**
     * Reported to the application manager on dismiss; set by a list-button event or, when a custom
     * button was tapped, derived from buttonClicked in onDismiss.
     */
    private DialogListButtonClickedEvent.ButtonType buttonType = DialogListButtonClickedEvent.ButtonType.NONE;
    private ButtonOrientation mButtonOrientation = ButtonOrientation.HORIZONTAL;
    private DynamicImageView mImageViewTitleIcon;
    private AppCompatButton mButtonPositive;
    private AppCompatButton mButtonNegative;
    private AppCompatButton mButtonNeutral;
    private EditText etVoucherInput;
    /**
     * When true, setImageURL rewrites the URL through Utils.getImageUrl with the current width and
     * height before loading.
     */
    private boolean mShouldChangeImageSizeInUrl;
    /**
     * Receives one result: true on ACTION_SUCCESS, false from onCancel or onDismiss; clearing it
     * after reporting keeps onDismiss, which reports false whenever the field is still set, from
     * reporting again.
     */
    private Library.ActionCallback mActionCallback;
    private RecyclerView mFootersList;
    /**
     * Holds HashMap<String, Object> entries, cast on every read; the adapter, handleClick and the
     * list-button handler all read this same list, and the checkbox listeners write into its maps.
     */
    private List<Object> mFooters;
    private FooterRecycleViewAdapter mFootersAdapter;
    /**
     * Resizes the image view as soon as Fresco knows the image dimensions, once for any
     * intermediate image and again for the final one.
     */
    private ControllerListener<Object> mControllerListener = new BaseControllerListener<Object>() {
        @Override
        public void onIntermediateImageSet(final String id, final Object imageInfo) {
            updateImageViewSize((ImageInfo) imageInfo);
        }

        @Override
        public void onFinalImageSet(final String id, final Object imageInfo, final Animatable animatable) {
            updateImageViewSize((ImageInfo) imageInfo);
        }
    };

    public NitroDialog(final Context context) {
        super(context, R.style.NitroAlertDialog);
    }

    /**
     * A full-screen dialog uses the platform black no-title full-screen theme instead of the app's
     * dialog style.
     */
    public NitroDialog(final Context context, final boolean isFullScreen) {
        super(context, isFullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : R.style.NitroAlertDialog);
    }

    public NitroDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public NitroDialog(final Context context,final int theme) {
        super(context,theme);
    }

    /**
     * Only footers that carry a click URL produce an action entry; the entry copies the URL and
     * package name and stores the checked state as a string, so a footer with clickUrl but no
     * isChecked key yields isChecked "false", and a Boolean true yields "true".
     */
    private void addFooterActions(final List<HashMap<String, Object>> isCheckedFooters,
                                  final HashMap<String, Object> footer) {
        if (footer.containsKey(FOOTER_CLICK_URL)) {
            final HashMap<String,Object> footerItem = new HashMap<>();
            footerItem.put(FOOTER_CLICK_URL,footer.get(FOOTER_CLICK_URL));
            footerItem.put(FOOTER_PACKAGE_NAME,footer.get(FOOTER_PACKAGE_NAME));
            footerItem.put(FOOTER_IS_CHECKED, footer.containsKey(FOOTER_IS_CHECKED) ?
                    String.valueOf(footer.get(FOOTER_IS_CHECKED)) : Boolean.FALSE.toString());

            isCheckedFooters.add(footerItem);
        }
    }

    /**
     * Applies the current mJavaScriptEnabled flag and exposes a _JsObject under the name
     * "mDelegate", so page script can call mDelegate.onAnyClick(property, value); a null web view
     * is skipped so layouts without that view still work.
     */
    private void enableJavaScript(final WebView webView) {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(mJavaScriptEnabled);
            webView.addJavascriptInterface(new _JsObject(this), "mDelegate");
        }
    }

    /**
     * Without a delegate nothing happens. With footers, every footer is scanned: each one that has
     * a warning but is not checked gets its warning animated through a partial adapter update and
     * blocks execution, and every footer with a click URL is collected. Example: footers A
     * (warning, unchecked) and B (clickUrl, checked) with the positive button show A's warning and
     * do not call the delegate; the negative button calls it with a list holding B's action.
     */
    private void handleClick(final int which) {

        final NitroDialogDelegate dialogDelegate = getDialogDelegate();

        if (dialogDelegate == null) {
            return;
        }

        boolean execute = true;
        List<HashMap<String,Object>> isCheckedFooters = null;

        // mFootersAdapter is set in setFooters together with mFooters, so a non-empty list here
        // means the adapter exists for the notifyItemChanged call.
        final boolean isFootersValid = mFooters != null && !mFooters.isEmpty();

        if (isFootersValid) {
            isCheckedFooters = new ArrayList<>();
            for (int i = 0; i < mFooters.size(); i++) {
                final HashMap<String, Object> footer = (HashMap<String, Object>) mFooters.get(i);
                if (footer.containsKey(FOOTER_WARNING) && !Utils.toBoolean(footer.get(FOOTER_IS_CHECKED))) {
                    mFootersAdapter.notifyItemChanged(i, "warning_visibility");
                    execute = false;
                }
                addFooterActions(isCheckedFooters, footer);
            }
        }

        // Only the positive button is blocked by an unchecked warning footer; negative, neutral
        // and other ids always reach the delegate, with null footer data when no footers were set.
        if (which != BUTTON_POSITIVE || execute) {
            dialogDelegate.onClick(this, which, isCheckedFooters, null);
        }
    }

    /**
     * Width is the explicit width or MATCH_PARENT; height is the explicit height or the image
     * height passed through Utils.dpToPx. For a non-square image the height is then scaled by the
     * view's current width over the target width, e.g. explicit 300x150 px with a view 600 px wide
     * gives 150 * 600 / 300 = 300 px. Before layout getWidth() is 0, so that scaled height becomes
     * 0. The drawee aspect ratio is finally set to the image's width over its height.
     */
    private void updateImageViewSize(final ImageInfo imageInfo) {
        if (imageInfo != null) {
            if (mImageWidth > 0) {
                mImageView.getLayoutParams().width = mImageWidth;
            } else {
                mImageView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            if (mImageHeight > 0) {
                mImageView.getLayoutParams().height = mImageHeight;
            } else {
                mImageView.getLayoutParams().height = Utils.dpToPx(imageInfo.getHeight());
            }

            if (imageInfo.getWidth() != imageInfo.getHeight()) {
                if (mImageWidth > 0) {
                    mImageView.getLayoutParams().height = (int) (mImageView.getLayoutParams().height *
                            ((float) mImageView.getWidth() / mImageWidth));
                } else {
                    mImageView.getLayoutParams().height = (int) (mImageView.getLayoutParams().height *
                            ((float) mImageView.getWidth() / Utils.dpToPx(imageInfo.getWidth())));
                }
            }
            mImageView.setAspectRatio((float) imageInfo.getWidth() / (float) imageInfo.getHeight());
        }
    }

    /**
     * The flavor delegate supplies the drawable; when it returns null the window keeps whatever
     * background the theme gave it.
     */
    public void applyDefaultBackground() {
        final Drawable background =
                NitroApplication.getInstance().getFlavorDelegate().getDialogBackground(this);
        if (background != null) {
            getWindow().setBackgroundDrawable(background);
        }
    }

    public Library.ActionCallback getActionCallback() {
        return mActionCallback;
    }

    public ButtonOrientation getButtonOrientation() {
        return mButtonOrientation;
    }

    public NitroDialogDelegate getDialogDelegate() {
        return mDelegate;
    }

    public TextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    /**
     * Another component posts "could_not_execute_action" when an action was refused; every warning
     * footer still unchecked then replays its warning animation, on the main thread. Only
     * delivered between onStart and onStop, while the dialog is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCanExecuteActionEvent(final NitroEvent event) {
        if ("could_not_execute_action".equals(event.getEventType())) {
            if (mFooters != null && !mFooters.isEmpty()) {
                for (int i = 0; i < mFooters.size(); i++) {
                    final HashMap<String, Object> footer = (HashMap<String, Object>) mFooters.get(i);
                    if (footer.containsKey(FOOTER_WARNING) && !Utils.toBoolean(footer.get(FOOTER_IS_CHECKED))) {
                        mFootersAdapter.notifyItemChanged(i, "warning_visibility");
                    }
                }
            }
        }
    }

    /**
     * A cancel counts as the negative button for the delegate, with no footer data and no click
     * callback.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        final NitroDialogDelegate dialogDelegate = getDialogDelegate();
        if (dialogDelegate != null) {
            dialogDelegate.onClick(this,DialogInterface.BUTTON_NEGATIVE,null,null);
        }
        if (mActionCallback != null) {
            mActionCallback.onActionFinished(false);
            mActionCallback = null;
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        handleClick(which);
    }

    /**
     * The delegate gets a second negative notification only when the last custom button tapped was
     * the negative one. buttonType keeps the value set by a list-button event, or NONE, unless a
     * custom button was tapped. Data is forwarded only when setData stored a non-null map, and
     * nothing is reported when buttonType is null.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final NitroDialogDelegate dialogDelegate = getDialogDelegate();

        if (dialogDelegate != null && buttonClicked == DialogInterface.BUTTON_NEGATIVE) {
            dialogDelegate.onClick(this, DialogInterface.BUTTON_NEGATIVE, null, null);
        }
        if (mActionCallback != null) {
            mActionCallback.onActionFinished(false);
        }
        if (buttonClicked != 0) {
            buttonType = DialogUtils.toButtonType(buttonClicked);
        }
        if (mData != null && buttonType != null) {
            NitroApplication.getInstance().getApplicationManager().onDialogDismiss(mPopupKey, buttonType, (HashMap<String, Object>) mData);
        } else if (buttonType != null) {
            NitroApplication.getInstance().getApplicationManager().onDialogDismiss(mPopupKey, buttonType);
        }
    }

    /**
     * Delivered on the posting thread, since no thread mode is given. buttonType is set before the
     * switch, so every action also changes what onDismiss reports.
     */
    @Subscribe
    public void onListButtonClickedEvent(final DialogListButtonClickedEvent event) {
        if (event != null && event.getAction() != null) {
            buttonType = event.getButtonType();
            switch (event.getAction()) {
                case DISMISS:
                    // An empty key on either side dismisses: event key "a" with no dialog key
                    // dismisses, "a" against "a" dismisses, "a" against "b" leaves the dialog
                    // open.
                    if (TextUtils.isEmpty(event.getPopupKey()) || TextUtils.isEmpty(mPopupKey) ||
                            event.getPopupKey().equals(mPopupKey)) {
                        dismiss();
                    }
                    break;
                case CHECK_FOOTER_AND_DISMISS:
                    // Footer actions are stored in the shared dialog actions map under the event's
                    // popup key even when no footers exist, as an empty list, and then the dialog
                    // is dismissed.
                    final List<HashMap<String, Object>> isCheckedFooters = new ArrayList<>();

                    if (mFooters != null) {
                        for (int i = 0; i < mFooters.size(); i++) {
                            final HashMap<String, Object> footer = (HashMap<String, Object>) mFooters.get(i);
                            addFooterActions(isCheckedFooters, footer);
                        }
                    }
                    ApplicationManager.getDialogsActions().put(event.getPopupKey(), isCheckedFooters);
                    dismiss();
                    break;
                case ACTION_SUCCESS:
                    // Reporting success and clearing the callback before dismiss keeps onDismiss
                    // from reporting false for the same action.
                    if (mActionCallback != null) {
                        mActionCallback.onActionFinished(true);
                        mActionCallback = null;
                    }
                    dismiss();
                    break;
                case CANCEL:
                    cancel();
                    break;
            }
        }
    }

    /**
     * Replacing the positive button's listener takes over the AlertDialog's built-in handler,
     * which would otherwise dismiss on every tap; the dialog therefore stays open when handleClick
     * blocks the positive button, and closing it is left to the delegate or to an event.
     */
    @Override
    public void onShow(final DialogInterface dialogInterface) {
        super.onShow(dialogInterface);
        Button button = getButton(BUTTON_POSITIVE);

        if (button != null) {
            button.setOnClickListener(v -> this.onClick(this, BUTTON_POSITIVE));
        }

        // The resource flag switches all three buttons to the bold custom font loaded from assets,
        // applied after show when the buttons exist.
        if (getContext().getResources().getBoolean(R.bool.bold_typeface_for_popup_buttons_text)) {
            getButton(BUTTON_POSITIVE).setTypeface(Typeface.createFromAsset
                    (NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
            getButton(BUTTON_NEGATIVE).setTypeface(Typeface.createFromAsset
                    (NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
            getButton(BUTTON_NEUTRAL).setTypeface(Typeface.createFromAsset
                    (NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
        }
    }

    /**
     * EventBus registration is tied to start and stop, so list-button and footer events only reach
     * a dialog that is on screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerEventBus(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.unregisterEventBus(this);
    }

    /**
     * Maps the property sent by page script to a button id: "button_negative" gives
     * BUTTON_NEGATIVE (-2), "link" gives BUTTON_LINK (-100), and any unmapped string gives -5.
     * Further script clicks are ignored until the delegate runs the callback and one more second
     * has passed; a delegate that never runs the callback leaves script clicks blocked.
     */
    public void onWebViewClick(final String property, final String value) {
        final NitroDialogDelegate dialogDelegate = getDialogDelegate();
        if (dialogDelegate != null) {
            final Map<String, Integer> map = new HashMap<>();
            map.put("button_positive", DialogInterface.BUTTON_POSITIVE);
            map.put("button_negative", DialogInterface.BUTTON_NEGATIVE);
            map.put("button_neutral", DialogInterface.BUTTON_NEUTRAL);
            map.put("link", BUTTON_LINK);
            map.put("unknown", BUTTON_UNKNOWN);
            final int id = map.containsKey(property) ? map.get(property) : -5;

            mPerformClick = false;
            // new Handler() binds to the calling thread's looper; this method is reached through
            // the main-looper post in _JsObject, so the delayed reset runs on the main thread.
            dialogDelegate.onClick(this, id, value, () -> new Handler().postDelayed(() -> mPerformClick = true, 1000));
        }
    }

    public void setActionCallback(final Library.ActionCallback actionCallback) {
        mActionCallback = actionCallback;
    }

    /**
     * A value starting with "#" is parsed as a color for the container, and Color.parseColor
     * throws IllegalArgumentException on a malformed color. Any other name is looked up as a
     * drawable, and the window background is cleared to a transparent ColorDrawable so only that
     * drawable shows. A null name or missing container falls back to the default window
     * background.
     */
    public void setBackground(String resourceName) {
        if (mDialogContainerView != null && resourceName != null) {
            if (resourceName.startsWith("#")) {
                mDialogContainerView.setBackgroundColor(Color.parseColor(resourceName));
            } else {
                mDialogContainerView.setBackgroundResource(Utils.getDrawableResourceId(resourceName));
                getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        } else {
            applyDefaultBackground();
        }
    }

    /**
     * A null html leaves the body web view's visibility unchanged.
     */
    public void setBodyHTML(String html) {
            if (mBodyWebView != null && html != null) {
                mBodyWebView.setVisibility(View.VISIBLE);
                mBodyWebView.loadDataWithBaseURL(null, html, "text/html; charset=" + "UTF-8".toLowerCase(),
                        "UTF-8", null);
            }
        }

    /**
     * Horizontal orientation uses the AlertDialog buttons. Vertical orientation uses the custom
     * buttons bound in setView, so setButtonOrientation and setView must come first. The listener
     * is cast to View.OnClickListener, so it must implement both interfaces, as this dialog does,
     * or a ClassCastException follows. Button ids other than the three standard ones are ignored.
     */
    @Override
    public void setButton(int whichButton, CharSequence text, final OnClickListener listener) {
        if (mButtonOrientation == ButtonOrientation.HORIZONTAL) {
            super.setButton(whichButton, text, listener);
        } else {
            final AppCompatButton button;

            switch (whichButton) {
                case BUTTON_POSITIVE:
                    button = mButtonPositive;
                    break;
                case BUTTON_NEGATIVE:
                    button = mButtonNegative;
                    break;
                case BUTTON_NEUTRAL:
                    button = mButtonNeutral;
                    break;
                default:
                    button = null;
                    break;
            }

            if (button == null) {
                return;
            }

            mButtonSection.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener((View.OnClickListener) listener);
        }
    }

    /**
     * Read by setButton at call time, so it must be set before any button is added.
     */
    public void setButtonOrientation(final ButtonOrientation buttonOrientation) {
        mButtonOrientation = buttonOrientation;
    }

    /**
     * Unlike setBackground, it neither parses colors nor touches the window background, and a null
     * name is simply ignored.
     */
    public void setContentBackground(String name) {
        if (mDialogContainerView != null && name != null) {
            mDialogContainerView.setBackgroundResource(Utils.getDrawableResourceId(name));
        }
    }

    /**
     * mData is stored even when null, which stops onDismiss from forwarding data. mView is
     * dereferenced, so setView must come first. The data is searched recursively for a "header"
     * map for the view tagged "list_header" and a "list" array for the view tagged "list", which
     * is switched to the action-button-right cell type whether or not list data is found.
     */
    public void setData(HashMap<String, Object> data) {
        mData = data;
        if (data == null) {
            return;
        }

        DynamicViewContainer listHeader = mView.findViewWithTag("list_header");
        if (listHeader != null) {
            HashMap<String, Object> headerData = (HashMap<String, Object>) Utils.findValueRecursive(data, "header", HashMap.class);
            if (headerData != null) {
                listHeader.setData(headerData);
            }
        }

        RenderableRecyclerView list = mView.findViewWithTag("list");
        if (list != null) {
            list.setCellType("renderable_cell_action_button_right");
            ArrayList<HashMap<String, Object>> listData = (ArrayList<HashMap<String, Object>>) Utils.findValueRecursive(data, "list", ArrayList.class);
            if (listData != null) {
                list.setData(listData);
            }
        }
    }

    public void setDialogDelegate(final NitroDialogDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * A null html hides the footer web view, and the null is still passed to loadDataWithBaseURL.
     */
    public void setDialogFooter(String html) {
        if (mWebViewDialogFooter != null) {
            mWebViewDialogFooter.setVisibility(Utils.visibilityFromBoolean(html != null));
            mWebViewDialogFooter.loadDataWithBaseURL(null, html, "text/html; charset=" + "UTF-8".toLowerCase(),
                    "UTF-8", null);
        }
    }

    /**
     * Returns early when the layout has no footer list. An empty or null list hides it and
     * detaches the adapter but leaves mFooters as it was; a non-empty list replaces mFooters and
     * gets a fresh adapter that reads that field directly.
     */
    public void setFooters(final List<Object> footers) {
        if (mFootersList == null) {
            return;
        }
        if (footers == null || footers.isEmpty()) {
            mFootersList.setVisibility(View.GONE);
            mFootersList.setAdapter(null);
        } else {
            mFooters = footers;
            mFootersList.setVisibility(View.VISIBLE);
            mFootersAdapter = new FooterRecycleViewAdapter();
            mFootersList.setAdapter(mFootersAdapter);
            mFootersList.setLayoutManager(new LinearLayoutManager(getContext()));
            mFootersList.setNestedScrollingEnabled(false);
        }
    }

    /**
     * The visibility is computed from TextUtils.isEmpty(html) without negation, the opposite of
     * the test in setTitle and setInputDescription, so title, header, image, footer list and
     * footer web view switch the other way from the message content. Every one of these fields is
     * dereferenced without a null check.
     */
    public void setHTML(String html) {
        int visibility = Utils.visibilityFromBoolean(TextUtils.isEmpty(html));
        mTextViewTitle.setVisibility(visibility);
        mHeaderSection.setVisibility(visibility);
        mImageView.setVisibility(visibility);
        mFootersList.setVisibility(visibility);
        mWebViewDialogFooter.setVisibility(visibility);
        mWebViewMessage.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * An empty html leaves the header section as it was rather than hiding it.
     */
    public void setHeader(String html) {
        if (mHeaderSection != null && !TextUtils.isEmpty(html)) {
            mHeaderSection.setVisibility(View.VISIBLE);
            mWebViewHeader.loadDataWithBaseURL(null, html, "text/html; charset=" + "UTF-8".toLowerCase(),
                    "UTF-8", null);
        }
    }

    /**
     * The alias is resolved through the settings manager and sized with the current width and
     * height, so setImageWidth and setImageHeight must come first for the size to reach the URL.
     */
    public void setImageAlias(String imageAlias) {
        setImageURL(Utils.getImageUrl(NitroApplication.getInstance().
                getSettingsManager().getImageByAlias(imageAlias), mImageWidth, mImageHeight));
    }

    /**
     * The string is taken as dp and stored in pixels; a non-integer value is ignored and the
     * previous height is kept.
     */
    public void setImageHeight(String height) {
        if (Utils.isInteger(height)) {
            mImageHeight = Utils.dpToPx(Integer.parseInt(height));
        }
    }

    /**
     * The name is upper-cased and looked up as a static field of ScalingUtils.ScaleType, so
     * "center_crop" gives CENTER_CROP; a name with no matching field leaves the scale type
     * unchanged.
     */
    public void setImageScaleType(String scaleTypeName) {
        if (mImageView.getHierarchy() != null && !TextUtils.isEmpty(scaleTypeName)) {
            final ScalingUtils.ScaleType scaleType =
                    (ScalingUtils.ScaleType) Utils.
                            getStaticFieldValue(ScalingUtils.ScaleType.class, scaleTypeName.toUpperCase());
            if (scaleType == null) {
                return;
            }
            mImageView.getHierarchy().setActualImageScaleType(scaleType);
        }
    }

    /**
     * The old controller is handed to the builder so Fresco can reuse it, and mControllerListener
     * resizes the view once dimensions arrive; an empty URL leaves the image view untouched.
     */
    public void setImageURL(String imageURL) {
        if (mImageView != null && !TextUtils.isEmpty(imageURL)) {

            if (mShouldChangeImageSizeInUrl) {
                imageURL = Utils.getImageUrl(imageURL, mImageWidth, mImageHeight);
            }

            NitroLogger.logDebug("imageURL " + imageURL);
            mImageView.setVisibility(View.VISIBLE);
            final AbstractDraweeController controller =
                    Fresco.newDraweeControllerBuilder().
                            setUri(Uri.parse(imageURL)).setControllerListener(mControllerListener).setOldController(mImageView.getController()).build();

            mImageView.setController(controller);
        }
    }

    public void setImageWidth(String width) {
        if (Utils.isInteger(width)) {
            mImageWidth = Utils.dpToPx(Integer.parseInt(width));
        }
    }

    public void setInputDescription(String description) {
        if (mInputDescription != null) {
            mInputDescription.setVisibility(Utils.visibilityFromBoolean(!TextUtils.isEmpty(description)));
            mInputDescription.setText(description);
        }
    }

    /**
     * With no text input layout in the view, isVoucher is not stored either.
     */
    public void setIsVoucher(final boolean isVoucher) {
        if (textInputLayout == null) {
            return;
        }
        textInputLayout.setVisibility(Utils.visibilityFromBoolean(isVoucher));
        this.isVoucher = isVoucher;
    }

    /**
     * Must be called before setView and before footers are bound, since the flag is only read when
     * each web view is set up.
     */
    public void setJavaScriptEnabled(Boolean enabled) {
        mJavaScriptEnabled = enabled;
    }

    public void setMessage(String html) {
        if (mWebViewMessage != null) {
            mWebViewMessage.loadDataWithBaseURL(null, html, "text/html; charset=" + "UTF-8".toLowerCase(),
                    "UTF-8", null);
        }
    }

    /**
     * Only an explicit false gives a transparent background; null and true both give white.
     */
    public void setMessageBackgroundEnabled(Boolean isEnabled) {
        if (mWebViewMessage != null) {
            mWebViewMessage.setBackgroundColor(isEnabled != null && !isEnabled ? Color.TRANSPARENT :
                    Color.WHITE);
        }
    }

    /**
     * The margin string goes through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException; the number is passed on to Utils unconverted.
     */
    public void setMessageMarginEnd(String margin) {
        if (mMessageSection != null && !TextUtils.isEmpty(margin)) {
            Utils.setEndMargin(mMessageSection, Integer.parseInt(margin));
        }
    }

    public void setMessageMarginStart(String margin) {
        if (mMessageSection != null && !TextUtils.isEmpty(margin)) {
            Utils.setStartMargin(mMessageSection, Integer.parseInt(margin));
        }
    }

    /**
     * Padding values are parsed with Integer.parseInt and passed unconverted to Utils;
     * setPaddingLeft and setPaddingRight map to start and end padding, so they swap sides in
     * right-to-left layouts.
     */
    public void setPaddingBottom(String paddingBottom) {
        if (mDialogContainerView != null && paddingBottom != null) {
            Utils.setPaddingBottom(mDialogContainerView, Integer.parseInt(paddingBottom));
        }
    }

    public void setPaddingLeft(String paddingBottom) {
        if (mDialogContainerView != null && paddingBottom != null) {
            Utils.setPaddingStart(mDialogContainerView, Integer.parseInt(paddingBottom));
        }
    }

    public void setPaddingRight(String paddingRight) {
        if (mDialogContainerView != null && paddingRight != null) {
            Utils.setPaddingEnd(mDialogContainerView, Integer.parseInt(paddingRight));
        }
    }

    public void setPaddingTop(String paddingTop) {
        if (mDialogContainerView != null && paddingTop != null) {
            Utils.setPaddingTop(mDialogContainerView, Integer.parseInt(paddingTop));
        }
    }

    public void setPopupKey(String popupKey) {
        mPopupKey = popupKey;
    }

    /**
     * Only affects the custom positive button, which is used in the vertical orientation.
     */
    public void setPositiveButtonBackground(String resourceName) {
        if (mButtonPositive != null && !TextUtils.isEmpty(resourceName)) {
            mButtonPositive.setBackgroundResource(Utils.getDrawableResourceId(resourceName));
        }
    }

    public void setPositiveButtonTextColor(String color) {
        if (mButtonPositive != null && !TextUtils.isEmpty(color)) {
            mButtonPositive.setTextColor(Color.parseColor(color));
        }
    }

    public void setShouldChangeImageSizeInUrl(boolean shouldChangeImageSizeInUrl) {
        mShouldChangeImageSizeInUrl = shouldChangeImageSizeInUrl;
    }

    /**
     * An input type of 0 is ignored; otherwise the field also takes focus, which can bring up the
     * keyboard.
     */
    public void setTextInputLayoutInputType(final int inputType) {
        if (textInputLayout != null && inputType != 0) {
            textInputLayout.getEditText().setInputType(inputType);
            textInputLayout.getEditText().requestFocus();
        }
    }

    /**
     * An empty title hides the title view. The bold custom font is applied only when the client
     * config key "popupsTitleBoldTypeface" reads as true, defaulting to "false".
     */
    @Override
    public void setTitle(CharSequence title) {
            if (mTextViewTitle != null) {
                mTextViewTitle.setVisibility(Utils.visibilityFromBoolean(!TextUtils.isEmpty(title)));
                mTextViewTitle.setText(title);
                if(Utils.toBoolean(NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig
                        ("popupsTitleBoldTypeface", "false"))) {
                    mTextViewTitle.setTypeface(Typeface.createFromAsset
                            (NitroApplication.getInstance().getAssets(), NitroApplication.getInstance().getString(R.string.CUSTOM_FONT_BOLD)));
                }
            }
        }

    /**
     * Matching is case-insensitive and covers only the three center values; anything else is
     * logged and leaves the gravity unchanged. mTextViewTitle is used without a null check.
     */
    public void setTitleGravity(final String gravityStr) {
            if (gravityStr == null) {
                return;
            }

            final String gravity = gravityStr.toUpperCase();
            switch (gravity) {
                case "CENTER_VERTICAL":
                    mTextViewTitle.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                case "CENTER_HORIZONTAL":
                    mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case "CENTER":
                    mTextViewTitle.setGravity(Gravity.CENTER);
                    break;
                default:
                    NitroLogger.logError(gravityStr + "is unsupported nitro dialog title gravity value");
            }
        }

    public void setTitleIcon(final String titleIcon) {
        if (mImageViewTitleIcon != null) {
            mImageViewTitleIcon.setContent(titleIcon);
        }
    }

    /**
     * The size string is parsed as an integer and applied in sp; a non-numeric value throws
     * NumberFormatException.
     */
    public void setTitleSize(final String titleSize) {
        if (mTextViewTitle != null && titleSize != null) {
            mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(titleSize));
        }
    }

    public void setTitleTextColor(String titleColorResourceName) {
        if (mTextViewTitle != null && titleColorResourceName != null) {
            mTextViewTitle.setTextColor(Utils.getColorResourceId(titleColorResourceName));
        }
    }

    /**
     * Must run before the setters, which read the fields bound here. The view must be a ViewGroup
     * because of the cast, and a layout without some ids leaves those fields null.
     */
    @Override
    public void setView(View view) {
        super.setView(view);
        mView = (ViewGroup) view;
        // init views
        mDialogContainerView = view.findViewById(R.id.dialog_container);
        mTextViewTitle = view.findViewById(R.id.text_view_title);
        mImageViewTitleIcon = view.findViewById(R.id.title_icon_image_view);
        mHeaderSection = view.findViewById(R.id.header_section);
        mWebViewHeader = view.findViewById(R.id.web_view_header);
        mImageView = view.findViewById(R.id.image_view);
        mMessageSection = view.findViewById(R.id.message_section);
        mWebViewMessage = view.findViewById(R.id.web_view_message);
        mInputDescription = view.findViewById(R.id.input_description);
        mBodyWebView = view.findViewById(R.id.web_view_body);
        mWebViewDialogFooter = view.findViewById(R.id.web_view_dialog_footer);
        mFootersList = view.findViewById(R.id.footer_section);
        mButtonSection = view.findViewById(R.id.button_section);
        mButtonPositive = view.findViewById(R.id.button_positive);
        mButtonNegative = view.findViewById(R.id.button_negative);
        mButtonNeutral = view.findViewById(R.id.button_neutral);
        textInputLayout = view.findViewById(R.id.text_input_layout);
        etVoucherInput = view.findViewById(R.id.et_voucher_input);
        // etVoucherInput is assumed to exist whenever the text input layout does. Focus changes
        // and typing both clear any error shown on the layout.
        if (textInputLayout != null) {
            final EditText textInputEditText = textInputLayout.getEditText();

            if (textInputEditText != null) {
                textInputLayout.getEditText().setOnFocusChangeListener((v, hasFocus) -> textInputLayout.setErrorEnabled(false));
                textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                textInputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            etVoucherInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    textInputLayout.setErrorEnabled(false);
                }
            });
        }
        enableJavaScript(mWebViewHeader);
        enableJavaScript(mBodyWebView);
        enableJavaScript(mWebViewMessage);
        enableJavaScript(mWebViewDialogFooter);

        // The footer web view is made non-scrolling, non-focusable and software-rendered so it
        // sizes to its content and does not take focus from the dialog's inputs.
        if (mWebViewDialogFooter != null) {
            mWebViewDialogFooter.setScrollContainer(false);
            mWebViewDialogFooter.setVerticalScrollBarEnabled(false);
            mWebViewDialogFooter.setHorizontalScrollBarEnabled(false);
            mWebViewDialogFooter.setFocusable(false);
            mWebViewDialogFooter.setFocusableInTouchMode(false);
            mWebViewDialogFooter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The footer list stays hidden until setFooters gives it a non-empty list.
        if (mFootersList != null) {
           mFootersList.setVisibility(View.GONE);
        }
    }

    public void setVoucherTextInputHint(final String hint) {
        if (textInputLayout != null && !TextUtils.isEmpty(hint)) {
            textInputLayout.setHint(hint);
        }
    }

    /**
     * Null restores the default background, a "#" value becomes a color drawable, and any other
     * name is looked up as a drawable resource for the window.
     */
    public void setWindowBackground(final String resourceName) {
        if (resourceName == null) {
            applyDefaultBackground();
        } else if (resourceName.startsWith("#")) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(resourceName)));
        }  else {
            getWindow().setBackgroundDrawableResource(Utils.getDrawableResourceId(resourceName));
        }
    }

    /**
     * Each custom button's tag must be a numeric string such as "-1" for BUTTON_POSITIVE; any
     * other tag makes the parse throw. The id is kept for onDismiss before the click is handled.
     */
    @Override
    public void onClick(final View view) {
        buttonClicked = Integer.valueOf((String) view.getTag());
        handleClick(buttonClicked);
    }

    /**
     * data is the list of footer actions on button clicks or the string value sent by page script;
     * clickCallback is only non-null on the script path, where running it re-enables script
     * clicks.
     */
    public interface NitroDialogDelegate {
        void onClick(NitroDialog sender, int buttonId, Object data, Library.ClickCallback clickCallback);
    }

    public enum ButtonOrientation {
        HORIZONTAL,
        VERTICAL;

        /**
         * Only the exact string "horizontal" gives HORIZONTAL; any other value, including
         * "HORIZONTAL", gives VERTICAL, and null throws NullPointerException.
         */
        public static ButtonOrientation getOrientation(final String buttonOrientation) {
            return buttonOrientation.equals(HORIZONTAL_ORIENTATION) ? HORIZONTAL : VERTICAL;
        }
    }

    /**
     * The footer web view takes the dialog's JavaScript flag and the same "mDelegate" bridge at
     * creation, so links in footer text route through onWebViewClick like the other web views.
     */
    private class FooterCellHolder extends RecyclerView.ViewHolder {

        private DialogWebView mWebViewFooter;
        private CheckBox mFooterCheckbox;
        private DynamicSwitch mFooterSwitch;
        private LinearLayout mWarningLayout;
        private AppCompatImageView mWarningImageView;
        private TextView mWarningTextView;

        public FooterCellHolder(View itemView) {
            super(itemView);
            mWebViewFooter = itemView.findViewById(R.id.web_view_footer);
            mFooterCheckbox = itemView.findViewById(R.id.checkbox);
            mFooterSwitch = itemView.findViewById(R.id.toggle);
            mWarningLayout = itemView.findViewById(R.id.warning_layout);
            mWarningImageView = itemView.findViewById(R.id.warning_image);
            mWarningTextView = itemView.findViewById(R.id.warning_text_view);


            mWebViewFooter.getSettings().setJavaScriptEnabled(mJavaScriptEnabled);
            mWebViewFooter.addJavascriptInterface(new _JsObject(NitroDialog.this), "mDelegate");
            mWebViewFooter.setScrollContainer(false);
            mWebViewFooter.setVerticalScrollBarEnabled(false);
            mWebViewFooter.setHorizontalScrollBarEnabled(false);
            mWebViewFooter.setFocusable(false);
            mWebViewFooter.setFocusableInTouchMode(false);
            mWebViewFooter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private class FooterRecycleViewAdapter extends RecyclerView.Adapter<FooterCellHolder> {

        /**
         * Same payload string that handleClick and onCanExecuteActionEvent pass to
         * notifyItemChanged; a bind with it only animates the warning instead of rebinding the
         * row.
         */
        static final String PAYLOAD_WARNING_VISIBILITY = "warning_visibility";

        /**
         * Writes the new state into the shared footer map, which is what handleClick later reads.
         * For warning footers, checking hides the warning, and each change posts
         * "can_execute_action" with the new state.
         */
        private CompoundButton.OnCheckedChangeListener getCheckedChangeListener(final FooterCellHolder holder,
                                                                                final HashMap<String, Object> footer) {
            return (buttonView, isChecked) -> {
                footer.put(FOOTER_IS_CHECKED, isChecked);
                if (footer.containsKey(FOOTER_WARNING)) {
                    if (isChecked) {
                        hideWarning(holder, footer);
                    }
                    EventBus.getDefault().post(new NitroEvent("can_execute_action", isChecked));
                }
            };
        }

        /**
         * Hides icon and text but leaves the warning layout's translation as it was; resetting the
         * shown flag lets the next showWarning animate again.
         */
        private void hideWarning(final FooterCellHolder holder, final HashMap<String, Object> footer) {
            holder.mWarningImageView.setVisibility(View.GONE);
            holder.mWarningTextView.setVisibility(View.GONE);
            footer.put(FOOTER_WARNING_SHOWN, false);
        }

        /**
         * Runs on every full bind, so the warning's visibility is reset from the footer's
         * showWarning value and the shown flag follows it.
         */
        private void setupWarning(final FooterCellHolder holder, final HashMap<String, Object> footer) {
            holder.mWarningTextView.setText(Utils.getLocalizedString(footer.get(FOOTER_WARNING)));
            final boolean isVisible = Utils.toBoolean(footer.get(FOOTER_SHOW_WARNING));
            NitroUtilsKt.setVisible(holder.mWarningImageView, isVisible);
            NitroUtilsKt.setVisible(holder.mWarningTextView, isVisible);
            footer.put(FOOTER_WARNING_SHOWN, isVisible);
        }

        @Override
        public int getItemCount() {
            return mFooters == null ? 0 : mFooters.size();
        }

        /**
         * Skips footers whose warning is already marked shown. It starts the layout at translation
         * 0 and moves it down by its own height while fading to full opacity over 300 ms; the icon
         * and text become visible and the shown flag is set only when the animation ends.
         */
        public void showWarning(final FooterCellHolder holder, final HashMap<String, Object> footer) {
            if (!Utils.toBoolean(footer.get(FOOTER_WARNING_SHOWN))) {
                holder.mWarningLayout.setTranslationY(0);
                holder.mWarningLayout.animate().translationY(holder.mWarningLayout.getHeight()).alpha(1.0f).setDuration(300).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                holder.mWarningImageView.setVisibility(View.VISIBLE);
                                holder.mWarningTextView.setVisibility(View.VISIBLE);
                                footer.put(FOOTER_WARNING_SHOWN, true);
                            }
                        });
            }
        }

        @Override
        public FooterCellHolder onCreateViewHolder(ViewGroup parent, int type) {
            final View footer =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_footer_item, parent, false);
            return new FooterCellHolder(footer);
        }

        /**
         * Only the first payload is checked; a partial update avoids reloading the row's web view
         * and resetting its checkbox.
         */
        @Override
        public void onBindViewHolder(final FooterCellHolder holder, final int position, final List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                final Object payload = payloads.get(0);
                if (PAYLOAD_WARNING_VISIBILITY.equals(payload)) {
                    showWarning(holder, (HashMap<String, Object>) mFooters.get(position));
                }
            }
        }

        /**
         * Checkbox and switch both read and write the same isChecked key, so a row showing both
         * keeps them in the same state. The row's HTML is loaded on every full bind before the
         * warning state is applied.
         */
        @Override
        public void onBindViewHolder(final FooterCellHolder holder, final int position) {
            final HashMap<String, Object> footer = (HashMap<String, Object>) mFooters.get(position);

            if (Utils.toBoolean(String.valueOf(footer.get(FOOTER_SHOW_CHECKBOX)))) {
                holder.mFooterCheckbox.setVisibility(View.VISIBLE);
                final boolean isChecked = Utils.toBoolean(footer.get(FOOTER_IS_CHECKED));
                holder.mFooterCheckbox.setChecked(isChecked);
                holder.mFooterCheckbox.setOnCheckedChangeListener(getCheckedChangeListener(holder, footer));
            } else {
                holder.mFooterCheckbox.setVisibility(View.GONE);
            }

            if (Utils.toBoolean(String.valueOf(footer.get(FOOTER_SHOW_TOGGLE_SWITCH)))) {
                holder.mFooterSwitch.setVisibility(View.VISIBLE);
                final boolean isChecked = Utils.toBoolean(footer.get(FOOTER_IS_CHECKED));
                holder.mFooterSwitch.setChecked(isChecked);
                holder.mFooterSwitch.setOnCheckedChangeListener(getCheckedChangeListener(holder, footer));
            } else {
                holder.mFooterSwitch.setVisibility(View.GONE);
            }

            holder.mWebViewFooter.loadDataWithBaseURL(null, (String) footer.get(FOOTER_TEXT),
                    "text/html; charset=" + "UTF-8".toLowerCase(),
                    "UTF-8", null);
            setupWarning(holder, footer);
        }
    }

    /**
     * Bridge object added to each web view; page script calls onAnyClick through the name it was
     * added under.
     */
    private class _JsObject {

        NitroDialog mDelegate;

        public _JsObject(NitroDialog dialog) {
            mDelegate = dialog;
        }

        /**
         * JavaScript interface methods run on a WebView background thread, so the click is posted
         * to the main looper, and mPerformClick is checked there at run time rather than at call
         * time.
         */
        @JavascriptInterface
        public void onAnyClick(final String property, final String value) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mPerformClick) {
                    mDelegate.onWebViewClick(property, value);
                }
            });
        }
    }
}
