/*
 * Decides whether to prompt the user as a heavy user and replies RESULT_OK or RESULT_CANCELED to
 * the starting intent. onHandleIntent checks the application's heavy-check flag and the
 * shared-preference schedule in isTimeForAsking, then starts an asynchronous content-provider
 * query for recent purchases. onQueryComplete continues by starting GetSubscriptionsIntentService
 * with a result receiver, and handleSubscriptionResult sends the final answer. Because the chain
 * ends in callbacks, currentIntent carries the intent across them. The static helpers keep the ask
 * date, ask count and may-ask flag in default shared preferences.
 */
package com.quaravex.android.app.music.communication.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.constants.Constants;
import com.quaravex.android.app.music.database.contentprovider.MmmsAsyncQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.MmmsContentProvider;
import com.quaravex.android.app.music.utils.log.Logger;

import java.util.ArrayList;

public class CheckHeavyUserIntentService extends AbstractIntentService implements ServiceResultReceiver.Receiver,
        MmmsAsyncQueryHandler.AsyncQueryListener {

    /**
     * Rating thresholds taken from the constants when the class loads; the static helpers and the
     * query callbacks read them.
     */
    private static long maxAskCount = Constants.RatingParameters.RATE_MAX_ASK_COUNT;
    private static long daysOfPurchases = Constants.RatingParameters.RATE_DAYS_OF_PURCHASES;
    private static long skipDaysAfterInstall = Constants.RatingParameters.RATE_SKIP_DAYS_AFTER_INSTALL;
    private static long minItemPurchased = Constants.RatingParameters.RATE_MIN_ITEM_PURCHASED;

    /**
     * Created in onCreate, so it exists before any onHandleIntent call; its listener is this
     * service.
     */
    private MmmsAsyncQueryHandler queryHandler;
    /**
     * Set for each handled intent and read by the later callbacks, so they reply against the most
     * recently handled intent.
     */
    private Intent currentIntent;

    public static final String NAME = CheckHeavyUserIntentService.class.getName();

    public CheckHeavyUserIntentService() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        queryHandler = new MmmsAsyncQueryHandler(getContentResolver());
        queryHandler.setQueryListener(this);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, CheckHeavyUserIntentService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        currentIntent = intent;

        Bundle resultData = new Bundle();

        MmmsApplication app = MmmsApplication.getInstance();
        // The flag is set before the schedule check, so a check that ended cancelled is not run
        // again while the flag stays set.
        if (app.isHeavyCheckDone()) {
            sendResult(Activity.RESULT_CANCELED, resultData, intent);
        } else {
            app.setHeavyCheckDone(true);
            if (isTimeForAsking()) {
                // Returns at once; the reply is sent later from onQueryComplete or from the
                // subscription callback.
                queryPurchasedTracks();
            } else {
                sendResult(Activity.RESULT_CANCELED, resultData, intent);
            }
        }

    }

    /**
     * If the user already commented the app in the store, the asker will set this flag. So the user will never be asked again.
     */
    public static void disableAsking() {
        // write flag into shared preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MmmsApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        // Once this is false, isTimeForAsking returns false before looking at any dates.
        editor.putBoolean("heavyUserMayAsk", false);
        editor.apply();
    }

    /**
     * Saves the new last ask date into shared preferences.
     * 
     * @param lastAskDate Unix timestamp for date and time
     */
    public static void setLastAskDate(long lastAskDate) {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MmmsApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putLong("heavyUserLastAskDate", lastAskDate);
        // Counts asks; with a maximum of, say, 3, the third call brings count to 3 and clears
        // heavyUserMayAsk in the same apply.
        int count = sp.getInt("heavyUserAskCount", 0) + 1;
        if (count >= maxAskCount) {
            editor.putBoolean("heavyUserMayAsk", false);
        }
        editor.putInt("heavyUserAskCount", count);

        editor.apply();
    }

    public static boolean isTimeForAsking() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MmmsApplication.getInstance().getApplicationContext());
        // A missing flag defaults to true, so a fresh install may be asked.
        if (!sp.getBoolean("heavyUserMayAsk", true)) {
            return false;
        }

        // get last ask date from shared preferences
        long lastAskDate = sp.getLong("heavyUserLastAskDate", 0);
        long daysMilli = daysOfPurchases * DateUtils.DAY_IN_MILLIS;
        long nowDate = System.currentTimeMillis();

        // starting with first day without asking
        if (lastAskDate == 0) {
            SharedPreferences.Editor editor = sp.edit();
            lastAskDate = nowDate - daysMilli + (skipDaysAfterInstall * DateUtils.DAY_IN_MILLIS);
            editor.putLong("heavyUserLastAskDate", lastAskDate);
            editor.apply();
        }

        // ask again once the configured number of days has passed
        return (nowDate - lastAskDate) >= daysMilli;
    }

    /**
     * Attaches a ServiceResultReceiver pointing back at this service so onReceiveResult gets the
     * result. startService returns null when no matching service exists, and that case is only
     * logged.
     */
    private void startServiceForResult(Intent intent) {
        if (null != intent) {
            intent.putExtra("RESULT_RECEIVER", new ServiceResultReceiver(null, this));
            ComponentName componentName = startService(intent);
            if (null == componentName) {
                Logger.error(R.string.abstractActivity_startServiceForResult_serviceNotFound, intent.getComponent().getClassName());
            } else {
                Logger.verbose(R.string.abstractActivity_startServiceForResult_serviceStarted, componentName.getClassName());
            }
        }
    }

    /**
     * hasSubscription holds the last subscription result; hasPurchasedItems is set true once
     * enough purchases were found.
     */
    protected boolean hasSubscription = false;
    protected boolean hasPurchasedItems = false;

    /**
     * Checks whether the user has any active subscriptions. If the user has a subscription, the asking prompt will be saved to
     * shared preferences (User has been asked today).
     */
    private void checkSubscriptions() {
        Intent intent = GetSubscriptionsIntentService.newIntent(this);
        startServiceForResult(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData, String className) {
        // Dispatches on the reporting class name; results from any other service are ignored.
        if ("GetSubscriptionsIntentService".equals(className)) {
            handleSubscriptionResult(resultCode, resultData);
        }
    }

    private void handleSubscriptionResult(int resultCode, Bundle resultData) {
        // Only an OK result produces a reply; a null or empty data list counts as no subscription.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<?> modelArray = resultData.getParcelableArrayList("data");
            boolean empty = (null == modelArray);
            hasSubscription = !empty && modelArray.size() > 0;

            if (hasSubscription) {
                // A subscriber is answered OK and the ask is recorded at once, which also advances
                // the ask count.
                sendResult(Activity.RESULT_OK, new Bundle(), currentIntent);
                setLastAskDate(System.currentTimeMillis());
            } else {
                sendResult(Activity.RESULT_CANCELED, new Bundle(), currentIntent);
            }
        }
    }

    /**
     * Query all purchased tracks in the configured number of days in the SQLite database.
     */
    private void queryPurchasedTracks() {

        long daysMilli = daysOfPurchases * DateUtils.DAY_IN_MILLIS;
        // The purchase window spans daysOfPurchases days, the same span isTimeForAsking uses
        // between asks; the cutoff is passed as a millisecond string.
        long back = System.currentTimeMillis() - daysMilli;

        // Token 1 and a null cookie; only _id is fetched because just the row count matters.
        queryHandler
            .startQuery(1, null, MmmsContentProvider.CONTENT_URI_DOWNLOADED_TRACKS,
                new String[] { "_id" }, "purchaseDate >= ?", new String[] { Long.toString(back) }, null);
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        // moveToFirst fails on an empty cursor, so zero rows, a null cursor or fewer than
        // minItemPurchased rows all end in RESULT_CANCELED.
        if (null == cursor || !cursor.moveToFirst() || cursor.getCount() < minItemPurchased) {
            sendResult(Activity.RESULT_CANCELED, new Bundle(), currentIntent);
        } else {
            this.hasPurchasedItems = true;
            checkSubscriptions();
        }
    }

    /**
     * The listener interface requires these callbacks, but this service issues only a query.
     */
    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {

    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {

    }

    @Override
    public void onBulkInsertComplete(int token, Object cookie, int result) {

    }

}
