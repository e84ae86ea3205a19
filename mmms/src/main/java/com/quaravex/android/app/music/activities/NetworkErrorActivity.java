/*
 * Shows the no-network screen, tags it as a page view for analytics, and offers buttons that open
 * the wallet or the login screen.
 */
package com.quaravex.android.app.music.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;

public class NetworkErrorActivity extends AbstractActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.network_error, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_error);
        addToolbar();

        ATParams params = new ATParams();
        params.setPage("Network error");
        params.xt_sendTag();
    }

    /**
     * Both click handlers pass onBackExit=true to the next screen and finish this one, so pressing
     * back never returns to the error screen.
     */
    public void onWalletClick(View view) {
        Intent intent = new Intent(NetworkErrorActivity.this, WalletActivity.class);
        intent.putExtra("onBackExit", true);
        startActivity(intent);
        finish();
    }

    public void onLoginClick(View view) {
        Intent intent = new Intent(NetworkErrorActivity.this, LoginActivity.class);
        intent.putExtra("onBackExit", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String receiverName) {
        super.onReceiveResult(resultCode, resultData, receiverName);
    }
}
