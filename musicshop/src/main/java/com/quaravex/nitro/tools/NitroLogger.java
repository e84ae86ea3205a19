/*
 * Static logging front end over android.util.Log that writes every message under one shared tag.
 * Each method drops its message unless the configured minimum level is at or below that method's
 * priority. Until configure runs, the tag is "l" and the level is VERBOSE, so everything is
 * logged. init sets the tag to "Nitro" and reads the level from the application's settings
 * manager.
 */
package com.quaravex.nitro.tools;

import android.content.Context;
import android.util.Log;

import com.quaravex.nitro.NitroApplication;

import java.util.Locale;

public class NitroLogger {

    private static String logTag = "l";
    /**
     * Minimum Log priority that is written. The Log constants rise from VERBOSE to ERROR, so
     * setting this to Log.WARN keeps logWarning and logError output but drops info and debug.
     */
    private static int logLevel = Log.VERBOSE ;


    public static void logDebug(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(logTag, message);
        }
    }

    public static void logDebugFormat(String format, Object... args) {
        if (logLevel <= Log.DEBUG) {
            Log.d(logTag, String.format(Locale.US, format, args));
        }
    }

    public static void logError(String message) {
        if (logLevel <= Log.ERROR) {
            Log.e(logTag, message);
        }
    }

    public static void logErrorFormat(String format, Object... args) {
        if (logLevel <= Log.ERROR) {
            // Unlike the debug, warning and throwable format methods, this formats with the device
            // default locale. Numbers such as %f may therefore print with a comma decimal
            // separator.
            Log.e(logTag, String.format(format, args));
        }
    }

    public static void logErrorThrowable(Throwable t, String message) {
        if (logLevel <= Log.ERROR) {
            Log.e(logTag, message, t);
        }
    }

    public static void logErrorThrowableFormat(Throwable t, String format, Object... args) {
        if (logLevel <= Log.ERROR) {
            Log.e(logTag, String.format(Locale.US, format, args), t);
        }
    }

    public static void logInfo(String message) {
        if (logLevel <= Log.INFO) {
            Log.i(logTag, message);
        }
    }

    public static void logInfoFormat(String format, Object... args) {
        if (logLevel <= Log.INFO) {
            // Formats with the default locale, like logErrorFormat, not with Locale.US.
            Log.i(logTag, String.format(format, args));
        }
    }

    public static void init(Context context) {
        // Needs the NitroApplication instance and its settings manager to exist already, so it
        // must run after the application has been created.
        NitroLogger.configure(context, "Nitro", NitroApplication.getInstance().getSettingsManager().getLogLevel());
    }

    public static void configure(Context context, String tag, int level) {
        context.getApplicationContext();
        // Both static fields are replaced for all later calls from any thread, and there is no
        // synchronization.
        NitroLogger.logTag = tag;
        NitroLogger.logLevel = level;
    }

    public static void logWarning(String message) {
        if (logLevel <= Log.WARN) {
            Log.w(logTag, message);
        }
    }

    public static void logWarningFormat(String format, Object... args) {
        if (logLevel <= Log.WARN) {
            Log.w(logTag, String.format(Locale.US, format, args));
        }
    }

    public static void logWarningThrowable(Throwable t, String message) {
        if (logLevel <= Log.WARN) {
            Log.w(logTag, message, t);
        }
    }

    public static void logWarningThrowableFormat(Throwable t, String format, Object... args) {
        if (logLevel <= Log.WARN) {
            Log.w(logTag, String.format(Locale.US, format, args), t);
        }
    }

}
