/*
 * Static helpers, each of which reads one fact about the device or the app from Build, secure
 * settings, resources, the sticky battery broadcast, the connectivity service or the package
 * manager. Each returns a string or a number. Nothing is cached between calls, and the private
 * constructor keeps the class from being instantiated.
 */
package com.talvodor.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Reads the device facts that are sent with every upload as system data.
 */
public final class DeviceInspector {
    /**
     * Fallback text for getAppVersion when the package lookup fails.
     */
    private static final String UNKNOWN = "unknown";

    private DeviceInspector() {
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceID(Context context) {
        // Reads ANDROID_ID through the context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Width by height in pixels, e.g. "480x800".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getSystemLanguage() {
        // Locale.toString form, e.g. "en_US".
        return Locale.getDefault().toString();
    }

    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than landscape, including undefined, is reported as "portrait".
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    /**
     * Charge in percent from the sticky battery broadcast, or -1 when none has been sent.
     */
    public static int getBatteryStatus(Context context) {
        // A null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent without
        // subscribing to later ones, so nothing needs unregistering.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // With the scale extra missing, the level is taken as a percentage directly.
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer arithmetic: level 45 of scale 50 gives 4500/50 = 90, and level 1 of scale 3
        // gives 33 after truncation.
        return level * 100 / scale;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getTypeName gives names such as "WIFI" or "MOBILE"; "none" is returned when there is no
        // active network.
        return info != null ? info.getTypeName() : "none";
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager does not find the package, the text "unknown" is sent instead
            // of a version.
            return UNKNOWN;
        }
    }
}
