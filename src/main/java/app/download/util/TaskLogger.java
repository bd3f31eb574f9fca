/*
 * log and info both write at info level and debug at debug level, all under TAG, so one tag filter
 * shows every download task line.
 */
package app.download.util;

import android.util.Log;

/**
 * Log lines of the download tasks, under one tag.
 */
public class TaskLogger {
    public static final String TAG = "DownloadTask";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
