/*
 * Shows the user's subscriptions and the packages on offer, but only to a logged-in user: anyone
 * else is forwarded to LoginActivity with the original extras and action, and this activity
 * finishes. Each resume binds PurchaseService, and once it connects loadData asks two intent
 * services for subscriptions and for packages. Each result handler refills its adapter, sets its
 * own loaded flag and calls hideLoadingIfDone, so the spinner goes only after both answers arrive.
 * A successful purchase hides the packages panel and reloads both lists.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.list.PackageListAdapter;
import com.quaravex.android.app.music.adapters.list.SubscriptionListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.GetPackagesIntentService;
import com.quaravex.android.app.music.communication.services.GetSubscriptionsIntentService;
import com.quaravex.android.app.music.communication.services.PostCampaignIdIntentService;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.UIUtils;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;

import java.util.ArrayList;

/**
 * Shows the user's subscriptions and the packages available for purchase.
 */
public class SubscriptionsActivity extends AbstractActivity {

	private SubscriptionListAdapter subscriptionAdapter;
	private LinearLayout subscriptionListPanel;

	private PackageListAdapter packageAdapter;
	private LinearLayout packagesPanel;
	private ListView subscriptionList;
	private ListView packageList;
	private ProgressBar loadingIndicator;

	/**
	 * Reset by loadData and set by the matching result handler even when the request fails, so a
	 * failed request still lets the spinner hide.
	 */
	private boolean subscriptionsLoaded;

	private boolean packagesLoaded;

	/**
	 * Height of one package row in dips; onCreate converts it to pixels once.
	 */
	public static final int PACKAGE_LIST_ITEM_HEIGHT = 172;

