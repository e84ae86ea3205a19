/*
 * Shows the terms of use as a headline and HTML-formatted content in a plain Dialog styled with
 * R.style.Dialog. onCreateDialog looks up the two text views, and setTermsOfUse writes into them,
 * so it only works after the dialog has been created. The text is not saved: after recreation the
 * new views stay empty until setTermsOfUse is called again.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * A fragment dialog to show the terms of use
 */
public class TermsOfUseDialogFragment extends DialogFragment {
    
    private CustomFontTextView headlineView;
    private CustomFontTextView contentView;

    public static TermsOfUseDialogFragment newInstance() {
        TermsOfUseDialogFragment termsOfUseDialogFragment = new TermsOfUseDialogFragment();
        return termsOfUseDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_fragment_terms_of_use, null, false);
        // The layout uses the framework ids android.R.id.title and android.R.id.content for its
        // two text views.
        headlineView = (CustomFontTextView) view.findViewById(android.R.id.title);
        contentView = (CustomFontTextView) view.findViewById(android.R.id.content);
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        return dialog;
    }

    public void setTermsOfUse(TextualContentViewModel termsOfUse) {
        headlineView.setText(termsOfUse.getHeadline());
        // The headline is set as plain text, while the content is parsed as HTML into styled text.
        contentView.setText(Html.fromHtml(termsOfUse.getContent()));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
