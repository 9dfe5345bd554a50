/*
 * Room implementation of MeasurementDao over the Measurement table. Writes go through two reusable
 * prepared statements; each is acquired, bound, run in its own transaction and released. save only
 * spreads a MeasurementRecord into insertMeasurement. Reads build a one-parameter query and share
 * query, which turns every cursor row into a MeasurementRecord. Every method blocks the calling
 * thread and first checks that it is not inside a suspending transaction.
 */
package dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.MeasurementRecord;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeasurementDao_Impl implements MeasurementDao {
    private final RoomDatabase __db;

    // SharedSQLiteStatement compiles its SQL once and hands out the same statement again after
    // release.
    private final SharedSQLiteStatement __preparedStmtOfInsertMeasurement;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public MeasurementDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // nullif turns id 0 into NULL, so the row gets a fresh AUTOINCREMENT id.
        this.__preparedStmtOfInsertMeasurement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE deletes a row whose Id already exists and inserts the new one, so
                // writing with id -9999 overwrites the scratch row.
                return "INSERT OR REPLACE INTO Measurement (Id, Date, Type, XValue, YValue, Note, HasPicture, Picture) VALUES (nullif(?, 0), ?, ?, ?, ?, ?, ?, ?)";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Measurement WHERE Id = ?";
            }
        };
    }

    @Override
    public void insertMeasurement(final long id, final long date, final int type, final double xValue, final double yValue, final String note, final boolean hasPicture, final byte[] picture) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfInsertMeasurement.acquire();
        // Bind indexes start at 1 and follow the placeholders of the query in order.
        _stmt.bindLong(1, id);
        _stmt.bindLong(2, date);
        _stmt.bindLong(3, type);
        _stmt.bindDouble(4, xValue);
        _stmt.bindDouble(5, yValue);
        // A null note or picture is bound as SQL NULL, and query turns NULL back into null.
        if (note == null) {
            _stmt.bindNull(6);
        } else {
            _stmt.bindString(6, note);
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as true when
        // it is not zero.
        _stmt.bindLong(7, hasPicture ? 1 : 0);
        if (picture == null) {
            _stmt.bindNull(8);
        } else {
            _stmt.bindBlob(8, picture);
        }
        // endTransaction rolls back unless setTransactionSuccessful ran, so a failed insert leaves
        // the table unchanged.
        __db.beginTransaction();
        try {
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Releasing in finally returns the statement for reuse even when the insert throws.
            __preparedStmtOfInsertMeasurement.release(_stmt);
        }
    }

    @Override
    public void save(final MeasurementRecord measurement) {
        // The record's fields go to the insert in parameter order; an id of 0 gives a new row.
        insertMeasurement(measurement.id, measurement.dateMillis, measurement.type, measurement.xValue, measurement.yValue, measurement.note, measurement.hasPicture, measurement.imageBytes);
    }

    @Override
    public void deleteById(final long id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        _stmt.bindLong(1, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public List<MeasurementRecord> getAll() {
        // Binding the scratch id to the inequality leaves the scratch row out; the newest dates
        // come first.
        final String _sql = "SELECT * FROM Measurement WHERE Id != ? ORDER BY Date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, SCRATCH_ID);
        return query(_statement);
    }

    @Override
    public MeasurementRecord getById(final long id) {
        final String _sql = "SELECT * FROM Measurement WHERE Id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        final List<MeasurementRecord> _result = query(_statement);
        // Id is the key, so at most one row matches, and an empty result gives null.
        return _result.isEmpty() ? null : _result.get(0);
    }

    private List<MeasurementRecord> query(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once by name; a missing column throws before any row
            // is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
            final int _cursorIndexOfXValue = CursorUtil.getColumnIndexOrThrow(_cursor, "XValue");
            final int _cursorIndexOfYValue = CursorUtil.getColumnIndexOrThrow(_cursor, "YValue");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "Note");
            final int _cursorIndexOfHasPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "HasPicture");
            final int _cursorIndexOfPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "Picture");
            // getCount sizes the list up front.
            final List<MeasurementRecord> _result = new ArrayList<MeasurementRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MeasurementRecord _item = new MeasurementRecord(
                        _cursor.getLong(_cursorIndexOfId),
                        _cursor.getLong(_cursorIndexOfDate),
                        _cursor.getInt(_cursorIndexOfType),
                        _cursor.getDouble(_cursorIndexOfXValue),
                        _cursor.getDouble(_cursorIndexOfYValue),
                        _cursor.isNull(_cursorIndexOfNote) ? null : _cursor.getString(_cursorIndexOfNote),
                        _cursor.getInt(_cursorIndexOfHasPicture) != 0,
                        _cursor.isNull(_cursorIndexOfPicture) ? null : _cursor.getBlob(_cursorIndexOfPicture));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally frees both even if reading a
            // row throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Every column is a primitive, a string or a byte array, so no type converters are needed.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
