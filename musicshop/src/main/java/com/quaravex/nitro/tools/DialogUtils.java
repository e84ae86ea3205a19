package com.quaravex.nitro.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaravex.nitro.LifecycleReportingDialog;
import com.quaravex.nitro.R;
import com.quaravex.nitro.event.DialogListButtonClickedEvent;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.UserManager;

import androidx.appcompat.view.ContextThemeWrapper;

public class DialogUtils {
    /**
     * Every builder in this class wraps the caller's context with this theme, so dialog styling
     * does not follow the activity's own theme.
     */
    public static final int alertDialogTheme = R.style.AppTheme_AlertDialog;

    /**
     * Create simple dialog for showing web content.
     *
     * @param context activity context to create dialog.
     * @return custom dialog instance.
     */
    public static Dialog createDialog(Context context) {
        return createDialogWithCallback(context, null);
    }

    /**
     * Create dialog for showing web content and give callback to it.
     *
     * @param context  context of activity which create this dialog,
     * @param callback callback for dialog cancel.
     * @return custom dialog instance with callback.
     */
    public static Dialog createDialogWithCallback(Context context, UserManager.LoginCallback callback) {
        return createCancelableDialog(context, callback, false);
    }

    /**
     * Create dialog for showing web content and give callback to it.
     *
     * @param context  context of activity which create this dialog,
     * @param callback callback for dialog cancel.
     * @param cancel   setup cancel property.
     * @return custom dialog instance with callback and cancel property.
     */
    public static Dialog createCancelableDialog(Context context, final UserManager.LoginCallback callback, boolean cancel) {
        // Overriding setCancelable records the flag, so onBackPressed can tell whether a back
        // press will cancel the dialog.
        Dialog dialog = new LifecycleReportingDialog(context, R.style.WebViewDialog) {
            private boolean cancelable = false;

            @Override
            public void onBackPressed() {
                // The login failure is reported only when the dialog is cancelable and a callback
                // exists. Back on a non-cancelable dialog reports nothing.
                if (cancelable && callback != null) {
                    callback.onLoginFailed("Cancelled");
                }
                super.onBackPressed();
            }

            @Override
            public void setCancelable(boolean cancel) {
                super.setCancelable(cancel);
                cancelable = cancel;
            }
        };
        // This goes through the override above, so the recorded flag starts out equal to the
        // requested one.
        dialog.setCancelable(cancel);

        return dialog;
    }

    /**
     * Create simple dialog using custom translation keys.
     *
     * @param context   context of activity which create this dialog.
     * @param titleId   id of translated key for title.
     * @param message   id of translated key for message.
     * @param buttonTxt id of translated key for button.
     * @return alert dialog.
     */
    public static AlertDialog createAlertDialogFromIds(Context context, int titleId, int message, int buttonTxt) {
        // A titleId of -1 means no title: null is passed on instead of looking up a translation.
        String title = titleId == -1 ? null : LocalizationManager.getInstance().getTranslatedStringById(titleId);
        return buildAlertDialog(context, title, LocalizationManager.getInstance().getTranslatedStringById(message), LocalizationManager.getInstance().getTranslatedStringById(buttonTxt));
    }

    /**
     * Create dialog with click listener to button using custom translation keys.
     *
     * @param context   Context of activity which create this dialog.
     * @param titleId   Id of translated key for title.
     * @param messageId Id of translated key for message.
     * @param buttonTxt Id of translated key for button.
     * @param cancel    True if original back button press handle is needed.
     * @param listener  Click listener to button.
     * @return alert dialog.
     */
    public static AlertDialog createAlertDialogWithListener(Context context, int titleId, int messageId, int buttonTxt, boolean cancel, DialogInterface.OnClickListener listener) {
        // A titleId of -1 means no title, as in createAlertDialogFromIds.
        String title = titleId == -1 ? null : LocalizationManager.getInstance().getTranslatedStringById(titleId);
        return buildAlertDialogWithListener(context, title, LocalizationManager.getInstance().getTranslatedStringById(messageId), LocalizationManager.getInstance().getTranslatedStringById(buttonTxt), cancel, listener);
    }

