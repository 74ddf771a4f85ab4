/*
 * Stores two upload values in preferences: whether the upload alarm is scheduled, and how many
 * upload runs in a row found nothing to send. ApiManager reads and writes the flag, and
 * UploadService updates the count, which ApiManager uses to stretch the interval. Access goes
 * through one lazily created singleton.
 */
package com.talvodor.sdk.api;

import android.content.Context;

import com.talvodor.sdk.util.PreferenceHelper;

class PreferenceManager extends PreferenceHelper {
    private static volatile PreferenceManager instance;
    private static Object lock = new Object();
    private static final String KEY_BARE_UPLOADS_IN_A_ROW = "bareUploadsCount";
    private static final String KEY_ALARM_STATUS = "alarm_status";

    public static PreferenceManager getInstance(Context context) {
        PreferenceManager result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null)
                    result = instance = new PreferenceManager(context);
            }
        }
        return result;
    }

    private PreferenceManager(Context context) {
        super(context);
    }

    public boolean isUploadScheduled()
    {
        // Defaults to false, so on a fresh install the first scheduleUpload() call sets the alarm.
        return getBooleanValue(KEY_ALARM_STATUS, false);
    }

    public void setUploadScheduled(boolean isAlarmed)
    {
        storeValue(KEY_ALARM_STATUS, isAlarmed, false);
    }

    public int getBareUploadsInARow()
    {
        return getIntValue(KEY_BARE_UPLOADS_IN_A_ROW, false);
    }

    /**
     * Returns the value before the reset, so UploadService can tell whether the interval had been
     * stretched and needs restoring.
     */
    public int clearBareUploadsInARow()
    {
        int previousValue = getBareUploadsInARow();
        setBareUploads(0);
        return previousValue;
    }

    public void increaseBareUploadsInARow()
    {
        // Read then write of the stored count; the first bare upload moves it from 0 to 1.
        setBareUploads(getBareUploadsInARow() + 1);
    }

    private void setBareUploads(int emptyUploadsInARow)
    {
        storeValue(KEY_BARE_UPLOADS_IN_A_ROW, emptyUploadsInARow, false);
    }
}
