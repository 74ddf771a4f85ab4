/*
 * Schedules the repeating wake-up alarm that starts UploadService, keeping a stored flag in
 * PreferenceManager so an existing schedule is not set twice. scheduleUpload() uses the configured
 * interval, while UploadService calls the package-private reschedule methods to lengthen the
 * interval after uploads with nothing pending and to restore it once events appear again.
 * cancelUpload() clears both the alarm and the flag, which lets the next scheduleUpload() call set
 * the alarm again. forceUpload() adds a single immediate run on a separate PendingIntent.
 */
package com.talvodor.sdk.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.util.Logster;

public class ApiManager {
    private final AlarmManager alarmManager;
    private final PendingIntent uploadService;
    private final PreferenceManager preferenceManager;
    private final Context context;

    private static volatile ApiManager instance;
    private static Object lock = new Object();

    /**
     * Double-checked lazy singleton: only the context passed on the first call is kept, and the
     * volatile field makes the finished instance visible to other threads.
     */
    public static ApiManager getInstance(Context context) {
        ApiManager result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null)
                    result = instance = new ApiManager(context);
            }
        }
        return result;
    }

    public ApiManager(Context context) {
        this.context = context;
        alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent(context, UploadService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each
        // construction, so cancel() and a new repeating alarm both act on one alarm.
        uploadService = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        preferenceManager = PreferenceManager.getInstance(context.getApplicationContext());
    }

    public void scheduleUpload() {
        long uploadInterval = BMT.getConfiguration().getUploadInterval().getValue();
        scheduleUpload(uploadInterval, false);
    }

    private void scheduleUpload(long interval, boolean forceUpdateCurrent) {
        // Nothing happens when the flag says an alarm exists, unless the caller forces it; with no
        // network the flag stays false, so a later call can still schedule.
        if (!preferenceManager.isUploadScheduled() || forceUpdateCurrent) {
            if (NetworkManager.isNetworkAvailable(context)) {
                preferenceManager.setUploadScheduled(true);
                // The first run comes one interval from now and then repeats at that interval. The
                // interval is in milliseconds, as AlarmManager expects, and the wakeup type wakes
                // the device.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, uploadService);
                Logster.i("Upload service scheduled");
            }
        }
    }

    void reScheduleUploadForLonger() {
        int bareUploadsInARow = preferenceManager.getBareUploadsInARow();
        long uploadInterval = BMT.getConfiguration().getUploadInterval().getValue();
        // The interval grows linearly with the bare-upload count: a 15-minute interval after 3
        // bare uploads gives 45 minutes. The next line caps it at one day.
        long newInterval = uploadInterval * bareUploadsInARow;
        if (newInterval >= AlarmManager.INTERVAL_DAY)
            newInterval = AlarmManager.INTERVAL_DAY;
        scheduleUpload(newInterval, true);
        Logster.d("Upload service reScheduled for longer due to bare starts");
    }

    void reScheduleUploadForNormal() {
        long uploadInterval = BMT.getConfiguration().getUploadInterval().getValue();
        scheduleUpload(uploadInterval, true);
        Logster.d("Upload service reScheduled for config value due to previous bare starts");
    }

    void forceUpload()
    {
        // A PendingIntent of its own: an alarm set with uploadService would replace the repeating one.
        PendingIntent forcedUpload = PendingIntent.getService(context, 1,
                new Intent(context, UploadService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires once at the current elapsed time; the non-wakeup type means it runs once the
        // device is awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), forcedUpload);
    }

    /**
     * Clearing the stored flag is required, or scheduleUpload() would keep skipping after the
     * alarm is gone.
     */
    public void cancelUpload() {
        alarmManager.cancel(uploadService);
        preferenceManager.setUploadScheduled(false);
        Logster.i("Upload service alarm canceled");
    }
}
