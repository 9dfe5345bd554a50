/*
 * Once startSensors registers the view, accelerometer readings are low-pass filtered into gravity,
 * turned into screen axes and then into rawAngle. getAngle subtracts the calibration, and both the
 * listener and onDraw use that result. Locking freezes the angle by dropping readings. The
 * calibration is stored in preferences and reloaded by startSensors. The laser mode is read once
 * in the constructor, but setLaserLineMode does not store it. Readings keep coming until
 * stopSensors.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import core.AppPreferences;

/**
 * Draws laser lines over the camera picture, kept level with the world from the accelerometer.
 * Line modes: 1 line, 2 cross, 3 cross plus line, 4 double cross, 5 grid. Support lines, fixed to
 * the screen: 0 mesh (premium), 1 none, 2 line, 3 cross. The angle is the screen's tilt from level
 * in degrees, less the calibration kept in CALIB_ANGLE.
 */
public class LaserView extends View implements SensorEventListener {
    public interface Listener {
        void onAngleChanged(float angle);
    }

    /**
     * Each reading moves gravity a fifth of the way toward it, which smooths more than a weight of
     * 0.5.
     */
    private static final float ALPHA = 0.2f;

    private final Paint laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint supportPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SensorManager sensorManager;
    /**
     * Filtered gravity in sensor axes. It starts at zero, so the first readings ramp up over
     * several events.
     */
    private final float[] gravity = new float[3];
    private Listener listener;
    private boolean locked;
    /**
     * Tilt from the sensors in degrees, before calibration.
     */
    private float rawAngle;
    private float calibrationAngle;
    private int laserLineMode;
    /**
     * Starts at 1 (none) each time the view is created; it is never stored.
     */
    private int supportLineMode = 1;

    public LaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        laserPaint.setColor(Color.rgb(255, 30, 30));
        laserPaint.setStrokeWidth(6f);
        supportPaint.setColor(Color.argb(160, 0, 230, 0));
        supportPaint.setStrokeWidth(2f);
        // Mode 1 when nothing is stored.
        laserLineMode = prefs().getInt("LASER_LINE_MODE", 1);
    }

    private SharedPreferences prefs() {
        return AppPreferences.getPreferences(getContext());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startSensors() {
        // Reloaded on every start, so a calibration saved since the last start takes effect.
        calibrationAngle = prefs().getFloat("CALIB_ANGLE", 0f);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopSensors() {
        sensorManager.unregisterListener(this);
    }

    /** The current tilt becomes level. */
    public void calibrate() {
        // Stores the raw angle, so getAngle returns 0 right afterwards. E.g. with 2.5 stored, a
        // later raw angle of 3.0 reads 0.5.
        calibrationAngle = rawAngle;
        prefs().edit().putFloat("CALIB_ANGLE", calibrationAngle).apply();
        angleChanged();
    }

    public boolean isCalibrated() {
        // A calibration that lands exactly on 0 counts as not calibrated.
        return calibrationAngle != 0f;
    }

    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public float getAngle() {
        return rawAngle - calibrationAngle;
    }

    public int getLaserLineMode() {
        return laserLineMode;
    }

    public void setLaserLineMode(int mode) {
        laserLineMode = mode;
        invalidate();
    }

    public int getSupportLineMode() {
        return supportLineMode;
    }

    /** 1, 2, 3, then the mesh (0) for premium users, back to 1. */
    public void nextSupportLineMode(boolean premium) {
        // Mode 0 follows 3 only when premium. From 0 the next mode is 1.
        supportLineMode++;
        if (supportLineMode > 3) {
            supportLineMode = premium ? 0 : 1;
        }
        invalidate();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are dropped entirely, so after unlocking the filtering carries on from the old
        // gravity.
        if (locked) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            gravity[i] += ALPHA * (event.values[i] - gravity[i]);
        }
        // Gravity in screen axes: x to the right, y up the screen.
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        float x = gravity[0];
        float y = gravity[1];
        switch (rotation) {
            case Surface.ROTATION_90:
                x = -gravity[1];
                y = gravity[0];
                break;
            case Surface.ROTATION_180:
                x = -gravity[0];
                y = -gravity[1];
                break;
            case Surface.ROTATION_270:
                x = gravity[1];
                y = -gravity[0];
                break;
        }
        // The angle of gravity from the screen's y axis: upright gives 0, and x equal to y gives
        // 45.
        rawAngle = (float) Math.toDegrees(Math.atan2(x, y));
        angleChanged();
    }

    /**
     * The listener gets the calibrated angle. The view redraws even when no listener is set.
     */
    private void angleChanged() {
        if (listener != null) {
            listener.onAngleChanged(getAngle());
        }
        invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        drawSupportLines(canvas, w, h, cx, cy);
        // The diagonal, so lines drawn from the centre reach past every corner at any rotation.
        float reach = (float) Math.hypot(w, h);
        canvas.save();
        // Rotating by the angle keeps the lines level with the world. The support lines, drawn
        // before the rotation, stay fixed to the screen.
        canvas.rotate(getAngle(), cx, cy);
        // Every mode draws this horizontal line, including 1 and any unknown mode.
        canvas.drawLine(cx - reach, cy, cx + reach, cy, laserPaint);
        switch (laserLineMode) {
            case 2:
                canvas.drawLine(cx, cy - reach, cx, cy + reach, laserPaint);
                break;
            case 3:
                canvas.drawLine(cx, cy - reach, cx, cy + reach, laserPaint);
                // An extra horizontal line a quarter of the height above the centre.
                canvas.drawLine(cx - reach, cy - h / 4f, cx + reach, cy - h / 4f, laserPaint);
                break;
            case 4:
                canvas.drawLine(cx - w / 4f, cy - reach, cx - w / 4f, cy + reach, laserPaint);
                canvas.drawLine(cx + w / 4f, cy - reach, cx + w / 4f, cy + reach, laserPaint);
                break;
            case 5:
                float step = h / 4f;
                // Lines every quarter of the height, out to the diagonal on each side. E.g. h 800
                // and w 600 give a step of 200 and a reach of 1000, so d is 200, 400, 600 and 800.
                for (float d = step; d < reach; d += step) {
                    canvas.drawLine(cx - reach, cy - d, cx + reach, cy - d, laserPaint);
                    canvas.drawLine(cx - reach, cy + d, cx + reach, cy + d, laserPaint);
                    canvas.drawLine(cx - d, cy - reach, cx - d, cy + reach, laserPaint);
                    canvas.drawLine(cx + d, cy - reach, cx + d, cy + reach, laserPaint);
                }
                canvas.drawLine(cx, cy - reach, cx, cy + reach, laserPaint);
                break;
        }
        canvas.restore();
    }

    private void drawSupportLines(Canvas canvas, float w, float h, float cx, float cy) {
        if (supportLineMode == 0) {
            // Mesh spacing is an eighth of the width. Starting at the centre modulo the step puts
            // a line through the centre. E.g. w 500 and h 900 give a step of 62.5, vertical lines
            // from 0, and horizontal lines from 450 % 62.5 = 12.5, which hit 450.
            float step = w / 8f;
            for (float x = cx % step; x < w; x += step) {
                canvas.drawLine(x, 0, x, h, supportPaint);
            }
            for (float y = cy % step; y < h; y += step) {
                canvas.drawLine(0, y, w, y, supportPaint);
            }
        } else if (supportLineMode >= 2) {
            canvas.drawLine(0, cy, w, cy, supportPaint);
            if (supportLineMode == 3) {
                canvas.drawLine(cx, 0, cx, h, supportPaint);
            }
        }
    }
}
