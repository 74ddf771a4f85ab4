package com.talvodor.sdk.util;

import android.util.Log;

import com.talvodor.sdk.tracking.Settings;

/**
 * Wrapper for standard Android Log class whose debug, info and warning
 * output is enabled or disabled by Settings. Errors are always logged.
 */
public class Logster {
    private static final String TAG = Settings.LOGCAT_TAG;
    /**
     * Captured once when the class loads, so changing the setting later has no effect here.
     */
    private static final boolean isEnabled = Settings.LOGCAT_ENABLED;

    public static void d(String message) {
        if (isEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (isEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (isEnabled) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        e(message, null);
    }

    /**
     * Errors ignore the enabled flag so crashes always reach logcat.
     */
    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
