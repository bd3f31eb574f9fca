/*
 * Forwards to android.util.Log, under the tag Logger when none is given.
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

/**
 * Stand-in for the host runtime's Logger: android.util.Log under a default tag.
 */
public class Logger {
    public static final String TAG = "Logger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
