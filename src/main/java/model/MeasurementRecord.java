/*
 * Immutable fields of one saved reading, filled in the order of the constructor's arguments;
 * ScreenshotTask reads them to store a reading together with its picture.
 */
package model;

/**
 * One saved reading. type: 1 = laser, 2 = bubble, 3 = clinometer. A yValue of -9999 means the
 * reading has a single value.
 */
public class MeasurementRecord {
    public final long id;
    public final long dateMillis;
    public final int type;
    public final double xValue;
    public final double yValue;
    public final String note;
    public final boolean hasPicture;
    /**
     * The array given to the constructor is kept as is, so later changes to it show here.
     */
    public final byte[] imageBytes;

    public MeasurementRecord(long id, long dateMillis, int type, double xValue, double yValue, String note, boolean hasPicture, byte[] imageBytes) {
        this.id = id;
        this.dateMillis = dateMillis;
        this.type = type;
        this.xValue = xValue;
        this.yValue = yValue;
        this.note = note;
        this.hasPicture = hasPicture;
        this.imageBytes = imageBytes;
    }
}
