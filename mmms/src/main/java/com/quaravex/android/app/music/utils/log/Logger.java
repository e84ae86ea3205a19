package com.quaravex.android.app.music.utils.log;

import android.content.Context;
import android.util.Log;

/**
 * Utility for easily logging with Android's static {@link Log} class. Provides
 * strongly typed methods for all log levels (verbose, debug, info, warning,
 * error) and overloads those with message resources.
 */
public final class Logger {

    /**
     * Tag used for every message until setLogTag replaces it.
     */
    private static String logTag = "Music";
    /**
     * A message is written only when logLevel is at or below its priority. The default VERBOSE
     * lets every level through. Log.WARN would pass only warn and error.
     */
    private static int logLevel = Log.VERBOSE;
    /**
     * Used only by the resource-ID overloads. The String overloads work without it.
     */
    private static Context applicationContext;

    /**
     * <p>
     * Sets the application context that is used to load strings from res IDs.
     * Keep in mind that using this method, while flexible to use, may lead to
     * memory leaks if you don't make sure that the
     * {@link Logger#applicationContext} points to a usable context all the
     * time. Preferably set the application context to the
     * {@link android.app.Application#getApplicationContext()}.
     * </p>
     *
     * @param applicationContext the application context
     */
    public static void setApplicationContext(Context applicationContext) {
        // Applies to all later resource-ID messages. Passing null sends them back to the
        // missing-context error.
        Logger.applicationContext = applicationContext;
    }

    /**
     * Lets the caller skip the message when no context is set. The resource-ID methods test this
     * before the level, so a missing context is reported even for messages the level would drop.
     */
    private static boolean hasApplicationContext(int messageResId) {
        boolean hasApplicationContext = applicationContext != null;
        if (!hasApplicationContext) {
            // The resource ID is logged in decimal, since no string can be loaded without a
            // context.
            Log.e(logTag, String.format("Could not log message because no application context is set to get strings from (message res: %1$d).", messageResId));
        }
        return hasApplicationContext;
    }

    private Logger() {
        // private ctr
    }

    /**
     * Writes a verbose log message.
     *
     * @param message the message
     */
    public static void verbose(String message) {
        if (logLevel <= Log.VERBOSE) {
            Log.v(logTag, message);
        }
    }

    /**
     * Writes a verbose log message with an additional throwable.
     *
     * @param message   the message
     * @param throwable the message's throwable
     */
    public static void verbose(String message, Throwable throwable) {
        if (logLevel <= Log.VERBOSE) {
            // Log appends the throwable's stack trace after the message.
            Log.v(logTag, message, throwable);
        }
    }

    /**
     * Writes a verbose log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     */
    public static void verbose(int messageResId) {
        // Resolved on every call, so a message follows the context's current locale.
        if (hasApplicationContext(messageResId) && logLevel <= Log.VERBOSE) {
            Log.v(logTag, applicationContext.getString(messageResId));
        }
    }

    /**
     * Writes a verbose log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     * @param args         the message's arguments
     */
    public static void verbose(int messageResId, Object... args) {
        // The args follow String.format rules through Context.getString. For example, a resource
        // "Saved %1$d of %2$d" with args 3, 5 gives "Saved 3 of 5".
        if (hasApplicationContext(messageResId) && logLevel <= Log.VERBOSE) {
            Log.v(logTag, applicationContext.getString(messageResId, args));
        }
    }

    /**
     * Writes a verbose log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     */
    public static void verbose(int messageResId, Throwable throwable) {
        // A single Throwable argument binds to this overload rather than the varargs one. It is
        // therefore logged as a stack trace, not used as a format argument.
        if (hasApplicationContext(messageResId) && logLevel <= Log.VERBOSE) {
            Log.v(logTag, applicationContext.getString(messageResId), throwable);
        }
    }

    /**
     * Writes a verbose log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     * @param args         the message's arguments
     */
    public static void verbose(int messageResId, Throwable throwable, Object... args) {
        // Format arguments come after the throwable, and the throwable is never passed to the
        // format string.
        if (hasApplicationContext(messageResId) && logLevel <= Log.VERBOSE) {
            Log.v(logTag, applicationContext.getString(messageResId, args), throwable);
        }
    }

    /**
     * Writes a debug log message.
     *
     * @param message the message
     */
    public static void debug(String message) {
        // Same gating as verbose at Log.DEBUG. With logLevel at Log.INFO or higher, all debug
        // overloads write nothing.
        if (logLevel <= Log.DEBUG) {
            Log.d(logTag, message);
        }
    }

    /**
     * Writes a debug log message with an additional throwable.
     *
     * @param message   the message
     * @param throwable the message's throwable
     */
    public static void debug(String message, Throwable throwable) {
        if (logLevel <= Log.DEBUG) {
            Log.d(logTag, message, throwable);
        }
    }

