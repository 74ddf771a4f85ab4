/*
 * Immutable tracking settings built through Builder, which requires an upload interval and leaves
 * every other option false or null unless it is set. BMT.init reads the logcat, uncaught-exception
 * and parser options, and the upload interval and GZIP flag are exposed through getters.
 */
package com.talvodor.sdk.tracking;

import com.talvodor.sdk.util.TrackingExceptionParser;

public class Configuration {
    private boolean isGZIPenabled;
    private UploadInterval uploadInterval;
    private boolean isLogcatEnabled;
    private boolean isUncaughtExceptionTracking;
    private TrackingExceptionParser customExceptionParser;

    private Configuration(Builder builder) {
        this.uploadInterval = builder.uploadInterval;
        this.isGZIPenabled = builder.isGZIPenabled;
        this.isLogcatEnabled = builder.isLogcatEnabled;
        this.isUncaughtExceptionTracking = builder.isUncaughtExceptionTracking;
        this.customExceptionParser = builder.customExceptionParser;
    }

    public UploadInterval getUploadInterval() {
        return uploadInterval;
    }

    public boolean isGZIPEnabled() {
        return isGZIPenabled;
    }

    public boolean isLogcatEnabled() {
        return isLogcatEnabled;
    }

    public boolean isUncaughtExceptionTracking() {
        return isUncaughtExceptionTracking;
    }

    public TrackingExceptionParser getCustomExceptionParser() {
        return customExceptionParser;
    }

    /**
     * Periods in milliseconds, computed as int products and stored as long: DAY is 1000 * 60 * 60
     * * 24 = 86,400,000, well below the int limit, and HALF_HOUR is 1,800,000.
     */
    public enum UploadInterval {
        FIFTEEN_MINUTES(1000 * 60 * 15),
        HALF_HOUR(1000 * 60 * 30),
        HOUR(1000 * 60 * 60),
        HALF_DAY(1000 * 60 * 60 * 12),
        DAY(1000 * 60 * 60 * 24);
        private long milliseconds;

        private UploadInterval(long milliseconds) {
            this.milliseconds = milliseconds;
        }

        public long getValue() {
            return milliseconds;
        }
    }

    /**
     * Fields start at false or null, so a Builder that only sets the interval gives GZIP and
     * logcat off, unlike BMT.buildDefaultConfiguration.
     */
    public static class Builder {
        private UploadInterval uploadInterval;
        private boolean isGZIPenabled;
        private boolean isLogcatEnabled;
        private boolean isUncaughtExceptionTracking;
        private TrackingExceptionParser customExceptionParser;

        public Builder setUploadInterval(UploadInterval uploadInterval) {
            this.uploadInterval = uploadInterval;
            return this;
        }

        public Builder setGZIPEnabled(boolean isGZIPenabled) {
            this.isGZIPenabled = isGZIPenabled;
            return this;
        }

        public Builder setLogcatEnabled(boolean isLogcatEnabled) {
            this.isLogcatEnabled = isLogcatEnabled;
            return this;
        }

        public Builder setUncaugthExceptionTracking(boolean isUncaugthExceptionTracking) {
            this.isUncaughtExceptionTracking = isUncaugthExceptionTracking;
            return this;
        }

        /**
         * A null parser makes BMT.init use DefaultExceptionParser.
         */
        public Builder setCustomUncaughtExceptionParser(TrackingExceptionParser exceptionParser) {
            this.customExceptionParser = exceptionParser;
            return this;
        }

        private void checkConditions() throws IllegalStateException {
            if (uploadInterval == null) {
                throw new IllegalStateException("You must specify UploadInteval using Configuration Builder.");
            }
        }

        /**
         * Throws IllegalStateException when no upload interval was set. Otherwise it copies the
         * Builder's current fields, so later setter calls don't change configurations already
         * built.
         */
        public Configuration build() throws IllegalStateException {
            checkConditions();
            return new Configuration(this);
        }
    }
}
