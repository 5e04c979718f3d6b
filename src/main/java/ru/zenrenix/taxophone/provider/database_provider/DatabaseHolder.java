/*
 * Keeps one Room database for the process, built on first getInstance with the application context
 * under the file name taxophone.db.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Opens the app database on first use with the application context.
 */
public class DatabaseHolder {

    private static final String DATABASE_NAME = "taxophone.db";

    private static volatile DatabaseHolder instance;

    private final AppDatabase database;

    private DatabaseHolder() {
        // Building only configures; the file opens on first query, which must run off the main
        // thread since main-thread queries are not allowed here.
        database = Room.databaseBuilder(TaxophoneApplication.getAppContext(), AppDatabase.class, DATABASE_NAME).build();
    }

    public static DatabaseHolder getInstance() {
        if (instance == null) {
            synchronized (DatabaseHolder.class) {
                if (instance == null) {
                    instance = new DatabaseHolder();
                }
            }
        }
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
