/*
 * Draws a clinometer on top of the round bubble level: onAngleChanged turns roll and pitch in
 * radians into a cross-fade between the bubble layer and a rotating dial marker, rebuilds the
 * pitch and roll arrows and text paths, and times a hold at level to lock and notify. onDraw then
 * paints support lines or a grid, the dial turned by drawDial toward targetRotation, the faded
 * bubble layer with per-axis labels, and last the rotated marker with its folded angle.
 * onSizeChanged rescales the dial and marker bitmaps from loadBitmaps, so these must be loaded
 * before a size change with a positive dial radius.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.exatools.laserlevel.R;

import core.AppPreferences;
import units.AngleUnit;

public class ClinometerView extends RoundBubbleLevelView {
    /**
     * Base text size in pixels; initPaints derives the big, small and value text sizes from it,
     * and labels shift their baseline down by a third of it.
     */
    private int textSize;
    private Rect textBounds;
    private Paint bigTextPaint;
    private Paint smallTextPaint;
    private Paint valueTextPaint;
    private Paint linePaint;

    private Bitmap dialBitmap, bubbleBitmap;
    private Bitmap markerBitmap;

    /**
     * Unit for every angle label; formatAngle and drawAngleLabels switch on it, and switchMode
     * cycles it with AngleUnit.next.
     */
    private AngleUnit mode = AngleUnit.DEGREE_DEC;
    /**
     * Read by onDraw: 0 draws a grid, 1 draws nothing, 2 a horizontal line through the centre, and
     * 3 adds a vertical one.
     */
    private int supportLineMode;
    private final int lineStyle;
    private float viewWidth;
    private float viewHeight;
    private boolean bubbleEnabled;
    private boolean camMode;
    private boolean soundNotificationEnabled;

    /**
     * Lock state: isLocked is set after a 300 ms hold at level and cleared only once levelRatio
     * falls below 0.8 more than 1.5 s after lastLockTime; a holdStartTime of 0 means no hold is
     * being timed.
     */
    private boolean isLocked;
    private long lastLockTime;
    private long holdStartTime; // When the device started being held level
    private boolean vibrationNotificationEnabled;

    /**
     * While the bubble layer outweighs the marker this returns both axis angles in degrees,
     * otherwise the marker's folded angle with -9999 in place of a second value. After any
     * onAngleChanged the alphas sum to 255, an odd number, so they cannot be equal; before the
     * first call both are 0 and the marker branch returns lastAngle 0.
     */
    public double[] getValues() {
        if (levelAlpha > dotAlpha) {
            return new double[]{pitchDeg, rollDeg};
        }
        return new double[]{lastAngle,-9999};
    }

    public AngleUnit getMode() {
        return mode;
    }
    public int getSupportLineMode() {
        return supportLineMode;
    }

    /**
     * Cross-fade weights set by onAngleChanged: levelAlpha for the bubble layer, dotAlpha for the
     * dial marker.
     */
    private int levelAlpha;
    private int dotAlpha;
    /**
     * Angle last shown beside the marker, after onDraw's folding.
     */
    private double lastAngle;

    /**
     * Absolute tilt in degrees: pitchDeg comes from the roll argument and rollDeg from the pitch
     * argument of onAngleChanged.
     */
    private float pitchDeg, rollDeg;
    /**
     * tickCount * 9 gives 45 degrees: drawDial speeds up only while more than that remains to
     * turn.
     */
    private final int tickCount = 5;
    private final float speedFactor = 0.2f; // degrees per ms
    private long lastFrameTime = 0;
    private Matrix dialMatrix = new Matrix();
    /**
     * Dial turn in degrees: rotateBy90 raises targetRotation and drawDial walks currentRotation
     * toward it frame by frame.
     */
    private float currentRotation = 0f;
    private float targetRotation = 0f;
    private Path pitchArrow, pitchTextPath, rollArrow, rollTextPath;
    private final int maxAlpha = 255;
    private String degreeUnit, infinityText;
    private float gridStep;

    public ClinometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        degreeUnit = getResources().getString(R.string.deg);
        infinityText = getResources().getString(R.string.inf);
        pitchArrow = new Path();
        pitchTextPath = new Path();
        rollArrow = new Path();
        rollTextPath = new Path();
        supportLineMode = 1;
        bubbleEnabled = true;
        this.camMode = false;
        lineStyle = 1;
        textBounds = new Rect();
    }

    /**
     * Paints a white disc behind the dial unless in camera mode, then advances the dial by elapsed
     * time times speedFactor. Example: 16 ms since the last frame gives 3.2 degrees; with 90
     * degrees left, twice the 45-degree threshold, the step doubles to 6.4. A step that would pass
     * a non-zero target is cut to land on it; with a target of 0 the step is cut only once the
     * angle would exceed 360, turning back to 0.
     */
    private void drawDial(Canvas canvas) {
        if (!camMode) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, dialRadius * .97f, paint);
            paint.setColor(Color.BLACK);
        }
        if (currentRotation != targetRotation) {
            // With no previous frame 50 ms is assumed, a first step of 10 degrees.
            float timeDelta = lastFrameTime > 0 ? (System.currentTimeMillis() - lastFrameTime) : 50;
            float delta = timeDelta * speedFactor;
            if (targetRotation - currentRotation > tickCount * 9) {
                delta *= (targetRotation - currentRotation) / (tickCount * 9);
            }
            float a = currentRotation + delta;
            if (a > targetRotation && targetRotation != 0f || (targetRotation == 0f && a > 360f)) {
                delta = targetRotation - currentRotation;
                a = currentRotation + delta;
            }

            currentRotation = a;
            // The matrix is turned by the step alone, so it accumulates the whole rotation; the
            // minus sign turns the dial counter-clockwise as the target grows.
            dialMatrix.postRotate(-delta, centerX, centerY);
        }
        // The dial is skipped only in camera mode with the bubble disabled and the marker faded
        // out.
        if (dotAlpha > 0 ||bubbleEnabled || !camMode){
            canvas.drawBitmap(dialBitmap, dialMatrix, paint);
        }
        // Stamped on every call, so each step measures time since the previous draw, whether or
        // not the dial was turning.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Draws the marker's angle in large text at the centre, with the unit to the right at 1.2
     * times centerX. Main numbers use the shared paint, whose alpha onDraw has set to dotAlpha,
     * and drawOutlinedText keeps that alpha. For DEGREE_DEC, 12.37 gives "12" and ".3": the cast
     * binds before the modulo, so (int)(123.7) % 10 is 3, truncated rather than rounded.
     */
    private void drawAngleLabels(Canvas canvas, float angle, int alpha) {
        int dx, dy;
        float off = 1.2f;
        smallTextPaint.setAlpha(alpha);
        bigTextPaint.setAlpha(alpha);
        switch (this.mode) {
            case DEGREE:
                final String degree = Math.round(angle) + "";
                dx = centerX;
                // Integer arithmetic: a textSize of 60 moves the baseline down 20 pixels.
                dy = centerY + textSize * 2 / 6;
                drawOutlinedText(canvas, degree, dx, dy, 1, paint);
                drawOutlinedText(canvas, degreeUnit, centerX * off, centerY, 1, paint);
                break;
            case PERCENT:
                final int perc = Math.round(100 * (float) Math.tan(Math.toRadians(angle)));
                String percTxt;
                // 1000 percent is the tangent of about 84.3 degrees; at or above it the infinity
                // text replaces the number.
                if (perc < 1000) {
                    percTxt = perc + "";
                    dx = centerX;
                    dy = centerY + textSize * 2 / 6;
                    drawOutlinedText(canvas, percTxt, dx, dy, 1, paint);
                    drawOutlinedText(canvas, "%", centerX * off, centerY * .95f, 1, smallTextPaint);
                } else {
                    percTxt = infinityText;
                    dx = centerX;
                    drawOutlinedText(canvas, percTxt, dx, centerY + 2 * bigTextPaint.getTextSize() / 6, 1, paint);
                    drawOutlinedText(canvas, "%", centerX * off, centerY * .95f, 1, smallTextPaint);
                }
                break;
            case DEGREE_DEC:
                final String domDeg = "" + (int) angle;
                final String decimalDeg = "." + (int) (angle * 10) % 10;
                paint.getTextBounds(domDeg, 0, domDeg.length(), textBounds);
                dx = centerX;
                dy = centerY + textSize * 2 / 6;
                drawOutlinedText(canvas, domDeg, dx, dy, 1, paint);
                // The decimal part starts at the integer's right edge: paint is centre-aligned, so
                // that edge lies half its measured width past centerX, and smallTextPaint is
                // left-aligned.
                dx = centerX + (textBounds.right - textBounds.left) / 2;
                dy = centerY + textSize * 2 / 6;
                drawOutlinedText(canvas, decimalDeg, dx, dy, 1, smallTextPaint);
                drawOutlinedText(canvas, degreeUnit, centerX * off, centerY, 1, paint);
                break;
            case PERCENT_DEC:
                // Same split as DEGREE_DEC on the percentage: 10 degrees is 17.63 percent, giving
                // "17" and ".6".
                final float per = 100 * (float) Math.tan(Math.toRadians(angle));
                if (per < 1000) {
                    final String domPer = "" + (int) (per);
                    final String deciPer = "." + (int) (per * 10 % 10);
                    paint.getTextBounds(domPer, 0, domPer.length(), textBounds);
                    drawOutlinedText(canvas, domPer + "", centerX, centerY + textSize * 2 / 6, 1, paint);
                    drawOutlinedText(canvas, deciPer, centerX + (textBounds.right - textBounds.left) / 2, centerY + textSize * 2 / 6, 1, smallTextPaint);
                    drawOutlinedText(canvas, "%", centerX * off, centerY * .95f, 1, smallTextPaint);
                } else {
                    drawOutlinedText(canvas, infinityText, centerX, centerY + 2 * bigTextPaint.getTextSize() / 6, 1, bigTextPaint);
                    drawOutlinedText(canvas, "%", centerX * off, centerY * .95f, 1, smallTextPaint);
                }
                break;
        }
    }

    /**
     * Draws the text in white at four diagonal offsets, then in black on top, leaving the passed
     * paint black. Any colour the paint held before is overwritten; its alpha is kept.
     */
    private void drawOutlinedText(Canvas canvas, String text, float x, float y, int outlineWidth, Paint paint) {
        int alpha = paint.getAlpha();
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawText(text, x - outlineWidth, y - outlineWidth, paint);
        canvas.drawText(text, x - outlineWidth, y + outlineWidth, paint);
        canvas.drawText(text, x + outlineWidth, y - outlineWidth, paint);
        canvas.drawText(text, x + outlineWidth, y + outlineWidth, paint);
        paint.setColor(Color.BLACK);
        paint.setAlpha(alpha);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Builds the label text for the pitch and roll paths in the current unit. Decimal modes
     * truncate: 5.98 degrees in DEGREE_DEC becomes "5.9" plus the degree string. PERCENT switches
     * to the infinity text from 1000 percent. Any other unit yields "0".
     */
    private String formatAngle(float angle) {
        switch (this.mode) {
            case DEGREE:
                return Math.round(angle) + degreeUnit;
            case PERCENT:
                final int perc = Math.round(100 * (float) Math.tan(Math.toRadians(angle)));
                if (perc < 1000) {
                    return perc + "%";
                } else {
                    return infinityText;
                }
            case DEGREE_DEC:
                final String domDeg = "" + (int) angle;
                final String decimalDeg = "" + (int) (angle * 10) % 10;
                return domDeg + "." + decimalDeg + degreeUnit;
            case PERCENT_DEC:
                final float perDec = 100 * (float) Math.tan(Math.toRadians(angle));
                final String domPer = "" + (int) (perDec);
                final String deciPer = "" + (int) (perDec * 10 % 10);
                return domPer + "." + deciPer + "%";
        }
        return "0";
    }

    /**
     * Runs on each sensor update after the base class: sets the cross-fade alphas, stores absolute
     * axis angles, rebuilds each arrow on the side its tilt points to, then runs the lock timer.
     */
    @Override
    public void onAngleChanged(float roll, float pitch) {
        super.onAngleChanged(roll, pitch);
        // Cross-fade between the bubble level and the clinometer dial depending on the tilt
        final double maxTilt = Math.max(Math.abs(roll) * 4, Math.abs(pitch) * 4) / Math.PI;
        // maxTilt is the larger tilt as a fraction of 45 degrees: below 0.4 (18 degrees) only the
        // bubble layer shows, above 0.6 (27 degrees) only the marker. At 22.5 degrees maxTilt is
        // 0.5, so dotAlpha is (0.1 / 0.2) * 255 = 127 and levelAlpha 128.
        if (maxTilt < .4) {
            levelAlpha = maxAlpha;
            dotAlpha = 0;
        } else if (maxTilt > .6) {
            levelAlpha = 0;
            dotAlpha = maxAlpha;
        } else {
            dotAlpha = (int) ((maxTilt - .4f) / .2f * maxAlpha);
            levelAlpha = maxAlpha - dotAlpha;
        }
        pitchDeg = (float) Math.abs(Math.toDegrees(roll));
        rollDeg = (float) Math.abs(Math.toDegrees(pitch));
        final float height = markerRadius * 3f / 2f;
        final float width = markerRadius / 3f;
        // The sign picks the side; on the opposite side the text path runs in the reverse
        // direction, and drawTextOnPath lays text along that direction.
        if (roll < 0) {
            pitchArrow.reset();
            pitchArrow.moveTo(pivotX + markerRadius, pivotY);
            pitchArrow.lineTo(pivotX + height, pivotY + width);
            pitchArrow.lineTo(pivotX + height, pivotY - width);
            pitchArrow.close();
            pitchTextPath.reset();
            pitchTextPath.moveTo(pivotX + markerRadius * 3, pivotY + markerRadius * 2);
            pitchTextPath.lineTo(pivotX + markerRadius * 3, pivotY - markerRadius * 2);
        } else {
            pitchArrow.reset();
            pitchArrow.moveTo(pivotX - markerRadius, pivotY);
            pitchArrow.lineTo(pivotX - height, pivotY + width);
            pitchArrow.lineTo(pivotX - height, pivotY - width);
            pitchArrow.close();
            pitchTextPath.reset();
            pitchTextPath.moveTo(pivotX - markerRadius * 3, pivotY - markerRadius * 2);
            pitchTextPath.lineTo(pivotX - markerRadius * 3, pivotY + markerRadius * 2);
        }
        if (pitch > 0) {
            rollArrow.reset();
            rollArrow.moveTo(pivotX, pivotY - markerRadius);
            rollArrow.lineTo(pivotX + width, pivotY - height);
            rollArrow.lineTo(pivotX - width, pivotY - height);
            rollArrow.close();
            rollTextPath.reset();
            rollTextPath.moveTo(pivotX + markerRadius * 2, pivotY - markerRadius * 3);
            rollTextPath.lineTo(pivotX - markerRadius * 2, pivotY - markerRadius * 3);
        } else {
            rollArrow.reset();
            rollArrow.moveTo(pivotX, pivotY + markerRadius);
            rollArrow.lineTo(pivotX + width, pivotY + height);
            rollArrow.lineTo(pivotX - width, pivotY + height);
            rollArrow.close();
            rollTextPath.reset();
            rollTextPath.moveTo(pivotX - markerRadius * 2, pivotY + markerRadius * 3);
            rollTextPath.lineTo(pivotX + markerRadius * 2, pivotY + markerRadius * 3);
        }
        // levelRatio must be exactly 1.0 on two calls more than 300 ms apart to lock, since the
        // first call only stamps holdStartTime. Locking plays a sound or vibrates once, as
        // enabled. A dip below 0.8 unlocks only if 1.5 s have passed since the lock; a dip below
        // 1.0 that does not unlock just restarts the hold timer.
        if (!isLocked && levelRatio == 1.0) {
            long currentTime = System.currentTimeMillis();
            if (holdStartTime == 0) {
                holdStartTime = currentTime; // Starts timing the hold
            } else {
                long duration = currentTime - holdStartTime;
                if (duration > 300) { // held for 300 ms
                    lastLockTime = System.currentTimeMillis();
                    holdStartTime = 0;
                    isLocked = true;
                    if (soundNotificationEnabled) {
                        NotificationHelper.playSound();
                    }
                    if (vibrationNotificationEnabled) {
                        NotificationHelper.vibrate(getContext());
                    }
                }
            }
        } else {
            if(levelRatio < .8 && System.currentTimeMillis() - lastLockTime > 1500) {
                isLocked = false;
                holdStartTime = 0;
            }else if( levelRatio < 1.0) {
                holdStartTime = 0;

            }
        }
    }

    /**
     * Sizes all text from textSize: big 1.5 times, value 1.3 times, small half by integer
     * division. Notification flags are read from preferences only when AppPreferences is ready;
     * otherwise they keep their current values.
     */
    @Override
    void initPaints() {
        super.initPaints();
        textSize = getResources().getDimensionPixelSize(R.dimen.clinometer_text_size);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        bigTextPaint = new Paint();
        bigTextPaint.setTextSize(textSize * 1.5f);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        smallTextPaint = new Paint();
        smallTextPaint.setTextSize(textSize / 2);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);
        valueTextPaint = new Paint();
        valueTextPaint.setTextSize(textSize * 1.3f);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.black_stroke_width));
        linePaint.setTextSize(60f);
        linePaint.setColor(Color.GREEN);
        if (AppPreferences.isReady(getContext())) {
            visualNotificationEnabled = AppPreferences.getPreferences(getContext()).getBoolean("VisualNotification", false);
            soundNotificationEnabled = AppPreferences.getPreferences(getContext()).getBoolean("SoundNotification", false);
            vibrationNotificationEnabled = AppPreferences.getPreferences(getContext()).getBoolean("VibrationNotification", false);
        }
    }

    /**
     * Bitmaps load at resource size; onSizeChanged later rescales the dial and marker to the dial
     * diameter, while the bubble bitmap is scaled into dialRect when drawn.
     */
    @Override
    void loadBitmaps() {
        super.loadBitmaps();
        dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.com01);
        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.com02);
        bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_front_outlined2);
    }

    /**
     * Adds 90 degrees without wrapping; drawDial animates the difference. At 100000000 the target
     * resets to 0, which drawDial handles by its 360-degree rule.
     */
    public void rotateBy90() {
        targetRotation = targetRotation + 90;
        if (targetRotation >= 100000000) {
            targetRotation = 0;
        }
    }

    /**
     * postInvalidate requests a redraw and may be called from a non-UI thread; setMode below
     * requests none.
     */
    public void switchMode() {
        mode = AngleUnit.next(mode);
        postInvalidate();
    }

    /**
     * Layers in order: support lines or grid, the dial, the bubble layer when levelAlpha is above
     * 0, then the marker when dotAlpha is above 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAlpha(maxAlpha);
        if (supportLineMode > 1) {
            linePaint.setColor(Color.GREEN);
            canvas.drawLine(0, centerY, viewWidth, centerY, linePaint);
            if (supportLineMode == 3) {
                canvas.drawLine(centerX, 0, centerX, viewHeight, linePaint);
            }
        } else if (supportLineMode == 0) {
            // Grid lines start ten steps before the centre so that one passes through it; with
            // gridStep a sixth of the width, vertical lines fall on 0, 1/6, 2/6 and so on of the
            // width, and those at negative positions lie off screen.
            for (float i = (viewHeight / 2 - gridStep * 10); i <= viewHeight; i += gridStep) {
                canvas.drawLine(0, i, viewWidth, i, linePaint);
            }
            for (float i = (viewWidth / 2 - gridStep * 10); i <= viewWidth; i += gridStep) {
                canvas.drawLine(i, 0, i, viewHeight, linePaint);
            }
        }

        drawDial(canvas);


        if (levelAlpha > 0) {
            paint.setAlpha(levelAlpha);
            if (bubbleEnabled || !camMode) {
                canvas.drawBitmap(backgroundBitmap, null, dialRect, paint);
            }
            // With visual notification on and levelRatio above 0.1, the normal and alert bubbles
            // are blended by levelRatio: at 0.75 the alert gets alpha 191 and the normal 63.
            if (visualNotificationEnabled && levelRatio > .1) {
                Log.d("RED ALPHA", levelRatio + "");
                paint.setAlpha((int) ((1 - levelRatio) * maxAlpha));
                canvas.drawBitmap(normalBubbleBitmap, null, markerRect, paint);
                paint.setAlpha((int) (levelRatio * maxAlpha));
                canvas.drawBitmap(alertBubbleBitmap, null, markerRect, paint);
                paint.setAlpha(maxAlpha);
            } else {
                paint.setAlpha(levelAlpha);
                canvas.drawBitmap(normalBubbleBitmap, null, markerRect, paint);
            }
            canvas.drawBitmap(bubbleEnabled||!camMode?centerBitmap:bubbleBitmap, null, dialRect, paint);
            // Below 1 degree the label fades with the angle in tenths: 0.57 degrees gives (int)
            // 5.7 = 5, times 10, an alpha of 50; above 1 degree the label follows levelAlpha.
            int rollAlpha = ((int) (rollDeg * 10)) * 10;
            int pitchAlpha = ((int) (pitchDeg * 10)) * 10;
            valueTextPaint.setAlpha(pitchDeg > 1 ? levelAlpha : pitchAlpha); //must be pitch
            canvas.drawTextOnPath(formatAngle(pitchDeg), pitchTextPath, 0, 0, valueTextPaint);
            canvas.drawPath(pitchArrow, valueTextPaint);
            valueTextPaint.setAlpha(rollDeg > 1 ? levelAlpha : rollAlpha); //must be roll
            canvas.drawTextOnPath(formatAngle(rollDeg), rollTextPath, 0, 0, valueTextPaint);
            canvas.drawPath(rollArrow, valueTextPaint);
        }
        if (dotAlpha > 0 ) {
            paint.setAlpha(dotAlpha);
            // The canvas is turned by the base class's rotation plus 90 around the centre and left
            // turned, so the labels drawn after it turn with the marker.
            canvas.rotate(rotation + 90, centerX + 1, centerY + 1);
            canvas.drawBitmap(markerBitmap, null, dialRect, paint);
            float rot = rotation;
            // The cast binds before the modulo. 90 is added when targetRotation is a multiple of
            // 180, then values past 180 mirror to 360 - rot and values past 90 to 180 - rot.
            // Example: rotation 30 with target 0 gives 120, then 60.
            if ((int) targetRotation % 180 == 0) {
                rot += 90;
            }
            if (rot > 180) {
                rot = 360 - rot;
            }
            rot = rot > 90 ? 180 - rot : rot;
            rot = Math.abs(rot);
            lastAngle = rot;
            drawAngleLabels(canvas, rot, dotAlpha);
        }

    }

    /**
     * The base class sees the size minus a margin on each side, and the centre is then moved back
     * by the margin. Example: w 1080 with a 40-pixel margin passes 1000 and sets centerX to 540.
     * dialRect reaches one pixel beyond the dial radius on each side.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int margin = getResources().getDimensionPixelSize(R.dimen.clinometer_margin);
        int width = w - 2 * margin;
        int height = h - 2 * margin;
        super.onSizeChanged(width, height, oldw, oldh);
        centerX = width / 2 + margin;
        centerY = height / 2 + margin;
        dialRect = new Rect(centerX - dialRadius - 1, centerY - dialRadius - 1, centerX + dialRadius + 1, centerY + dialRadius + 1);
        markerRect = new Rect(centerX - markerRadius, centerY - markerRadius, centerX + markerRadius, centerY + markerRadius);
        // Only with a positive dial radius are the bitmaps rescaled to the dial diameter and the
        // line and grid sizes set; gridStep is a sixth of the full width.
        if (dialRadius > 0) {
            dialBitmap = Bitmap.createScaledBitmap(dialBitmap, dialRadius * 2, dialRadius * 2, true);
            markerBitmap = Bitmap.createScaledBitmap(markerBitmap, dialRadius * 2, dialRadius * 2, true);
            int x = centerX - dialRadius;
            int y = centerY - dialRadius;
            // A fresh matrix puts the bitmap's top-left at the dial corner, turned by the rotation
            // reached so far. drawDial's rotations are post-applied around the centre.
            dialMatrix = new Matrix();
            dialMatrix.preTranslate(x, y);
            dialMatrix.postRotate(-currentRotation, centerX, centerY);
            viewWidth = w;
            viewHeight= h;
            gridStep = viewWidth / 6f;

        }
    }

    /**
     * The setters only store the value; no redraw is requested here.
     */
    public void setBubbleEnabled(boolean bubbleEnabled) {
        this.bubbleEnabled = bubbleEnabled;
    }

    public void setCamMode(boolean camMode) {
        this.camMode = camMode;
    }

    public void setMode(AngleUnit mode) {
        this.mode = mode;
    }

    public void setSupportLineMode(int mode){
        supportLineMode = mode;
    }


}
