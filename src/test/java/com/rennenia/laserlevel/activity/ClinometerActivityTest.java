/*
 * Robolectric tests of the clinometer screen. Settled readings are compared through
 * ClinometerView.getValues, and the tests cover calibration with and without the lock, the rotate
 * button on the dial, the level vibration and tone, the camera overlay with flash, line modes and
 * the magnifier, the camera permission dialog and saving. setUp registers the accelerometer and a
 * granted back camera. start() is called inside each test, so a test can change preferences,
 * permissions, camera parameters or premium before the activity exists. Calling start() again
 * after destroy checks what the screen keeps in preferences.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static com.rennenia.laserlevel.TestSupport.sendAcceleration;
import static com.rennenia.laserlevel.TestSupport.tilt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;
import com.rennenia.laserlevel.history.db.HistoryDB;
import com.rennenia.laserlevel.view.ClinometerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ClinometerActivityTest {
    private ActivityController<ClinometerActivity> controller;
    private ClinometerActivity activity;

    @Before
    public void setUp() {
        TestSupport.addAccelerometer();
        TestSupport.enableCamera();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void start() {
        controller = Robolectric.buildActivity(ClinometerActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    private ClinometerView view() {
        return activity.findViewById(R.id.round);
    }

    /** Holds the tilt until the low-pass filter has settled. */
    private double[] values(double x, double y) {
        // Forty identical readings are sent so that the filtered value reaches the held tilt
        // within the 0.01 tolerance the callers assert with. getValues is read right after the
        // last reading.
        for (int i = 0; i < 40; i++) {
            tilt(x, y);
        }
        return view().getValues();
    }

    @Test
    public void tiltGivesPitchAndRollLessTheCalibration() {
        start();
        // A tilt of (4, -3) reads as {4, 3}, so y comes back with its sign reversed. After
        // calibrating there, (6, -4) reads as {6 - 4, 4 - 3} = {2, 1}.
        assertArrayEquals(new double[]{4, 3}, values(4, -3), 0.01);
        activity.findViewById(R.id.showCalibrate).performClick();
        activity.findViewById(R.id.calibrateButton).performClick();
        assertArrayEquals(new double[]{0, 0}, values(4, -3), 0.01);
        assertArrayEquals(new double[]{2, 1}, values(6, -4), 0.01);

        // After destroy and rebuild, the same {2, 1} shows that the calibration was reloaded.
        controller.pause().stop().destroy();
        start();
        assertArrayEquals(new double[]{2, 1}, values(6, -4), 0.01);
    }

    @Test
    public void calibrationWhileLockedReplacesAnEarlierOne() {
        start();
        values(4, -3);
        activity.findViewById(R.id.showCalibrate).performClick();
        activity.findViewById(R.id.calibrateButton).performClick();
        values(6, -4);
        activity.onLockToggle(new ImageButton(activity));
        activity.findViewById(R.id.showCalibrate).performClick();
        activity.findViewById(R.id.calibrateButton).performClick();
        activity.onLockToggle(new ImageButton(activity));
        // {0, 0} at (6, -4) means the calibration taken under the lock replaced the one from (4,
        // -3) instead of adding to it.
        assertArrayEquals(new double[]{0, 0}, values(6, -4), 0.01);
    }

    @Test
    public void tiltedFarTheDialShowsTheAngleAndRotateTurnsIt() {
        start();
        // Standing upright, turned 30 degrees in the screen plane.
        for (int i = 0; i < 40; i++) {
            // x = 0.5 g and y = 0.866 g are sin 30° and cos 30° of gravity. With z = 0 the phone
            // is upright.
            sendAcceleration(9.81f * 0.5f, 9.81f * 0.866f, 0f);
        }
        // The dial is drawn into an off-screen bitmap before each read, and the values are
        // asserted after drawing.
        Bitmap frame = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(frame));
        assertArrayEquals(new double[]{60, -9999}, view().getValues(), 0.1);
        // onRotate switches the first value from 60 to 30, which together make 90 for this 30°
        // turn. The second value stays -9999 both times.
        activity.onRotate(null);
        view().draw(new Canvas(frame));
        assertArrayEquals(new double[]{30, -9999}, view().getValues(), 0.1);
    }

    @Test
    public void vibrationOnceWhenHeldLevel() {
        // The preference is committed before start(), so it is already stored when the activity is
        // created.
        AppPreferences.getPreferences(context()).edit().putBoolean("VibrationNotification", true).commit();
        start();
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        values(0, 0);
        // The real 320 ms sleep lets the app's real-clock throttle pass, so one more level reading
        // can start the vibration.
        TestSupport.sleep(320);
        tilt(0, 0);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void levelToneStillPlaysAfterTheMenuThatOpenedTheScreenCloses() {
        AppPreferences.getPreferences(context()).edit().putBoolean("SoundNotification", true).commit();
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // The screen is opened with the menu's own intent. The menu is destroyed before any
        // reading, so the tone must not depend on the menu still existing.
        menu.get().OnClinometer(null);
        Intent clinometer = shadowOf(menu.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(ClinometerActivity.class, clinometer).setup();
        activity = controller.get();
        menu.pause().stop().destroy();
        values(0, 0);
        TestSupport.sleep(320);
        tilt(0, 0);
        // Exactly one tone must be recorded by the shadow tone generator.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void cameraTurnsOnAndOffAndIsRemembered() {
        start();
        // Turning the camera on replaces the camera toggle with the camera button row and the
        // lines toggle.
        activity.findViewById(R.id.camera_toggle).performClick();
        TestSupport.showPreview(activity);
        assertTrue(activity.findViewById(R.id.bottom_camera_buttons).isShown());
        assertTrue(activity.findViewById(R.id.lines_mode_toggle).isShown());
        assertFalse(activity.findViewById(R.id.camera_toggle).isShown());

        activity.findViewById(R.id.flashBtn).performClick();
        // Camera 0 is opened again to read its parameters, where the test expects the flash mode
        // set by the flash button.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, parameters.getFlashMode());

        controller.pause().stop().destroy();
        // The rebuilt screen shows the preview without a click, so the camera state was
        // remembered.
        start();
        TestSupport.showPreview(activity);
        assertTrue(activity.findViewById(R.id.bottom_camera_buttons).isShown());

        // Calling the toggle handler again turns the camera off. The preview view is removed, the
        // button row hides and the toggle returns.
        activity.onCameraToggle(null);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildCount());
        assertFalse(activity.findViewById(R.id.bottom_camera_buttons).isShown());
        assertTrue(activity.findViewById(R.id.camera_toggle).isShown());
    }

    @Test
    public void linesAndBubbleTogglesFollowThePremiumRules() {
        start();
        activity.findViewById(R.id.camera_toggle).performClick();
        TestSupport.showPreview(activity);
        int[] free = new int[4];
        // For free users the support-line mode cycles 2, 3, 1, 2, and 0 does not appear. The
        // bubble toggle stays hidden, yet the handler still sets bubbleEnabled to true.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.lines_mode_toggle).performClick();
            free[i] = view().getSupportLineMode();
        }
        assertArrayEquals(new int[]{2, 3, 1, 2}, free);
        assertFalse(activity.findViewById(R.id.clino_bubble_toggle).isShown());
        activity.onBubbleToggle(null);
        assertTrue(activity.bubbleEnabled);

        controller.pause().stop().destroy();
        // After buying premium, the kept mode 2 reaches 0 within two clicks and the bubble toggle
        // is shown. Clicking it turns the bubble off and shows the magnifier button.
        TestSupport.buyPremium();
        start();
        TestSupport.showPreview(activity);
        activity.findViewById(R.id.lines_mode_toggle).performClick();
        activity.findViewById(R.id.lines_mode_toggle).performClick();
        assertEquals(0, view().getSupportLineMode());
        assertTrue(activity.findViewById(R.id.clino_bubble_toggle).isShown());
        activity.findViewById(R.id.clino_bubble_toggle).performClick();
        assertFalse(activity.bubbleEnabled);
        assertTrue(activity.findViewById(R.id.clinoMagnifierBtn).isShown());
    }

    @Test
    public void magnifierStepsTheZoom() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Zoom support and a max-zoom of 30 are set on camera 0 before the screen opens it. The
        // magnifier starts at x2, and one step to x3 is expected to set zoom 20 on these
        // parameters.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        camera.setParameters(parameters);
        TestSupport.buyPremium();
        start();
        activity.findViewById(R.id.camera_toggle).performClick();
        TestSupport.showPreview(activity);
        Button scale = activity.findViewById(R.id.clinoMagnifierBtnScale);
        activity.findViewById(R.id.clinoMagnifierBtn).performClick();
        assertEquals("x2", scale.getText().toString());
        scale.performClick();
        assertEquals("x3", scale.getText().toString());
        assertEquals(20, parameters.getZoom());
    }

    @Test
    public void refusedCameraPermissionExplains() {
        // Permission is denied before start, and the denied result for request code 2125 is then
        // delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        activity.onCameraToggle(null);
        activity.onRequestPermissionsResult(2125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_requires_camera), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void removeAdsOpensThePremiumScreen() {
        start();
        activity.findViewById(R.id.remove_ads_button).performClick();
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        // The premium screen gets the same request code, 593, as from the bubble screen.
        assertEquals(593, premium.requestCode);
    }

    @Test
    public void premiumSaveWithoutCameraStoresAndOpensTheEditScreen() {
        TestSupport.buyPremium();
        start();
        // A 5° tilt saved with the camera off is stored under id -9999. That is the row the edit
        // screen is started for and the row read back below.
        values(5, 0);
        activity.findViewById(R.id.clino_save_button).performClick();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SaveMeasurementActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5.0, TestSupport.offMainThread(() -> HistoryDB.getInstance(activity)
                .getMeasurementDao().getById(-9999L).xValue), 0.01);
    }
}
