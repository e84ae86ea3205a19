/*
 * Shows the screen that follows a purchase. The activity reads the purchased article and an
 * integer flag from its launch intent and passes them to a fragment through its arguments. The
 * fragment picks the message text and hides the wallet button according to the flag. Each exit
 * path (continue shopping, download, wallet, back) sends a numbered message to PurchaseService
 * before the screen closes, so the service must be bound in onResume for those messages to reach
 * it.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

public class PostPurchaseActivity extends AbstractActivity {

	public static final String PARAM_ARTICLE = "article";
	public static final String PARAM_FLAG = "flag";
	
	private TrackViewModel article;
	private int flag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Everything below runs only when this check returns true; otherwise no layout is set and
		// no fragment is added.
		if (ConnectivityUtil
				.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(this)) {
			setContentView(R.layout.activity_post_purchase);

			article = getIntent().getParcelableExtra(PARAM_ARTICLE);
			// A missing flag reads as 0, which the fragment treats as unknown and only logs as a
			// warning.
			flag = getIntent().getIntExtra(PARAM_FLAG, 0);

			// On recreation the fragment manager restores the existing fragment, so adding one
			// here as well would stack a second copy in the container.
			if (savedInstanceState == null) {
				PlaceholderFragment fragment = PlaceholderFragment
						.newInstance(article, flag);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, fragment).commit();
			}

			// Despite its name, this only turns off the up/home button in the action bar.
			registerLoginReceiver();
			// set ati tagging
			ATParams p = new ATParams();
			p.setPage("Post purchase");
			p.xt_sendTag();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on every resume lets the button handlers and onBackPressed reach PurchaseService
		// through sendServiceMessage.
		doBindService(PurchaseService.class);
	}

	@SuppressLint("NewApi")
	private void registerLoginReceiver() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	/**
	 * Continue shopping, wallet and back all send message 8; only download sends message 7.
	 */
	public void onContinueShopping(View v) {
		sendServiceMessage(8, null);
		finish();
	}

	public void onDownload(View v) {
		sendServiceMessage(7, null);
		finish();
	}

	public void onGoToWallet(View v) {
		sendServiceMessage(8, null);
		Intent intent = new Intent(this, WalletActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		sendServiceMessage(8, null);
		super.onBackPressed();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData,
			String serviceName) {
		super.onReceiveResult(resultCode, resultData, serviceName);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public static final String PARAM_ARTICLE = "article";
		public static final String PARAM_FLAG = "flag";

		private TrackViewModel article;
		private int flag;

		public PlaceholderFragment() {
		}

		/**
		 * Article and flag are kept in the arguments bundle so they survive when the system
		 * recreates the fragment with the empty constructor.
		 */
		public static PlaceholderFragment newInstance(TrackViewModel article,
				int flag) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putParcelable(PARAM_ARTICLE, article);
			args.putInt(PARAM_FLAG, flag);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_post_purchase,
					container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {

			super.onActivityCreated(savedInstanceState);

			// Runs after onCreateView, so getView() already holds the inflated layout that the
			// lookups below use.
			article = (TrackViewModel) getArguments().getParcelable(PARAM_ARTICLE);
			flag = getArguments().getInt(PARAM_FLAG);

			CustomFontTextView message = (CustomFontTextView) getView()
					.findViewById(R.id.message);

			switch (flag) {
			case 2:

				String msg = getActivity().getResources().getString(
						R.string.thank_you_for_your_purchase);

				// With flag 2 the text defaults to the thank-you message. It is replaced by the
				// already-bought album or track text when the article's single type matches; a
				// null article keeps the default.
				if (article != null
						&& SingleType.ALBUM
								.equals(((TrackViewModel) article)
										.getSingleType())) {
					msg = getActivity().getResources().getString(
							R.string.already_bought_album);
				} else if (article != null
						&& SingleType.TRACK.equals(((TrackViewModel) article)
								.getSingleType())) {
					msg = getActivity().getResources().getString(
							R.string.already_bought_track);
				}

				message.setText(msg);

				break;

			// Flag 3 keeps the layout's message and only hides the wallet button (button2); flag 4
			// hides it too and also replaces the message.
			case 3:

				// hide button wallet at the moment...
				CustomFontButton walletBt = (CustomFontButton) getView()
						.findViewById(R.id.button2);
				walletBt.setVisibility(View.GONE);

				break;

			case 4:

				message.setText(getActivity().getResources().getString(
						R.string.album_has_purchased_tracks));

				CustomFontButton walletBt2 = (CustomFontButton) getView()
						.findViewById(R.id.button2);
				walletBt2.setVisibility(View.GONE);

				break;
			// Any other flag, including the default 0, leaves the layout unchanged and logs the
			// flag with this class name.
			default:

				Logger.warn(
						R.string.postPurchaseActivity_paymentFlagNotImplemented,
						flag, getClass().getSimpleName());
				break;
			}

		}
	}

}
