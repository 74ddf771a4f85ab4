/*
 * Collects analytics events on a background HandlerThread and keeps the current session they
 * belong to. init creates the thread and its TrackingHandler, then queues MESSAGE_INIT so the
 * session is loaded before any message from track or SessionData is handled; those calls must only
 * follow init. Every public call just posts a Message. TrackingHandler runs these messages one at
 * a time, in order, on that thread, stores events and session changes through DatabaseManager, and
 * asks ApiManager to schedule an upload. If the tracking thread dies while running,
 * TrackingExceptionHandler calls init again to rebuild the thread and handler.
 */
package com.talvodor.sdk.tracking;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.talvodor.sdk.api.ApiManager;
import com.talvodor.sdk.db.DatabaseManager;
import com.talvodor.sdk.util.DefaultExceptionParser;
import com.talvodor.sdk.util.Logster;
import com.talvodor.sdk.util.TrackingExceptionParser;
import com.talvodor.sdk.util.TrackingUncaughtExceptionHandler;

import java.util.Iterator;
import java.util.List;

public class BMT {
    /**
     * Written under init's lock but read on the tracking thread and by the exception handler,
     * hence volatile.
     */
    private volatile static boolean isInitialized;
    private static HandlerThread handlerThread;
    private static Handler trackingHandler;
    /**
     * Application context saved so the exception handler can run init again after the tracking
     * thread dies.
     */
    private static Context context;
    private static long apiKey;
    private static Configuration config;

    public synchronized static void init(Context context, long apiKey) {
        init(context, apiKey, buildDefaultConfiguration());
    }

    public synchronized static void init(Context context, long apiKey,
                                         Configuration configuration) {
        // A second call is ignored with a warning until TrackingExceptionHandler clears the flag,
        // so the first API key and configuration stay in effect.
        if(!isInitialized) {
            BMT.apiKey = apiKey;
            // A null configuration falls back to the defaults.
            BMT.config =
                    configuration == null ? buildDefaultConfiguration() : configuration;
            // Keeps the application context rather than the one passed, which might be an
            // Activity.
            BMT.context = context.getApplicationContext();
            Settings.LOGCAT_ENABLED = BMT.config.isLogcatEnabled();

            // A restart after the tracking thread died finds its own wrapper installed already.
            if(BMT.config.isUncaughtExceptionTracking()
                    && !(Thread.getDefaultUncaughtExceptionHandler() instanceof TrackingUncaughtExceptionHandler)) {
                TrackingExceptionParser exceptionParser =
                        BMT.config.getCustomExceptionParser();

                // The wrapper receives the previous default handler along with the parser, and
                // falls back to DefaultExceptionParser when none is configured.
                Thread.setDefaultUncaughtExceptionHandler(new TrackingUncaughtExceptionHandler(
                        Thread.getDefaultUncaughtExceptionHandler(),
                        exceptionParser == null ? new DefaultExceptionParser() : exceptionParser)
                );
            }

            handlerThread = new HandlerThread(BMT.class.getName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            // Exceptions thrown while a message is handled land here, so tracking restarts instead
            // of being left with a dead thread.
            handlerThread.setUncaughtExceptionHandler(new TrackingExceptionHandler());
            handlerThread.start();
            // The handler is bound to the new thread's looper, so handleMessage runs on that
            // thread.
            trackingHandler = new TrackingHandler(context.getApplicationContext(), BMT.handlerThread);

            // Queued before the flag is set and before init returns, so MESSAGE_INIT is first on
            // the new queue and currentSession exists before any track or SessionData message
            // reaches handleMessage.
            trackingHandler.sendEmptyMessage(TrackingHandler.MESSAGE_INIT);
            isInitialized = true;
            Logster.i("BMT successfully initialized");

        } else {
            Logster.w("BMT already initialized");
        }
    }

    public static long getApiKey() {
        return apiKey;
    }

    public static Configuration getConfiguration() {
        return config;
    }

    public static Configuration buildDefaultConfiguration() {
        return new Configuration.Builder()
                .setUploadInterval(Configuration.UploadInterval.HALF_HOUR)
                .setGZIPEnabled(true)
                .setLogcatEnabled(true)
                .setUncaugthExceptionTracking(false)
                .build();
    }

    /**
     * Requires init, because trackingHandler is assigned only there; the event travels in the
     * message's Bundle as a Parcelable and is stored later on the tracking thread.
     */
    public static void track(Event event) {
        Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_TRACK);
        msg.getData().putParcelable(TrackingHandler.DATA_EVENT, event);
        trackingHandler.sendMessage(msg);
    }

    /**
     * Log.getStackTraceString flattens the stack trace to a String, which is stored with type
     * ERROR; trackCrash does the same with type CRASH.
     */
    public static void trackException(String message, Throwable throwable) {
        track(new Event(Event.Type.ERROR, message, Log.getStackTraceString(throwable)));
    }

