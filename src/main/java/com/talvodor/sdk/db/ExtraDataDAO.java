/*
 * Stores key and value string pairs in the extra_data table with an autoincrement _id. Sessions
 * refer to these rows by that id through the session link table.
 */
package com.talvodor.sdk.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.talvodor.sdk.tracking.ExtraData;

public class ExtraDataDAO extends BasicDAOWIthID<ExtraData> {

    static final String TABLE_NAME = "extra_data";

    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + KEY_ID + " integer primary key autoincrement,"
            + KEY_KEY + " TEXT,"
            + KEY_VALUE + " TEXT "
            + ")";

    private SessionExtraDataJoin sessionExtraDataJoin;

    public ExtraDataDAO(SQLiteDatabase db, SessionExtraDataJoin sessionExtraDataJoin) {
        super(db, TABLE_NAME);
        this.sessionExtraDataJoin = sessionExtraDataJoin;
    }

    @Override
    protected ContentValues createValues(ExtraData item) {
        // The capacity is only an initial size; two columns are put because SQLite assigns _id on
        // insert.
        ContentValues values = new ContentValues(3);
        values.put(KEY_KEY, item.getKey());
        values.put(KEY_VALUE, item.getValue());
        return values;
    }

    @Override
    protected ExtraData parseValues(ContentValues values) {
        ExtraData item = new ExtraData();
        // The id is read back along with key and value, so the item can be updated, deleted or
        // linked to a session by id.
        setItemWithID(values, item);
        item.setKey( values.getAsString(KEY_KEY) );
        item.setValue( values.getAsString(KEY_VALUE) );
        return item;
    }
}
