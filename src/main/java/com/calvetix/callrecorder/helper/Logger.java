/*
 * Writes app log lines: log at info level, debug at debug level and logError at error level, under
 * the fixed tag CallRecorder unless a tag is given.
 */
package com.calvetix.callrecorder.helper;

import android.util.Log;

public class Logger {
    private static final String TAG = "CallRecorder";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
