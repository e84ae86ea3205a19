/*
 * Installs an APK from a URI by one of two routes and reports the outcome through InstallCallback.
 * install first checks the archive's signing certificate with SignatureUtils. It then hands off to
 * OrangeInstaller when that updater is usable and not overridden, or else starts the platform
 * package installer as an activity for result. On that route launchInstaller registers a one-off
 * launcher on the calling activity, and handleInstallResult turns the returned result into a
 * callback call. One lazily created instance is shared through getInstance.
 */
package app.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import app.contract.StartActivityForResult;

public class AppInstaller {

    private static final String TAG = "xc.d";

    static private AppInstaller instance = null;

    private AppInstaller() {
    }

    /**
     * The outer check avoids locking once the instance exists; the inner one stops two threads
     * that both saw null from each creating an instance.
     */
    static public AppInstaller getInstance() {

        if (instance == null) {
            synchronized (AppInstaller.class) {
                if (instance == null) {
                    instance = new AppInstaller();
                }
            }
        }

        return instance;
    }

    /**
     * EXTRA_RETURN_RESULT makes the installer hand back a result code, which handleInstallResult
     * depends on; the read grant lets the installer open a content URI.
     */
    private Intent createInstallIntent(Context context, Uri uri) {
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        return intent;
    }

    private static void handleInstallResult(AppInstaller.InstallCallback callback, ActivityResult result) {
        int resultCode = result.getResultCode();
        switch (resultCode) {
            case Activity.RESULT_OK:
                callback.onSuccess(InstallerSource.Android);
                break;
            case Activity.RESULT_CANCELED:
                callback.onCancelled(InstallerSource.Android);
                break;
            case Activity.RESULT_FIRST_USER:
                // The reason stays Timeout unless the installer supplies a status between -109 and
                // -100; for example -103 gives PackageParsingFailure, while -1 or a missing extra
                // keeps Timeout.
                InstallError reason = InstallError.Timeout;
                Intent data = result.getData();
                if (data != null && data.hasExtra("android.intent.extra.INSTALL_RESULT")){
                    int installReason = data.getIntExtra("android.intent.extra.INSTALL_RESULT", 0);
                    if (installReason < -99 && installReason > -110) {
                        reason = InstallError.PackageParsingFailure;
                    }
                }
                callback.onFailure(InstallerSource.Android, reason);
                break;
        }
    }

    /**
     * context must be a ComponentActivity or the cast throws. The result lambda needs its own
     * launcher, which exists only after register returns, so it reaches it through launcherRef and
     * unregisters it when the single result arrives.
     */
    private void launchInstaller(Context context, Uri uri, InstallCallback callback) {
        AtomicReference<ActivityResultLauncher<Intent>> launcherRef = new AtomicReference<>();
        ActivityResultLauncher<Intent> installLauncher =
                ((ComponentActivity) context).getActivityResultRegistry()
                        .register("appInstaller",
                                new StartActivityForResult(),
                                result -> {
                                    launcherRef.get().unregister();
                                    handleInstallResult(callback, result);
                                });
        launcherRef.set(installLauncher);

        Log.d(TAG, "Launching installation Process");
        installLauncher.launch(createInstallIntent(context, uri));
    }

    public boolean canUseOrangeInstaller(Context context) {
        return OrangeInstaller.isOrangeUpdatePreinstalled(context);
    }

    public interface InstallCallback {
        void onSuccess(InstallerSource source);
        void onFailure(InstallerSource source, InstallError reason);
        void onCancelled(InstallerSource source);
    }

    /**
     * The signature check runs even when mustBeAuthentic is false, but it stops the install only
     * when mustBeAuthentic is true, and the failure is tagged with the route that would have run;
     * timeout is used only by OrangeInstaller.
     */
    public void install(Context context, String packageName, Uri uri, HashSet<String> fingerPrints, boolean mustBeAuthentic, boolean forceUseAndroid, int timeout, InstallCallback callback) {
        boolean useOrange = canUseOrangeInstaller(context) && !forceUseAndroid;
        InstallerSource source = useOrange ? InstallerSource.Orange : InstallerSource.Android;
        if (!SignatureUtils.isAuthenticApk(context, uri, fingerPrints) && mustBeAuthentic) {
            callback.onFailure(source, InstallError.UnauthenticPackage);
            return;
        }
        if (useOrange) {
            OrangeInstaller.install(context, packageName, uri, timeout, callback);
            return;
        }
        // Android Installer
        launchInstaller(context, uri, callback);
    }

}
