/*
 * Frame layout showing a progress bar with a message text. After XML inflation it looks up both
 * children and hands the progress bar to the application's flavor delegate for styling. setTitle
 * then changes the message text and needs that lookup to have happened first.
 */
package com.quaravex.nitro.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;

public class LoadingIndicator extends FrameLayout {

    private TextView messageView;
    private ProgressBar progressBar;

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageView = findViewById(R.id.text_view_message);
        progressBar = findViewById(R.id.progress_bar);

        NitroApplication.getInstance().getFlavorDelegate().stylizeLoadingIndicator(progressBar);
    }

    public void setTitle(String title) {
        messageView.setText(title);
    }
}
