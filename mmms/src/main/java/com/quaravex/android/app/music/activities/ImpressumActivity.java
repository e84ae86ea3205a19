package com.quaravex.android.app.music.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.views.CustomFontTextView;

/**
 * Shows the impressum text (HTML) in the terms of use layout.
 */
public class ImpressumActivity extends AbstractActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_of_use);

		addToolbar();
		enableDrawerButton();

		CustomFontTextView content = (CustomFontTextView) findViewById(R.id.content);
		content.setText(Html.fromHtml(getString(R.string.impressum_content)));
	}

	@Override
	public void onCloseClicked(View v) {
		finish();
	}
}
