/*
 * Tests session data changes made through BMT.SessionData, round trips of Event and ExtraData
 * through a Parcel and the database, and Session equality. The changes are applied off the test
 * thread, so each step polls with waitUntil against the last session read back from the database
 * before asserting on it. The helpers rebuild that session every time they are called, so every
 * check sees stored state rather than a cached object.
 */
package com.talvodor.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.talvodor.sdk.db.DatabaseManager;
import com.talvodor.sdk.db.EventDAO;
import com.ua.landador.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SessionDataTest extends AppTestCase {

    private static Session lastSession() {
        // Read afresh on each call, so waitUntil sees changes as they land.
        Session session = DatabaseManager.getInstance(context()).getSessionDAO().findLastOrCreate();
        // The session's list holds entries that may carry only ids; readItems swaps in the full
        // stored rows so that key and value are filled.
        session.setExtraDataList(DatabaseManager.getInstance(context()).getExtraDataDAO()
                .readItems(session.getExtraDataList()));
        return session;
    }

    private static List<String> extraData() {
        // The strings keep list order, so the equals checks below test order as well as content.
        List<String> pairs = new ArrayList<String>();
        for (ExtraData data : lastSession().getExtraDataList()) {
            pairs.add(data.getKey() + "=" + data.getValue());
        }
        return pairs;
    }

    @Test
    public void sessionDataChangesAreStored() {
        awaitEvent(Event.Type.OTHER);
        // The start event's session holds the single "app" pair.
        waitUntil(() -> extraData().equals(List.of("app=Dev Price Android")));
        long trackedSession = lastSession().getId();

        // The session already has an event, so the new id goes into a new session.
        BMT.SessionData.setSessionID("user-1");
        waitUntil(() -> "user-1".equals(lastSession().getSessionID()));
        long newSession = lastSession().getId();
        assertNotEquals(trackedSession, newSession);
        // The extra data carries over into the new session.
        assertEquals(List.of("app=Dev Price Android"), extraData());

        // The new session has no events yet, so it is changed in place.
        BMT.SessionData.setConfigurationID(5);
        waitUntil(() -> lastSession().getConfigurationID() == 5);
        // The same row id shows that the change was made in place.
        assertEquals(newSession, lastSession().getId());

        BMT.SessionData.addExtraData(new ExtraData("city", "Kyiv"));
        waitUntil(() -> extraData().equals(List.of("app=Dev Price Android", "city=Kyiv")));
        BMT.SessionData.replaceExtraData(new ExtraData("city", "Lviv"));
        // replaceExtraData keeps the pair's position: "city=Kyiv" becomes "city=Lviv" after "app".
        waitUntil(() -> extraData().equals(List.of("app=Dev Price Android", "city=Lviv")));
        BMT.SessionData.removeExtraDataByKey("app");
        waitUntil(() -> extraData().equals(List.of("city=Lviv")));
        BMT.SessionData.clearExtraData();
        waitUntil(() -> extraData().isEmpty());
        BMT.SessionData.clearSessionID();
        BMT.SessionData.clearConfigurationID();
        // A cleared configuration id reads back as 1, not 0.
        waitUntil(() -> lastSession().getSessionID() == null && lastSession().getConfigurationID() == 1);
        assertEquals(newSession, lastSession().getId());
    }

    @Test
    public void eventsAndExtraDataRoundTripThroughParcelAndDatabase() {
        Event event = new Event(Event.Type.CLICK, "title", "place");
        event.setCustomAttribute2("second");
        event.setSessionID(42);
        Event withValue = new Event(Event.Type.VIEWELEMENT, "counted");
        // The int overload stores 7.0, which the stored copy must return as an equal Double.
        withValue.setValue(7);

        EventDAO dao = DatabaseManager.getInstance(context()).getEventDAO();
        for (Event original : new Event[] {event, withValue}) {
            Parcel parcel = Parcel.obtain();
            original.writeToParcel(parcel, 0);
            // Rewinding is required; reading from the end of the written data would produce empty
            // fields.
            parcel.setDataPosition(0);
            Event copy = Event.CREATOR.createFromParcel(parcel);
            // createItem returns the item with its new id, and readItem reads that row back from
            // the database.
            Event stored = dao.readItem(dao.createItem(copy).getId());
            assertEquals(original.getType(), stored.getType());
            assertEquals(original.getTitle(), stored.getTitle());
            assertEquals(original.getPlace(), stored.getPlace());
            assertEquals(original.getCustomAttribute2(), stored.getCustomAttribute2());
            assertEquals(original.getValue(), stored.getValue());
            assertEquals(original.getSessionID(), stored.getSessionID());
            // The creation time survives both the parcel and the database, so neither step
            // restamps it.
            assertEquals(original.getCreationDate(), stored.getCreationDate());
        }
        // An event with no value is stored as null, not as 0.0.
        assertNull(dao.readItem(dao.createItem(event).getId()).getValue());

        Parcel parcel = Parcel.obtain();
        new ExtraData("key", "value").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ExtraData data = ExtraData.CREATOR.createFromParcel(parcel);
        ExtraData stored = DatabaseManager.getInstance(context()).getExtraDataDAO().findOrCreate(data);
        assertEquals(stored.getId(), DatabaseManager.getInstance(context()).getExtraDataDAO()
                .findOrCreate(new ExtraData("key", "value")).getId());
        assertEquals("value", DatabaseManager.getInstance(context()).getExtraDataDAO().readItem(stored.getId()).getValue());

        // After the connection is closed, getInstance serves the read again, and the value still
        // returns from storage.
        DatabaseManager.getInstance(context()).closeDb();
        assertEquals("value", DatabaseManager.getInstance(context()).getExtraDataDAO().readItem(stored.getId()).getValue());
    }

    @Test
    public void equalSessionsHashAlike() {
        Session stored = new Session(5L, "user-1", 2);
        Session changed = new Session(5L, "user-2", 3);
        Session sameData = new Session(6L, "user-1", 2);
        // Sessions with the same id are equal despite different data, and sessions with different
        // ids but the same data are equal too. Matching hash codes in both cases keep them
        // consistent as hash keys.
        assertEquals(stored, changed);
        assertEquals(stored, sameData);
        assertEquals(stored.hashCode(), changed.hashCode());
        assertEquals(stored.hashCode(), sameData.hashCode());
    }
}
