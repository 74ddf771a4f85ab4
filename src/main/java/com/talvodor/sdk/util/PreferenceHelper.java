package com.talvodor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the library's values in SharedPreferences. The flag picks the store: false is
 * the library's own file, true the application's default preferences.
 */
public class PreferenceHelper {
    private static final String PREFERENCES_NAME = "com.talvodor.sdk";

    private final Context context;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences(boolean global) {
        return global ? android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected boolean getBooleanValue(String key, boolean global) {
        return getPreferences(global).getBoolean(key, false);
    }

    protected int getIntValue(String key, boolean global) {
        return getPreferences(global).getInt(key, 0);
    }

    protected void storeValue(String key, boolean value, boolean global) {
        getPreferences(global).edit().putBoolean(key, value).commit();
    }

    protected void storeValue(String key, int value, boolean global) {
        getPreferences(global).edit().putInt(key, value).commit();
    }
}
