/*
 * Robolectric tests of the upload path. Most start by waiting until the application's start event
 * is stored with its session data and an upload is flagged as scheduled. They then run
 * UploadService's handler directly on the test thread and inspect what the stub TrackerServer
 * recorded, the events left in the database, the preference counters and the alarms the service or
 * the connectivity receiver left behind. Runs counted before and after each call tell which
 * upload, if any, a given run produced.
 */
package com.talvodor.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talvodor.sdk.db.DatabaseManager;
import com.talvodor.sdk.db.EventDAO;
import com.talvodor.sdk.stubs.TrackerServer;
import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Configuration;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.Session;
import com.ua.landador.AppTestCase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class UploadTest extends AppTestCase {

    /**
     * 1,800,000 ms: the alarm interval expected after the first run with nothing to send and after
     * uploads are restored.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000;

    /**
     * Calls onHandleIntent synchronously and returns only the upload this run added, or null when
     * the run sent nothing.
     */
    private static TrackerServer.Upload runUploadService() {
        int before = tracker.getUploads().size();
        // The service instance is created and set up by Robolectric, then its handler is invoked
        // directly with an empty intent.
        Robolectric.setupService(UploadService.class).onHandleIntent(new Intent());
        return tracker.getUploads().size() > before ? tracker.getUploads().get(before) : null;
    }

    private static ShadowAlarmManager alarms() {
        // The shadow exposes the scheduled alarms and their intervals for assertions.
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The application's start event, with its session's extra data in place and the upload
     * that the tracking thread schedules after storing the event.
     */
    private static void awaitStartEvent() {
        awaitEvent(Event.Type.OTHER);
        // Polling for both conditions keeps later assertions from racing the tracking thread.
        waitUntil(() -> !DatabaseManager.getInstance(context()).getSessionDAO().findLastOrCreate().getExtraDataList().isEmpty()
                && PreferenceManager.getInstance(context()).isUploadScheduled());
    }

    @Test
    public void uploadSendsPendingEventsWithSessionAndSystemDataThenDeletesThem() throws Exception {
        awaitStartEvent();
        TrackerServer.Upload upload = runUploadService();

        // The default configuration sends the payload uncompressed.
        assertFalse(upload.gzip);
        JSONObject event = upload.events.getJSONObject(0);
        assertEquals(1, upload.events.length());
        assertEquals("Application loaded", event.getString("Title"));
        assertEquals("Application loaded", event.getString("Content"));
        assertEquals(Event.Type.OTHER.getServerValue(), event.getInt("Type"));
        // Matches the configuration id that SessionDataTest reads back after clearConfigurationID.
        assertEquals(1, event.getInt("ConfigurationID"));
        JSONObject extra = upload.extraData.getJSONObject(0);
        assertEquals("app", extra.getString("Name"));
        assertEquals("Dev Price Android", extra.getString("Value"));
        assertEquals("android", upload.systemData.getString("Platform"));
        assertEquals("1.0", upload.systemData.getString("AppVersion"));
        assertTrue(upload.systemData.has("ScreenResolution"));
        // A successful upload deletes the events it sent.
        assertTrue(storedEvents().isEmpty());
    }

    @Test
    public void markingSentSparesEventsStoredAfterTheRead() {
        awaitStartEvent();
        EventDAO events = DatabaseManager.getInstance(context()).getEventDAO();
        Session session = DatabaseManager.getInstance(context()).getSessionDAO().findLastOrCreate();
        // The late event is stored between this read and the mark. Marking up to the last id read
        // leaves it pending, so exactly one pending item remains, titled "late".
        List<Event> read = events.readPendingItemsFrom(session);
        Event late = new Event(Event.Type.CLICK, "late");
        late.setSessionID(session.getId());
        events.createItem(late);
        events.markItemsSentFrom(session, read.get(read.size() - 1).getId());
        assertEquals(1, events.countPendingItems());
        assertEquals("late", events.readPendingItems().get(0).getTitle());
    }

    @Test
    public void gzipUploadIsPacked() throws Exception {
        awaitStartEvent();
        // The singletons are reset so init can run again with site id 7, an hourly interval and
        // gzip on.
        dropSingletons();
        BMT.init(context(), 7, new Configuration.Builder()
                .setUploadInterval(Configuration.UploadInterval.HOUR).setGZIPEnabled(true).build());
        BMT.track(new Event(Event.Type.CLICK, "packed"));
        awaitEvent(Event.Type.CLICK);

        TrackerServer.Upload upload = runUploadService();
        assertTrue(upload.gzip);
        // The start event is still pending, so this upload carries two events in stored order, and
        // the second carries the new site id.
        assertEquals(2, upload.events.length());
        assertEquals("packed", upload.events.getJSONObject(1).getString("Title"));
        assertEquals(7, upload.events.getJSONObject(1).getLong("SiteID"));
    }

    @Test
    public void bareRunsRescheduleForLonger() {
        awaitStartEvent();
        runUploadService();
        // The second run finds nothing to send: it returns null, counts one bare run and sets the
        // interval to 30 minutes. A third bare run doubles it to 60 minutes.
        assertEquals(null, runUploadService());
        assertEquals(1, PreferenceManager.getInstance(context()).getBareUploadsInARow());
        assertEquals(HALF_HOUR, alarms().peekNextScheduledAlarm().interval);

        runUploadService();
        assertEquals(2 * HALF_HOUR, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void connectivityCancelsAndRestoresUploads() {
        awaitStartEvent();

        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling the main looper lets the broadcast receiver run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getInstance(context()).isUploadScheduled());

        // Without the no-connectivity extra, the broadcast counts as connected again; afterward
        // the flag is set, and one alarm repeats every half hour while another has interval 0.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getInstance(context()).isUploadScheduled());
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> alarm.interval == HALF_HOUR));
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> alarm.interval == 0));
    }
}
