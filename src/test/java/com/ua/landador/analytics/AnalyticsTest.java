/*
 * Checks that the app's analytics calls reach both the event tracker and Flurry, and that uncaught
 * crashes and reported errors are recorded as CRASH and ERROR events, with crashes still passed on
 * to the handler that came before.
 */
package com.ua.landador.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.util.TrackingUncaughtExceptionHandler;
import com.ua.landador.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTestCase {

    /**
     * True when any log line under the FlurryAgent tag starts with start and contains part.
     * FlurryAgent.logEvent writes the event id followed by the parameter map, so an empty part
     * matches on the prefix alone.
     */
    private static boolean flurryLogged(String start, String part) {
        return ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.startsWith(start) && log.msg.contains(part));
    }

    @Test
    public void eachCallReachesTrackerAndFlurry() {
        // The assertions require the query to be split into words. The first word becomes the
        // place, the next three become custom attributes 1 to 3, the whole query becomes the
        // title, and no value is set.
        Analytics.trackSearch("samsung galaxy s4 white");
        Event search = awaitEvent(Event.Type.SEARCH);
        assertEquals("samsung", search.getPlace());
        assertEquals("samsung galaxy s4 white", search.getTitle());
        assertEquals("galaxy", search.getCustomAttribute1());
        assertEquals("s4", search.getCustomAttribute2());
        assertEquals("white", search.getCustomAttribute3());
        assertEquals(null, search.getValue());
        assertTrue(flurryLogged("Search {", "Keyword3=white"));

        // The result count is expected as the event value, so 8 becomes 8.0. The place is again
        // the query's first word.
        Analytics.trackSearchResult("samsung galaxy", 8);
        Event result = awaitEvent(Event.Type.VIEWELEMENT);
        assertEquals("samsung", result.getPlace());
        assertEquals(8.0, result.getValue(), 0);
        assertTrue(flurryLogged("Search Result {Count=8}", ""));
    }

    @Test
    public void crashesAndErrorsAreStoredAndCrashesHandedOn() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof TrackingUncaughtExceptionHandler);
        IllegalStateException boom = new IllegalStateException("boom");
        Thread thread = new Thread("worker");
        // The handler is called directly on a thread that is never started, so no real crash
        // happens. The same exception object must then show up first in handedOn.
        handler.uncaughtException(thread, boom);
        Event crash = awaitEvent(Event.Type.CRASH);
        assertEquals("worker", crash.getTitle());
        assertTrue(crash.getPlace().startsWith("Thread:worker, Exception: java.lang.IllegalStateException: boom"));
        assertEquals(boom, handedOn.get(0));

        // A reported error is expected as an ERROR event whose title is the given text and whose
        // place holds the exception's string form.
        BMT.trackException("lost", new RuntimeException("io"));
        Event error = awaitEvent(Event.Type.ERROR);
        assertEquals("lost", error.getTitle());
        assertTrue(error.getPlace().contains("java.lang.RuntimeException: io"));
    }
}
