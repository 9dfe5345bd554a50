/*
 * Keeps the layout values a subclass draws with; this class draws nothing itself. onSizeChanged
 * derives the centre, the dial and the marker radius, and onAngleChanged turns the tilts into the
 * bubble position, levelRatio and rotation before asking for a redraw. Both call placeBubble, so
 * after a resize the bubble is placed again from the last angles. Angles given before layout leave
 * the bubble at (0, 0).
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.exatools.laserlevel.R;

/**
 * The round bubble level a subclass draws. The bubble (radius markerRadius, centre pivotX/pivotY) moves against the
 * tilt and reaches the rim at MAX_TILT; levelRatio is 1 within LEVEL_TOLERANCE of level and falls
 * to 0 at ALERT_RANGE; rotation is the direction of the tilt in the screen plane, in degrees.
 */
public class RoundBubbleLevelView extends View {
    /** 18 degrees, in radians: where the clinometer dial starts to fade in. */
    private static final double MAX_TILT = Math.PI / 10;
    private static final double LEVEL_TOLERANCE = Math.toRadians(0.5);
    private static final double ALERT_RANGE = Math.toRadians(5);

    Paint paint;
    int centerX;
    int centerY;
    int dialRadius;
    int markerRadius;
    float pivotX;
    float pivotY;
    float levelRatio;
    float rotation;
    boolean visualNotificationEnabled;
    Bitmap backgroundBitmap;
    Bitmap normalBubbleBitmap;
    Bitmap alertBubbleBitmap;
    Bitmap centerBitmap;
    Rect dialRect = new Rect();
    Rect markerRect = new Rect();
    private float roll;
    private float pitch;

    public RoundBubbleLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        loadBitmaps();
    }

    void initPaints() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    void loadBitmaps() {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_background);
        normalBubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_bubble);
        alertBubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_bubble_alert);
        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_center);
    }

    /** Tilts in radians. */
    public void onAngleChanged(float roll, float pitch) {
        this.roll = roll;
        this.pitch = pitch;
        double tilt = Math.max(Math.abs(roll), Math.abs(pitch));
        // The larger of the two tilts decides. E.g. 0.5° or less gives 1, 2.75° gives 0.5, and 5°
        // or more gives 0.
        levelRatio = (float) Math.max(0, Math.min(1, 1 - (tilt - LEVEL_TOLERANCE) / (ALERT_RANGE - LEVEL_TOLERANCE)));
        // Direction from the sines: a positive roll alone gives 90, a positive pitch alone gives
        // 0.
        rotation = (float) Math.toDegrees(Math.atan2(Math.sin(roll), Math.sin(pitch)));
        placeBubble();
        invalidate();
    }

    private void placeBubble() {
        // How far the bubble centre can move while the bubble stays inside the dial.
        float range = dialRadius - markerRadius;
        // Roll is negated so the bubble moves against the tilt. E.g. dial 200 and marker 25 give a
        // range of 175, and a roll of 9° (half of MAX_TILT) gives dx -87.5.
        float dx = (float) (-roll / MAX_TILT * range);
        float dy = (float) (pitch / MAX_TILT * range);
        float length = (float) Math.hypot(dx, dy);
        // Clamped to a circle, so diagonal tilts stop at the same distance from the centre.
        if (length > range) {
            dx *= range / length;
            dy *= range / length;
        }
        pivotX = centerX + dx;
        pivotY = centerY + dy;
        // Bounds for drawing the bubble bitmap. The int casts truncate the centre.
        markerRect = new Rect((int) pivotX - markerRadius, (int) pivotY - markerRadius, (int) pivotX + markerRadius, (int) pivotY + markerRadius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // The dial fills the shorter side and the marker is an eighth of the dial. E.g. 400x600
        // gives dial 200, marker 25 and centre (200, 300).
        dialRadius = Math.min(w, h) / 2;
        markerRadius = dialRadius / 8;
        dialRect = new Rect(centerX - dialRadius, centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);
        placeBubble();
    }
}
