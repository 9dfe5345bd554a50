/*
 * Subclasses supply the camera and the progress dialog; releaseCamera and loadCamera forward to
 * them. Readings pass filterValues first and then convertValues. toTiltAngles expects shares
 * within -1..1, such as a component divided by vectorLength; outside that range asin returns NaN.
 * Purchase requests open the premium screen.
 */
package base;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.view.Surface;

import com.rennenia.laserlevel.activity.PremiumActivity;

import app.ads.BaseAdActivity;
import consent.ConsentDebugOptions;
import consent.ConsentFormFactory;

/**
 * A screen with a camera preview that reads the accelerometer. It turns raw readings into two tilt
 * angles in radians: filterValues, convertValues (to screen axes), vectorLength, toTiltAngles.
 */
public abstract class BaseCameraActivity extends BaseAdActivity implements SensorEventListener {
    /** Low-pass weight: each reading moves the filtered value halfway toward it. */
    private static final float ALPHA = 0.5f;

    public abstract void stopCamera();

    public abstract void startCamera(boolean showProgress);

    /** The screenshot task stops and restarts the camera under these names. */
    public void releaseCamera() {
        stopCamera();
    }

    public void loadCamera(boolean showLoader) {
        startCamera(showLoader);
    }

    protected abstract void showProgressDialog();

    protected abstract void dismissProgressDialog();

    @Override
    protected ConsentDebugOptions getConsentDebugOptions() {
        return ConsentFormFactory.create(this);
    }

    @Override
    protected void handlePurchaseRequest() {
        // 593 is the request code the premium screen's result comes back with in onActivityResult.
        startActivityForResult(new Intent(this, PremiumActivity.class), 593);
    }

    /** Moves previousFiltered, in place, part of the way toward newValues. */
    protected float[] filterValues(float[] newValues, float[] previousFiltered) {
        for (int i = 0; i < newValues.length; i++) {
            // E.g. previous 0 and a reading of 9.8 give 4.9, and the same reading next time gives
            // 7.35. previousFiltered must be at least as long as newValues.
            previousFiltered[i] += ALPHA * (newValues[i] - previousFiltered[i]);
        }
        return previousFiltered;
    }

    /** Maps sensor axes to the screen's rotation; y is flipped as on the bubble level screen. */
    protected float[] convertValues(float[] values) {
        // At rotation 90 a reading of (1, 2, 3) becomes (-2, -1, 3); at 0 it becomes (1, -2, 3). z
        // always passes through unchanged.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return new float[]{-values[1], -values[0], values[2]};
            case Surface.ROTATION_180:
                return new float[]{-values[0], values[1], values[2]};
            case Surface.ROTATION_270:
                return new float[]{values[1], values[0], values[2]};
            default:
                return new float[]{values[0], -values[1], values[2]};
        }
    }

    protected float vectorLength(float[] values) {
        // Magnitude of the reading; for a device at rest this is about 9.8, gravity alone.
        return (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }

    /** Two tilts in radians from the x and y shares of gravity. */
    protected float[] toTiltAngles(float xShare, float yShare) {
        // E.g. a share of 0.5 gives about 0.524 rad (30°).
        return new float[]{(float) Math.asin(xShare), (float) Math.asin(yShare)};
    }
}
