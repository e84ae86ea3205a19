/*
 * Shows terms of use, passed as HTML in an intent extra, as styled text under the toolbar, records
 * a page view and closes when the close action is clicked.
 */
package com.quaravex.android.app.music.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.views.CustomFontTextView;

public class TermsOfUseActivity extends AbstractActivity {

	/**
	 * Callers must put the HTML under this key.
	 */
	public static final String INTENT_EXTRA_KEY_TERMS_OF_USE = "termsOfUse";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_of_use);
		
		addToolbar();
		enableDrawerButton();

		CustomFontTextView content = (CustomFontTextView) findViewById(R.id.content);

		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras. Html.fromHtml turns the markup into styled text
		// for the custom-font view.
		content.setText(Html.fromHtml(extras.getString(INTENT_EXTRA_KEY_TERMS_OF_USE)));

		ATParams params = new ATParams();
		params.setPage("Terms of use");
		params.xt_sendTag();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData, String action) {
		super.onReceiveResult(resultCode, resultData, action);
	}


	@Override
	public void onCloseClicked(View v) {
		finish();
	}


}
