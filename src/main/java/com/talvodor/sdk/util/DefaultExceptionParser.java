package com.talvodor.sdk.util;

import android.util.Log;

/**
 * Default parser which returns the thread name and the full stack trace.
 */
public class DefaultExceptionParser implements TrackingExceptionParser {
    public DefaultExceptionParser() {
    }

    @Override
    public String getDescription(String thread, Throwable throwable) {
        // A null thread name is printed as the text null.
        return "Thread:" + thread + ", Exception: " + Log.getStackTraceString(throwable);
    }
}
