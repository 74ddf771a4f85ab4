/*
 * Adds an integer _id primary key to the basic CRUD layer. Inserts write the new row id back into
 * the item, and reads, updates and deletes select rows by that id. Subclasses supply the column
 * mapping and call setItemWithID in parseValues so that parsed items carry their id.
 */
package com.talvodor.sdk.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BasicDAOWIthID<T extends EntityWithID> extends BasicDAO<T> {

    protected static final String KEY_ID = "_id";

    public BasicDAOWIthID(SQLiteDatabase db, String tableName) {
        super(db, tableName);
    }

    protected void setItemWithID(ContentValues values, T item) {
        item.setId( values.getAsLong(KEY_ID) );
    }

    @Override
    public T createItem(T item) {
        // insert returns the new row id, or -1 when the insert fails, and either value becomes the
        // item's id.
        long newID = db.insert(tableName, null, createValues(item));
        item.setId(newID);
        return item;
    }

    public T readItem(long id) {
        String selection = KEY_ID + "=?";
        String[] selectionArgs = { String.valueOf(id) };
        List<T> items = readItems(selection, selectionArgs, null, null, null);
        return !items.isEmpty() ? items.get(0) : null;
    }

    public List<T> readItems(long[] ids) {
        List<T> list;

        // An empty array returns an empty list without querying, since a selection with no terms
        // cannot be built.
        if (ids.length == 0) {
            list = new ArrayList<T>();
        }
        else {
            StringBuilder selection = new StringBuilder();
            selection.append(KEY_ID).append("=?");
            // Adds one "_id=?" term per id, joined by "or"; three ids give "_id=? or _id=? or
            // _id=?", so the number of placeholders matches the number of arguments.
            for (int i=1; i<ids.length; i++) {
                selection.append(" or ").append(KEY_ID).append("=?");
            }
            // "[1, 2, 3]" -> {"1", "2", "3"}
            String[] selectionArgs = Arrays.toString(ids).split("[\\[\\]]")[1].split(", ");
            list = readItems(selection.toString(), selectionArgs, null, null, null);
        }

        return list;
    }

    public List<T> readItems(List<T> items) {
        long[] ids = new long[items.size()];
        for (int i=0; i<items.size(); i++) {
            ids[i] = items.get(i).getId();
        }
        return readItems(ids);
    }

    @Override
    public void updateItem(T item) {
        String selection = KEY_ID + "=?";
        String[] selectionArgs = { String.valueOf(item.getId()) };
        updateItem(createValues(item), selection, selectionArgs);
    }

    @Override
    public void deleteItem(T item) {
        String whereClause = KEY_ID + "=?";
        String[] whereArgs = { String.valueOf(item.getId()) };
        deleteItems(whereClause, whereArgs);
    }

    @Override
    public void deleteItems(List<T> items) {
        // An empty list deletes nothing and runs no statement.
        if (items.isEmpty()) return;

        long[] ids = new long[items.size()];
        for ( int i=0; i<ids.length; i++ ) {
            ids[i] = items.get(i).getId();
        }
        String whereClause = KEY_ID + " IN ";
        // Ids are written into the SQL instead of being bound: {4, 7} prints as "[4, 7]" and
        // becomes "(4, 7)", which gives "_id IN (4, 7)" as a single delete.
        String whereArgs = Arrays.toString(ids).replace('[', '(').replace(']', ')');

        deleteItems(whereClause + whereArgs, null);
    }
}
