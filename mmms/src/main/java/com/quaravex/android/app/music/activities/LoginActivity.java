package com.quaravex.android.app.music.activities;

import android.net.Uri;
import android.os.Bundle;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.fragments.LoginFragment;

/**
 * The launcher: hosts LoginFragment, which runs the login and then opens MainActivity.
 */
public class LoginActivity extends AbstractActivity implements LoginFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Not when AbstractActivity has just redirected to PermissionActivity, which starts the
        // login again once the permissions are granted.
        if (savedInstanceState == null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LoginFragment.newInstance()).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
