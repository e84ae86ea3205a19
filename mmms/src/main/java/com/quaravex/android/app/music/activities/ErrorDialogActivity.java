package com.quaravex.android.app.music.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quaravex.android.app.music.utils.dialog.DialogHelper;

/**
 * Shows the error message given by the int extra "errorMsgId" (a string resource id) from a
 * service, and finishes when the dialog closes.
 */
public class ErrorDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AlertDialog dialog = DialogHelper.errorDialog(this, getIntent().getIntExtra("errorMsgId", 0), false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
