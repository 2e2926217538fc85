package com.veldatro.plugins.utilities;

import android.util.Log;

/**
 * Logging for the plug-ins, through android.util.Log. A null message is logged as "null".
 */
public class RGPluginsLog implements RGDebugTags {

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    /** Logged at info level, so it shows even where debug logs are filtered out. */
    public static void importantLog(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
