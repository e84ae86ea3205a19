/*
 * Shows a dialog with a progress layout for collection synchronization, filling in an optional
 * title and message. The caller sets both through the setters, and onCreateDialog reads them once
 * when it builds the AlertDialog.
 */
package com.quaravex.android.app.music.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * Dialog fragment for showing a collection synchronization progress dialog.
 */
public class CollectionSyncProgressDialogFragment extends DialogFragment {

    /**
     * Its value equals the class's simple name.
     */
    public static final String COLLECTION_SYNC_PROGRESS_TAG = "CollectionSyncProgressDialogFragment";

    /**
     * Both are null unless set; a null value leaves that text view with the layout's own text.
     */
    private String title, message;

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public CollectionSyncProgressDialogFragment() {
    }

    public static CollectionSyncProgressDialogFragment newInstance() {
        return new CollectionSyncProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the dialog that will hold it does not exist yet.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_collection_sync_progress, null, false);

        if (title != null) {
            CustomFontTextView textView = (CustomFontTextView) view.findViewById(R.id.title);
            // The title view is looked up with a null check; the message view below is used
            // without one.
            if (textView != null) {
                textView.setText(title);
            }
        }

        if (message != null) {
            CustomFontTextView textView = (CustomFontTextView) view.findViewById(R.id.message);
            textView.setText(message);
        }
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Read only in onCreateDialog, so it has to be set before the dialog is created.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Like the title, only used when the dialog is created.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
