/*
 * Robolectric tests of the laser level screen: the angle text in each unit, calibration and the
 * lock, line and support-line modes under free and premium rules, the kept menu bar, the camera
 * with flash, the camera permission flows and back navigation. setUp registers the accelerometer
 * and a granted back camera. start() is called inside each test, so preferences, permissions or
 * premium can be set before the activity exists. angle() turns a rotation in the screen plane into
 * gravity on x and y, and reads the label after the filter settles and the throttle passes.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static com.rennenia.laserlevel.TestSupport.sendAcceleration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;
import com.rennenia.laserlevel.view.LaserView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.dialog.ScreenshotDialog;
import core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LaserActivityTest {
    private ActivityController<LaserActivity> controller;
    private LaserActivity activity;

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
        controller = Robolectric.buildActivity(LaserActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    private LaserView laser() {
        return activity.findViewById(R.id.laserLevel);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Holds the screen turned by the given degrees until the filter settles; returns the angle text. */
    private String angle(double degrees) {
        // For 12.25°, x = 9.81·sin ≈ 2.08 and y = 9.81·cos ≈ 9.59, with z = 0, so the phone is
        // upright and turned 12.25°. Eighty readings settle the filter, and the 160 ms sleep
        // passes the label throttle before the final reading.
        float x = (float) (9.81 * Math.sin(Math.toRadians(degrees)));
        float y = (float) (9.81 * Math.cos(Math.toRadians(degrees)));
        for (int i = 0; i < 80; i++) {
            sendAcceleration(x, y, 0);
        }
        TestSupport.sleep(160);
        sendAcceleration(x, y, 0);
        return ((TextView) activity.findViewById(R.id.angleValue)).getText().toString();
    }

    @Test
    public void angleTextFollowsTheTiltInEachUnitLessTheCalibration() {
        start();
        // The unit button cycles through whole degrees, whole percent, one-decimal degrees and
        // one-decimal percent. 12.25° becomes 22% because tan 12.25° ≈ 0.217.
        assertEquals("12°", angle(12.25));
        click(R.id.laser_toggle_unit);
        assertEquals("22%", angle(12.25));
        click(R.id.laser_toggle_unit);
        assertEquals("12.2°", angle(12.25));
        assertEquals("-0.5°", angle(-0.55));
        click(R.id.laser_toggle_unit);
        assertEquals("21.7%", angle(12.25));

        click(R.id.showCalibrate);
        assertTrue(activity.findViewById(R.id.calibrateButton).isShown());
        // Calibration is taken at the last angle, 12.25°. Once the unit cycles back to whole
        // degrees, 15.25° reads 3°.
        click(R.id.calibrateButton);
        assertTrue(laser().isCalibrated());
        click(R.id.laser_toggle_unit);
        assertEquals("3°", angle(15.25));

        // With the lock on, turning to 40° leaves the text at 3°.
        click(R.id.lock_button);
        assertEquals("3°", angle(40));

        controller.pause().stop().destroy();
        start();
        // The offset is stored as CALIB_ANGLE, and the rebuilt screen applies it again.
        assertEquals(AppPreferences.getPreferences(context()).getFloat("CALIB_ANGLE", 0), 12.25f, 0.01f);
        assertEquals("3°", angle(15.25));
    }

    @Test
    public void lineModesAndSupportLinesFollowThePremiumLimits() {
        start();
        int[] modes = new int[3];
        int[] support = new int[4];
        // For free users, three mode clicks give 2, 1, 2, and four support-line clicks give 2, 3,
        // 1, 2.
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                click(R.id.mode_button);
                modes[i] = laser().getLaserLineMode();
            }
            click(R.id.help_line);
            support[i] = laser().getSupportLineMode();
        }
        assertEquals("2 1 2", modes[0] + " " + modes[1] + " " + modes[2]);
        assertEquals("2 3 1 2", support[0] + " " + support[1] + " " + support[2] + " " + support[3]);

        controller.pause().stop().destroy();
        TestSupport.buyPremium();
        start();
        // Premium starts from the kept line mode 2, and four clicks end at 1. Three support-line
        // clicks from the kept 2 reach 0, and the magnifier button shows.
        assertEquals(2, laser().getLaserLineMode());
        for (int i = 0; i < 4; i++) {
            click(R.id.mode_button);
        }
        assertEquals(1, laser().getLaserLineMode());
        click(R.id.help_line);
        click(R.id.help_line);
        click(R.id.help_line);
        assertEquals(0, laser().getSupportLineMode());
        assertTrue(activity.findViewById(R.id.magnifierBtn).isShown());
    }

    @Test
    public void menuBarStateIsKept() {
        start();
        // The menu bar is visible by default. Hiding it and then stopping the screen stores false.
        assertTrue(AppPreferences.getPreferences(context()).getBoolean("IS_MENU_VISIBLE", true));
        click(R.id.menu_button);
        controller.pause().stop();
        assertFalse(AppPreferences.getPreferences(context()).getBoolean("IS_MENU_VISIBLE", true));
    }

    @Test
    public void cameraOpensWithFlash() {
        start();
        // Here the preview comes up without a toggle click. Stopping the screen removes it from
        // the container.
        TestSupport.showPreview(activity);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildCount());
        click(R.id.flashBtn);
        assertEquals(android.hardware.Camera.Parameters.FLASH_MODE_ON, android.hardware.Camera.open(0).getParameters().getFlashMode());
        controller.pause().stop();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildCount());
    }

    @Test
    public void refusedCameraShowsTheWayToTheAppSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        // A denial for request code 2125 shows the camera dialog. Started activities are cleared
        // first, so the settings intent is the next one seen after the positive button.
        activity.onRequestPermissionsResult(2125, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_requires_camera), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraGrantedAfterShareGoesOnToTheScreenshot() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        // The share click is made while the camera is denied. A grant for request code 2126 is
        // then delivered, the preview comes up, and the screenshot dialog with its share view must
        // appear.
        click(R.id.share_pic_button);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2126, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.showPreview(activity);
        TestSupport.waitFor(() -> {
            // Each pass also moves the main looper clock forward 100 ms, so delayed main-thread
            // work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() instanceof ScreenshotDialog
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share).isShown();
        });
    }

    @Test
    public void backTwiceReturnsToTheMenu() {
        start();
        // The first back press does not finish the screen. The second does, and starts the menu
        // with show_interstitial set to true.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("show_interstitial", false));
    }
}
