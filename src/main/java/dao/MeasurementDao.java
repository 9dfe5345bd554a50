/*
 * Room data-access interface for stored measurements: a raw insert-or-replace, lookups, deletion
 * by id, and save, which passes a MeasurementRecord's fields to that insert.
 */
package dao;

import java.util.List;

import model.MeasurementRecord;

/**
 * Access to the Measurement table. The row with Id -9999 holds the measurement a level screen has
 * just taken and not yet saved.
 */
public interface MeasurementDao {
    /**
     * Passed as the id to insertMeasurement or save, it overwrites the previous scratch row
     * instead of adding a new one.
     */
    long SCRATCH_ID = -9999L;

    /** Stores the row under the given id, replacing a row that has it; id 0 gives a fresh id. */
    void insertMeasurement(long id, long date, int type, double xValue, double yValue, String note, boolean hasPicture, byte[] picture);

    /** The saved measurements, newest first, without the scratch row. */
    List<MeasurementRecord> getAll();

    /** Null when no row has the id. */
    MeasurementRecord getById(long id);

    /** Id 0 stores a new row under a fresh id; any other id replaces that row. */
    void save(MeasurementRecord measurement);

    /**
     * Deleting an id that has no row changes nothing.
     */
    void deleteById(long id);
}
