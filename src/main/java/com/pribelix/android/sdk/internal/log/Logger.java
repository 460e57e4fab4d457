package com.pribelix.android.sdk.internal.log;

import android.util.Log;

/**
 * The library's log. Each level is written only while its flag is on; errors and warnings are on
 * by default, the chattier levels are switched on by the app.
 */
public class Logger {
    private static final String TAG = "OlAndroidLibrary";

    public static boolean errorLogEnabled = true;
    public static boolean warningLogEnabled = true;
    public static boolean infoLogEnabled = false;
    public static boolean debugLogEnabled = false;
    public static boolean verboseLogEnabled = false;

    public static void v(String message) {
        if (verboseLogEnabled) {
            Log.v(TAG, message);
        }
    }

    public static void d(String message) {
        if (debugLogEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (infoLogEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (warningLogEnabled) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        if (errorLogEnabled) {
            Log.e(TAG, message);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (errorLogEnabled) {
            Log.e(TAG, message, throwable);
        }
    }
}
