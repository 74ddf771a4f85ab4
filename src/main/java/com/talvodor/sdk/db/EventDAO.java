/*
 * Stores tracking events in the events table, one row per event, with its type, texts, numeric
 * value, owning session, creation time and a sent flag. Queries select by the session's row id, by
 * the sent flag, or by both. A sender can therefore find pending events, send them, and then mark
 * them sent up to the last id it read.
 */
package com.talvodor.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.Session;

import java.util.List;

public class EventDAO extends BasicDAOWIthID<Event> {

    static final String TABLE_NAME = "events";

    private static final String KEY_TYPE = "type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PLACE = "place";
    private static final String KEY_CUSTOM_ATTRIBUTE1 = "custom_attribute1";
    private static final String KEY_CUSTOM_ATTRIBUTE2 = "custom_attribute2";
    private static final String KEY_CUSTOM_ATTRIBUTE3 = "custom_attribute3";
    private static final String KEY_VALUE = "value";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_IS_SENT = "is_sent";

    /**
     * _id is autoincrement, so SQLite never reuses the id of a deleted row and later events always
     * get higher ids; markItemsSentFrom's "<=" range depends on this.
     */
    static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + KEY_ID + " integer primary key autoincrement,"
            + KEY_TYPE + " INTEGER,"
            + KEY_TITLE + " TEXT,"
            + KEY_PLACE + " TEXT,"
            + KEY_CUSTOM_ATTRIBUTE1 + " TEXT,"
            + KEY_CUSTOM_ATTRIBUTE2 + " TEXT,"
            + KEY_CUSTOM_ATTRIBUTE3 + " TEXT,"
            + KEY_VALUE + " DOUBLE,"
            + KEY_SESSION_ID + " INTEGER,"
            + KEY_CREATED_AT + " INTEGER,"
            + KEY_IS_SENT + " INTEGER "
            + ")";

    public EventDAO(SQLiteDatabase db) {
        super(db, TABLE_NAME);
    }

    @Override
    protected ContentValues createValues(Event item) {
        ContentValues values = new ContentValues(10);
        values.put(KEY_TITLE, item.getTitle());
        // The type is stored as its server value integer and read back in parseValues through
        // Event.Type.valueOf with that integer.
        values.put(KEY_TYPE, item.getType().getServerValue());
        values.put(KEY_PLACE, item.getPlace());
        values.put(KEY_CUSTOM_ATTRIBUTE1, item.getCustomAttribute1());
        values.put(KEY_CUSTOM_ATTRIBUTE2, item.getCustomAttribute2());
        values.put(KEY_CUSTOM_ATTRIBUTE3, item.getCustomAttribute3());
        values.put(KEY_VALUE, item.getValue());
        values.put(KEY_SESSION_ID, item.getSessionID());
        values.put(KEY_CREATED_AT, item.getCreationDate());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and parseValues treats only
        // 1 as sent.
        values.put(KEY_IS_SENT, item.isSent() ? 1 : 0);
        return values;
    }

    @Override
    protected Event parseValues(ContentValues values) {
        Event item = new Event();
        // setItemWithID copies _id into the event, which the id-based update and delete need.
        setItemWithID(values, item);
        item.setType(Event.Type.valueOf(values.getAsInteger(KEY_TYPE)));
        item.setTitle(values.getAsString(KEY_TITLE));
        item.setPlace( values.getAsString(KEY_PLACE));
        item.setCustomAttribute1(values.getAsString(KEY_CUSTOM_ATTRIBUTE1));
        item.setCustomAttribute2(values.getAsString(KEY_CUSTOM_ATTRIBUTE2));
        item.setCustomAttribute3(values.getAsString(KEY_CUSTOM_ATTRIBUTE3));
        item.setValue( values.getAsDouble(KEY_VALUE) );
        item.setSessionID( values.getAsLong(KEY_SESSION_ID) );
        item.setCreationDate( values.getAsLong(KEY_CREATED_AT) );
        item.setSent(values.getAsInteger(KEY_IS_SENT) == 1);
        return item;
    }

    public List<Event> readItemsFrom(Session session) {
        String selection = KEY_SESSION_ID + "=?";
        // The session's row id, not its text identifier, is matched against session_id, the same
        // value every session filter in this class uses.
        String[] selectionArgs = { String.valueOf(session.getId()) };
        return readItems(selection, selectionArgs, null, null, null);
    }

    public void deleteItemsFrom(Session session) {
        String selection = KEY_SESSION_ID + "=?";
        String[] selectionArgs = { String.valueOf(session.getId()) };
        // Deletes all events of the session in one statement without reading them first.
        deleteItems(selection, selectionArgs);
    }

    public boolean hasItemsFrom(Session session) {
        // Counts rows instead of loading them; any count above zero means the session has at least
        // one stored event.
        return countItems(KEY_SESSION_ID + "=?", new String[] { String.valueOf(session.getId()) } ) > 0;
    }

    public List<Event> readPendingItems() {
        String selection = KEY_IS_SENT + "=?";
        // Pending means is_sent is 0, the value createValues writes for unsent events.
        String[] selectionArgs = { String.valueOf(0) };
        return readItems(selection, selectionArgs, null, null, null);
    }

    public List<Event> readPendingItemsFrom(Session session) {
        String selection = KEY_IS_SENT + "=? and " + KEY_SESSION_ID + "=?";
        // Arguments follow placeholder order: the sent flag first, then the session id.
        String[] selectionArgs = { String.valueOf(0), String.valueOf(session.getId()) };
        return readItems(selection, selectionArgs, null, null, null);
    }

    public long countPendingItems() {
        String selection = KEY_IS_SENT + "=?";
        String[] selectionArgs = { String.valueOf(0) };
        return countItems(selection, selectionArgs);
    }

    /**
     * Marks the session's events up to lastReadID, the highest id that was read, as sent. Events
     * stored after that read have higher ids and stay pending.
     */
    public void markItemsSentFrom(Session session, long lastReadID) {
        ContentValues values = new ContentValues(1);
        values.put(KEY_IS_SENT, 1);
        // Both conditions must match, so events of other sessions with lower ids stay untouched.
        String whereClause = KEY_SESSION_ID + "=? and " + KEY_ID + "<=?";
        String[] whereArgs = { String.valueOf(session.getId()), String.valueOf(lastReadID)};
        updateItem(values, whereClause, whereArgs);
    }

    public long[] readSessionIDsWithPendingEvents() {
        // distinct returns each session id once, however many of its events are pending; unsent
        // events in sessions 2, 2 and 5 give {2, 5}.
        String sql = "select distinct (" + KEY_SESSION_ID + ") from " + TABLE_NAME + " where " + KEY_IS_SENT + "=?";
        String[] selectionArgs = { String.valueOf(0) };
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        // The array is sized from the row count, so the loop fills every slot.
        long[] ids = new long[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            ids[i] = cursor.getLong(0);
            i++;
        }
        cursor.close();
        return ids;
    }
}
