/*
 * Hands an install to UpdaterClient and turns its asynchronous listener callbacks into at most one
 * AppInstaller.InstallCallback outcome. The static installing flag is shared by the listener and
 * an optional timeout runnable. Whichever of success, failure or timeout first finds it set clears
 * it and reports, and later arrivals return silently.
 */
package app.installer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import updater.UpdaterClient;

final class OrangeInstaller {

    private static final String TAG = "xc.e";
    private static boolean installing = false;

    public static void install(Context context, String packageName, Uri installPath, int timeout, AppInstaller.InstallCallback callback) {
        installing = true;
        UpdaterClient installer = UpdaterClient.getInstance();
        // Only the last path segment of the URI string is passed as the file name; for example a
        // path ending in "/files/app.apk" sends "app.apk".
        installer.install(context, packageName, new File(installPath.toString()).getName(), new UpdaterClient.InstallListener(null) {
            @Override
            public void onInstallSucceeded(String message) {
                Log.d(TAG, "Installed successfully via orange installer");
                if(!installing)
                    return;
                installing = false;
                callback.onSuccess(InstallerSource.Orange);
            }

            @Override
            public void onInstallFailed(String packageName, int errorCode) {
                Log.d(TAG, "Installed failed via orange installer with code: " + errorCode);
                if(!installing)
                    return;
                installing = false;
                callback.onFailure(InstallerSource.Orange, InstallError.Unspecified);
            }
        });


        // A timeout of 0 skips the watchdog and leaves the outcome to the listener alone.
        if(timeout == 0)
            return;


        // new Handler() binds to the calling thread's Looper, so install must run on a thread that
        // has one; timeout is in seconds, so 30 becomes 30000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(installing) {
                    Log.d(TAG, String.format("Installed failed via orange installer with no response while waiting %1$s seconds", timeout));
                    installing = false;
                    callback.onFailure(InstallerSource.Orange, InstallError.Timeout);
                }
            }

        },timeout * 1000);

    }

    // the update app must be installed and flagged as a system app
    public static boolean isOrangeUpdatePreinstalled(Context context) {
        String orangeAppPackageId = "com.orange.update";
        return SignatureUtils.isPackageInstalled(context, orangeAppPackageId) && SignatureUtils.isSystemPackage(context, orangeAppPackageId);
    }

}
