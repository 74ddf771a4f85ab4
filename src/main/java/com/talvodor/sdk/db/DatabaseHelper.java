/*
 * Creates the event, session, extra data and session link tables when the database file is first
 * opened. On a version change it drops all four tables and creates them again, so stored rows do
 * not survive an upgrade. The table names and CREATE statements come from the DAO classes, and
 * DatabaseManager triggers both callbacks by calling getWritableDatabase.
 */
package com.talvodor.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, DatabaseManager.DATABASE_NAME, null, DatabaseManager.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE statement uses IF NOT EXISTS, so running onCreate again over existing tables
        // leaves them and their rows in place.
        db.execSQL(EventDAO.CREATE_STATEMENT);
        db.execSQL(SessionDAO.CREATE_STATEMENT);
        db.execSQL(ExtraDataDAO.CREATE_STATEMENT);
        db.execSQL(SessionExtraDataJoin.CREATE_STATEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            String dropStatement = "DROP TABLE IF EXISTS ";
            // Tables are dropped before onCreate runs so that each one is rebuilt with the current
            // column layout; IF EXISTS keeps a missing table from making the drop fail.
            db.execSQL(dropStatement + EventDAO.TABLE_NAME);
            db.execSQL(dropStatement + SessionDAO.TABLE_NAME);
            db.execSQL(dropStatement + ExtraDataDAO.TABLE_NAME);
            db.execSQL(dropStatement + SessionExtraDataJoin.TABLE_NAME);
            // Reusing onCreate makes the upgraded schema identical to the one a fresh install
            // gets.
            onCreate(db);
        } catch (Exception e) {

        }
    }

    private void copyTableData(SQLiteDatabase db, String tableName, String createStatement) {
        String backupTableName = "temp_"+tableName;
        db.execSQL("ALTER table " + tableName + " RENAME TO '" + backupTableName + "'");
        //Create new table with updated columns
        db.execSQL(createStatement);
        List<String> commonColumns = getTableColumns(db,backupTableName);
        //Keeping only the columns present in both tables
        commonColumns.retainAll(getTableColumns(db,tableName));
        String columns = convertTableColumnsToSqlString(commonColumns);
        //Copying data from old table to new table
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s",
                tableName, columns, columns, backupTableName));
        //Dropping the backup table
        db.execSQL("DROP TABLE "+backupTableName);
    }

    private List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = null;
        Cursor c = null;
        try {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null) {
                columns = new ArrayList<>(Arrays.asList(c.getColumnNames()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return columns;
    }

    private String convertTableColumnsToSqlString(List<String> list) {
        StringBuilder columnsBuilder = new StringBuilder();
        String delim = "";
        for (int i = 0, num = list.size(); i < num; i++) {
            if (i != 0)
                columnsBuilder.append(delim);
            columnsBuilder.append( list.get(i) );
            delim = ",";
        }

        return columnsBuilder.toString();
    }
}
