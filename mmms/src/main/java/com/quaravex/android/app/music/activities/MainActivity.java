/*
 * Main tabbed screen that forwards launch intents to detail, search, category or subscription
 * screens or to a voucher dialog, and, when the network check passes, builds a ViewPager whose
 * tabs come from CMS pages. Loading runs as a chain: onResume binds PurchaseService,
 * onServiceConnected starts the CMS and credit requests, and onReceiveResult passes each reply by
 * receiver name to handlers that fill the pager, the drawer, the teaser popup and the stored
 * credit count. The tab to open is held in initialTabPosition. It is set from the launch intent,
 * replaced in onResume by the last selected page, and applied once the CMS pages arrive.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.MainPagerAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentService;
import com.quaravex.android.app.music.communication.services.GMSRegistrationIntentService;
import com.quaravex.android.app.music.communication.services.GetCMSCollectionIntentService;
import com.quaravex.android.app.music.communication.services.GetCMSIntentService;
import com.quaravex.android.app.music.communication.services.GetWalletIntentService;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.fragments.RedeemVoucherDialogFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.ati.ATIUtil;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.views.CustomFontHelper;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateManager;

/**
 * Registers itself as the pager's page-change listener, so swipes and the direct call in onResume
 * both go through onPageSelected.
 */
public class MainActivity extends AbstractActivity implements ViewPager.OnPageChangeListener {
    public static final String PAGE_NAME = "Category details";
    public static final String INTENT_KEY_CALLED_FROM_LOGIN = "calledFromLogin";

    /**
     * Extra holding the tab index to open; handleLaunchIntent reads it with a default of 0.
     */
    public static final String INTENT_VIEWPAGER_TAB_SET = "viewPagerTabSet";

    private MainPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Tab index applied in handleCmsResult after the pages load; 0 unless the launch intent or an
     * earlier page selection sets it.
     */
    private int initialTabPosition = 0;

