/*
 * Opens URLs in a Custom Tab and manages one shared binding to the Custom Tabs service.
 * openCustomTab picks a provider package through CustomTabsPackageHelper. If there is none, or the
 * launch throws ActivityNotFoundException, it tries a fallback and reports the outcome through
 * CustomTabsResultCallback, passing a cookie that carries the URL. bindCustomTabsService is paired
 * with unbindCustomTabsService. While the service is bound, onServiceConnected stores the client,
 * and getSession and mayLaunchUrl create a session from it lazily. A disconnect or an unbind
 * clears both the client and the session.
 */
package com.quaravex.nitro.tools.customTabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.services.KeepAliveService;
import com.quaravex.nitro.tools.NitroLogger;

import java.util.List;

public class CustomTabsHelper implements ChromeCustomTabsServiceConnection.Callback {

    /**
     * Under this key the browser receives an Intent that names this app's KeepAliveService.
     */
    private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    /**
     * Created on the first getInstance call and never cleared afterwards.
     */
    private static CustomTabsHelper mCustomTabsHelperInstance;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; while it is null, no session
     * can be created.
     */
    private CustomTabsClient mClient;

    /**
     * Non-null from the start of a bind attempt until unbind, which also blocks a second bind
     * while one is pending.
     */
    private CustomTabsServiceConnection mConnection;

    /**
     * A session made from mClient on demand by getSession and then reused.
     */
    private CustomTabsSession mSession;

    private ConnectionCallback mConnectionCallback;

    private CustomTabsHelper(){

    }

