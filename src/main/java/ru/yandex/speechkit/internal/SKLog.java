package ru.yandex.speechkit.internal;

import android.util.Log;

import ru.yandex.speechkit.BaseSpeechKit;

public final class SKLog {
    private static final String TAG = "SpeechKitAndroid";
    private static final String CLASS_NAME = SKLog.class.getName();
    /**
     * Defaults to warnings and errors only. Lower levels are dropped until setLogLevel is called.
     */
    private static BaseSpeechKit.LogLevel logLevel = BaseSpeechKit.LogLevel.LOG_WARN;

    /**
     * Static utility only. Instantiation, even by reflection, throws.
     */
    private SKLog() {
        throw new UnsupportedOperationException();
    }

    /**
     * Any level outside the four named ones maps to VERBOSE.
     */
    private static int convertSKLogLevelToAndroidPriority(BaseSpeechKit.LogLevel logLevel) {
        switch (logLevel) {
            case LOG_DEBUG:
                return Log.DEBUG;
            case LOG_INFO:
                return Log.INFO;
            case LOG_WARN:
                return Log.WARN;
            case LOG_ERROR:
                return Log.ERROR;
            default:
                return Log.VERBOSE;
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        log(BaseSpeechKit.LogLevel.LOG_DEBUG, msg);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message to current log.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_DEBUG, msg);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message to current log and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void d(String tag, String msg, Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_DEBUG, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message to current log, with formatting by {@code String.format}.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msgFormat String format for formatting the message.
     * @param args The message you would like logged.
     */
    public static void d(String tag, String msgFormat, Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_DEBUG, msgFormat, args);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void d(String msg, Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_DEBUG, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message, with formatting by {@code String.format}.
     * @param msgFormat String format for formatting the message.
     * @param args The message you would like logged.
     */
    public static void d(String msgFormat, Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_DEBUG, msgFormat, args);
    }

    /**
     * Send a {@link android.util.Log#ERROR} message.
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        log(BaseSpeechKit.LogLevel.LOG_ERROR, msg);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message to current log.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_ERROR, msg);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message to current log and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_ERROR, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message to current log, with formatting by {@code String.format}.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msgFormat String format for formatting the message.
     * @param args The message you would like logged.
     */
    public static void e(String tag, String msgFormat, Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_ERROR, msgFormat, args);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void e(String msg, Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_ERROR, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message, with formatting by {@code String.format}.
     * @param msgFormat String format for formatting the message.
     * @param args The message you would like logged.
     */
    public static void e(String msgFormat, Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_ERROR, msgFormat, args);
    }

    public static BaseSpeechKit.LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Builds a line such as "--> Foo.bar(1, x);" with the first caller outside SKLog. Null
     * arguments print as "null".
     */
    private static String getMethodLog(Object... args) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement trace = getTraceElement(stack);
        String className;
        String methodName;
        if (trace != null) {
            // Strips the package and keeps only the simple class name, for example "a.b.Foo"
            // becomes "Foo".
            className = trace.getClassName().replaceAll(".*\\.", "");
            methodName = trace.getMethodName();
        } else {
            className = "unknown";
            methodName = "unknown";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("--> ").append(className).append(".").append(methodName).append("(");
        if (args != null) {
            int length = args.length;
            for (int i = 0; i < length; ++i) {
                if (i != 0) {
                    builder.append(", ");
                }
                builder.append(args[i]);
            }
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * Finds the first frame just after a run of SKLog frames, that is, the code that called into
     * SKLog. The prefix test also matches SKLog's nested classes.
     */
    private static StackTraceElement getTraceElement(StackTraceElement[] stack) {
        if (stack.length == 0) {
            return null;
        }
        for (int i = 0; i < stack.length - 1; i++) {
            StackTraceElement next = stack[i + 1];
            StackTraceElement curr = stack[i];
            if (curr.getClassName().startsWith(CLASS_NAME) &&
                    !next.getClassName().startsWith(CLASS_NAME)) {
                return next;
            }
        }
        // Falls back to the outermost frame when no SKLog frame is followed by a caller.
        return stack[stack.length - 1];
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        log(BaseSpeechKit.LogLevel.LOG_INFO, msg);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message to current log.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_INFO, msg);
    }


    /**
     * Send a {@link android.util.Log#INFO} log message to current log and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void i(String tag, String msg, Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_INFO, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message to current log, with formatting by {@code String.format}
     * @param tag       Used to identify the source of a log message.  It usually identifies
     *                  the class or activity where the log call occurs.
     * @param msgFormat String format for formatting the message.
     * @param args      The message you would like logged.
     */
    public static void i(String tag, String msgFormat, Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_INFO, msgFormat, args);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void i(String msg, Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_INFO, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message, with formatting by {@code String.format}
     * @param msgFormat String format for formatting the message.
     * @param args      The message you would like logged.
     */
    public static void i(String msgFormat, Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_INFO, msgFormat, args);
    }

    /**
     * A message passes when its ordinal is no greater than the current level's, so the enum must
     * be ordered from most severe to least. For example, with WARN set, ERROR and WARN pass but
     * INFO does not.
     */
    private static boolean shouldLog(BaseSpeechKit.LogLevel level) {
        return level.ordinal() <= logLevel.ordinal();
    }

    private static void log(String tag, BaseSpeechKit.LogLevel priority, String msg) {
        if (shouldLog(priority)) {
            Log.println(convertSKLogLevelToAndroidPriority(priority),
                    tag,
                    String.valueOf(msg));
        }
    }

    private static void log(String tag, BaseSpeechKit.LogLevel priority, String msg, Throwable tr) {
        if (shouldLog(priority)) {
            Log.println(convertSKLogLevelToAndroidPriority(priority),
                    tag,
                    msg + '\n' + Log.getStackTraceString(tr));
        }
    }

    private static void log(String tag, BaseSpeechKit.LogLevel priority, String msgFormat, Object... args) {
        if (shouldLog(priority)) {
            Log.println(convertSKLogLevelToAndroidPriority(priority),
                    tag,
                    String.format(msgFormat, args));
        }
    }

    private static void log(BaseSpeechKit.LogLevel priority, String msg) {
        log(TAG, priority, msg);
    }

    private static void log(BaseSpeechKit.LogLevel priority, String msg, Throwable tr) {
        log(TAG, priority, msg, tr);
    }

    private static void log(BaseSpeechKit.LogLevel priority, String msgFormat, Object... args) {
        log(TAG, priority, msgFormat, args);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log with method name and params.
     * @param params Params that method accepts.
     */
    public static void logMethod(Object... params) {
        logMethodWithTag(TAG, params);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log with method name, params and custom tag.
     * @param params Params that method accepts.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     */
    public static void logMethodWithTag(String tag, Object... params) {
        // The level is checked before getMethodLog, which walks the stack, so this stays cheap
        // when debug logging is off.
        if (shouldLog(BaseSpeechKit.LogLevel.LOG_DEBUG)) {
            Log.println(Log.DEBUG, tag, getMethodLog(params));
        }
    }

    public static void setLogLevel(BaseSpeechKit.LogLevel logLevel) {
        SKLog.logLevel = logLevel;
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        log(BaseSpeechKit.LogLevel.LOG_WARN, msg);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message to current log.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        log(tag, BaseSpeechKit.LogLevel.LOG_WARN, msg);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message to current log and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void w(String tag, String msg, Throwable tr) {
        log(tag, BaseSpeechKit.LogLevel.LOG_WARN, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message to current log, with formatting by {@code String.format}.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msgFormat String format for formatting the message.
     * @param args The message you would like logged.
     */
    public static void w(String tag, String msgFormat, Object... args) {
        log(tag, BaseSpeechKit.LogLevel.LOG_WARN, msgFormat, args);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void w(String msg, Throwable tr) {
        log(BaseSpeechKit.LogLevel.LOG_WARN, msg, tr);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message, with formatting by {@code String.format}.
     * @param msgFormat String format for formatting the message.
     * @param args The message you would like logged.
     */
    public static void w(String msgFormat, Object... args) {
        log(BaseSpeechKit.LogLevel.LOG_WARN, msgFormat, args);
    }

}
