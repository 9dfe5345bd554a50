/*
 * Static helpers shared by the Robolectric activity tests. They drive the main looper, feed
 * accelerometer readings through the shadow SensorManager, set up a granted back camera, mark
 * premium as bought and clear state between tests. A test calls addAccelerometer, and enableCamera
 * where needed, before building an activity, then pushes readings with tilt or sendAcceleration
 * and reads views after idle or waitFor. waitFor, showPreview and buyPremium all rely on one loop
 * that idles the main looper and sleeps in real time. reset must run after each test, because the
 * purchase flags and the database singleton are static and outlive a single test.
 */
package com.rennenia.laserlevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.activity.PremiumActivity;
import com.rennenia.laserlevel.history.db.HistoryDB;
import com.rennenia.laserlevel.view.CameraPreview;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import core.AppPreferences;

/** What the tests share: waiting for background work, sensor events, premium through the store. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background threads get real time. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds on the monotonic nanoTime clock. Each pass idles before it
        // checks, so a condition that already-posted main-thread work satisfies returns without
        // any sleep.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The 10 ms real sleep lets executor threads, such as database work, make progress
            // before the next idle and check.
            sleep(10);
        }
    }

    /** For the app's throttles, which read the real clock. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Room refuses the main thread. */
    public static <T> T offMainThread(Callable<T> work) {
        try {
            // get() blocks the caller until the task ends. Any failure inside it, including a
            // failed JUnit assertion, arrives as ExecutionException and is rethrown wrapped in
            // AssertionError, so the test still fails.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void addAccelerometer() {
        SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Sends gravity (m/s²) tilted by the given degrees toward x and y. */
    public static void tilt(double xDegrees, double yDegrees) {
        // Worked example: tilt(30, 0) gives x = 0.5, y = 0 and z = sqrt(0.75) ≈ 0.866, so the
        // reading is about (4.905, 0, 8.496) m/s². Math.max keeps z at 0 when the two angles
        // together would need more than one g.
        double x = Math.sin(Math.toRadians(xDegrees));
        double y = Math.sin(Math.toRadians(yDegrees));
        double z = Math.sqrt(Math.max(0, 1 - x * x - y * y));
        sendAcceleration((float) (9.81 * x), (float) (9.81 * y), (float) (9.81 * z));
    }

    public static void sendAcceleration(float x, float y, float z) {
        SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // addAccelerometer must have run first, so that this lookup finds the sensor that the
        // event names.
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    /** A back camera the app may use; the preview shows once its surface exists (see showPreview). */
    public static void enableCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Index 0 is the camera id that the tests later pass to Camera.open when they read its
        // parameters.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Waits for the camera preview in the container, then lets its surface come up. */
    public static CameraPreview showPreview(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.cameraPreview);
        // The screen may add the preview after posted or background work, so this waits until the
        // container has a child.
        waitFor(() -> container.getChildCount() > 0);
        CameraPreview preview = (CameraPreview) container.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes holder callbacks
        // during surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return preview;
    }

    /** Records the paid purchase in the store stand-in; the premium screen's own query applies it. */
    public static void buyPremium() {
        // Only the premium product is marked. The flag is static, so reset clears it again after
        // the test.
        BillingClient.setPurchased("laserlevel_premium", true);
        Activity premium = Robolectric.buildActivity(PremiumActivity.class, new Intent()).setup().get();
        // This returns only once the preference reads premium, so activities built afterwards are
        // created with premium on.
        waitFor(() -> AppPreferences.isPremium(context()));
        premium.finish();
    }

    /** Undoes the static state the app keeps across tests in one JVM. */
    public static void reset() throws Exception {
        // All three product flags are cleared, so no purchase carries over into the next test.
        for (String product : new String[]{"laserlevel_remove_ads", "laserlevel_premium", "laserlevel_premium_promo"}) {
            BillingClient.setPurchased(product, false);
        }
        // The singleton sits in a private static field, so it is read and cleared by reflection.
        // Closing it before nulling the field lets the next getInstance build a new database.
        Field instance = HistoryDB.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        HistoryDB db = (HistoryDB) instance.get(null);
        if (db != null) {
            db.close();
            instance.set(null, null);
        }
    }
}
