/*
 * Stores sessions in the sessions table and keeps each session's extra data links in step with it.
 * Creating a session also inserts one link row per extra data item. Every read attaches the linked
 * extra data. An update compares the stored links with the session's current list and adds or
 * removes only the difference.
 */
package com.talvodor.sdk.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.talvodor.sdk.tracking.ExtraData;
import com.talvodor.sdk.tracking.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionDAO extends BasicDAOWIthID<Session> {

    static final String TABLE_NAME = "sessions";

    /**
     * session_id holds the session's text identifier, which is separate from the _id row id that
     * events and link rows refer to.
     */
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_CONFIGURATION_ID = "configuration_id";

    static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_SESSION_ID + " TEXT,"
            + KEY_CONFIGURATION_ID + " INTEGER "
            + ")";

    private SessionExtraDataJoin sessionExtraDataJoin;

    public SessionDAO(SQLiteDatabase db, SessionExtraDataJoin sessionExtraDataJoin) {
        super(db, TABLE_NAME);
        this.sessionExtraDataJoin = sessionExtraDataJoin;
    }

    @Override
    protected ContentValues createValues(Session item) {
        ContentValues values = new ContentValues(5);
        values.put(KEY_SESSION_ID, item.getSessionID());
        values.put(KEY_CONFIGURATION_ID, item.getConfigurationID());
        return values;
    }

    @Override
    protected Session parseValues(ContentValues values) {
        Session item = new Session();
        setItemWithID(values, item);
        item.setSessionID(values.getAsString(KEY_SESSION_ID) );
        item.setConfigurationID( values.getAsInteger(KEY_CONFIGURATION_ID) );
        return item;
    }

    @Override
    public Session createItem(Session item) {
        // super.createItem sets the new row id first, so each link row below stores the session's
        // real id; each extra data item must already have its own id.
        Session newItem = super.createItem(item);
        for ( ExtraData data : newItem.getExtraDataList() ) {
            sessionExtraDataJoin.createItem(new Pair<Session, ExtraData>(newItem, data));
        }
        return newItem;
    }

    @Override
    protected List<Session> readItems(String selection, String[] selectionArgs, String groupBy, String having,
                                      String orderBy) {
        List<Session> items = super.readItems(selection, selectionArgs, groupBy, having, orderBy);
        for ( Session item : items ) {
            // Because readItems is overridden, readItem, readAllItems and findLastOrCreate all
            // return sessions with their extra data lists filled. Those items hold only ids, as
            // built by the link table's parseValues.
            item.setExtraDataList( sessionExtraDataJoin.readExtraDataListFrom(item) );
        }
        return items;
    }

    @Override
    public void updateItem(Session item) {
        super.updateItem(item);

        List<ExtraData> curExtraDataList = sessionExtraDataJoin.readExtraDataListFrom(item);
        List<ExtraData> newExtraDataList = item.getExtraDataList();

        List<ExtraData> oddData = new ArrayList<>();
        oddData.addAll(curExtraDataList);
        // removeAll uses ExtraData's equals. With stored {A, B} and new {B, C}, this leaves {A},
        // whose link is deleted, and the next block adds the link for C.
        oddData.removeAll(newExtraDataList);
        for ( ExtraData data : oddData ) {
            sessionExtraDataJoin.deleteItem(new Pair<Session, ExtraData>(item, data));
        }

        List<ExtraData> addData = new ArrayList<>();
        addData.addAll(newExtraDataList);
        addData.removeAll(curExtraDataList);
        for ( ExtraData data : addData ) {
            sessionExtraDataJoin.createItem(new Pair<Session, ExtraData>(item, data));
        }
    }

    public Session findLastOrCreate() {
        // Ordering by _id descending puts the highest row id first; every session row is still
        // loaded.
        List<Session> items = readItems(null, null, null, null, "_id desc");
        // When no session is stored, a new one is inserted and returned with its assigned id.
        return !items.isEmpty() ? items.get(0) : createItem(new Session());
    }
}
