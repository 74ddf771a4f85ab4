/*
 * Runs one upload pass when the alarm fires, holding a partial wake lock if the permission is
 * granted. It lists the sessions with pending events; if there are none it raises the bare-upload
 * count and lengthens the alarm interval. Otherwise it resets that count, restoring the interval
 * if it had been stretched, then sends each session's events in fixed-size batches and deletes
 * each batch from the database only after it uploads. A transport failure with no network cancels
 * the alarm and ends the pass.
 */
package com.talvodor.sdk.api;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.talvodor.sdk.api.exception.APIException;
import com.talvodor.sdk.db.DatabaseManager;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.Session;
import com.talvodor.sdk.tracking.Settings;
import com.talvodor.sdk.util.Logster;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;

public class UploadService extends IntentService {

	private PowerManager.WakeLock wakeLock;

	public UploadService() {
		super(UploadService.class.getSimpleName());
	}

	/**
	 * IntentService calls this on a worker thread; the finally block releases the wake lock even
	 * when the upload throws.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Logster.i("Upload service started...");
		try {
			takeWakeLock();
			uploadPendingEvents();
		} catch (Exception e) {
			Logster.e("Can't upload all events — unknown error occured:", e);
		} finally {
			releaseWakeLock();
		}
	}

	private void uploadPendingEvents() {
		DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
		PreferenceManager prefManager = PreferenceManager.getInstance(getApplicationContext());
		long[] pendingSessionIDs = db.getEventDAO().readSessionIDsWithPendingEvents();
		Logster.d(String.valueOf(pendingSessionIDs.length)	+ " sessions with pending events");
		if (pendingSessionIDs.length != 0) {
			// Clearing the count returns its old value; a value above zero means the interval was
			// lengthened and is set back to the configured one here.
			boolean hadBareUploadsInARow = prefManager.clearBareUploadsInARow() > 0;
			if (hadBareUploadsInARow) {
				ApiManager.getInstance(this).reScheduleUploadForNormal();
			}
			int totallyUploaded = 0;
			for (long sessionID : pendingSessionIDs) {
				Session session = db.getSessionDAO().readItem(sessionID);
				session.setExtraDataList(db.getExtraDataDAO()
						.readItems(session.getExtraDataList()));
				List<Event> events = db.getEventDAO().readPendingItemsFrom(
						session);
				Logster.d("Session is ready for upload:\n" + session);

				// Building and uploading batches of up to MAX_EVENTS_PER_UPLOAD events
				int batchesCount = (events.size() + Settings.MAX_EVENTS_PER_UPLOAD - 1)
						/ Settings.MAX_EVENTS_PER_UPLOAD;
				// With a limit of 100 and 250 events, the batch count is (250 + 99) / 100 = 3:
				// batches 0–100, 100–200 and 200–250. No events gives zero batches.
				for (int i = 0; i < batchesCount; i++) {
					int batchStart = i * Settings.MAX_EVENTS_PER_UPLOAD;
					int batchEnd = (i + 1) * Settings.MAX_EVENTS_PER_UPLOAD;
					try {
						// Caps the last batch at the list size so subList stays in range.
						if (batchEnd > events.size()) {
							batchEnd = events.size();
						}
						List<Event> eventsBatch = events.subList(batchStart,
								batchEnd);
						NetworkManager.getInstance(getApplication()).upload(
								session, eventsBatch);
						Logster.d(String.valueOf(eventsBatch.size())
								+ " events uploaded");
						// Deletion happens only after upload returns, so a failed batch stays
						// pending for the next run.
						db.getEventDAO().deleteItems(eventsBatch);
						Logster.d(String.valueOf(eventsBatch.size())
								+ " events cleared from db");
						totallyUploaded += eventsBatch.size();
					} catch (HttpException e) {
						Logster.e("Error on session upload:", e);
						// If the network is still up, the loop goes on to the next batch. Without
						// it, the alarm and flag are cleared and the whole pass ends.
						if (!NetworkManager.isNetworkAvailable(this)) {
							Logster.w("No iternet connection. No uploads appear till connection restored");
							ApiManager.getInstance(this).cancelUpload();
							return;
						}
					} catch (APIException e) {
						// Server, JSON and encoding failures skip only this batch; its events
						// remain in the database.
						Logster.e("Error on session upload — server error occured (500 response code):", e);
					} catch (JSONException e) {
						Logster.e("Error on session upload — json error occured:", e);
					} catch (UnsupportedEncodingException e) {
						Logster.e("Error on session upload — encoding error occured:", e);
					}
				}
				// The counter is not reset per session, so this logs the running total across
				// sessions so far.
				Logster.i(String.valueOf(totallyUploaded)
						+ " totally events uploaded");
			}
		} else {
			// Runs only when no session has pending events; the higher count makes ApiManager
			// stretch the interval.
			prefManager.increaseBareUploadsInARow();
			ApiManager.getInstance(this).reScheduleUploadForLonger();
		}
	}


    private void takeWakeLock() {
        // Without the WAKE_LOCK permission no lock is taken, and releaseWakeLock finds the field
        // null.
        final int result = this.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);
        if (result == PackageManager.PERMISSION_GRANTED) {
            final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BMT upload WakeLock");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // Checks for null and for a held lock, so it is a no-op when no lock was taken.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