    /**
     * Builds an explicit Intent by class name inside this app's own package and attaches it under
     * the keep-alive key.
     */
    private static void addKeepAliveExtra(Context context, Intent intent){
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getCanonicalName());
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
    }

    /***
     * singleton pattern
     * 单例模式
     */
    public static CustomTabsHelper getInstance() {
        if(mCustomTabsHelperInstance == null){
            mCustomTabsHelperInstance = new CustomTabsHelper();
        }
        return mCustomTabsHelperInstance;
    }

    public static void openCustomTab(Context context, String url, boolean keepAliveEnabled, CustomTabsResultCallback tabOpenCallback, int androidColor, Bitmap mBackArrow) {

        // This overload uses DefaultFallback, which opens the URL with any ACTION_VIEW handler.
        openCustomTab(context, url, keepAliveEnabled, new DefaultFallback(), tabOpenCallback, androidColor, mBackArrow);

    }

    public static void openCustomTab(Context context, String url,boolean keepAlive, CustomTabsFallback fallback, CustomTabsResultCallback tabOpenCallback, int androidColor, Bitmap mBackArrow) {
        // A null result means no Custom Tabs provider exists, so only the fallback path below is
        // taken.
        String packageNameToUse = CustomTabsPackageHelper.getPackageNameToUse(context);
        Uri uri = Uri.parse(url);
        // Whichever result callback fires receives this same cookie.
        CustomTabsCookie cookie = new CustomTabsCookie(url);

        if(packageNameToUse == null){
            // A null fallback, or one that returns false, counts as failure.
            if(fallback == null || !fallback.openUri(context, uri)){
                if(tabOpenCallback != null)
                    tabOpenCallback.onUrlCantBeOpened(cookie);
                return;
            }

            if(tabOpenCallback != null)
                tabOpenCallback.onUrlOpenedInBrowser(cookie);
            return;
        }

        // getInstance() creates the singleton if needed. getSession returns null while unbound,
        // and the builder accepts that and simply works without a session.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getInstance().getSession())
                .setToolbarColor(ContextCompat.getColor(context, androidColor))
                .enableUrlBarHiding()
                .setShowTitle(true);

        if(mBackArrow != null){
            builder.setCloseButtonIcon(mBackArrow);
        }


        CustomTabsIntent customTabsIntent = builder.build();

        // Restricts intent resolution to the chosen provider package.
        customTabsIntent.intent.setPackage(packageNameToUse);

        if (keepAlive) {
            addKeepAliveExtra(context, customTabsIntent.intent);
        }
        try {
            // Success is reported only after launchUrl returns without throwing.
            customTabsIntent.launchUrl(context, uri);
            if (tabOpenCallback != null)
                tabOpenCallback.onUrlOpenedInCustomTab(cookie);
        } catch (ActivityNotFoundException exception) {
            NitroLogger.logError("CustomTabsHelper No Custom Tabs activity found to open URL: " + url);

            // The same failure rules apply as in the no-provider path above.
            if (fallback == null || !fallback.openUri(context,uri)) {
                if (tabOpenCallback != null)
                    tabOpenCallback.onUrlCantBeOpened(cookie);
                return;
            } else if (tabOpenCallback != null) {
                tabOpenCallback.onUrlOpenedInBrowser(cookie);
            }
        }
    }

    /***
     * bindCustomTabsService
     * @param activity
     */
    public void bindCustomTabsService(Activity activity) {
        // If either field is set, a bind is either done or pending, so a repeated call does
        // nothing.
        if (mClient != null || mConnection != null)
            return;

        String packageName = CustomTabsPackageHelper.getPackageNameToUse(activity);

        if(packageName == null){
            return;                            //Can't find chrome custom tabs.
        }

        mConnection = new ChromeCustomTabsServiceConnection(this);

        // A failed bind drops the connection so that a later call can try again.
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection))
            mConnection = null;

    }

    /***
     * unbindCustomTabsService
     * @param activity
     */
    public void unbindCustomTabsService(Activity activity) {
        if(mConnection == null)
            return;

        // Client and session are cleared here as well, because an explicit unbindService does not
        // trigger onServiceDisconnected.
        activity.unbindService(mConnection);
        mClient = null;
        mSession = null;
        mConnection = null;
    }


    /**
     * Returns null while no client is bound and discards any stale session. Otherwise it creates
     * one session with no callback and reuses it on later calls.
     */
    public CustomTabsSession getSession(){
        if(mClient == null)
            mSession = null;
        else if(mSession == null)
            mSession = mClient.newSession(null);

        return mSession;
    }

    /**
     *  调用提供给CustomTabsSession 将获取Url的提示
     * @param uri
     * @param extras Bundle
     * @param otherLikelyBundles List<Bundle>
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles){
        if(mClient == null)
            return false;

        CustomTabsSession session = getSession();
        // Returns false if the session could not be created or if the provider rejects the hint.
        return session != null && session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    /***
     * onServiceConnected
     * @param client
     */
    @Override
    public void onServiceConnected(CustomTabsClient client) {
        // Warm-up is requested on every connection, before any listener is told about it.
        mClient = client;

        mClient.warmup(0L);  //Warms up the Custom tabs Provider

        if(mConnectionCallback != null) {
            mConnectionCallback.onCustomTabsConnected();
        }

    }

    @Override
    public void onServiceDisconnected() {
        mClient = null;
        mSession = null;

        if(mConnectionCallback != null)
            mConnectionCallback.onCustomTabsDisconnected();
    }

    /**
     * Only one listener is kept: a new call replaces the previous one, and null removes it.
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback){
        mConnectionCallback = connectionCallback;
    }


    public interface CustomTabsResultCallback{
        void onUrlOpenedInCustomTab(Object cookie);
        void onUrlOpenedInBrowser(Object cookie);
        void onUrlCantBeOpened(Object cookie);
    }

    public interface ConnectionCallback{
        void onCustomTabsConnected();
        void onCustomTabsDisconnected();
    }

    public interface CustomTabsFallback{
        boolean openUri(Context context, Uri uri);
    }

    /**
     * Returns false without launching anything when no activity resolves ACTION_VIEW for the URI.
     */
    static class DefaultFallback implements CustomTabsFallback{

        @Override
        public boolean openUri(Context context, Uri uri) {
            Intent parserIntent = new Intent(Intent.ACTION_VIEW, uri);

            if(parserIntent.resolveActivity(context.getPackageManager()) != null){
                // 从当前上下文启动这个Activity
                context.startActivity(parserIntent);
                return true;
            }
            return false;
        }
    }

    /**
     * A token passed to result callbacks typed as Object; it only carries the requested URL, which
     * is readable within this package.
     */
    public static class CustomTabsCookie{
        String mUrl;
        public CustomTabsCookie(String url){
            mUrl = url;
        }
    }

}
