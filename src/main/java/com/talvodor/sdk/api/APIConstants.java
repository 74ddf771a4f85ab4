/*
 * Holds the fixed values for uploads: the tracker URL, the short form-field keys and compression
 * flags used by NetworkManager, and the offset JSONBuilder adds to event timestamps.
 */
package com.talvodor.sdk.api;

public class APIConstants {
    public static final int MIN_CONFIGURATION_ID = 1;

    /**
     * JSONBuilder adds this to every event creation date before sending it as the TimeStamp field.
     */
    public static final long TIMESTAMP_SHIFT = 62135604000000l;

    /**
     * The system property "com.talvodor.sdk.url" points uploads at another tracker.
     */
    public static final String URL = System.getProperty("com.talvodor.sdk.url", "http://tracker.analytics.example/Containers.aspx");

    public static final String KEY_USER_DATA = "c";
    public static final String KEY_EVENTS = "a";
    public static final String KEY_SYSTEM_DATA = "v";
    
    public static final String KEY_COMPRESS_EXTRA_DATA = "cc";
    public static final String KEY_COMPRESS_EVENTS = "ac";
    public static final String KEY_COMPRESS_SYSTEM_DATA = "vc";
    /**
     * NetworkManager sends this same value for all three compression keys on every upload.
     */
    public static final String COMPRESSION_FLAG = "0";
}
