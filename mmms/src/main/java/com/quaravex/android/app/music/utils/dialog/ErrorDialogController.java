/*
 * Keeps one process-wide controller, created lazily on first access, that shows at most one error
 * dialog at a time. openDialog sets a showing flag before displaying a DialogHelper dialog, and
 * the dialog's dismiss listener clears it again. Further requests are dropped until the current
 * dialog closes.
 */
package com.quaravex.android.app.music.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialogController {

    private static ErrorDialogController instance;
    private boolean showing = false;

    public static ErrorDialogController getInstance() {
        if (instance == null) {
            instance = new ErrorDialogController();
        }
        return instance;
    }

    private ErrorDialogController() {
    }

    public void openDialog(Context context, int messageResId, boolean isSystemUi) {
        // Requests made while a dialog is up are ignored, not queued.
        if (!showing) {
            showing = true;
            AlertDialog dialog = DialogHelper.errorDialog(context, messageResId, isSystemUi);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resetShowing();
                }
            });
            dialog.show();
        }
    }

    private void resetShowing() {
        if (showing) {
            showing = false;
        }
    }

}
