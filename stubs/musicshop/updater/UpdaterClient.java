/*
 * Stand-in for the Orange updater client (package updater, shipped with the Orange "com.orange.update"
 * system app, not served by a Maven registry). The app only uses it when that system app is
 * installed; this stand-in has no updater service behind it, so every install request fails.
 */
package updater;

import android.content.Context;
import android.os.Handler;

public class UpdaterClient {

    private static final UpdaterClient INSTANCE = new UpdaterClient();

    public static UpdaterClient getInstance() {
        return INSTANCE;
    }

    public void install(Context context, String packageName, String fileName, final InstallListener listener) {
        final String name = packageName;
        listener.post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallFailed(name, -1);
            }
        });
    }

    /**
     * Receives the outcome of an install request, on the given handler (directly when it is null).
     */
    public abstract static class InstallListener {

        private final Handler handler;

        public InstallListener(Handler handler) {
            this.handler = handler;
        }

        void post(Runnable result) {
            if (handler != null) {
                handler.post(result);
            } else {
                result.run();
            }
        }

        public abstract void onInstallSucceeded(String message);

        public abstract void onInstallFailed(String packageName, int errorCode);
    }
}
