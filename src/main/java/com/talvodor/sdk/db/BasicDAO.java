/*
 * Maps objects of type T to rows of one SQLite table through two subclass hooks: createValues
 * turns an item into column values for inserts and updates, and parseValues rebuilds an item from
 * a row. Every read goes through readItems, which runs a query and converts each cursor row. A
 * subclass that overrides readItems therefore also changes readAllItems and findOrCreate. Deletes
 * and updates run either per item through the abstract methods or by where clause through the
 * protected helpers.
 */
package com.talvodor.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic DAO with implementations of basic CRUD operations.
 */
public abstract class BasicDAO<T> {

    protected final SQLiteDatabase db;
    protected final String tableName;


    public BasicDAO(SQLiteDatabase db, String tableName) {
        this.db = db;
        this.tableName = tableName;
    }

    protected abstract T parseValues(ContentValues values);

    protected abstract ContentValues createValues(T item);

    public T createItem(T item) {
        // The row id returned by insert is dropped here, and the item is returned unchanged.
        db.insert(tableName, null, createValues(item));
        return item;
    }

    public void createItems(List<T> items) {
        if (items == null) return;
        for ( T item : items) {
            createItem(item);
        }
    }

    public T findOrCreate(T item) {
        List<T> allItems = readAllItems();
        // indexOf uses T's equals, so a match returns the stored, parsed copy instead of the
        // argument. Each call loads the whole table to check.
        int indexOfItem = allItems.indexOf(item);
        return indexOfItem!=-1 ? allItems.get(indexOfItem) : createItem(item);
    }

    public List<T> readAllItems() {
        return readItems(null, null, null, null, null);
    }

    protected List<T> readItems(String selection, String[] selectionArgs, String groupBy, String having,
                                String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor c = db.query(tableName, null, selection,
                selectionArgs, groupBy, having, orderBy);
        // moveToFirst is false on an empty result, so the list stays empty and parseValues is
        // never called.
        if ( c.moveToFirst() ) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                list.add(parseValues(values));
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    public abstract void updateItem(T item);

    protected int updateItem(ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }

    public abstract void deleteItem(T item);

    public void deleteAll() {
        deleteItems(null, null);
    }

    public void deleteItems(List<T> items) {
        for (T item : items) {
            deleteItem(item);
        }
    }

    protected final void deleteItems(String whereClause, String[] whereArgs) {
        db.delete(tableName, whereClause, whereArgs);
    }

    protected long countItems(String selection, String[] selectionArgs) {
        // selection is appended as raw SQL, and its ? placeholders are filled from selectionArgs
        // in order. For example, "session_id=?" with {"5"} counts the rows whose session_id is 5.
        StringBuilder sql = new StringBuilder("select count(*) from " + tableName);
        if ( selection != null ) {
            sql.append(" where " + selection);
        }
        return DatabaseUtils.longForQuery(db, sql.toString(), selectionArgs);
    }
}