    /**
     * Writes a debug log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     */
    public static void debug(int messageResId) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.DEBUG) {
            Log.d(logTag, applicationContext.getString(messageResId));
        }
    }

    /**
     * Writes a debug log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     * @param args         the message's arguments
     */
    public static void debug(int messageResId, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.DEBUG) {
            Log.d(logTag, applicationContext.getString(messageResId, args));
        }
    }

    /**
     * Writes a debug log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     */
    public static void debug(int messageResId, Throwable throwable) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.DEBUG) {
            Log.d(logTag, applicationContext.getString(messageResId), throwable);
        }
    }

    /**
     * Writes a debug log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     * @param args         the message's arguments
     */
    public static void debug(int messageResId, Throwable throwable, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.DEBUG) {
            Log.d(logTag, applicationContext.getString(messageResId, args), throwable);
        }
    }

    /**
     * Writes an info log message.
     *
     * @param message the message
     */
    public static void info(String message) {
        if (logLevel <= Log.INFO) {
            Log.i(logTag, message);
        }
    }

    /**
     * Writes an info log message with an additional throwable.
     *
     * @param message   the message
     * @param throwable the message's throwable
     */
    public static void info(String message, Throwable throwable) {
        if (logLevel <= Log.INFO) {
            Log.i(logTag, message, throwable);
        }
    }

    /**
     * Writes an info log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     */
    public static void info(int messageResId) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.INFO) {
            Log.i(logTag, applicationContext.getString(messageResId));
        }
    }

    /**
     * Writes an info log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     * @param args         the message's arguments
     */
    public static void info(int messageResId, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.INFO) {
            Log.i(logTag, applicationContext.getString(messageResId, args));
        }
    }

    /**
     * Writes an info log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     */
    public static void info(int messageResId, Throwable throwable) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.INFO) {
            Log.i(logTag, applicationContext.getString(messageResId), throwable);
        }
    }

    /**
     * Writes an info log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     * @param args         the message's arguments
     */
    public static void info(int messageResId, Throwable throwable, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.INFO) {
            Log.i(logTag, applicationContext.getString(messageResId, args), throwable);
        }
    }

    /**
     * Writes a warning log message.
     *
     * @param message the message
     */
    public static void warn(String message) {
        // Passes under the default level and under Log.WARN. Setting Log.ERROR silences it.
        if (logLevel <= Log.WARN) {
            Log.w(logTag, message);
        }
    }

    /**
     * Writes a warning log message with an additional throwable.
     *
     * @param message   the message
     * @param throwable the message's throwable
     */
    public static void warn(String message, Throwable throwable) {
        if (logLevel <= Log.WARN) {
            Log.w(logTag, message, throwable);
        }
    }

    /**
     * Writes a warning log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     */
    public static void warn(int messageResId) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.WARN) {
            Log.w(logTag, applicationContext.getString(messageResId));
        }
    }

    /**
     * Writes a warning log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     * @param args         the message's arguments
     */
    public static void warn(int messageResId, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.WARN) {
            Log.w(logTag, applicationContext.getString(messageResId, args));
        }
    }

    /**
     * Writes a warning log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     */
    public static void warn(int messageResId, Throwable throwable) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.WARN) {
            Log.w(logTag, applicationContext.getString(messageResId), throwable);
        }
    }

    /**
     * Writes a warning log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     * @param args         the message's arguments
     */
    public static void warn(int messageResId, Throwable throwable, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.WARN) {
            Log.w(logTag, applicationContext.getString(messageResId, args), throwable);
        }
    }

    /**
     * Writes an error log message.
     *
     * @param message the message
     */
    public static void error(String message) {
        // Log.ERROR is the highest priority checked here. Error messages are dropped only when
        // logLevel is set above it, for example to Log.ASSERT.
        if (logLevel <= Log.ERROR) {
            Log.e(logTag, message);
        }
    }

    /**
     * Writes an error log message with an additional throwable.
     *
     * @param message   the message
     * @param throwable the message's throwable
     */
    public static void error(String message, Throwable throwable) {
        if (logLevel <= Log.ERROR) {
            Log.e(logTag, message, throwable);
        }
    }

    /**
     * Writes an error log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     */
    public static void error(int messageResId) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.ERROR) {
            Log.e(logTag, applicationContext.getString(messageResId));
        }
    }

    /**
     * Writes an error log message using the message's resource ID.
     *
     * @param messageResId the message resource ID
     * @param args         the message's arguments
     */
    public static void error(int messageResId, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.ERROR) {
            Log.e(logTag, applicationContext.getString(messageResId, args));
        }
    }

    /**
     * Writes an error log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     */
    public static void error(int messageResId, Throwable throwable) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.ERROR) {
            Log.e(logTag, applicationContext.getString(messageResId), throwable);
        }
    }

    /**
     * Writes an error log message using the message's resource ID with an
     * additional throwable.
     *
     * @param messageResId the message resource ID
     * @param throwable    the message's throwable
     * @param args         the message's arguments
     */
    public static void error(int messageResId, Throwable throwable, Object... args) {
        if (hasApplicationContext(messageResId) && logLevel <= Log.ERROR) {
            Log.e(logTag, applicationContext.getString(messageResId, args), throwable);
        }
    }

    /**
     * The log tag to use for the log messages.
     *
     * @param logTag the log tag
     */
    public static void setLogTag(String logTag) {
        // The tag is static, so it changes the tag of every later message from every caller.
        Logger.logTag = logTag;
    }

    /**
     * The log level used by the Logger.
     *
     * @return the log level
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * The log level used by the Logger.
     *
     * @param logLevel the log level
     */
    public static void setLogLevel(int logLevel) {
        // No range check is done. Integer.MAX_VALUE silences every method, and 0 acts like
        // VERBOSE.
        Logger.logLevel = logLevel;
    }
}
