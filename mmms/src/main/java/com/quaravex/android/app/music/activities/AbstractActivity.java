/*
 * Base activity that the app's screens extend. On start it may send the user to a permission
 * screen; otherwise it builds the shared toolbar menu with a credits counter and search, runs the
 * navigation drawer, and hosts the purchase, preview-playback, voucher, package and promotion
 * flows. Work goes out in two ways: intent services started through startIntentServiceForResult
 * answer through onReceiveResult, keyed by service name, and a bound service is driven by numbered
 * Messages whose replies land on a main-looper handler and are acted on only while the activity is
 * resumed. Local "loginRequest" and "finishRequest" broadcasts let other parts of the app force a
 * relogin dialog or close every registered activity. Promotion and teaser popups are decided only
 * once both the promotion text and the subscription list have arrived; whichever arrives second
 * triggers the decision.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.atinternet.tag.ATParams;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.adapters.list.NavigationDrawerListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.BuyPackageIntentService;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentService;
import com.quaravex.android.app.music.communication.services.GetCMSCollectionIntentService;
import com.quaravex.android.app.music.communication.services.GetPreListeningUrlIntentService;
import com.quaravex.android.app.music.communication.services.GetRemainingCreditsIntentService;
import com.quaravex.android.app.music.communication.services.GetSubscriptionsIntentService;
import com.quaravex.android.app.music.communication.services.GetTextualContentIntentService;
import com.quaravex.android.app.music.communication.services.PostRedeemSubscriptionVoucherIntentService;
import com.quaravex.android.app.music.communication.services.ServiceResultReceiver;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.fragments.AlbumDownloadDialogFragment;
import com.quaravex.android.app.music.fragments.PackagePurchaseConfirmationDialogFragment;
import com.quaravex.android.app.music.fragments.PaymentOptionsDialogFragment;
import com.quaravex.android.app.music.fragments.PromotionPopupDialogFragment;
import com.quaravex.android.app.music.fragments.RatePopupDialogFragment;
import com.quaravex.android.app.music.fragments.RedeemVoucherDialogFragment;
import com.quaravex.android.app.music.fragments.TeaserPopupDialogFragment;
import com.quaravex.android.app.music.fragments.TermsOfUseDialogFragment;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel.DrawerItemContentType;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.PromotionPopupViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.models.view.TeaserPopupItemViewModel;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.utils.ActionBarUtil;
import com.quaravex.android.app.music.utils.PreListeningHelper;
import com.quaravex.android.app.music.utils.PreListeningHelper.OnStopListener;
import com.quaravex.android.app.music.utils.connectivity.ConnectivityUtil;
import com.quaravex.android.app.music.utils.dialog.DialogHelper;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceConnection so subclasses can bind a service with doBindService. The drawer
 * adapter calls back into selectDrawerItem, and ServiceResultReceiver routes intent-service
 * results into onReceiveResult.
 */
