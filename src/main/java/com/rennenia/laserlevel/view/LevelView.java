/*
 * Draws a vial and a bubble whose offset comes from the angles given to setAngles, capped at the
 * ends of the vial. The shape picks the axis: a width over 1.5 times the height is a horizontal
 * tube, a height over 1.5 times the width a vertical one, and anything between a circle. No
 * sensors are read here; a caller must push the angles in.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bubble vial. Wider than high it follows the x tilt, higher than wide the y tilt, and square
 * (round) both. The bubble reaches the end of the vial at MAX_TILT.
 */
public class LevelView extends View {
    /** 15 degrees, in radians. */
    private static final float MAX_TILT = (float) (Math.PI / 12);

    private final Paint vialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float xAngle;
    private float yAngle;

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vialPaint.setColor(Color.rgb(205, 220, 57));
        bubblePaint.setColor(Color.rgb(245, 250, 220));
        markPaint.setColor(Color.DKGRAY);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3f);
    }

    /** Tilts in radians; the bubble rises against the tilt. */
    public void setAngles(float xAngle, float yAngle) {
        this.xAngle = xAngle;
        this.yAngle = yAngle;
        invalidate();
    }

    /**
     * Tilt as a share of MAX_TILT, within -1..1. E.g. 7.5° (0.131 rad) gives 0.5, and anything
     * past 15° gives ±1.
     */
    private static float share(float angle) {
        return Math.max(-1f, Math.min(1f, angle / MAX_TILT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = Math.min(w, h) / 2f;
        boolean horizontal = w > h * 1.5f;
        boolean vertical = h > w * 1.5f;
        boolean round = !horizontal && !vertical;
        // Round vials use a smaller bubble, 40 % of the radius instead of 80 %.
        float bubble = round ? radius * 0.4f : radius * 0.8f;
        // x is negated so the bubble moves against the tilt. The reach is half the width less the
        // bubble radius: w 600 and h 100 give radius 50, bubble 40 and a reach of 260.
        float dx = vertical ? 0 : -share(xAngle) * (w / 2f - bubble);
        float dy = horizontal ? 0 : share(yAngle) * (h / 2f - bubble);
        if (round) {
            // The round vial keeps the bubble inside its circle.
            float length = (float) Math.hypot(dx, dy);
            float max = radius - bubble;
            // Clamps only when the bubble would leave the circle. E.g. radius 100 and bubble 40
            // give a max of 60, so an offset of (60, 60) shrinks to about (42.4, 42.4).
            if (length > max) {
                dx *= max / length;
                dy *= max / length;
            }
            canvas.drawCircle(w / 2f, h / 2f, radius, vialPaint);
        } else {
            canvas.drawRoundRect(0, 0, w, h, radius, radius, vialPaint);
        }
        canvas.drawCircle(w / 2f + dx, h / 2f + dy, bubble, bubblePaint);
        // A centre ring slightly bigger than the bubble, so a level bubble sits inside it.
        canvas.drawCircle(w / 2f, h / 2f, bubble * 1.1f, markPaint);
    }
}
