/*
 * Holds one process-wide set of DAOs over a single writable database. getInstance builds the
 * manager lazily with double-checked locking. The constructor opens the database once and hands
 * the same SQLiteDatabase to every DAO. closeDb closes the helper and clears the instance, so the
 * next getInstance starts over.
 */
package com.talvodor.sdk.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talvodor.sdk.tracking.Settings;

public class DatabaseManager {

    static final int DATABASE_VERSION = Settings.DB_VERSION;
    static final String DATABASE_NAME = Settings.DB_NAME;

    /**
     * volatile makes a fully constructed manager visible to threads that read it outside the lock.
     */
    private static volatile DatabaseManager instance;
    private static final Object lock = new Object();

    public static DatabaseManager getInstance(Context context) {
        DatabaseManager localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                // Read again inside the lock, since another thread may have created the manager
                // between the first check and taking the lock.
                localInstance = instance;
                if (localInstance == null)
                {
                    instance = localInstance = new DatabaseManager(context);
                }
            }
        }
        return localInstance;
    }

    private DatabaseHelper databaseHelper;

    private final EventDAO eventDAO;
    private final SessionExtraDataJoin sessionExtraDataJoin;
    private final SessionDAO sessionDAO;
    private final ExtraDataDAO extraDataDAO;

    private DatabaseManager(Context context) {
        SQLiteDatabase db = openDb(context);
        eventDAO = new EventDAO(db);
        // The link DAO is built first because the session and extra data DAOs both receive this
        // same instance.
        sessionExtraDataJoin = new SessionExtraDataJoin(db);
        sessionDAO = new SessionDAO(db, sessionExtraDataJoin);
        extraDataDAO = new ExtraDataDAO(db, sessionExtraDataJoin);
    }

    private SQLiteDatabase openDb(Context context) throws SQLException {
        if (databaseHelper==null) {
            databaseHelper = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION);
        }
        // getWritableDatabase runs DatabaseHelper.onCreate when the file is new, or onUpgrade when
        // its version differs from DATABASE_VERSION.
        return databaseHelper.getWritableDatabase();
    }

    public void closeDb() {
        if (databaseHelper != null) {
            // Closes the helper. The DAOs hold the database object that was opened at
            // construction, so this manager stops being the instance and getInstance opens anew.
            databaseHelper.close();
            databaseHelper = null;
        }
        synchronized (lock) {
            // Clears the instance only if it is still this manager, so a newer manager set by
            // another thread stays in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public EventDAO getEventDAO() {
        return eventDAO;
    }

    public SessionDAO getSessionDAO() {
        return sessionDAO;
    }

    public ExtraDataDAO getExtraDataDAO() {
        return extraDataDAO;
    }
}
