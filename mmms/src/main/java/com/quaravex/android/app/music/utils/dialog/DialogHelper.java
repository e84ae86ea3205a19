/*
 * Builds, without showing, single-button AlertDialogs that display a message with an OK button.
 * The resource-ID overloads resolve the string through the context and hand it to the String
 * overloads. The optional system-UI flag changes the window type so the dialog can appear outside
 * an activity. Callers must call show() themselves.
 */
package com.quaravex.android.app.music.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.quaravex.android.app.music.R;

public final class DialogHelper {

    private DialogHelper() {
        // private ctr
    }

    public static AlertDialog errorDialog(Context context, int messageResId, boolean isSystemUi) {
        String message = context.getString(messageResId);
        return errorDialog(context, message, isSystemUi);
    }

    public static AlertDialog errorDialog(Context context, String message, boolean isSystemUi) {
        // error dialog without functionality
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(message);
        // Here OK only dismisses the dialog. Dismiss listeners that callers attach afterwards
        // still run, because dismiss() triggers them.
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        // The window type is set before the dialog is returned, so it is already in place when the
        // caller shows it. Showing a TYPE_SYSTEM_ALERT window needs the system alert window
        // permission.
        if (isSystemUi) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        return dialog;
    }

    public static AlertDialog errorDialog(Context context, int messageResId, DialogInterface.OnClickListener okClickListener, boolean isSystemUi) {
        String message = context.getString(messageResId);
        return errorDialog(context, message, okClickListener, isSystemUi);
    }

    public static AlertDialog errorDialog(Context context, String message, DialogInterface.OnClickListener okClickListener, boolean isSystemUi) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(message);
        // The caller's listener runs when OK is pressed. The listener-less overloads differ only
        // in supplying one that dismisses the dialog.
        dialogBuilder.setPositiveButton(R.string.ok, okClickListener);
        AlertDialog dialog = dialogBuilder.create();
        if (isSystemUi) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        return dialog;
    }

}