    /**
     * A true flag makes handleLaunchIntent start a wallet refresh; PermissionActivity passes
     * false.
     */
    public static Intent createIntent(Context context, boolean calledFromLogin) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(INTENT_KEY_CALLED_FROM_LOGIN, calledFromLogin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ATIUtil.sendPageVisit(PAGE_NAME);

        // Runs before the network check, so forwarding to another screen or opening the voucher
        // dialog happens whatever that check returns.
        handleLaunchIntent(getIntent());

        // The layout, pager, tabs and drawer are built only when this returns true; otherwise
        // viewPager, tabLayout and pagerAdapter stay null.
        if (ConnectivityUtil.showNetworkErrorScreenIfNoNetworkConnectedOrCannotCheck(this)) {
            setContentView(R.layout.activity_main);
            addToolbar();

            viewPager = (ViewPager) findViewById(R.id.pager);
            // Keeps two pages on each side of the current one alive, so nearby CMS tabs are not
            // rebuilt on every swipe.
            viewPager.setOffscreenPageLimit(2);
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);

            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            // Tabs take their titles from the adapter at this point; handleCmsResult binds them
            // again once the real pages are set.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            CustomFontHelper.setTabTitleTypefaces(tabLayout);

            clearNavigationItems();
            initializeNavigationDrawer(this);
            enableDrawerButton();

            // GCM registration starts only when Play services is available and the application has
            // not recorded a registration; otherwise only a log line is written.
            if (checkPlayServices()) {
                if (!MmmsApplication.getInstance().isRegisteredToGCM()) {
                    // Start IntentService to register this application with GCM.
                    Intent intent = GMSRegistrationIntentService.newIntent(this);
                    startService(intent);
                }
            } else {
                Logger.info(R.string.mainActivity_onCreate_noPlayServicesFound);
            }

            // Crash reporting and update checks register only when their build flags are on.
            registerCrashReporting();
            registerUpdateManager();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // recreate this activity, start another(s) if needed
        finish();
        // Starting the same intent sends it back through onCreate, where handleLaunchIntent reads
        // it from scratch; finishing first keeps the old instance from staying under the new one.
        startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until the drawer is set up the menu items keep their default visibility.
        if (isDrawerInitialized) {
            boolean drawerOpen = isDrawerOpen();
            // hide credits if drawer is open.
            menu.findItem(R.id.action_credits).setVisible(!drawerOpen);

            /// hide search, if drawer is open.
            menu.findItem(R.id.action_search).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        getDrawerToggle().syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDrawerToggle().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button press; every other item goes to the base
        // class.
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error shows the Play services dialog and
     * any other error finishes the activity; both return false. It runs in onCreate and again on
     * every onResume.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        Constants.EnvParameters.GcmEnvparameters.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Handles three separate parts of the intent: a wallet refresh after login, then either a
     * forward to a target screen or a voucher deep link, and finally the starting tab.
     */
    private void handleLaunchIntent(final Intent intent) {
        if (intent.getBooleanExtra(INTENT_KEY_CALLED_FROM_LOGIN, false)) {
            // The wallet service is told to ignore its API cache whenever isAppNowUpdated returns
            // false.
            boolean ignoredAPICache = !MmmsApplication.getInstance().isAppNowUpdated();
            Intent intentForPackUpdateService = GetWalletIntentService.newIntent(this, ignoredAPICache);
            startService(intentForPackUpdateService);
        }

        if (intent.hasExtra("targetActivity")) {
            final Uri intentData = intent.getData();
            // Each case copies the data URI and all extras, including targetActivity itself, so
            // the target screen sees the same fields. Any other type starts nothing.
            final ActivityType targetActivity = (ActivityType) intent.getSerializableExtra("targetActivity");
            switch (targetActivity) {
                case ARTIST_DETAILS:
                    Intent artistIntent = new Intent(MainActivity.this, ArtistDetailsActivity.class);
                    if (intentData != null) {
                        artistIntent.setData(intentData);
                    }
                    artistIntent.putExtras(intent);
                    startActivity(artistIntent);
                    break;
                case ALBUM_DETAILS:
                    Intent albumIntent = new Intent(MainActivity.this, AlbumDetailsActivity.class);
                    if (intentData != null) {
                        albumIntent.setData(intentData);
                    }
                    albumIntent.putExtras(intent);
                    startActivity(albumIntent);
                    break;
                case SEARCH_RESULTS:
                    Intent searchIntent = new Intent(MainActivity.this, SearchResultsActivity.class);
                    if (intentData != null) {
                        searchIntent.setData(intentData);
                    }
                    if (getIntent().getAction() != null) {
                        searchIntent.setAction(intent.getAction());
                    }
                    searchIntent.putExtras(intent);
                    startActivity(searchIntent);
                    break;
                case CATEGORY_DETAILS:
                    Intent categoryIntent = new Intent(MainActivity.this, CategoryDetailsActivity.class);
                    if (intentData != null) {
                        categoryIntent.setData(intentData);
                    }
                    categoryIntent.putExtras(intent);
                    startActivity(categoryIntent);
                    break;
                case SUBSCRIPTION:
                    Intent subscriptionIntent = new Intent(MainActivity.this, SubscriptionsActivity.class);
                    if (intentData != null) {
                        subscriptionIntent.setData(intentData);
                    }
                    subscriptionIntent.putExtras(intent);
                    startActivity(subscriptionIntent);
                    break;
                default:
                    break;
            }
        } else if (intent.getData() != null && intent.getData().getPath() != null && intent.getData().getPath().contains(getString(R.string.deeplink_prefix_redeem_voucher))) {
            redeemVoucherDialogFragment = RedeemVoucherDialogFragment.newInstance();
            final Uri intentData = intent.getData();
            // Example: a path ending in the prefix opens the dialog with no code, while a path of
            // the form /<prefix>/AB12 sets code AB12 from the text after the last slash. A
            // trailing slash gives an empty code, which is not set.
            if (!intentData.getPath().endsWith(getString(R.string.deeplink_prefix_redeem_voucher))) {
                String voucherCode = intentData.getPath().substring(intentData.getPath().lastIndexOf("/") + 1);
                if (voucherCode != null && !voucherCode.isEmpty()) {
                    redeemVoucherDialogFragment.setVoucherCode(voucherCode);
                }
            }
            redeemVoucherDialogFragment.show(getSupportFragmentManager(), "redeemVoucherDialogFragment");
        }
        // Read after both branches, so it applies even when another screen was started; a missing
        // extra means tab 0.
        initialTabPosition = intent.getIntExtra(INTENT_VIEWPAGER_TAB_SET, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();

        doBindService(PurchaseService.class);
        // When serviceIsBound is already true the message goes out here; a fresh connection sends
        // it from onServiceConnected instead.
        if (serviceIsBound) {
            sendServiceMessage(6, null);
        }

        if (!checkPlayServices()) {
            Logger.error(R.string.mainActivity_onResume_noPlayServicesFound);
        }

        // onPageSelected sets selectedNavigationPosition, so returning to the activity restores
        // the last page viewed instead of the intent's tab.
        if (selectedNavigationPosition != null) {
            initialTabPosition = selectedNavigationPosition;
        }
        // set navigation item as selected, to refresh what was selected.
        onPageSelected(initialTabPosition);

        registerCrashReporting();

        if (Constants.EnvParameters.HockeyAppEnvParameters.HOCKEY_APP_TRACKING_ENABLED) {
            Tracking.startUsage(this);
        }
    }

    @Override
    protected void onPause() {
        // Usage tracking stops before super.onPause, pairing the start in onResume.
        if (Constants.EnvParameters.HockeyAppEnvParameters.HOCKEY_APP_TRACKING_ENABLED) {
            Tracking.stopUsage(this);
        }
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // Each connection reloads the CMS pages and the remaining credits, whose results arrive in
        // onReceiveResult.
        loadCmsPages();
        getRemainingCredits();
        sendServiceMessage(6, null);
    }

    private void registerCrashReporting() {
        if (Constants.EnvParameters.HockeyAppEnvParameters.HOCKEY_APP_CRASH_REPORT_ENABLED) {
            CrashManager.register(this, Constants.EnvParameters.HockeyAppEnvParameters.HOCKEY_APP_KEY);
        }
    }

    private void registerUpdateManager() {
        if (Constants.EnvParameters.HockeyAppEnvParameters.HOCKEY_APP_UPDATE_ENABLED) {
            UpdateManager.register(this, Constants.EnvParameters.HockeyAppEnvParameters.HOCKEY_APP_KEY);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String receiverName) {
        super.onReceiveResult(resultCode, resultData, receiverName);
        // Several intent services share this callback; the receiver name picks the handler, and
        // any other name gets only the base handling. The collection result feeds both the
        // navigation and the teaser popup handlers with the same data.
        if (GetCMSIntentService.NAME.equals(receiverName)) {
            handleCmsResult(resultCode, resultData);
        } else if ("GetRemainingCreditsIntentService".equals(receiverName)) {
            handleRemainingCreditsResult(resultCode, resultData);
        } else if (GetCMSCollectionIntentService.NAME.equals(receiverName)) {
            onGetNavigationItems(resultCode, resultData);
            onGetTeaserPopupItems(resultCode, resultData);
        } else if (CheckHeavyUserIntentService.NAME.equals(receiverName)) {
            onCheckHeavyUserIntentService(resultCode, resultData);
        }
    }


    private void loadCmsPages() {
        Intent intent = GetCMSIntentService.newIntent(this);
        startIntentServiceForResult(intent);
    }

    private void handleCmsResult(int resultCode, Bundle resultData) {
        // A cancelled result leaves the pager unchanged. Otherwise NAVMENU and TEASERPOPUP pages
        // are taken out before the adapter gets the list. Example: pages [Home, NAVMENU, Charts]
        // become two tabs, Home and Charts, and the NAVMENU page goes to getNavigationItems.
        if (resultCode != Activity.RESULT_CANCELED) {

            final ArrayList<PageViewModel> pages = resultData.getParcelableArrayList("list");
            PageViewModel menuPageToRemove = null;
            for (final PageViewModel page : pages) {
                if (page.getPageType() == PageType.NAVMENU) {
                    menuPageToRemove = page;
                    getNavigationItems(menuPageToRemove);
                } else if (page.getPageType() == PageType.TEASERPOPUP) {
                    teaserPopupPageViewModel = page;
                    // If promotion popup for the app is disabled in the cfg file don't fetch any info from the CMS and don't show the popup
                    if (!(getResources().getBoolean(R.bool.promotion_popup_enabled))) {
                        getTeaserPopupItems(teaserPopupPageViewModel);
                    }
                }
            }
            // Remove the NAVMENU from list of serviced tabs/pages
            if (menuPageToRemove != null) {
                pages.remove(menuPageToRemove);
            }
            if (teaserPopupPageViewModel != null) {
                pages.remove(teaserPopupPageViewModel);
            }

            pagerAdapter.setPages(pages);
            pagerAdapter.notifyDataSetChanged();
            // Selected only after setPages, so the index counts the filtered tabs, not the raw CMS
            // list.
            viewPager.setCurrentItem(initialTabPosition);
            // Binding again rebuilds the tab strip from the adapter's new pages.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @SuppressLint("NewApi")
    private void handleRemainingCreditsResult(int resultCode, Bundle resultData) {
        if (resultCode != Activity.RESULT_CANCELED) {
            // -1 marks a missing value. The stored credits change and the menu is rebuilt only for
            // a real count, so the credits item can show it.
            int remainingCredits = resultData.getInt("remainingCredits", -1);
            if (remainingCredits != -1) {
                ((MmmsApplication) getApplication()).setRemainingCredits(remainingCredits);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pageSelected) {
        String tabName = "";
        switch (pageSelected) {
            case 0:
                tabName = getString(R.string.navigation_tab_0);
                break;
            case 1:
                tabName = getString(R.string.navigation_tab_1);
                break;
            case 2:
                tabName = getString(R.string.navigation_tab_2);
                break;
            case 3:
                tabName = getString(R.string.navigation_tab_3);
                break;
            case 4:
                tabName = getString(R.string.navigation_tab_4);
                break;
            case 5:
                tabName = getString(R.string.navigation_tab_5);
                break;
            case 6:
                tabName = getString(R.string.navigation_tab_6);
                break;
            default:
                break;
        }

        selectNavigationTabByUrl(getString(R.string.navigation_app_prefix) + tabName);

        setLazyNavigationUrl(getString(R.string.navigation_app_prefix) + tabName);
        selectedNavigationPosition = pageSelected;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The service message goes out only once a swipe settles, not on every scroll step.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            sendServiceMessage(6, null);
        }
    }
}
