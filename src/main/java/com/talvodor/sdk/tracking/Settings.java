/*
 * Holds the SDK's shared constants; only LOGCAT_ENABLED is mutable, and BMT.init overwrites it
 * from the configuration.
 */
package com.talvodor.sdk.tracking;

public class Settings {
    public static final String LOGCAT_TAG = "BMT";
    public static final String DB_NAME = "talvodor.db";
    public static final int DB_VERSION = 1;

    public static final int MAX_EVENTS_PER_UPLOAD = 5000;

    public static boolean LOGCAT_ENABLED = true;
    public static final boolean EXCEPTIONS_ENABLED = false;
}