    /**
     * Create simple alert dialog whose button dismisses it.
     *
     * @param context   Activity context of current screen.
     * @param title     Title of alert dialog.
     * @param message   Message of alert dialog.
     * @param buttonTxt Text of button.
     * @return simple alert dialog.
     */
    public static AlertDialog buildAlertDialog(Context context, String title, String message, String buttonTxt) {
        // The only button closes the dialog and does nothing else.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, alertDialogTheme));
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTxt, (dialog, id) -> dismissDialog(dialog, id));
        return builder.create();
    }

    /**
     * Create simple dialog.
     *
     * @param context   context of activity which create this dialog.
     * @param title     title.
     * @param message   message.
     * @param buttonTxt button text.
     * @param cancel    setup cancel property.
     * @param listener  OnClickListener for button.
     * @return alert dialog.
     */
    public static AlertDialog buildAlertDialogWithListener(Context context, String title, String message, String buttonTxt, boolean cancel, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, alertDialogTheme));
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(cancel)
                .setPositiveButton(buttonTxt, listener);
        return builder.create();
    }

    /**
     * Return activity (if can get it) which create dialog instance.
     */
    public static Activity getActivityFromDialog(Dialog dialog) {
        // Walks the ContextWrapper chain, such as the themed wrappers used here, until an Activity
        // is found. Returns null when the chain ends at a context that is neither, for example a
        // dialog built on the application context.
        Activity activity = null;
        Context context = dialog.getContext();
        while (activity == null && context != null) {
            if (context instanceof Activity) {
                // Found the activity!
                activity = (Activity) context;
            } else if (context instanceof ContextWrapper) {
                // Search for an activity in any enclosed ContextWrapper
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                context = null;
            }
        }
        return activity;
    }

    /**
     * Convert {@link DialogInterface} button type to Nitro's {@link com.quaravex.nitro.event.DialogListButtonClickedEvent.ButtonType}.
     *
     * @param which Type of DialogInterface.
     * @return Nitro's {@link com.quaravex.nitro.event.DialogListButtonClickedEvent.ButtonType} of {@link DialogListButtonClickedEvent}
     */
    public static DialogListButtonClickedEvent.ButtonType toButtonType(int which) {
        // Neutral buttons and list item positions both map to NONE.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                return DialogListButtonClickedEvent.ButtonType.POSITIVE;

            case DialogInterface.BUTTON_NEGATIVE:
                return DialogListButtonClickedEvent.ButtonType.NEGATIVE;
        }

        return DialogListButtonClickedEvent.ButtonType.NONE;
    }

    public static Dialog createLoadingDialog(Context context, String message, boolean cancelable) {
        return createLoadingDialogWithColor(context, message, cancelable, R.color.progressBar_indeterminate);
    }

    public static Dialog createLoadingDialogWithColor(Context context, String message, boolean cancelable, int colorResId) {
        // The layout is inflated without a parent. If inflation yields null, callers get a null
        // dialog and must handle it.
        final View loadingView = Utils.inflateLayout(null, R.layout.loading_dialog);
        if (loadingView == null) {
            return null;
        }

        TextView messageTextView = loadingView.findViewById(R.id.text_view_message);

        // The message view changes only for a non-empty message. Otherwise it keeps the visibility
        // set in the layout.
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(message);
        }

        ProgressBar progressBar = loadingView.findViewById(R.id.progress_bar);
        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        // colorResId is a colour resource id, not a colour value. SRC_IN tints the spinner while
        // keeping its own alpha.
        indeterminateDrawable.setColorFilter(context.getResources().getColor(colorResId), PorterDuff.Mode.SRC_IN);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, alertDialogTheme));
        builder.setView(loadingView)
                .setCancelable(cancelable);

        return builder.create();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    public static void showAlertDialog(Activity context, int titleId, int messageId) {
        // The button label always comes from positive_button_text.
        AlertDialog dialog = createAlertDialogFromIds(context, titleId, messageId, R.string.positive_button_text);
        showDialogSafely(dialog, context, false);
    }

    public static void showAlertDialogWithListener(Activity context, int titleId, int messageId, Boolean cancel, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = createAlertDialogWithListener(context, titleId, messageId, R.string.positive_button_text, cancel, listener);
        showDialogSafely(dialog, context, false);
    }

    /**
     * Shows the given Dialog safely, guaranteeing it will not crash and the error will be caught and logged.
     *
     * @param dialog         Dialog that should be showed.
     * @param context        Context instance of the activity that will be showing the Dialog.
     * @param fullscreenMode Whether to show it as fullscreen, matching the parent's dimensions.
     */
    public static void showDialogSafely(Dialog dialog, Activity context, boolean fullscreenMode) {
        // The window size is set before show(), so a fullscreen dialog opens at full size.
        if (fullscreenMode) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
        // Showing on a destroyed or finishing activity raises BadTokenException, and an already
        // showing dialog is not shown twice. The catch covers any remaining case: it logs the
        // error and does not rethrow.
        if (!context.isDestroyed() &&
                !context.isFinishing() &&
                !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                NitroLogger.logError(e.toString());
            }
        }
    }

    public static Dialog showLoadingDialog(Context context, String message, boolean cancelable) {
        return showLoadingDialogWithColor(context, message, cancelable, R.color.progressBar_indeterminate);
    }

    /**
     * Shows the dialog at once, without the activity checks in showDialogSafely. Returns null only
     * when the layout could not be inflated.
     */
    public static Dialog showLoadingDialogWithColor(Context context, String message, boolean cancelable, int colorResId) {
        Dialog dialog = createLoadingDialogWithColor(context, message, cancelable, colorResId);
        if (dialog == null) {
            return null;
        }

        dialog.show();
        return dialog;
    }
}
