package com.quaravex.android.app.music.activities;

import android.os.Bundle;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.fragments.HelpFragment;

/**
 * Hosts HelpFragment.
 */
public class HelpActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        addToolbar();
        enableDrawerButton();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new HelpFragment()).commit();
        }
    }
}