    public static void trackCrash(String message, Throwable throwable) {
        track(new Event(Event.Type.CRASH, message, Log.getStackTraceString(throwable)));
    }

    /**
     * Installed on the tracking thread only. It logs the error and, if tracking was running,
     * clears the flag so init's guard lets the call through, then reinitialises with the saved
     * context, API key and configuration, which creates a new thread and handler.
     */
    private static class TrackingExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logster.e("Error occured :(", ex);
            if(isInitialized) {
                isInitialized = false;
                init(BMT.context, BMT.getApiKey(), BMT.getConfiguration());
            }
        }
    }

    /**
     * Runs on the tracking thread and owns currentSession, which only this thread reads or
     * changes; the message codes and Bundle keys are shared with the senders in BMT and
     * SessionData.
     */
    private static class TrackingHandler extends Handler {
        public static final int MESSAGE_INIT = 0;
        public static final int MESSAGE_TRACK = 1;
        public static final int MESSAGE_SET_SESSION_ID = 2;
        public static final int MESSAGE_SET_CONFIGURATION_ID = 3;
        public static final int MESSAGE_ADD_EXTRA_DATA = 4;
        public static final int MESSAGE_REPLACE_EXTRA_DATA = 5;
        public static final int MESSAGE_REMOVE_EXTRA_DATA_BY_KEY = 6;
        public static final int MESSAGE_CLEAR_EXTRA_DATA = 7;
        public static final String DATA_EVENT = "event";
        public static final String DATA_SESSION_ID = "sessionID";
        public static final String DATA_CONFIGURATION_ID = "configID";
        public static final String DATA_EXTRA_DATA = "extraData";
        public static final String DATA_EXTRA_DATA_KEY = "extraDataKey";

        private final DatabaseManager db;
        private Context context;
        private Session currentSession;

        public TrackingHandler(Context context, HandlerThread thread) {
            super(thread.getLooper());
            this.context = context;
            db = DatabaseManager.getInstance(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message other than MESSAGE_INIT that arrives while the flag is false throws on
            // the tracking thread. TrackingExceptionHandler only reinitialises when the flag is
            // set, so this case is logged without a restart.
            if(!isInitialized && msg.what != MESSAGE_INIT) {
                throw new RuntimeException("BMT is not initialized. Call BMT.init() first!");
            }

            // handle messages
            switch (msg.what) {
                case MESSAGE_INIT: {
                    recoverOrCreateSession();
                    break;
                }
                case MESSAGE_TRACK: {
                    Event event = msg.getData().getParcelable(DATA_EVENT);
                    // Links the event to the current session by its database row id, not by the
                    // user-set session ID.
                    event.setSessionID(currentSession.getId());

                    db.getEventDAO().createItem(event);
                    Logster.i("Event tracked:\n    " + event);
                    // Each tracked event asks ApiManager to schedule an upload once its row is
                    // written.
                    ApiManager.getInstance(context).scheduleUpload();
                    break;
                }
                case MESSAGE_SET_SESSION_ID: {
                    String newSessionID = msg.getData().getString(DATA_SESSION_ID);
                    String currentSessionID = currentSession.getSessionID();

                    // True only when the two IDs differ, with null counted as a value: "a" to "b",
                    // or "a" to null from clearSessionID, writes the change, while null to null or
                    // "a" to "a" does nothing.
                    if((currentSessionID == null && newSessionID != null)
                            || (currentSessionID != null && !currentSessionID.equals(newSessionID))) {
                        currentSession.setSessionID(newSessionID);
                        updateOrCreateSession();
                    }
                    break;
                }
                case MESSAGE_SET_CONFIGURATION_ID: {
                    // clearConfigurationID sends no value, so getInt returns 0. Values below 1 are
                    // compared as the 1 that Session.setConfigurationID stores for them.
                    int newConfigurationID = Math.max(1, msg.getData().getInt(DATA_CONFIGURATION_ID));
                    int currentConfigurationID = currentSession.getConfigurationID();

                    if(currentConfigurationID != newConfigurationID) {
                        currentSession.setConfigurationID(newConfigurationID);
                        updateOrCreateSession();
                    }
                    break;
                }
                case MESSAGE_ADD_EXTRA_DATA: {
                    ExtraData data =
                            msg.getData().getParcelable(DATA_EXTRA_DATA);
                    // The parcelled copy is swapped for the instance the extra data DAO returns,
                    // and that instance is what the session list then holds and compares against.
                    data = db.getExtraDataDAO().findOrCreate(data);

                    // Adding an entry the list already contains writes nothing.
                    if(!currentSession.getExtraDataList().contains(data)) {
                        currentSession.getExtraDataList().add(data);
                        updateOrCreateSession();
                    }
                    break;
                }
                case MESSAGE_REPLACE_EXTRA_DATA: {
                    ExtraData data =
                            msg.getData().getParcelable(DATA_EXTRA_DATA);
                    data = db.getExtraDataDAO().findOrCreate(data);

                    // Skipped when the exact entry is already present. Otherwise every entry with
                    // the same key is removed before the new one is added, so the key ends up with
                    // a single value.
                    if(!currentSession.getExtraDataList().contains(data)) {
                        Iterator<ExtraData> it = currentSession.getExtraDataList().iterator();

                        while(it.hasNext()) {
                            if(it.next().getKey().equals(data.getKey())) {
                                it.remove();
                            }
                        }

                        currentSession.getExtraDataList().add(data);
                        updateOrCreateSession();
                    }
                    break;
                }
                case MESSAGE_REMOVE_EXTRA_DATA_BY_KEY: {
                    String key = msg.getData().getString(DATA_EXTRA_DATA_KEY);
                    // Stays false unless at least one entry matches the key, so nothing is written
                    // when nothing was removed.
                    boolean hasChanges = false;
                    Iterator<ExtraData> it = currentSession.getExtraDataList().iterator();
                    ExtraData data;

                    while(it.hasNext()) {
                        data = it.next();
                        if(data.getKey().equals(key)) {
                            it.remove();
                            hasChanges = true;
                        }
                    }

                    if(hasChanges) {
                        updateOrCreateSession();
                    }
                    break;
                }
                case MESSAGE_CLEAR_EXTRA_DATA: {
                    // Clearing a list that is already empty skips the write.
                    if(!currentSession.getExtraDataList().isEmpty()) {
                        currentSession.getExtraDataList().clear();
                        updateOrCreateSession();
                    }
                    break;
                }
                default: break;
            }
        }

        /**
         * Looks for the last session in DB.
         * If there is no session, create a new one.
         */
        private void recoverOrCreateSession() {
            currentSession = db.getSessionDAO().findLastOrCreate();

            // The session's stored list is passed to readItems, and its result replaces the list
            // before any later message uses it.
            List<ExtraData> filledExtraDataList =
                    db.getExtraDataDAO().readItems(currentSession.getExtraDataList());

            // fill current session with extra data
            currentSession.setExtraDataList(filledExtraDataList);
            Logster.i("Current session initialized\n    " + currentSession);
        }

        /**
         * Checks if the session has already some events.
         * If so, stores it as a new session. If not, only updates it.
         */
        private void updateOrCreateSession() {
            // If events already reference this session's row, the changed session is written as a
            // new row and the existing row stays as it was; otherwise the row is updated in place.
            if(db.getEventDAO().hasItemsFrom(currentSession)) {
                db.getSessionDAO().createItem(currentSession);

            } else {
                db.getSessionDAO().updateItem(currentSession);
            }

            Logster.i("Current session updated:\n    " + currentSession);
        }
    }

    /**
     * Static setters for session state. Each posts one message, so the change is applied later on
     * the tracking thread, in call order with track events, and each needs init to have run first.
     */
    public static class SessionData {
        public static void setSessionID(String sessionID) {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_SET_SESSION_ID);
            msg.getData().putString(TrackingHandler.DATA_SESSION_ID, sessionID);
            trackingHandler.sendMessage(msg);
        }

        public static void clearSessionID() {
            // No session ID is put in the Bundle, so getString returns null in handleMessage and a
            // non-null current ID is cleared.
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_SET_SESSION_ID);
            trackingHandler.sendMessage(msg);
        }

        public static void setConfigurationID(int configurationID) {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_SET_CONFIGURATION_ID);
            msg.getData().putInt(TrackingHandler.DATA_CONFIGURATION_ID, configurationID);
            trackingHandler.sendMessage(msg);
        }

        public static void clearConfigurationID() {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_SET_CONFIGURATION_ID);
            trackingHandler.sendMessage(msg);
        }

        public static void addExtraData(ExtraData extraData) {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_ADD_EXTRA_DATA);
            msg.getData().putParcelable(TrackingHandler.DATA_EXTRA_DATA, extraData);
            trackingHandler.sendMessage(msg);
        }

        public static void replaceExtraData(ExtraData extraData) {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_REPLACE_EXTRA_DATA);
            msg.getData().putParcelable(TrackingHandler.DATA_EXTRA_DATA, extraData);
            trackingHandler.sendMessage(msg);
        }

        public static void removeExtraDataByKey(String key) {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_REMOVE_EXTRA_DATA_BY_KEY);
            msg.getData().putString(TrackingHandler.DATA_EXTRA_DATA_KEY, key);
            trackingHandler.sendMessage(msg);
        }

        public static void clearExtraData() {
            Message msg = trackingHandler.obtainMessage(TrackingHandler.MESSAGE_CLEAR_EXTRA_DATA);
            trackingHandler.sendMessage(msg);
        }
    }
}
