package com.ua.landador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;

import com.talvodor.sdk.api.ApiManager;
import com.talvodor.sdk.db.DatabaseManager;
import com.talvodor.sdk.stubs.TrackerServer;
import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Event;
import com.ua.landador.stubs.CatalogueServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the stand-in servers run before the app's classes load, and the
 * process-wide singletons that one Robolectric application leaves behind are dropped after each
 * test, so the next test's application starts them anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static CatalogueServer catalogue;
    protected static TrackerServer tracker;

    /**
     * The handler that the tracking library finds installed and must hand crashes on to.
     */
    protected static final List<Throwable> handedOn = new ArrayList<Throwable>();
    private static final Thread.UncaughtExceptionHandler ORIGINAL_HANDLER = (thread, ex) -> handedOn.add(ex);

    @BeforeClass
    public static void startServers() throws Exception {
        catalogue = CatalogueServer.start(new File("stubs/catalogue.json"));
        tracker = TrackerServer.start();
        Thread.setDefaultUncaughtExceptionHandler(ORIGINAL_HANDLER);
    }

    /**
     * Lets the requests still under way deliver within their own test, so none reaches the next.
     */
    @After
    public void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        dropSingletons();
    }

    protected void dropSingletons() throws Exception {
        // The tracking thread finishes its messages first, so none of them reaches the next test.
        HandlerThread trackingThread = (HandlerThread) staticField(BMT.class, "handlerThread").get(null);
        trackingThread.quitSafely();
        trackingThread.join();
        staticField(BMT.class, "isInitialized").set(null, false);
        DatabaseManager.getInstance(context()).closeDb();
        staticField(ApiManager.class, "instance").set(null, null);
        staticField(Class.forName("com.talvodor.sdk.api.PreferenceManager"), "instance").set(null, null);
        staticField(Class.forName("com.talvodor.sdk.api.NetworkManager"), "instance").set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(ORIGINAL_HANDLER);
        handedOn.clear();
        catalogue.setAvailable(true);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, where network results and images arrive, until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static List<Event> storedEvents() {
        return DatabaseManager.getInstance(context()).getEventDAO().readAllItems();
    }

    /**
     * Waits for the tracking thread to store an event of this type and returns the first one.
     */
    protected static Event awaitEvent(Event.Type type) {
        waitUntil(() -> lastEvent(type) != null);
        return storedEvents().stream().filter(event -> event.getType() == type).findFirst().get();
    }

    protected static Event lastEvent(Event.Type type) {
        Event result = null;
        for (Event event : storedEvents()) {
            if (event.getType() == type) {
                result = event;
            }
        }
        return result;
    }
}
