/*
 * Supplies the concrete Room database behind HistoryDB. createOpenHelper wires a RoomOpenHelper
 * delegate that creates the single Measurement table, checks the stored schema against the
 * expected columns on open, and drops the table on destructive migration, passing each event on to
 * any registered callbacks. clearAllTables empties that table, createInvalidationTracker makes
 * Measurement the one observed table, and getMeasurementDao lazily builds one MeasurementDao_Impl
 * shared by all callers.
 */
package com.rennenia.laserlevel.history.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.MeasurementDao;
import dao.MeasurementDao_Impl;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class HistoryDB_Impl extends HistoryDB {
    // Volatile so the double-checked lock in getMeasurementDao hands other threads a fully built
    // DAO; it stays null until the first call.
    private volatile MeasurementDao _measurementDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) is schema version 1. The first of the two strings after the delegate is the
        // same value createAllTables writes as identity_hash, and RoomOpenHelper compares the
        // stored row with it when opening, so both must change together.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // These column definitions must match onValidateSchema exactly: Id is the
                // autoincrement key, Date defaults to CURRENT_TIMESTAMP, and only Note and Picture
                // may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Measurement` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Date` INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, `Type` INTEGER NOT NULL, `XValue` REAL NOT NULL, `YValue` REAL NOT NULL, `Note` TEXT, `HasPicture` INTEGER NOT NULL, `Picture` BLOB)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // A fixed id with INSERT OR REPLACE keeps at most one row in room_master_table.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fd1b441ddbaae5c175ef799755207070')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only Measurement is dropped; callbacks then learn of the destructive migration
                // in registration order.
                _db.execSQL("DROP TABLE IF EXISTS `Measurement`");
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the invalidation tracker set up before callbacks run,
                // so a callback's onOpen already sees a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    final int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Runs after migrations, removing leftover FTS sync triggers from the file.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected table: each Column takes name, type, not-null flag,
                // primary-key position (1 only for Id) and default value. TableInfo.read reads the
                // live table; any difference, including an extra column or index, yields a failed
                // result whose message lists Expected and Found, and Room then rejects the open.
                final HashMap<String, TableInfo.Column> _columnsMeasurement = new HashMap<String, TableInfo.Column>(8);
                _columnsMeasurement.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0, "CURRENT_TIMESTAMP", TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("XValue", new TableInfo.Column("XValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("YValue", new TableInfo.Column("YValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("Note", new TableInfo.Column("Note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("HasPicture", new TableInfo.Column("HasPicture", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasurement.put("Picture", new TableInfo.Column("Picture", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMeasurement = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMeasurement = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMeasurement = new TableInfo("Measurement", _columnsMeasurement, _foreignKeysMeasurement, _indicesMeasurement);
                final TableInfo _existingMeasurement = TableInfo.read(_db, "Measurement");
                if (! _infoMeasurement.equals(_existingMeasurement)) {
                    return new RoomOpenHelper.ValidationResult(false, "Measurement(com.rennenia.laserlevel.history.db.Measurement).\n"
                            + " Expected:\n" + _infoMeasurement + "\n"
                            + " Found:\n" + _existingMeasurement);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "fd1b441ddbaae5c175ef799755207070", "ca4d01af326d0156553a00337b27c525");
        // The helper is named after the configured database file and created through the factory
        // from the configuration, with the callback above handling create, upgrade and open.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Must not run on the main thread. Rows are deleted inside a transaction; the finally
        // block ends it, forces a full WAL checkpoint, and runs VACUUM only when no outer
        // transaction is still open, because SQLite refuses VACUUM inside a transaction.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Measurement`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views exist, so Measurement is the only table whose changes notify
        // observers.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Measurement");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Type converters come from MeasurementDao_Impl's own list, keyed by the DAO interface.
        _typeConvertersMap.put(MeasurementDao.class, MeasurementDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations are declared: both this set and the list returned below are empty.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return Arrays.asList();
    }

    @Override
    public MeasurementDao getMeasurementDao() {
        // Double-checked locking: the unlocked read serves every call after the first, and the
        // second null check inside the lock stops two threads that both saw null from building two
        // DAOs.
        if (_measurementDao != null) {
            return _measurementDao;
        } else {
            synchronized(this) {
                if(_measurementDao == null) {
                    _measurementDao = new MeasurementDao_Impl(this);
                }
                return _measurementDao;
            }
        }
    }
}