public abstract class AbstractActivity extends CustomFontActionBarActivity implements ServiceConnection,
        NavigationDrawerListAdapter.DrawerItemOnClickListener, ServiceResultReceiver.Receiver {

    /**
     * Simple name of the runtime subclass, not of AbstractActivity. It is used only as a log
     * argument when a Bundle message is sent to the bound service.
     */
    private final String className = getClass().getSimpleName();
    /**
     * One preview player per activity instance. onPause stops it and onDestroy releases it, so a
     * preview never outlives the screen that started it.
     */
    private final PreListeningHelper preListeningHelper = new PreListeningHelper();
    /**
     * Bound to the main looper, so service replies and intent-service results are handled on the
     * UI thread. The static ActivityHandler holds only a weak reference, so queued messages do not
     * keep a destroyed activity alive.
     */
    private final Handler handler = new ActivityHandler(this, Looper.getMainLooper());
    /**
     * Attached as replyTo on every outgoing service message, so the bound service can answer into
     * the handler above.
     */
    private final Messenger replyMessenger = new Messenger(handler);
    // Navigation lateral
    private DrawerLayout drawerLayout;
    private RecyclerView leftDrawerList;
    /**
     * Null until initializeNavigationDrawer runs. onResume checks it for null, so activities
     * without a drawer skip the selection logic.
     */
    private NavigationDrawerListAdapter navigationAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence title;
    private CharSequence drawerTitle;

    private NavigationView navigationView;

    /**
     * Context used to launch most drawer destinations. The URL case checks whether it is a
     * MainActivity to decide between switching a pager tab in place and restarting MainActivity.
     */
    private Context navigationContext;

    /**
     * The relogin dialog. It is kept in a field so onResume can show it again after onPause or
     * onSaveInstanceState has dismissed it.
     */
    private AlertDialog alertDialog = null;

    /**
     * True only between onResume and onPause. handleHandlerMessage drops every service reply that
     * arrives while it is false.
     */
    private boolean isResumed;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and doUnbindService
     * does nothing.
     */
    protected boolean serviceIsBound;
    protected boolean downloadServiceIsBound;
    protected int lastOffset;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or a RemoteException in the
     * Bundle overload. While it is null, every sendServiceMessage call silently does nothing.
     */
    private Messenger serviceMessenger;
    /**
     * The drawer's backing list. Positions passed to selectDrawerItem and indexes found by the
     * selectNavigationTab methods refer to this list.
     */
    private List<NavigationDrawerMenuItemViewModel> navigationItems;
    /**
     * Once set, the flag survives pause and recreation because it is saved in onSaveInstanceState.
     * The relogin dialog therefore keeps coming back until the user confirms it.
     */
    protected boolean isReloginApplicationState = false;

    /**
     * Set to true only at the end of initializeNavigationDrawer.
     */
    protected boolean isDrawerInitialized = false;
    /**
     * Replaced by a fresh instance on every payment result, so each result sends its own tag.
     */
    private ATParams analyticsParams;
    // Loads a login screen
    public void reloginApplication() {
        // Confirming broadcasts finishRequest, which closes every activity that registered the
        // finish receiver in onCreate, including this one. It then opens LoginActivity.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendFinishRequestBroadcast();
                startLoginActivity();
            }
        };
        // Set before the dialog is shown, so a rotation or pause while the dialog is up restores
        // it through onRestoreInstanceState or onResume.
        isReloginApplicationState = true;
        alertDialog = DialogHelper.errorDialog(this,
                R.string.abstractRestApiIntentService_applicationWillRestart,
                listener, false);
        // Not cancelable, so the back key cannot dismiss it. The only way out is the button that
        // restarts at login.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void sendFinishRequestBroadcast() {
        // The action must equal the filter string in registerFinishReceiver, or no activity would
        // react.
        final Intent intent = new Intent("finishRequest");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
    }
    protected PageViewModel teaserPopupPageViewModel;
    protected long teaserPopupReleaseId;
    protected String teaserPopupTitle;
    private ProgressDialog packetProgressDialog;

    /**
     * Registered only between onResume and onPause, so only the foreground activity shows the
     * relogin dialog when a loginRequest is broadcast.
     */
    private final BroadcastReceiver loginRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloginApplication();
        }
    };
    private void registerLoginReceiver() {
        IntentFilter loginIntentFilter = new IntentFilter("loginRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginRequestReceiver, loginIntentFilter);
    }

    /**
     * Any exception from unregistering is caught and logged as a warning, so onPause always
     * continues to the later steps.
     */
    private void unregisterLoginReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginRequestReceiver);
        } catch (Exception exception) {
            Logger.warn(R.string.abstractActivity_failedToUnregisterLoginRequestReceiver);
        }
    }

    /**
     * Registered from onCreate to onDestroy rather than only while resumed. Activities further
     * back in the stack therefore also close on a finishRequest broadcast.
     */
    private final BroadcastReceiver finishRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void registerFinishReceiver() {
        IntentFilter loginIntentFilter = new IntentFilter("finishRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishRequestReceiver, loginIntentFilter);
    }

    private void unregisterFinishReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishRequestReceiver);
        } catch (Exception exception) {
            Logger.warn(R.string.abstractActivity_failedToUnregisterFinishRequestReceiver);
        }
    }

    /**
     * If the activity redirects to the permission screen, it returns before
     * registerFinishReceiver. Its unregister in onDestroy then runs for a receiver that was never
     * registered, and any exception is caught and logged there.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the permission redirect, so the field is set even for an activity that
        // finishes straight away.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // PermissionActivity itself is excluded, otherwise it would redirect to itself forever.
        // The launch intent's extras, action and data are copied, along with this class's name
        // under targetActivityName, so PermissionActivity receives the original request.
        if (!(this instanceof PermissionActivity) && PermissionActivity.permissionCheckNeeded()) {
            Intent intent = getIntent();
            Intent permissionActivity = new Intent(this, PermissionActivity.class);
            // Extras are copied only when present and non-empty; putExtras(Intent) copies the
            // whole extras bundle of the launch intent.
            if ((intent.getExtras() != null) && !intent.getExtras().isEmpty()) {
                permissionActivity.putExtras(intent);
            }
            if (intent.getAction() != null) {
                permissionActivity.setAction(intent.getAction());
            }
            if (intent.getData() != null) {
                permissionActivity.setData(intent.getData());
            }
            permissionActivity.putExtra("targetActivityName", this.getClass().getName());
            startActivity(permissionActivity);
            // Finishing and returning skips the finish-receiver registration and the promotion
            // requests for this short-lived instance.
            finish();
            return;
        }

        registerFinishReceiver();
        loadPromotionData();
    }

    /**
     * The promotion flow runs only when the resource flag allows it and the screen is not the
     * login, permission or network-error screen. Each of the two downloads is requested only until
     * the application-wide flag records that it has arrived, so later activities do not fetch it
     * again. The two results meet in showPromotionOrTeaser.
     */
    private void loadPromotionData() {
        boolean promotionPopupEnabled = getResources().getBoolean(R.bool.promotion_popup_enabled)
                && !(this instanceof LoginActivity)
                && !(this instanceof PermissionActivity)
                && !(this instanceof NetworkErrorActivity);

        if (promotionPopupEnabled) {
            if (!MmmsApplication.getInstance().isDownloadedPromotionItem()) {
                getPromotionPopupItem();
            }

            if (!MmmsApplication.getInstance().isDownloadedSubscriptions()) {
                requestSubscriptions();
            }
            Logger.debug("Trial: promotion_popup_enabled");
        }
    }

    /**
     * Does nothing when the current layout has no app_toolbar view. In that case the support
     * action bar set elsewhere, if any, stays in place.
     */
    public void addToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setClickable(true);
        }
    }


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The finish receiver, the service binding and the preview player are released before
        // super.onDestroy.
        unregisterFinishReceiver();
        // The service is unbound while the activity still exists. That way the deregistration
        // message in doUnbindService can still carry this activity's replyMessenger.
        doUnbindService();
        preListeningHelper.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The credits item gets a custom action view. A custom action view takes clicks itself
        // instead of passing them to the menu item, so the inner image forwards its click to
        // onOptionsItemSelected. That opens SubscriptionsActivity.
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem credits = menu.findItem(R.id.action_credits);
        MenuItemCompat.setActionView(credits, R.layout.action_bar_credits_layout);
        final RelativeLayout view = (RelativeLayout) MenuItemCompat.getActionView(credits);
        view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(credits);
            }
        });

        // -1 means the credit count is not yet known, and the layout's default text is left in
        // place. onRemainingCreditsResultReceived stores a real value and rebuilds this menu.
        int remainingCredits = ((MmmsApplication) getApplication()).getRemainingCredits();
        if (remainingCredits != -1) {
            ((CustomFontTextView) view.findViewById(R.id.text1)).setText(String.valueOf(remainingCredits));
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setFocusable(false);

        final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        // When credits should not stay visible during search, the search view may take the full
        // width, and the credits item is hidden while the search text has focus and shown again
        // when focus leaves.
        if (!this.getResources().getBoolean(R.bool.show_credit_when_search_enabled)) {
            searchView.setMaxWidth(Integer.MAX_VALUE);

            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    credits.setVisible(!hasFocus);
                }
            });
        }

        // Each time the suggestion anchor is laid out again, the drop-down is widened to the full
        // display width. For example, on a 1080 by 1920 screen the suggestions become 1080 pixels
        // wide whatever the search field's size.
        if (this.getResources().getBoolean(R.bool.expand_search_suggestion_width_enabled)) {
            View anchorView = searchView
                    .findViewById(searchText.getDropDownAnchor());

            if (anchorView != null) {
                anchorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight,
                                               int oldBottom) {
                        Rect rect = new Rect();
                        getWindowManager().getDefaultDisplay().getRectSize(rect);
                        int width = rect.width();
                        searchText.setDropDownWidth(width);
                    }
                });
            }
        }

        // The toolbar is customised only when the flag is on and the layout actually has an
        // app_toolbar.
        if (this.getResources().getBoolean(R.bool.actionbar_custom_mode_enabled)) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);

            if (toolbar != null) {
                ActionBarUtil.customizeActionBar(this, searchText, toolbar);
            }
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The listed detail and utility screens go back through the back stack, so the user
        // returns to wherever they came from. All other screens navigate up to the parent given by
        // NavUtils.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (this instanceof AlbumDetailsActivity || this instanceof WalletActivity ||
                        this instanceof CategoryDetailsActivity || this instanceof SearchResultsActivity ||
                        this instanceof SubscriptionsActivity   || this instanceof  ArtistDetailsActivity ||
                        this instanceof HelpActivity){
                    onBackPressed();
                }
                else
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_credits: {
                // SINGLE_TOP reuses a SubscriptionsActivity that is already on top instead of
                // stacking another copy.
                Intent intent = new Intent(this, SubscriptionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            default:
                // Other ids, including the drawer toggle's home handling in subclasses, are left
                // to the superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();


        // Rebuilding the menu on every resume refreshes the credits count after returning from
        // another screen.
        updateActionBar();

        // select the current item of the navigation drawer
        if (navigationAdapter != null) {
            // Selection priority: first a navigationPosition extra set by selectDrawerItem in the
            // launching intent; then the position remembered by this activity's last drawer click;
            // then the wallet entry on WalletActivity; otherwise -1, which clears any highlight.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("navigationPosition")) {
                int position = getIntent().getExtras().getInt("navigationPosition");
                navigationAdapter.setSelectedPosition(position);
            } else {
                if (selectedNavigationPosition != null) {
                    navigationAdapter.setSelectedPosition(selectedNavigationPosition);
                } else if (this instanceof WalletActivity) {
                    selectNavigationTabByContentType(DrawerItemContentType.WALLET);
                } else {
                    navigationAdapter.setSelectedPosition(-1);
                }
            }
        }

        isResumed = true;

        // Paired with unregisterLoginReceiver in onPause, so only the resumed activity reacts to
        // loginRequest.
        registerLoginReceiver();

        // onPause dismisses the relogin dialog, so it is shown again here. Leaving the app and
        // returning does not escape a pending relogin.
        if (isReloginApplicationState && alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Returns true only for the first call that finds the key missing or true. That call writes
     * false synchronously with commit, so the next call, even from another activity, gets false.
     * Example: fresh install gives true then false; a second app start gives false.
     */
    private boolean consumeFirstStartFlag() {
        boolean consumeFirstStartFlag = true;

        if (sharedPreferences.getBoolean("appIsFirstStart", true)) {
            sharedPreferences.edit().putBoolean("appIsFirstStart", false).commit();
        } else {
            consumeFirstStartFlag = false;
        }

        return consumeFirstStartFlag;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Undoes onResume in reverse. Stopping the preview keeps audio from playing behind another
        // screen, and dismissing the dialog keeps its window from leaking. onResume shows the
        // dialog again if relogin is still pending.
        unregisterLoginReceiver();
        isResumed = false;
        preListeningHelper.stop();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Updates the action bar menu by calling onPrepareOptionsMenu
     */
    protected void updateActionBar() {
        // Invalidating the menu makes onCreateOptionsMenu run again, which re-reads the remaining
        // credits.
        supportInvalidateOptionsMenu();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onRestoreInstanceState, which rebuilds the relogin dialog.
        outState.putBoolean("isReloginApplicationState", isReloginApplicationState);
        // The showing dialog is dismissed so its window is not carried across recreation; a new
        // one is built on restore.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The old dialog instance was dismissed on save, so reloginApplication creates and shows a
        // fresh one.
        isReloginApplicationState = savedInstanceState.getBoolean("isReloginApplicationState");
        if (isReloginApplicationState) {
            reloginApplication();
        }
    }

    /**
     * Gets the handler instance
     *
     * @return the handler
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Starts a service passing in the message for the service to process and
     * supplying the handler this object is hosting to receive any result
     *
     * @param intent the message for the service to process
     */
    public void startIntentServiceForResult(Intent intent) {
        // A null intent is ignored and nothing is started.
        if (intent != null) {
            // The result receiver wraps the main-thread handler and this activity, so the
            // service's reply reaches onReceiveResult on the UI thread with the service's name.
            intent.putExtra("RESULT_RECEIVER", new ServiceResultReceiver(getHandler(), this));
            ComponentName component = startService(intent);
            // startService returns null when no matching service exists; the requested class name
            // is logged in that case.
            if (component == null) {
                Logger.error(R.string.abstractActivity_startServiceForResult_serviceNotFound, intent.getComponent().getClassName());
            } else {
                Logger.verbose(R.string.abstractActivity_startServiceForResult_serviceStarted, component.getClassName());
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data, String serviceName) {
        // Results are dispatched by service name. Some branches compare against a NAME constant
        // and others against a literal, so a renamed service must match the string used here.
        // Results from any service not listed are not acted on by this method.
        if (GetTextualContentIntentService.NAME.equals(serviceName)) {
            onTextualContentResultReceived(resultCode, data);
        } else if (PostRedeemSubscriptionVoucherIntentService.NAME.equals(serviceName)) {
            onPostRedeemSubscriptionVoucherIntentService(resultCode, data);
        } else if ("GetRemainingCreditsIntentService".equals(serviceName)) {
            onRemainingCreditsResultReceived(resultCode, data);
        } else if ("GetPreListeningUrlIntentService".equals(serviceName)) {
            playPreListeningUrl(resultCode, data);
        } else if ("GetSubscriptionsIntentService".equals(serviceName)) {
            onGetSubscriptionsResultReceived(resultCode, data);
        } else if (BuyPackageIntentService.NAME.equals(serviceName)) {
            onBuyPackageResultReceived(resultCode, data);
        }
    }

    /**
     * Splits the subscriptions into active ones, meaning both active and cancellable, and all
     * others, keeping each id once per list. Example: id 7 active and cancellable twice and id 9
     * active but not cancellable gives active [7] and not-active [9]. Failure results change
     * nothing.
     */
    protected void onGetSubscriptionsResultReceived(int resultCode, Bundle data) {

        if (resultCode == Activity.RESULT_OK) {

            ArrayList<SubscriptionViewModel> subscriptionViewModels = data.getParcelableArrayList("data");

            List<Long> activeSubscriptions = new ArrayList<Long>();
            List<Long> notActiveSubscriptions = new ArrayList<Long>();

            // Get active and not active subscriptions
            if (subscriptionViewModels != null) {
                for (SubscriptionViewModel subscriptionViewModel : subscriptionViewModels) {
                    if (subscriptionViewModel.isActive() && subscriptionViewModel.isCancellable()) {
                        if (!containsSubscription(activeSubscriptions, subscriptionViewModel)) {
                            activeSubscriptions.add(subscriptionViewModel.getId());
                            Logger.debug("Trial: Active subscription id = " + subscriptionViewModel.getId());
                        }
                    } else {
                        if (!containsSubscription(notActiveSubscriptions, subscriptionViewModel)) {
                            notActiveSubscriptions.add(subscriptionViewModel.getId());
                            Logger.debug("Trial: Not active subscription id = " + subscriptionViewModel.getId());
                        }
                    }
                }
            }

            MmmsApplication.getInstance().setNotActiveSubscriptions(notActiveSubscriptions);
            MmmsApplication.getInstance().setActiveSubscriptions(activeSubscriptions);
            // Setting the downloaded flag stops loadPromotionData in later activities from
            // requesting subscriptions again.
            MmmsApplication.getInstance().setDownloadedSubscriptions(true);

            // The promotion text and the subscriptions arrive in either order. Whichever handler
            // runs second calls showPromotionOrTeaser; if the promotion is still missing,
            // handlePromotionContent will make the call later.
            if (MmmsApplication.getInstance().isDownloadedPromotionItem()) {
                showPromotionOrTeaser();
            }
        }
    }

    /**
     * Linear search by id. The comparison unboxes the list element to a long, so equal id values
     * match even when they are different Long objects.
     */
    private boolean containsSubscription(List<Long> subscriptionids, SubscriptionViewModel subscriptionViewModel) {
        boolean contains = false;
        for (Long subscriptionid : subscriptionids) {
            if (subscriptionViewModel.getId() == subscriptionid) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * The dialog tags let later callbacks find an open dialog again with findFragmentByTag in
     * order to update or dismiss it.
     */
    protected final String REDEEM_VOUCHER_DIALOG_FRAGMENT_TAG = "redeemVoucherDialogFragment";

    private final String paymentOptionsDialogTag = "paymentOptionsDialog";

    private final String termsOfUseDialogTag = "termsOfUseDialog";

    private final String albumDownloadDialogTag = "albumDownloadDialog";

    private final String packagePurchaseDialogTag = "packagePurchaseConfirmationDialogFragment";

    protected SharedPreferences sharedPreferences;


    /**
     * Initialize navigation drawer.
     */
    protected void initializeNavigationDrawer(Context context) {
        // Must run after setContentView with a layout that has drawer_layout, navigation_view and
        // left_drawer. Without drawer_layout or left_drawer, the setDrawerListener or
        // setLayoutManager call fails on null.
        title = drawerTitle = getTitle();
        navigationContext = context;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Either the adapter's current items or, when there are none, the default entries built by
        // getCommonNavigationDrawerListItems.
        navigationItems = getCommonNavigationDrawerListItems();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            /**
             * Triggered when the navigation drawer is closed
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Opening or closing the drawer rebuilds the options menu, so subclasses can
                // change the toolbar items to match the drawer state.
                supportInvalidateOptionsMenu();
            }

            /**
             * Triggered when the navigation drawer is opened
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // setup the navigation drawer list
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        leftDrawerList = (RecyclerView) findViewById(R.id.left_drawer);
        leftDrawerList.setLayoutManager(new LinearLayoutManager(this));
        // Passing this as the listener makes the adapter call selectDrawerItem with the clicked
        // position.
        navigationAdapter = new NavigationDrawerListAdapter(this, R.layout.drawer_list_item, navigationItems, this);
        leftDrawerList.setAdapter(navigationAdapter);
        isDrawerInitialized = true;
    }

    /**
     * Clear unwanted navigation drawer items
     */

    protected void clearNavigationItems() {
        // Static call on the adapter class, so it affects the items every activity's drawer reads,
        // not only this one's.
        NavigationDrawerListAdapter.clearNavigationItems();
    }

    /**
     * Set the navigation drawer toggle to the action bar
     */
    protected void enableDrawerButton() {
        // Needs an action bar to exist already, for example the toolbar set by addToolbar;
        // otherwise getSupportActionBar returns null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    protected boolean isDrawerOpen() {
        // Valid only after initializeNavigationDrawer has assigned drawerLayout and
        // navigationView.
        return drawerLayout.isDrawerOpen(navigationView);
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Select an item from the navigation drawer which maps to a function
     */
    @Override
    public void selectDrawerItem(int position) {
        // The previous selection is saved before the clicked item is highlighted. The clicked
        // destination opens in another activity, so when the user returns here, onResume restores
        // this screen's own entry instead of the clicked one.
        NavigationDrawerMenuItemViewModel navigationItem = navigationItems.get(position);
        selectedNavigationPosition = navigationAdapter.getSelectedPosition();
        navigationAdapter.setSelectedPosition(position);
        String campaignId = navigationItem.getCampaignId();
        String defaultCampaignId = navigationItem.getDefaultCampaignId();
        // Content destinations share one pattern: the drawer position goes along as
        // navigationPosition so the target highlights the same entry; campaignId is preferred and
        // defaultCampaignId sent only when campaignId is empty; CLEAR_TOP removes activities above
        // an existing instance of the target.
        switch (navigationItem.getContentType()) {
            case TRACK: {
                Intent intent = AlbumDetailsActivity.newIntentWithTrack(navigationContext, navigationItem
                        .getMapiId(), false);
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationContext.startActivity(intent);
                break;
            }
            case ALBUM: {
                Intent intent = AlbumDetailsActivity.newIntentWithAlbum(navigationContext, navigationItem
                        .getMapiId(), false);
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationContext.startActivity(intent);
                break;
            }
            // Identical to ALBUM except for the true flag passed to newIntentWithAlbum.
            case AUDIO_BOOK: {
                Intent intent = AlbumDetailsActivity.newIntentWithAlbum(navigationContext, navigationItem
                        .getMapiId(), true);
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationContext.startActivity(intent);
                break;
            }
            case GENRE: {
                // Genre entries are identified by genre id and shown in SearchResultsActivity,
                // while track, album, audio book and artist entries use the mapi id.
                String nodeId = navigationItem.getGenreId();
                Intent intent = SearchResultsActivity.createGenreIntent(
                        navigationContext, nodeId, navigationItem.getTitle());
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationContext.startActivity(intent);
                break;
            }
            case ARTIST: {
                Intent intent = ArtistDetailsActivity.createIntent(navigationContext, navigationItem
                        .getMapiId(), navigationItem.getTitle());
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationContext.startActivity(intent);
                break;
            }
            case CATEGORY: {
                long categoryId = navigationItem.getCategoryId();
                Intent intent = CategoryDetailsActivity.createIntent(navigationContext,
                        categoryId, navigationItem.getTitle());
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                } else if (defaultCampaignId != null && defaultCampaignId.length() > 0) {
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                navigationContext.startActivity(intent);
                break;
            }
            case URL: {
                // Only the URL case can stay inside the current activity without starting a new
                // one, when the drawer belongs to MainActivity.
                String url = navigationItem.getUrl();
                /*
                 * An url with the app prefix selects a tab of the view pager in
                 * the MainActivity. Therefore we start the MainActivity with the
                 * specific viewPagerTabSet number. Any other url is opened with
                 * an ACTION_VIEW intent and an optional campaignId
                 */
                if (url.toLowerCase(Locale.ROOT).startsWith(getString(R.string.navigation_app_prefix))) {
                    try {
                        // The action is the URL text after the prefix, lowercased with Locale.ROOT
                        // so the result does not depend on the device language. For a URL made of
                        // the prefix followed by the text of navigation_tab_2, the action equals
                        // that text and tabIndex becomes 2.
                        String action = url.toLowerCase(Locale.ROOT).substring(
                                getString(R.string.navigation_app_prefix).length());
                        // An action matching none of the seven tab strings falls back to tab 0.
                        int tabIndex = 0;
                        if (action.equals(getString(R.string.navigation_tab_0))) {
                            tabIndex = 0;
                        } else if (action.equals(getString(R.string.navigation_tab_1))) {
                            tabIndex = 1;
                        } else if (action.equals(getString(R.string.navigation_tab_2))) {
                            tabIndex = 2;
                        } else if (action.equals(getString(R.string.navigation_tab_3))) {
                            tabIndex = 3;
                        } else if (action.equals(getString(R.string.navigation_tab_4))) {
                            tabIndex = 4;
                        } else if (action.equals(getString(R.string.navigation_tab_5))) {
                            tabIndex = 5;
                        } else if (action.equals(getString(R.string.navigation_tab_6))) {
                            tabIndex = 6;
                        }
                        if (navigationContext instanceof MainActivity) {
                            // in this case we can directly react on the
                            // navigation item
                            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
                            // Selects the tab in place instead of restarting the activity. This
                            // requires the current layout to contain the pager view.
                            viewPager.setCurrentItem(tabIndex);

                        } else {
                            // navigation items from child-activities of
                            // MainActivity
                            Intent intent = new Intent(this, MainActivity.class);
                            // MainActivity receives the chosen tab as viewPagerTabSet. Only
                            // campaignId is forwarded here; defaultCampaignId is not.
                            intent.putExtra("viewPagerTabSet", tabIndex);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // add the campaignId if necessary
                            if (campaignId != null && campaignId.length() > 0) {
                                intent.putExtra("campaignId", campaignId);
                            }
                            startActivity(intent);
                        }

                    } catch (IndexOutOfBoundsException ex) {
                        // The substring call can throw IndexOutOfBoundsException; it is caught and
                        // the URL is logged, so a bad entry does not crash the drawer.
                        Logger.error(R.string.abstractActivity_navigationUrlIndexOutOfBoundsException, url);
                    }
                } else {
                    try {
                        // Any other URL goes to whatever app handles ACTION_VIEW for it. When no
                        // app can, ActivityNotFoundException is caught and logged.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (campaignId != null && campaignId.length() > 0) {
                            intent.putExtra("campaignId", campaignId);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        navigationContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Logger.error(R.string.abstractActivity_navigationUrlActivityNotFoundException, url);
                    }
                }
                break;
            }
            case VOUCHER: {
                // The dialog is kept in a field because
                // onPostRedeemSubscriptionVoucherIntentService updates this same instance when the
                // redeem result arrives.
                redeemVoucherDialogFragment = RedeemVoucherDialogFragment.newInstance();
                redeemVoucherDialogFragment.show(getSupportFragmentManager(), REDEEM_VOUCHER_DIALOG_FRAGMENT_TAG);

                break;
            }
            case WALLET: {
                Intent intent = new Intent(this, WalletActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case SETTINGS: {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case HELP: {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                break;
            }
            default: {
                Logger.error("Unknown drawer item content type.");
            }
        }

        // The drawer closes after every click, including unknown content types and URL errors.
        drawerLayout.closeDrawers();
    }

    /**
     * Return the menu items for the navigation drawer
     *
     * @return the menu items for the navigation drawer
     */
    public List<NavigationDrawerMenuItemViewModel> getCommonNavigationDrawerListItems() {
        // Reuses the adapter's current items when it has any. Only for a null or empty list are
        // the defaults added: voucher entry when vouchers are enabled, then wallet, settings and
        // help. This gives three or four entries.
        List<NavigationDrawerMenuItemViewModel> result = NavigationDrawerListAdapter
                .getCurrentMenuItems();
        if (result == null) {
            result = new ArrayList<NavigationDrawerMenuItemViewModel>();
        }
        if (result.isEmpty()) {
            if (Constants.IS_VOUCHER_ENABLED) {
                result.add(new NavigationDrawerMenuItemViewModel(getString(R.string.redeem_voucher),
                        R.drawable.navigation_voucher_redeem,
                        DrawerItemContentType.VOUCHER, true));
            }
            result.add(new NavigationDrawerMenuItemViewModel(getString(R.string.wallet),
                    R.drawable.navigation_wallet,
                    DrawerItemContentType.WALLET, true));
            result.add(new NavigationDrawerMenuItemViewModel(getString(R.string.action_settings),
                    R.drawable.navigation_settings,
                    DrawerItemContentType.SETTINGS, true));
            result.add(new NavigationDrawerMenuItemViewModel(getString(R.string.help),
                    R.drawable.navigation_help,
                    DrawerItemContentType.HELP, true));
        }
        return result;
    }

    /**
     * Starts service that returns the menu items for the navigation drawer from
     * the CMS
     *
     * @param pageViewModel the information about the CMS page being represented
     */
    protected void getNavigationItems(final PageViewModel pageViewModel) {
        // The CMS page's id and type select the collection. The answer comes back through
        // onReceiveResult under the collection service's name.
        Intent intent = GetCMSCollectionIntentService.newIntent(this,
                pageViewModel.getId(), pageViewModel.getPageType()
        );
        startIntentServiceForResult(intent);

    }

    protected void getTeaserPopupItems(final PageViewModel pageViewModel) {
        // Teasers are requested only from MainActivity and only with a page model. The title and
        // release id are stored here because onGetTeaserPopupItems needs them when the
        // asynchronous result arrives.
        if (this instanceof MainActivity && pageViewModel != null) {
            Intent intent = GetCMSCollectionIntentService.newIntent(this,
                    pageViewModel.getId(), pageViewModel.getPageType()
            );
            teaserPopupTitle = pageViewModel.getTitle();
            teaserPopupReleaseId = pageViewModel.getReleaseId();
            startIntentServiceForResult(intent);
        }
    }

    protected void getPromotionPopupItem() {
        // The "promotionpopup" label must match the case in onTextualContentResultReceived that
        // routes the reply to handlePromotionContent.
        Intent intent = GetTextualContentIntentService.newIntent(this, "promotionpopup");
        startIntentServiceForResult(intent);
    }

    /**
     * Adds the received navigation items to the navigation drawer
     *
     * @param resultCode code of the result (OK, FAIL, CANCEL)
     * @param data       data from the server
     */
    protected void onGetNavigationItems(int resultCode, Bundle data) {
        // After the items arrive, a URL recorded earlier through setLazyNavigationUrl selects its
        // entry. Without one, the adapter's current selection stays as it is.
        navigationAdapter.addNavigationItems(data);
        if (lazyNavigationUrl != null) {
            selectNavigationTabByUrl(lazyNavigationUrl);
        }
    }

    protected void onGetTeaserPopupItems(int resultCode, Bundle data) {

        // Skips all fragment work when the activity is already finishing.
        if (!isFinishing()) {
            boolean ratingPopupNeeded = false;
            ArrayList<TeaserPopupItemViewModel> teaserPopupItems = data
                    .getParcelableArrayList("list");
            // Only the first item of a non-empty list is used. An empty or missing list shows
            // nothing and never starts the rating check.
            if (teaserPopupItems != null && teaserPopupItems.size() != 0
                    && teaserPopupItems.get(0) instanceof TeaserPopupItemViewModel) {
                TeaserPopupItemViewModel teaserPopupItem = teaserPopupItems.get(0);

                // The stored id defaults to -1 when no teaser release has been recorded. If it
                // equals the current release, the teaser is skipped and the rating check runs
                // instead. Example: stored 42 and current 42 leads to the rating check; current 43
                // shows the teaser.
                long teaserReleaseId = sharedPreferences.getLong("lastPopupTeaserReleaseId", -1L);
                if (teaserReleaseId != teaserPopupReleaseId) {
                    TeaserPopupDialogFragment teaserPopupDialogFragment = TeaserPopupDialogFragment
                            .newInstance();
                    teaserPopupDialogFragment.setContent(teaserPopupItem);
                    teaserPopupDialogFragment.setTitle(teaserPopupTitle);
                    teaserPopupDialogFragment.setReleaseId(teaserPopupReleaseId);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(teaserPopupDialogFragment,
                                    "teaserPopupDialog")
                            .commitAllowingStateLoss();

                } else {
                    // the teaser of this release was already shown
                    ratingPopupNeeded = true;
                }
            }

            // The rating check runs only when rating is enabled and the teaser for this release
            // was already seen. Its reply goes to onCheckHeavyUserIntentService.
            if (Constants.RatingParameters.RATING_ENABLED && ratingPopupNeeded) {
                // Creates a check heavy user service
                startIntentServiceForResult(CheckHeavyUserIntentService.newIntent(this));
            }
        }
    }


    protected void onCheckHeavyUserIntentService(int resultCode, Bundle data) {
        // Any result other than RESULT_OK only logs and shows no popup.
        if (Activity.RESULT_OK == resultCode) {
            Logger.debug("Heavy user: show dialog");
            RatePopupDialogFragment ratePopupDialogFragment = RatePopupDialogFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(ratePopupDialogFragment, "ratePopupDialog")
                    .commitAllowingStateLoss();
        } else {
            Logger.debug("Heavy user: do not show dialog");
        }
    }

    /**
     * The argument is compared against each URL entry lowercased with Locale.ROOT, so only a
     * lowercase argument can match. The last matching entry wins, and with no match -1 clears the
     * highlight.
     */
    protected void selectNavigationTabByUrl(String lazyNavigationTabUrl) {
        int index = -1;
        for (NavigationDrawerMenuItemViewModel viewModel : navigationItems) {
            if (viewModel.getContentType() == DrawerItemContentType.URL
                    && lazyNavigationTabUrl.equals(viewModel.getUrl().toLowerCase(Locale.ROOT))) {
                index = navigationItems.indexOf(viewModel);
            }
        }
        navigationAdapter.setSelectedPosition(index);
    }

    /**
     * Same search by content type. The last matching entry wins, and -1 clears the highlight when
     * none matches.
     */
    protected void selectNavigationTabByContentType(DrawerItemContentType contentType) {
        int index = -1;
        for (NavigationDrawerMenuItemViewModel viewModel : navigationItems) {
            if (viewModel.getContentType() == contentType) {
                index = navigationItems.indexOf(viewModel);
            }
        }
        navigationAdapter.setSelectedPosition(index);
    }

    /**
     * Null means no drawer click has been recorded; onResume then falls back to the wallet or
     * clears the highlight.
     */
    protected Integer selectedNavigationPosition;

    /**
     * A URL waiting for the drawer items to load; consumed by onGetNavigationItems.
     */
    private String lazyNavigationUrl;

    /**
     * Set the url used for selecting the corresponding navigation item once
     * the navigation items have been received
     *
     * @param navigationUrl the url of the corresponding navigation item
     */
    protected void setLazyNavigationUrl(String navigationUrl) {
        lazyNavigationUrl = navigationUrl;
    }

    /**
     * Start pre-listening of the specified article. This can be overidden in an
     * inheriting class if needbe
     *
     * @param listView        the list whose pre-listening button states are reset
     * @param viewFlipper     the ViewFlipper to get the pre-listening button
     *                        state
     * @param trackViewModel  the track to prelisten
     */
    public void onStartPreListening(
            final ListView listView,
            final ViewFlipper viewFlipper,
            final TrackViewModel trackViewModel) {
        // Any running preview is stopped first. Every visible row showing flipper child 1 is reset
        // to child 0 before the tapped row switches to child 1, so at most one row shows the
        // playing state.
        preListeningHelper.stop();
        if (listView != null) {
            // getChildCount covers only the rows currently laid out, so rows scrolled out of view
            // are not touched.
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                final ViewFlipper childViewFlipper = (ViewFlipper) child
                        .findViewById(R.id.viewFlipper);
                if (childViewFlipper != null && childViewFlipper.getDisplayedChild() == 1) {
                    childViewFlipper.setDisplayedChild(0);
                }
            }
        }

        if (!preListeningHelper.isPlaying()) {
            if (viewFlipper != null && viewFlipper.getDisplayedChild() == 0) {
                viewFlipper.setDisplayedChild(1);
            }
            // The listener resets all visible rows to child 0 again whenever playback stops.
            preListeningHelper.setOnStopListener(new OnStopListener() {
                @Override
                public void onStop() {
                    if (listView != null) {
                        for (int i = 0; i < listView.getChildCount(); i++) {
                            View child = listView.getChildAt(i);
                            final ViewFlipper childViewFlipper = (ViewFlipper) child
                                    .findViewById(R.id.viewFlipper);
                            if (childViewFlipper != null
                                    && childViewFlipper.getDisplayedChild() == 1) {
                                childViewFlipper.setDisplayedChild(0);
                            }
                        }
                    }
                }
            });
            // The preview URL is fetched asynchronously. Playback starts only when the result
            // reaches playPreListeningUrl through onReceiveResult.
            startIntentServiceForResult(GetPreListeningUrlIntentService
                    .newIntent(this, trackViewModel.getId()));
        }
    }

    /**
     * Stop pre-listening of the specified article. This can be overidden in an
     * inheriting class if needbe
     *
     * @param viewFlipper    the ViewFlipper to get the pre-listening button state
     * @param trackViewModel the track to prelisten
     */
    public void onStopPreListening(final ViewFlipper viewFlipper,
                                   final TrackViewModel trackViewModel) {

        preListeningHelper.stop();

    }

    /**
     * Start the preview stream of the specified track
     *
     * @param buttonPreview  the button showing the pre-listening state
     * @param trackViewModel the track to prelisten
     */
    public void onStartPreListening(
            final Button buttonPreview,
            final TrackViewModel trackViewModel) {
        // Button variant of the same flow: the stop icon is shown at once, and the stop listener
        // restores the play icon when playback ends.
        preListeningHelper.stop();

        if (!preListeningHelper.isPlaying()) {
            buttonPreview.setBackgroundResource(R.drawable.stop_button);
            preListeningHelper.setOnStopListener(new OnStopListener() {
                @Override
                public void onStop() {
                    buttonPreview.setBackgroundResource(R.drawable.play_button);
                }
            });
            startIntentServiceForResult(GetPreListeningUrlIntentService
                    .newIntent(this, trackViewModel.getId()));
        }
    }

    /**
     * Stop the PreviewStream
     *
     * @param buttonPreview  the button showing the pre-listening state
     * @param trackViewModel the track being prelistened
     */
    public void onStopPreListening(final Button buttonPreview,
                                   final TrackViewModel trackViewModel) {
        // The play icon is restored directly, without waiting for the stop listener.
        buttonPreview.setBackgroundResource(R.drawable.play_button);
        preListeningHelper.stop();
    }

    public PreListeningHelper getPreListeningHelper() {
        return preListeningHelper;
    }

    private void playPreListeningUrl(int resultCode, Bundle data) {
        // A failed URL request starts no playback.
        if (resultCode == Activity.RESULT_OK) {
            String url = data.getString("preListeningUrl");
            preListeningHelper.play(url);
        }
    }

    public void startPurchase(TrackViewModel model, boolean withTermsOfUse, String purchaseOrigin) {
        getPaymentOptions(model, withTermsOfUse, purchaseOrigin);
    }

    protected void getPaymentOptions(TrackViewModel trackViewModel, boolean withTermsOfUse, String purchaseOrigin) {
        // Only tracks, albums and audio books are sent to the bound service as message 2. Any
        // other single type is ignored, and nothing is sent while the service is not connected.
        if (SingleType.TRACK.equals(trackViewModel.getSingleType())
                || SingleType.ALBUM.equals(trackViewModel.getSingleType())
                || SingleType.AUDIO_BOOK.equals(trackViewModel.getSingleType())) {
            sendServiceMessage(2,
                    PurchaseService.createGetPaymentOptionsMessageData(trackViewModel, withTermsOfUse, purchaseOrigin)
            );
        }
    }

    /**
     * Handles the service's code 3 reply, which carries the article and its payment options. A
     * free track auto-selects the free option; a paid track auto-selects when the first option is
     * priced in credits; everything else opens the options dialog.
     */
    private void handlePaymentOptionsMessage(final Message message) {
        final TrackViewModel trackViewModel = message.getData().getParcelable(
                "article");
        ArrayList<PaymentOptionViewModel> receivedPaymentOptions = message
                .getData().getParcelableArrayList(
                        "receivedPaymentOptions");
        if (SingleType.TRACK.equals(trackViewModel.getSingleType())) {
            // check if we have a free track
            if (PriceType.MONEY.equals(trackViewModel.getPrice()
                    .getPriceType())
                    && "0".equals(trackViewModel.getPrice().getPrice())) {

                PaymentOptionViewModel freePaymentOptionViewModel = null;
                for (PaymentOptionViewModel paymentOptionViewModel : receivedPaymentOptions) {
                    // A free option has id 0, a MONEY price type and the price string "0". If no
                    // option matches, nothing is selected and no dialog appears.
                    if (paymentOptionViewModel.getId() == 0L
                            && PriceType.MONEY
                            .equals(paymentOptionViewModel
                                    .getPrice()
                                    .getPriceType())
                            && "0".equals(paymentOptionViewModel
                            .getPrice().getPrice())) {
                        freePaymentOptionViewModel = paymentOptionViewModel;
                        break;
                    }
                }
                if (freePaymentOptionViewModel != null) {
                    onSelectPaymentOption(trackViewModel,
                            freePaymentOptionViewModel);
                }
            } else {
                // check if paid by credits
                PaymentOptionViewModel creditPaymentOptionViewModel = null;
                // Only the first option is inspected, which assumes the list is not empty.
                creditPaymentOptionViewModel = receivedPaymentOptions
                        .get(0);
                if (PriceType.CREDIT
                        .equals(creditPaymentOptionViewModel
                                .getPrice().getPriceType())) {

                    onSelectPaymentOption(trackViewModel,
                            creditPaymentOptionViewModel);
                } else {
                    showPaymentOptionsDialog(trackViewModel, receivedPaymentOptions);
                }
            }
        } else {
            showPaymentOptionsDialog(trackViewModel, receivedPaymentOptions);
        }
        // notify the adapter to update the action bar credit view
        updateActionBar();
    }

    private void showPaymentOptionsDialog(TrackViewModel trackViewModel, ArrayList<PaymentOptionViewModel> receivedPaymentOptions) {
        PaymentOptionsDialogFragment paymentOptionsDialogFragment = PaymentOptionsDialogFragment
                .newInstance(trackViewModel, receivedPaymentOptions);
        paymentOptionsDialogFragment.show(getSupportFragmentManager(), paymentOptionsDialogTag);
    }

    private PaymentOptionsDialogFragment findPaymentOptionsDialog() {
        final PaymentOptionsDialogFragment paymentOptionsDialogFragment = (PaymentOptionsDialogFragment) getSupportFragmentManager().findFragmentByTag(paymentOptionsDialogTag);
        return paymentOptionsDialogFragment;
    }

    private void dismissPaymentOptionsDialog() {
        PaymentOptionsDialogFragment paymentOptionsDialogFragment = findPaymentOptionsDialog();

        if (paymentOptionsDialogFragment != null) {
            paymentOptionsDialogFragment.dismiss();
        }
    }

    /**
     * Responds to when a payment option is chosen
     *
     * @param trackViewModel        the track to be paid for
     * @param paymentOption         the payment option chosen
     */
    public void onSelectPaymentOption(
            TrackViewModel trackViewModel, PaymentOptionViewModel paymentOption) {
        // Sends the chosen option as message 4, then dismisses the options dialog if it is open.
        // Auto-selected options arrive here without any dialog having been shown.
        sendServiceMessage(4,
                PurchaseService.createSelectPaymentOptionMessageData(paymentOption));

        dismissPaymentOptionsDialog();
    }

    public void onTermsOfUseLinkClick(View view) {
        showTermsOfUseDialog();
    }

    public void onCancelButton(View view) {
        abortPurchase();
    }

    public void abortPurchase() {
        // Message 8 carries no data. The options dialog is closed if it is open.
        sendServiceMessage(8, null);

        dismissPaymentOptionsDialog();
    }

    private void showTermsOfUseDialog() {
        TermsOfUseDialogFragment termsOfUseDialogFragment = TermsOfUseDialogFragment.newInstance();
        termsOfUseDialogFragment.show(getSupportFragmentManager(), termsOfUseDialogTag);

        // The dialog is shown before its text is requested. The text is filled in by
        // setTermsOfUseContent when the "agb" result arrives.
        requestTermsOfUseContent();
    }

    private TermsOfUseDialogFragment findTermsOfUseDialog() {
        final TermsOfUseDialogFragment termsOfUseDialogFragment = (TermsOfUseDialogFragment) getSupportFragmentManager().findFragmentByTag(termsOfUseDialogTag);
        return termsOfUseDialogFragment;
    }

    private void dismissTermsOfUseDialog() {
        TermsOfUseDialogFragment termsOfUseDialogFragment = findTermsOfUseDialog();

        if (termsOfUseDialogFragment != null) {
            termsOfUseDialogFragment.dismiss();
        }
    }

    private void requestTermsOfUseContent() {
        Intent intent = GetTextualContentIntentService.newIntent(this, "agb");
        startIntentServiceForResult(intent);
    }

    /**
     * Routes textual content by its label: "agb" fills the terms dialog and "promotionpopup"
     * drives the promotion flow. Other labels are logged, and non-OK results are ignored.
     */
    private void onTextualContentResultReceived(int resultCode, Bundle data) {
        if (Activity.RESULT_OK == resultCode) {
            TextualContentViewModel textualContentViewModel = data.getParcelable("contentLabel");

            if (textualContentViewModel != null) {
                switch (textualContentViewModel.getContentLabel()) {
                    case "agb": {
                        setTermsOfUseContent(textualContentViewModel);
                        break;
                    }
                    case "promotionpopup":
                        handlePromotionContent(textualContentViewModel);
                        break;

                    default:
                        Logger.error("Don't handled textual content! Content label: " + textualContentViewModel.getContentLabel());
                }
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void saveSharedPreference(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
        Logger.debug("SharedPreferences add " + key + " : " + value);
    }

    private String readSharedPreference(String key) {
        // Returns an empty string for a missing key. showPromotionPopup takes that as nothing
        // stored and shows no popup.
        String value = sharedPreferences.getString(key, "");
        Logger.debug("SharedPreferences read " + key + " : " + value);
        return value;
    }


    private void handlePromotionContent(TextualContentViewModel textualContentViewModel) {
        try {
            // The content is parsed here once to read the screen-change count and to make sure it
            // is valid JSON before it is stored. On a JSONException the downloaded flag stays
            // false, so a later activity requests the promotion again.
            String content = textualContentViewModel.getContent();

            if (content != null && !content.isEmpty()) {
                JSONObject jsonObject = new JSONObject(content);
                PromotionPopupViewModel popupPromotionViewModel = PromotionPopupViewModel.parseJSON(jsonObject);
                // Only a positive screen-change count replaces the application's maximum screen
                // count.
                if (popupPromotionViewModel.getScreenChangeCount() > 0) {
                    MmmsApplication.getInstance().setMaxScreenCount(popupPromotionViewModel.getScreenChangeCount());
                }
                saveSharedPreference("PromotionJSON", content);
                MmmsApplication.getInstance().setDownloadedPromotionItem(true);

                // Pairs with the check in onGetSubscriptionsResultReceived, so the decision runs
                // once both downloads have arrived.
                if (MmmsApplication.getInstance().isDownloadedSubscriptions()) {
                    showPromotionOrTeaser();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPromotionOrTeaser() {
        // The promotion path is tried only on the very first decision after install, because
        // consumeFirstStartFlag writes false as it returns true. Every later decision goes
        // straight to the teaser.
        if (consumeFirstStartFlag()) {
            showPromotionPopup();
        } else {
            // Not the first start of the app - show the teaser popup
            getTeaserPopupItems(teaserPopupPageViewModel);
        }
    }

    private void showPromotionPopup() {
        try {
            String promotionJson = readSharedPreference("PromotionJSON");
            // With nothing stored, neither the promotion nor the teaser is shown.
            if (!promotionJson.isEmpty()) {
                JSONObject jsonObject = new JSONObject(promotionJson);
                PromotionPopupViewModel popupPromotionViewModel = PromotionPopupViewModel.parseJSON(jsonObject);

                if (shouldShowPromotion(popupPromotionViewModel)) {
                    PromotionPopupDialogFragment promotionPopDialogFragment = PromotionPopupDialogFragment.newInstance();
                    promotionPopDialogFragment.setContent(popupPromotionViewModel);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(promotionPopDialogFragment, "promotionPopupDialog")
                            .commitAllowingStateLoss();
                } else {
                    getTeaserPopupItems(teaserPopupPageViewModel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The checks run in a fixed order: referrer, already processed, enabled, date range. The first
     * one that fails is the only reason logged.
     */
    private boolean shouldShowPromotion(PromotionPopupViewModel popupPromotionViewModel) {
        boolean shouldShowPromotion = false;
        if (!isInstallReferrerMatching(popupPromotionViewModel)) {
            Logger.debug("PromotionEnabled: Install referrer is not equal. Static content install referrer: " + popupPromotionViewModel.getReferrer());
        } else if (isPromotionAlreadyProcessed(popupPromotionViewModel)) {
            Logger.debug("PromotionEnabled: This promotion id is in use! Promotion id: " + popupPromotionViewModel.getPromotionId());
        } else if (!popupPromotionViewModel.getEnabled()) {
            Logger.debug("PromotionEnabled: Static content enabled is false!");
        } else if (!isPromotionInDateRange(popupPromotionViewModel)) {
            Logger.debug("PromotionEnabled: Current date is not in the range!");
        } else {
            shouldShowPromotion = true;
        }

        return shouldShowPromotion;
    }

    private boolean isInstallReferrerMatching(PromotionPopupViewModel popupPromotionViewModel) {
        // Exact, case-sensitive comparison of the stored installReferrer with the promotion's
        // referrer.
        final String savedInstallReferrer = sharedPreferences.getString("installReferrer", "");
        return savedInstallReferrer.equals(popupPromotionViewModel.getReferrer());
    }

    /*
        Don't display promotion if it was already processed
    */
    private boolean isPromotionAlreadyProcessed(PromotionPopupViewModel popupPromotionViewModel) {
        final String processedPromotionId = sharedPreferences.getString("processedPromotionId", "");
        Logger.debug("SharedPreferences read processedPromotionId : " + processedPromotionId);

        // A promotion is treated as processed when its id equals the stored processedPromotionId.
        return processedPromotionId.equals(popupPromotionViewModel.getPromotionId());
    }

    private void requestSubscriptions() {
        Intent intent = GetSubscriptionsIntentService.newIntent(this, true);
        startIntentServiceForResult(intent);
    }

    private boolean isPromotionInDateRange(PromotionPopupViewModel popupPromotionViewModel) {
        // Both bounds are inclusive and compared with the current time in epoch milliseconds.
        // Example: validFrom 1000 and validTo 2000 accept a time of 2000 but reject 2001.
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        return popupPromotionViewModel.getValidFrom() <= currentTime && popupPromotionViewModel.getValidTo() >= currentTime;
    }

    private void setTermsOfUseContent(TextualContentViewModel textualContentViewModel) {
        // If the terms dialog was closed before the text arrived, the text is discarded.
        TermsOfUseDialogFragment termsOfUseDialogFragment = findTermsOfUseDialog();

        if (termsOfUseDialogFragment != null) {
            termsOfUseDialogFragment.setTermsOfUse(textualContentViewModel);
        }
    }

    public void onCloseClicked(View view) {
        dismissTermsOfUseDialog();
    }

    private void handlePaymentResultMessage(final Message message) {
        // The broadcast goes out through the system with sendBroadcast, not the local broadcast
        // manager, under this action string.
        final Intent intent = new Intent(
                "com.quaravex.android.app.music.fragments.AbstractFragment");
        final TrackViewModel trackViewModel = message.getData().getParcelable(
                "article");
        final boolean state = message.getData()
                .getBoolean("state");
        final int flag = message.getData().getInt("flag");

        analyticsParams = new ATParams();

        int messageId = 0;
        boolean withSuccess = false;

        // Success path: flag 1 is a completed purchase and flag 2 is already bought. Failure path:
        // flag 1 shows a failure dialog, flags 3 and 4 open PostPurchaseActivity, 5 asks to retry
        // later, and 6 reports that the charge limit was reached.
        if (state) {
            switch (flag) {
                case 1:
                    analyticsParams.xt_click(null,
                            getString(R.string.purcase_result_atinternet_succeeded), ATParams.clicType.action);
                    messageId = R.string.purchase_result_dialogMessage_succeeded;
                    withSuccess = true;
                    break;
                case 2:
                    analyticsParams.xt_click(null,
                            getString(R.string.purcase_result_atinternet_already_bought), ATParams.clicType.action);
                    messageId = R.string.purchase_result_dialogMessage_succeeded_already_bought;
                    break;
                default:
                    Logger.warn(R.string.abstractActivity_paymentFlagNotImplemented, flag,
                            getClass().getSimpleName());
                    break;
            }

            if (withSuccess) {
                // A single track always continues with message 7. An album or other type continues
                // at once only on Wi-Fi; otherwise the user is asked, for example an album bought
                // on mobile data opens the download dialog.
                boolean shouldDownload = trackViewModel.getSingleType() == SingleType.TRACK;

                if (shouldDownload) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    sendServiceMessage(7, null);
                } else if (ConnectivityUtil.isActiveNetworkWiFi(this)) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    sendServiceMessage(7, null);
                } else {
                    showAlbumDownloadDialog(trackViewModel);
                }
            } else {
                // This branch is reached for flag 2 and for unhandled flags, and shows messageId
                // in an error dialog.
                final AlertDialog alertDialog = DialogHelper.errorDialog(
                        this, messageId, false);
                alertDialog.show();
            }
        } else {
            switch (flag) {
                case 1:
                    if (!state) {
                        DialogHelper
                                .errorDialog(
                                        this,
                                        R.string.purchase_result_dialogMessage_failed,
                                        false).show();
                        analyticsParams.xt_click(null, getString(R.string.purcase_result_atinternet_failed), ATParams.clicType.action);
                    }

                    break;
                case 3: {
                    showPostPurchaseActivity(trackViewModel, flag);
                    break;
                }
                case 5:
                    if (!state) {
                        DialogHelper.errorDialog(this, R.string.purchase_result_dialogMessage_failedRetryLater,
                                false).show();
                    }
                    break;
                case 6:
                    analyticsParams.xt_click(null,
                            getString(R.string.purcase_result_atinternet_msisdn_out_of_charge), ATParams.clicType.action);
                    DialogHelper.errorDialog(this,
                            R.string.purchase_result_dialogMessage_msisdn_out_of_charge,
                            false).show();
                    break;
                case 4:
                    showPostPurchaseActivity(trackViewModel, flag);
                    break;
                default:
                    Logger.warn(R.string.abstractActivity_paymentFlagNotImplemented, flag,
                            getClass().getSimpleName());
                    break;
            }
        }
        // The tag is sent even when no click was recorded for the flag.
        analyticsParams.xt_sendTag();

        // After every payment result the broadcast goes out and the menu is rebuilt, so the
        // credits count updates.
        sendBroadcast(intent);
        updateActionBar();
    }

    private void showAlbumDownloadDialog(TrackViewModel trackViewModel) {
        AlbumDownloadDialogFragment albumDownloadDialogFragment = AlbumDownloadDialogFragment.newInstance(trackViewModel);
        albumDownloadDialogFragment.show(getSupportFragmentManager(), albumDownloadDialogTag);
    }

    private AlbumDownloadDialogFragment findAlbumDownloadDialog() {
        final AlbumDownloadDialogFragment albumDownloadDialogFragment =
                (AlbumDownloadDialogFragment) getSupportFragmentManager().findFragmentByTag(albumDownloadDialogTag);
        return albumDownloadDialogFragment;
    }

    private void dismissAlbumDownloadDialog() {
        AlbumDownloadDialogFragment albumDownloadDialogFragment = findAlbumDownloadDialog();

        if (albumDownloadDialogFragment != null) {
            albumDownloadDialogFragment.dismiss();
        }
    }

    /**
     * Public methods taking a View, like this one, have the shape android:onClick expects. The
     * album dialog's buttons continue with message 7 or stop with message 8.
     */
    public void onDownloadAlbumClicked(View view) {
        dismissAlbumDownloadDialog();
        sendServiceMessage(7, null);
    }

    public void onDoNotDownloadAlbumClicked(View view) {
        dismissAlbumDownloadDialog();
        sendServiceMessage(8, null);
    }

    /**
     * Send the payment result to the PostPurchaseActivity
     *
     * @param trackViewModel the purchased track
     * @param flag           the payment result flag
     */
    protected void showPostPurchaseActivity(TrackViewModel trackViewModel, int flag) {

        // PostPurchaseActivity receives the purchased article and the raw result flag.
        Intent intent = new Intent(this, PostPurchaseActivity.class);
        intent.putExtra("article", trackViewModel);
        intent.putExtra("flag", flag);
        startActivity(intent);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // After binding, message 1 is sent with replyTo set, so the service learns where to
        // answer. Its code 1 reply then replaces serviceMessenger with the messenger it supplies.
        serviceMessenger = new Messenger(service);
        sendServiceMessage(1, null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the messenger makes later sends do nothing until the service connects again.
        serviceMessenger = null;
    }

    /*
     * Establish a connection with the service.
     */
    protected void doBindService(Class<?> serviceClass) {
        // Binds through the application context, and doUnbindService unbinds through the same
        // context. The flag stays false when bindService fails.
        serviceIsBound = getApplicationContext().bindService(
                new Intent(this, serviceClass), this,
                Context.BIND_AUTO_CREATE);
    }

    /*
     * Unbind from service.
     */
    protected void doUnbindService() {
        // Nothing happens when the service was never bound or has already been unbound.
        if (serviceIsBound) {
            // If we have received the service, and hence the messenger, we
            // need to
            // de-register with it and then unbind
            sendServiceMessage(0, null);
            getApplicationContext().unbindService(this);
            serviceIsBound = false;
        }
    }

    /**
     * Sends a message to the service
     *
     * @param what   the message type
     * @param bundle any data to be sent to the service
     */
    public void sendServiceMessage(int what, Bundle bundle) {
        // A call passing a literal null, such as sendServiceMessage(7, null), resolves to this
        // Bundle overload, because Bundle is more specific than Object. A null bundle sends a
        // message with no data.
        if (serviceMessenger != null) {
            try {
                final Message msg = Message.obtain();
                msg.what = what;
                if (bundle != null) {
                    msg.setData(bundle);
                }
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                Logger.info(R.string.abstractActivity_sendMessage, className, msg.what);
            } catch (RemoteException e) {
                // Assume unregister
                serviceMessenger = null;
                Logger.error("AbstractActivity.sendMessage", e);
            }
        }
    }

    /**
     * Sends a message to the service
     *
     * @param what the message type
     * @param obj  any data to be sent to the service
     */
    public void sendServiceMessage(int what, Object obj) {
        // Unlike the Bundle overload, this one puts the payload in msg.obj, logs nothing on
        // success and keeps serviceMessenger after a RemoteException.
        if (serviceMessenger != null) {
            try {
                final Message msg = Message.obtain();
                msg.what = what;
                msg.obj = obj;
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.error("AbstractActivity.sendMessage", e);
            }
        }
    }

    // Handles the replies of the service while the activity is resumed
    protected void handleHandlerMessage(Message msg) {
        // Replies arriving while paused are dropped, not queued, so a result that comes in during
        // onPause is lost.
        if (isResumed) {
            switch (msg.what) {
                case 1:
                    // The service's code 1 reply replaces the messenger used for all later
                    // requests.
                    serviceMessenger = msg.replyTo;
                    break;
                case 3:
                    handlePaymentOptionsMessage(msg);
                    break;
                case 5:
                    handlePaymentResultMessage(msg);
                    break;
                case 6:
                    handleInProgressMessage(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The inProgressId extra is added only when the message says inProgress and carries a model.
     * Otherwise the same broadcast goes out without that extra.
     */
    private void handleInProgressMessage(final Message message) {
        Intent intent = new Intent(
                "com.quaravex.android.app.music.fragments.AbstractFragment");
        final TrackViewModel trackViewModel = message.getData().getParcelable(
                "model");
        if (message.getData().getBoolean("inProgress", false)
                && trackViewModel != null) {
            intent.putExtra("inProgressId", trackViewModel.getId());
        }

        sendBroadcast(intent);
    }


    /**
     * Static so it holds no implicit reference to the activity; the weak reference is cleared once
     * the activity is garbage collected.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<AbstractActivity> activityRef;

        public ActivityHandler(AbstractActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<AbstractActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity was collected are dropped.
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().handleHandlerMessage(msg);
            }
        }
    }

    /**
     * Set in selectDrawerItem for the voucher entry. The redeem result handler uses it without a
     * null check, so the result is expected only after that dialog was created in this activity
     * instance.
     */
    protected RedeemVoucherDialogFragment redeemVoucherDialogFragment;

    protected void onPostRedeemSubscriptionVoucherIntentService(int resultCode,
                                                                Bundle data) {
        // On success the dialog shows the credit count, the remaining credits are fetched again,
        // and the result is reported to analytics.
        if (resultCode == Activity.RESULT_OK) {
            String creditCount = data
                    .getString("creditCount");
            redeemVoucherDialogFragment.showSuccess(creditCount);
            getRemainingCredits();
            sendAnalyticsClick(R.string.voucherRedeemResult_succes);
        } else {
            // Buttons are enabled again on every failure before the error is shown, so the user
            // can retry.
            redeemVoucherDialogFragment.enableButtons();
            int error = data.getInt("error");
            // 404 and the codes 432 to 438 return after showing their own message and sending
            // their own analytics label. Codes not listed fall through to the generic showError().
            switch (error) {
                case 404:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_voucherNotFound);
                    sendAnalyticsClick(R.string.voucherRedeemResult_voucherNotFound);
                    return;
                case 432:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_voucherNotSupported);
                    sendAnalyticsClick(R.string.voucherRedeemResult_voucherNotSupported);
                    return;
                case 433:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_campaignEnded);
                    sendAnalyticsClick(R.string.voucherRedeemResult_campaignEnded);
                    return;
                case 434:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_campaignNotStarted);
                    sendAnalyticsClick(R.string.voucherRedeemResult_campaignNotStarted);
                    return;
                case 435:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_VoucherAlreadyUsed);
                    sendAnalyticsClick(R.string.voucherRedeemResult_VoucherAlreadyUsed);
                    return;
                case 436:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_VoucherExpired);
                    sendAnalyticsClick(R.string.voucherRedeemResult_VoucherExpired);
                    return;
                case 437:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_SubscriptionAlreadyOwned);
                    sendAnalyticsClick(R.string.voucherRedeemResult_SubscriptionAlreadyOwned);
                    return;
                case 438:
                    redeemVoucherDialogFragment
                            .showError(R.string.redeemVoucherDialogFragment_VoucherWasRedeemedAndAnErrorOccuredAfterwards);
                    sendAnalyticsClick(R.string.voucherRedeemResult_voucherWasRedeemedAndAnErrorOccuredAfterwards);
                    return;
                default:
                    break;
            }
            redeemVoucherDialogFragment.showError();
        }
    }

    /**
     * Builds and sends a one-off click tag for the given string resource.
     */
    private void sendAnalyticsClick(int resourseId) {
        ATParams p = new ATParams();
        p.xt_click(null, getString(resourseId), ATParams.clicType.action);
        p.xt_sendTag();

    }

    protected void getRemainingCredits() {
        startIntentServiceForResult(GetRemainingCreditsIntentService.newIntent(this));
    }

    @SuppressLint("NewApi")
    private void onRemainingCreditsResultReceived(int resultCode, Bundle data) {
        // Any result except RESULT_CANCELED is read. A missing count gives -1 and is ignored; for
        // example 12 is stored and the menu is rebuilt to show 12.
        if (resultCode != Activity.RESULT_CANCELED) {
            int remainingCredits = data.getInt("remainingCredits", -1);
            if (remainingCredits != -1) {
                ((MmmsApplication) getApplication()).setRemainingCredits(remainingCredits);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Any previous progress dialog is dismissed first, so at most one is open. It cannot be
     * cancelled, so the user waits for onBuyPackageResultReceived.
     */
    protected void showPacketProgressDialog() {
        dismissPacketProgressDialog();
        packetProgressDialog = new ProgressDialog(this);
        packetProgressDialog.setMessage(getString(R.string.please_wait));
        packetProgressDialog.setIndeterminate(true);
        packetProgressDialog.setCancelable(false);
        packetProgressDialog.show();
    }

    protected void dismissPacketProgressDialog() {
        // The field is cleared only when the dialog was showing.
        if (packetProgressDialog != null && packetProgressDialog.isShowing()) {
            packetProgressDialog.dismiss();
            packetProgressDialog = null;
        }
    }

    protected void showPackagePurchaseConfirmationDialog(boolean result) {
        PackagePurchaseConfirmationDialogFragment packagePurchaseConfirmationDialogFragment = PackagePurchaseConfirmationDialogFragment.newInstance();
        // The close-activity option is set only after a successful purchase made from
        // SubscriptionsActivity.
        packagePurchaseConfirmationDialogFragment.setCloseActivityAttached(result && this instanceof SubscriptionsActivity);
        if (!result) {
            packagePurchaseConfirmationDialogFragment.setTitle(getString(R.string.packagePurchaseConfirmationDialogFragment_Failed_Title));
            packagePurchaseConfirmationDialogFragment.setMessage(getString(R.string.packagePurchaseConfirmationDialogFragment_Failed_Message));
        } else {
            packagePurchaseConfirmationDialogFragment.setTitle(getString(R.string.packagePurchaseConfirmationDialogFragment_Title));
            packagePurchaseConfirmationDialogFragment.setMessage(getString(R.string.packagePurchaseConfirmationDialogFragment_Message));
        }
        packagePurchaseConfirmationDialogFragment.show(getSupportFragmentManager(), packagePurchaseDialogTag);
    }

    /**
     * The progress dialog stays up until the BuyPackage result reaches onBuyPackageResultReceived
     * through onReceiveResult.
     */
    public void onSelectPackage(PaymentOptionViewModel paymentOptionViewModel) {
        showPacketProgressDialog();
        startIntentServiceForResult(BuyPackageIntentService.newIntent(this, paymentOptionViewModel));
    }

    protected void onBuyPackageResultReceived(int resultCode, Bundle data) {
        // The progress dialog is dismissed before either outcome is shown.
        dismissPacketProgressDialog();

        if (resultCode == Activity.RESULT_OK) {
            // Success refreshes the remaining credits, so the toolbar count reflects the bought
            // package.
            getRemainingCredits();
            showPackagePurchaseConfirmationDialog(true);
        } else {
            showPackagePurchaseConfirmationDialog(false);
        }
    }
}
