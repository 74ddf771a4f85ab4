/*
 * Keeps the many-to-many link between sessions and extra data as rows of two ids in the
 * session_extra_data table. The table has no _id column, so the class extends the basic DAO and
 * finds rows by the id pair or by session id. Parsed rows hold Session and ExtraData objects that
 * carry only their ids.
 */
package com.talvodor.sdk.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.talvodor.sdk.tracking.ExtraData;
import com.talvodor.sdk.tracking.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionExtraDataJoin extends BasicDAO<Pair<Session, ExtraData>> {

    static final String TABLE_NAME = "session_extra_data";

    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_EXTRA_DATA_ID = "extra_data_id";

    /**
     * No key or unique constraint is declared, so nothing stops the same pair from being stored
     * twice.
     */
    static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + KEY_SESSION_ID + " integer,"
            + KEY_EXTRA_DATA_ID + " integer "
            + ")";

    public SessionExtraDataJoin(SQLiteDatabase db) {
        super(db, TABLE_NAME);
    }

    @Override
    protected ContentValues createValues(Pair<Session, ExtraData> item) {
        ContentValues values = new ContentValues(2);
        // Only the two ids are written; no other field of the session or extra data is stored
        // here.
        values.put(KEY_SESSION_ID, item.first.getId());
        values.put(KEY_EXTRA_DATA_ID, item.second.getId());
        return values;
    }

    @Override
    protected Pair<Session, ExtraData> parseValues(ContentValues values) {
        // Only ids are restored, so callers that need key and value have to read them from
        // extra_data by these ids.
        Session session = new Session(values.getAsLong(KEY_SESSION_ID));
        ExtraData data = new ExtraData(values.getAsLong(KEY_EXTRA_DATA_ID));
        return new Pair<Session, ExtraData>(session, data);
    }

    public List<ExtraData> readExtraDataListFrom(Session session) {
        String selection = KEY_SESSION_ID + "=?";
        String[] selectionArgs = { String.valueOf(session.getId()) };
        List<Pair<Session, ExtraData>> items = readItems(selection, selectionArgs, null, null, null);
        // The list follows the query's row order.
        List<ExtraData> extraDataList = new ArrayList<>(items.size());
        for ( Pair<Session, ExtraData> item : items ) {
            extraDataList.add(item.second);
        }
        return extraDataList;
    }

    public long[] readExtraDataIDsFrom(Session session) {
        String selection = KEY_SESSION_ID + "=?";
        String[] selectionArgs = { String.valueOf(session.getId()) };
        List<Pair<Session, ExtraData>> items = readItems(selection, selectionArgs, null, null, null);
        // Runs the same query as readExtraDataListFrom but returns bare ids, which suit
        // BasicDAOWIthID.readItems(long[]); links (5, 2) and (5, 9) for session 5 give {2, 9}.
        long[] extraDataIDs = new long[items.size()];
        for ( int i=0; i<items.size(); i++ ) {
            extraDataIDs[i] = items.get(i).second.getId();
        }
        return extraDataIDs;
    }

    @Override
    public void updateItem(Pair<Session, ExtraData> item) {

    }

    @Override
    public void deleteItem(Pair<Session, ExtraData> item) {
        // Both ids must match, so only this link is removed and the session's other links remain;
        // any duplicate copies of this pair are removed with it.
        String where = KEY_SESSION_ID + "=? AND " + KEY_EXTRA_DATA_ID + "=?";
        String[] whereArgs = { String.valueOf(item.first.getId()), String.valueOf(item.second.getId()) };
        deleteItems(where, whereArgs);
    }
}
