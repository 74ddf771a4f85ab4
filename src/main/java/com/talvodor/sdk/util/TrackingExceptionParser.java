package com.talvodor.sdk.util;

/**
 * Implementations must accept a null thread name from the crash handler.
 */
public interface TrackingExceptionParser {
    /**
     * Returns a String that describes the thread and throwable.
     */
    public String getDescription(String threadName, Throwable throwable);
}
