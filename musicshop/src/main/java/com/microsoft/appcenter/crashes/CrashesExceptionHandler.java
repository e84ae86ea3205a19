package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.utils.ShutdownHelper;

/** Set up application crash handling. */
class CrashesExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Exception handler.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * When true, register drops any existing default handler, so crashes end in
     * ShutdownHelper.shutdown(10) instead of being forwarded.
     */
    private boolean skipDefault = false;

    /**
     * Register handler that saves on crash.
     */
    void register() {
        if (!skipDefault) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        else {
            previousHandler = null;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Restore the previous default exception handler.
     */
    void unregister() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        /* Save crash data file. */
        Crashes.getInstance().saveUncaughtException(t,e);

        /* Forward to previous handler if any. */
        if (previousHandler != null) {
            // Crash data is saved before forwarding, so it persists even if the previous handler
            // ends the process.
            previousHandler.uncaughtException(t, e);

        } else {

            /* Kill the process. */
            ShutdownHelper.shutdown(10);
        }
    }
}