	/**
	 * Pixel height of one package row, used to make packageList tall enough for every row.
	 */
	private int packageItemHeight;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!((MmmsApplication) SubscriptionsActivity.this.getApplication()).isLoggedIn()) {
			Intent intent = new Intent(SubscriptionsActivity.this, LoginActivity.class);
			intent.putExtra("targetActivity", ActivityType.SUBSCRIPTION);

			if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
				intent.putExtras(getIntent());
			}
			if (getIntent().getAction() != null) {
				intent.setAction(getIntent().getAction());
			}
			startActivity(intent);
			finish();
		} else {
			// When this check returns false, onCreate ends before any layout is set.
			if (!ConnectivityUtil.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(SubscriptionsActivity.this)) {
				return;
			}
			String campaignId = null;
			if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()
					&& getIntent().getExtras().containsKey("campaignId")) {
				campaignId = getIntent().getExtras().getString("campaignId");
			}
			// The "cc" query parameter of the intent data overrides a campaignId extra. For
			// example, extra "A" with a URI that has no cc leaves campaignId null, so nothing is
			// posted.
			if (getIntent().getData() != null) {
				campaignId = getIntent().getData().getQueryParameter("cc");
			}
			if (campaignId != null) {
				startIntentServiceForResult(PostCampaignIdIntentService.newIntent(this, campaignId));
			}
			setContentView(R.layout.activity_subscription);
			addToolbar();
			enableDrawerButton();
			packagesPanel = (LinearLayout) findViewById(R.id.packagesPanel);
			subscriptionListPanel = (LinearLayout) findViewById(R.id.subscriptionListPanel);
			subscriptionList = (ListView) findViewById(android.R.id.list);
			packageList = (ListView) findViewById(R.id.packageList);
			loadingIndicator = (ProgressBar) findViewById(R.id.loading);
			subscriptionAdapter = new SubscriptionListAdapter(this);
			subscriptionList.setEmptyView(findViewById(android.R.id.empty));
			subscriptionList.setAdapter(subscriptionAdapter);
			packageAdapter = new PackageListAdapter(this);
			packageList.setAdapter(packageAdapter);

			ATParams params = new ATParams();
			params.setPage("Subscriptions");
			params.xt_sendTag();

			packageItemHeight = UIUtils.getPixelFromDips(this, PACKAGE_LIST_ITEM_HEIGHT);
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading starts only after the service connects (see onServiceConnected), so the lists
		// are fetched again on every return to this screen.
		doBindService(PurchaseService.class);

	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent restarts this activity with its data, so onCreate parses the campaign id
		// again. Extras are copied only if the new intent carries extras.
		Intent startSubscriptionsActivity = new Intent(SubscriptionsActivity.this, SubscriptionsActivity.class);
		// The data is copied even when it is null, and onCreate reads the campaign id from it.
		startSubscriptionsActivity.setData(intent.getData());

		if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
			startSubscriptionsActivity.putExtras(intent);
		}
		startActivity(startSubscriptionsActivity);
		finish();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// A service connection is the trigger for fetching both lists.
		loadData();
	}

	/**
	 * Basic result is already handled in {@link AbstractActivity#onReceiveResult}.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData, String action) {
		super.onReceiveResult(resultCode, resultData, action);

		// Only the packages result is routed here; subscriptions arrive through the overridden
		// onGetSubscriptionsResultReceived hook.
		if (GetPackagesIntentService.NAME.equals(action)) {
			onGetPackagesResultReceived(resultCode, resultData);
		}
	}

	private void loadData() {
		// Both flags are cleared before either request goes out, so an answer left over from an
		// earlier load cannot hide the spinner on its own.
		subscriptionsLoaded = false;
		packagesLoaded = false;
		requestSubscriptions();
		requestPackages();
	}

	// Hides the loading indicator once both subscriptions and packages have been received
	private void hideLoadingIfDone() {
		// For example, if subscriptions arrive first, packagesLoaded is still false and the
		// spinner stays; the packages result then hides it.
		if (subscriptionsLoaded && packagesLoaded) {
			loadingIndicator.setVisibility(View.GONE);
		}

	}

	private void requestSubscriptions() {
		startIntentServiceForResult(GetSubscriptionsIntentService.newIntent(this));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onGetSubscriptionsResultReceived(int resultCode, Bundle data) {
		if (resultCode == Activity.RESULT_OK) {
			ArrayList records = data.getParcelableArrayList("data");
			// The old rows are cleared before the new list is set; a failed request leaves the
			// earlier rows in place.
			subscriptionAdapter.getSubscriptions().clear();
			subscriptionAdapter.setSubscriptions(records);
			subscriptionAdapter.notifyDataSetChanged();
			// An empty result hides the subscriptions panel. A non-empty result shows it again.
			if (records.size() == 0) {
				subscriptionListPanel.setVisibility(View.GONE);
			} else {
				subscriptionListPanel.setVisibility(View.VISIBLE);
			}
			// Credits and the action bar are refreshed only after a successful result.
			getRemainingCredits();
			updateActionBar();
		}
		subscriptionsLoaded = true;
		hideLoadingIfDone();
	}

	private void requestPackages() {
		startIntentServiceForResult(GetPackagesIntentService.newIntent(this));
	}

	// GetPackagesIntentService
	private void onGetPackagesResultReceived(int resultCode, Bundle data) {
		if (resultCode == Activity.RESULT_OK) {
			ArrayList records = data.getParcelableArrayList("packages");
			// The list is requested again after a purchase, so the earlier rows are replaced.
			packageAdapter.clear();
			packageAdapter.addAll(records);
			// With zero packages, the panel keeps its current visibility and the list height stays
			// unchanged.
			if (records.size() > 0) {
				packagesPanel.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams layoutParams = packageList.getLayoutParams();
				// For example, 3 packages give a list height of 3 × packageItemHeight pixels.
				layoutParams.height = records.size() * packageItemHeight;
				packageList.setLayoutParams(layoutParams);
			}
		}
		packagesLoaded = true;
		hideLoadingIfDone();
	}



	@Override
	protected void onBuyPackageResultReceived(int resultCode, Bundle data) {
		dismissPacketProgressDialog();
		if (resultCode == Activity.RESULT_OK) {
			// The panel stays hidden unless the reload returns at least one package.
			packagesPanel.setVisibility(View.GONE);
			loadData();
			// The progress dialog is always dismissed first; the confirmation dialog is told
			// whether the purchase succeeded.
			showPackagePurchaseConfirmationDialog(true);
		} else {
			showPackagePurchaseConfirmationDialog(false);
		}
	}

}
