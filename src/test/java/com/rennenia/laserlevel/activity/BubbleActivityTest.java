/*
 * Robolectric tests of the bubble level screen. Accelerometer readings are pushed through
 * TestSupport, and the X and Y labels are read back in each unit, along with calibration, the
 * lock, saving for premium users, and the back and remove-ads navigation. setUp registers the
 * accelerometer before the activity is built, so the screen can find the sensor. tearDown clears
 * the static purchase and database state. Several tests destroy the activity and build a new one
 * to check that the unit and the calibration survive through stored preferences.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static com.rennenia.laserlevel.TestSupport.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;
import com.rennenia.laserlevel.history.db.HistoryDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import core.AppPreferences;
import model.MeasurementRecord;

@RunWith(RobolectricTestRunner.class)
public class BubbleActivityTest {
    private ActivityController<BubbleActivity> controller;
    private BubbleActivity activity;

    @Before
    public void setUp() {
        TestSupport.addAccelerometer();
        // setup() brings the activity to the resumed state before the first reading is sent.
        controller = Robolectric.buildActivity(BubbleActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Holds a tilt until the filter and the 30-reading average have settled, then sends it once
     * more after the label throttle (150 ms) and returns the two labels.
     */
    private String labels(double x, double y) {
        for (int i = 0; i < 80; i++) {
            tilt(x, y);
        }
        TestSupport.sleep(160);
        tilt(x, y);
        // Idling runs any UI update that the final reading posted to the main looper, before the
        // text is read.
        TestSupport.idle();
        return ((TextView) activity.findViewById(R.id.x_val)).getText() + " " + ((TextView) activity.findViewById(R.id.y_val)).getText();
    }

    @Test
    public void tiltReachesTheLabelsInEachUnit() {
        // The mode button cycles through whole degrees, whole percent, one-decimal degrees and
        // one-decimal percent. 10.25° shows as 10°, then as 18% because tan 10.25° ≈ 0.181. A y
        // input of -5.55 shows as a positive label.
        assertEquals("X: 10° Y: 6°", labels(10.25, -5.55));
        activity.findViewById(R.id.blubble_mode_button).performClick();
        assertEquals("X: 18% Y: 10%", labels(10.25, -5.55));
        // At 85° the slope is tan 85° ≈ 11.4, over 1100%, and the label shows ∞. At -85° it shows
        // -∞, and -2° on y gives 3%, from tan 2° ≈ 0.035.
        assertEquals("X: ∞ Y: 3%", labels(85, -2));
        activity.findViewById(R.id.blubble_mode_button).performClick();
        assertEquals("X: 10.2° Y: 5.5°", labels(10.25, -5.55));
        assertEquals("X: -0.3° Y: 0.0°", labels(-0.35, 0));
        activity.findViewById(R.id.blubble_mode_button).performClick();
        assertEquals("X: 18.0% Y: 9.7%", labels(10.25, -5.55));
        assertEquals("X: -∞ Y: 3.4%", labels(-85, -2));

        // The new activity is built without clicking the mode button, so seeing one-decimal
        // percent shows the unit was kept.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(BubbleActivity.class, new Intent()).setup().get();
        assertEquals("X: 18.0% Y: 9.7%", labels(10.25, -5.55));
    }

    @Test
    public void calibrationZeroesTheTiltAndIsKept() {
        // Two clicks move the labels to one-decimal degrees.
        activity.findViewById(R.id.blubble_mode_button).performClick();
        activity.findViewById(R.id.blubble_mode_button).performClick();
        labels(2.5, 1.5);
        activity.findViewById(R.id.showCalibrate).performClick();
        assertTrue(activity.findViewById(R.id.calibrateButton).isShown());
        activity.findViewById(R.id.calibrateButton).performClick();
        assertFalse(activity.findViewById(R.id.calibrateButton).isShown());
        // Calibrating at (2.5, 1.5) makes that reading zero. (3.75, 2.75) then differs by 1.25 on
        // each axis and shows as 1.2 and -1.2, with y keeping its reversed sign.
        assertEquals("X: 0.0° Y: 0.0°", labels(2.5, 1.5));
        assertEquals("X: 1.2° Y: -1.2°", labels(3.75, 2.75));

        controller.pause().stop().destroy();
        // CALIB_X is non-zero only if the calibration was written to preferences, which the
        // rebuilt activity below must read back to show the same 1.2 and -1.2.
        assertTrue(AppPreferences.getPreferences(context()).getFloat("CALIB_X", 0) != 0);
        activity = Robolectric.buildActivity(BubbleActivity.class, new Intent()).setup().get();
        assertEquals("X: 1.2° Y: -1.2°", labels(3.75, 2.75));
    }

    @Test
    public void calibrationWhileLockedZeroesTheFrozenReading() {
        activity.findViewById(R.id.blubble_mode_button).performClick();
        activity.findViewById(R.id.blubble_mode_button).performClick();
        labels(3.25, 2.25);
        // The lock is toggled by calling the handler directly with a throwaway button. Readings at
        // (7, 7) then leave the frozen 3.2 and -2.2 unchanged.
        activity.onLockToggle(new ImageButton(activity));
        assertEquals("X: 3.2° Y: -2.2°", labels(7, 7));
        // The sleep passes the 150 ms label throttle, so the text can change right after
        // calibrating.
        TestSupport.sleep(160);
        activity.findViewById(R.id.showCalibrate).performClick();
        activity.findViewById(R.id.calibrateButton).performClick();
        TestSupport.idle();
        // Calibrating under the lock takes the frozen (3.25, 2.25) as the offset. After unlocking,
        // (4.5, 3.5) differs by 1.25 on each axis and shows 1.2 and -1.2.
        assertEquals("X: 0.0° Y: 0.0°", labels(7, 7));
        activity.onLockToggle(new ImageButton(activity));
        assertEquals("X: 1.2° Y: -1.2°", labels(4.5, 3.5));
    }

    @Test
    public void calibrationWhileLockedReplacesAnEarlierOne() {
        activity.findViewById(R.id.blubble_mode_button).performClick();
        activity.findViewById(R.id.blubble_mode_button).performClick();
        labels(2.5, 1.5);
        activity.findViewById(R.id.showCalibrate).performClick();
        activity.findViewById(R.id.calibrateButton).performClick();
        labels(5, 4);
        activity.onLockToggle(new ImageButton(activity));
        activity.findViewById(R.id.showCalibrate).performClick();
        activity.findViewById(R.id.calibrateButton).performClick();
        activity.onLockToggle(new ImageButton(activity));
        // Zero at (5, 4) means the second calibration used the whole frozen reading as its offset,
        // rather than adding to the first one taken at (2.5, 1.5).
        assertEquals("X: 0.0° Y: 0.0°", labels(5, 4));
    }

    @Test
    public void premiumUserSavesTheMeasurementAndOpensTheEditScreen() {
        // The save button is hidden for free users. The activity is rebuilt after buyPremium so
        // the new one is created with premium on.
        assertFalse(activity.findViewById(R.id.bubble_save_button).isShown());
        TestSupport.buyPremium();
        activity = Robolectric.buildActivity(BubbleActivity.class, new Intent()).setup().get();
        labels(4, 0);
        activity.findViewById(R.id.bubble_save_button).performClick();
        // Saving finishes off the main thread, so the test waits for the edit screen request. The
        // measurement is first written under id -9999, and the intent passes that value as Id.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SaveMeasurementActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(-9999L, next.intent.getLongExtra("Id", 0));
        MeasurementRecord stored = TestSupport.offMainThread(() -> HistoryDB.getInstance(activity).getMeasurementDao().getById(-9999L));
        // This screen stores type 2, and the x value matches the 4° tilt.
        assertEquals(2, stored.type);
        assertEquals(4.0, stored.xValue, 0.01);

        // Feeding RESULT_OK back makes the screen show its saved message in the toast_text view.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.measurement_saved), ((TextView) activity.findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void removeAdsOpensThePremiumScreenAndBackTwiceReturnsToTheMenu() {
        activity.findViewById(R.id.remove_ads_button).performClick();
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        // 593 is the request code this screen uses when it starts the premium screen.
        assertEquals(593, premium.requestCode);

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
