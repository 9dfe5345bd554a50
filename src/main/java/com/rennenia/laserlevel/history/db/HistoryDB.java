/*
 * Keeps one process-wide Room database for measurement history: the first getInstance call builds
 * it from the application context under DB_NAME, and later calls return that same instance
 * whatever context they pass.
 */
package com.rennenia.laserlevel.history.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.MeasurementDao;

public abstract class HistoryDB extends RoomDatabase {
    public abstract MeasurementDao getMeasurementDao();
    private static HistoryDB INSTANCE;
    private static Context appContext;

    public static String DB_NAME = "Measurements.db";

    public static synchronized HistoryDB getInstance(Context context) {
        if (INSTANCE == null) {
            appContext = context;
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), HistoryDB.class, DB_NAME).build();
        }
        return INSTANCE;
    }

}
