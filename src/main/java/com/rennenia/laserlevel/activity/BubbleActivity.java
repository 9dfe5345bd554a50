/*
 * Runs a bubble level screen from the accelerometer. Each reading is low-pass filtered, remapped
 * to the display rotation, turned into x and y tilt with asin and averaged over the last samples.
 * Calibration offsets are then subtracted before the angles go to three LevelView bubbles and to
 * two text labels refreshed at most every 150 ms. Offsets and the chosen unit are saved to
 * preferences in onPause and read back in onResume. Saving a measurement writes to the history
 * database on a single background thread and then opens SaveMeasurementActivity.
 */
package com.rennenia.laserlevel.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.BaseAdActivity;
import config.AdConfig;
import app.dialog.CalibrationToastDialog;
import app.dialog.FirstTimeCalibrationToastDialog;
import units.AngleUnit;
import com.rennenia.laserlevel.history.db.HistoryDB;
import com.rennenia.laserlevel.view.LevelView;
import com.exatools.laserlevel.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.ump.ConsentInformation;
import consent.ConsentDebugOptions;
import consent.ConsentFormFactory;
import core.AppPreferences;
import dao.MeasurementDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BubbleActivity extends BaseAdActivity implements SensorEventListener {

    private static final int REQUEST_CODE_REMOVE_ADS = 593;
    private static final int REQUEST_CODE_SAVE_MEASUREMENT = 1532;
    /**
     * Length of the moving-average window; the first 30 tilt pairs are shown raw while the buffers
     * fill.
     */
    private static final int SAMPLE_COUNT = 30;

    private SensorManager sensorManager = null;

    private LevelView roundBubble;
    private LevelView verticalBubble;
    private LevelView horizontalBubble;
    private TextView xAngleValue;
    private TextView yAngleValue;
    private ViewGroup topLayoutView;
    /**
     * Time of the last label refresh in milliseconds; it starts at 0, so the first sensor event
     * always refreshes the labels.
     */
    private long lastUpdate;
    private Sensor sensor;
    /**
     * Set by confirmCalibration while unlocked and cleared by the next sensor event, which turns
     * that event's averaged tilt into the new offsets.
     */
    public boolean calibrate;
    /**
     * While true, onSensorChanged returns at once, so angles and the bubbles stay frozen at their
     * last values.
     */
    public boolean locked = false;

    /**
     * Read once in onCreate and used as the row index into ROTATION_MATRIX in getMapping.
     */
    private int rotation;
    /**
     * One row for each display rotation 0..3, laid out as {sign for x, sign for y, source axis for
     * x, source axis for y}. The row index is rotation, so it must stay within 0..3.
     */
    private final int[][] ROTATION_MATRIX = { { 1, -1, 0, 1 },
            { -1, -1, 1, 0 }, { -1, 1, 0, 1 }, { 1, 1, 1, 0 } };
    private View showCalibrate;
    private View calibButton;
    private Handler handler;
    private TextView toastText;
    private View toastView;

    /**
     * Smoothing weight for lowPass: each new reading moves the filtered value halfway toward it.
     */
    private final static float ALPHA = 0.5f;
    /**
     * Current x and y tilt in radians with the calibration offsets already subtracted; this is
     * what the bubbles show and what onSaveClicked copies.
     */
    float[] angles = new float[] { 0f, 0f };

    private AngleUnit unit = AngleUnit.DEGREE_DEC;

    private String defaultDegSign = "";
    private String sInf = "";

    /**
     * Number of slots filled in xSamples and ySamples; it stops growing at SAMPLE_COUNT.
     */
    private int sample = 0;
    private final float[] xSamples = new float[SAMPLE_COUNT];
    private final float[] ySamples = new float[SAMPLE_COUNT];
    private boolean toastShowing;
    private Dialog loaderDialog;
    private float g = 0.0f;
    /**
     * Filtered accelerometer vector, updated in place by lowPass. Starting from zeros, the first
     * filtered value is half the first reading, e.g. 9.8 becomes 4.9.
     */
    private float[] lastValues = { 0f, 0f, 0f };
    private float[] mapped = { 0f, 0f, 0f };

    // ========================================================
    // Activity lifecycle
    // ========================================================

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableFeature(16384);
        setContentView(R.layout.layout_bubble_level);
        overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);

        roundBubble = findViewById(R.id.round);
        verticalBubble = findViewById(R.id.vertical);
        horizontalBubble = findViewById(R.id.horizontal);

        final Display display = getWindowManager().getDefaultDisplay();
        // Taken only here, so a later rotation change is not seen unless the activity is created
        // again.
        rotation = display.getRotation();
        xAngleValue = findViewById(R.id.x_val);
        yAngleValue = findViewById(R.id.y_val);

        topLayoutView = findViewById(R.id.applib_main_container);

        showCalibrate = findViewById(R.id.showCalibrate);
        calibButton = findViewById(R.id.calibrateButton);
        calibButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmCalibration();
            }
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Registered in onResume and unregistered in onPause, so readings arrive only while the
        // screen is in front.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        toastView = findViewById(R.id.toast);
        toastText = findViewById(R.id.toast_text);

        handler = new Handler();
        defaultDegSign = getString(R.string.deg);

        sInf = getString(R.string.inf);

        // Offsets are stored in radians under CALIB_X and CALIB_Y, with 0 when no value is saved.
        calibrationOffsets[0] = AppPreferences.getPreferences(this).getFloat(
                "CALIB_X", 0);
        calibrationOffsets[1] = AppPreferences.getPreferences(this).getFloat(
                "CALIB_Y", 0);

        // Two zero offsets are taken to mean no calibration has been saved, so the first-time hint
        // is offered; otherwise the info dialog reminds the user that a custom calibration is
        // active.
        if (calibrationOffsets[0] == 0 && calibrationOffsets[1] == 0) {
            showCalibrationHintIfFirstTime();
        } else {
            showCalibrationInfoDialog();
        }

        // ==== RemoveAds ====
        final boolean purhcased = AppPreferences.isPremium(this);
        // Premium users get the save and history buttons; everyone else sees only the remove-ads
        // button. onResume repeats this so that a purchase made meanwhile takes effect.
        if (purhcased) {
            findViewById(R.id.bubble_save_button).setVisibility(View.VISIBLE);
            findViewById(R.id.history_button).setVisibility(View.VISIBLE);

            findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bubble_save_button).setVisibility(View.GONE);
            findViewById(R.id.history_button).setVisibility(View.GONE);
            findViewById(R.id.remove_ads_button).setVisibility(View.VISIBLE);
        }

        refreshBannerAd();
        /* GDPR */
        if (getPrefs().getBoolean("one_time_gdpr",
                true) && getPrefs().getInt("IABTCF_gdprApplies", -1) == 1 && isOnline()) {
            // The flag is cleared with a synchronous commit before the request is posted, so the
            // consent request runs at most once. It runs only when the stored IABTCF_gdprApplies
            // value is 1 and the device is online.
            getPrefs()
                    .edit()
                    .putBoolean("one_time_gdpr", false)
                    .commit();
            // The request waits one second after creation and then checks isFinishing, so it is
            // skipped if the user has already left.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    requestGdprConsent();
                }
            }, 1000);
        }
    }

    @Override
    protected ConsentDebugOptions getConsentDebugOptions() {
        return ConsentFormFactory.create(this);
    }

    /**
     * Calls showInterstitial(true) only when the activity is still alive and the consent status
     * reported by the debug options is REQUIRED.
     */
    private void requestGdprConsent() {
        if (isFinishing()) {
            return;
        }
        ConsentDebugOptions options = getConsentDebugOptions();
        if (options.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            return;
        }
        showInterstitial(true);
    }

    @Override
    protected void setupAdsForLayout() {
        // Any exception from the container lookup or its layout params is caught, so the base
        // setup below still runs.
        try {
            if (!AppPreferences.isAdFree(this)) {
                findViewById(R.id.ads_container).getLayoutParams().height = computeAdHeight();
            }
        } catch (Exception e) {
            //no op
        }
        super.setupAdsForLayout();
    }

    /**
     * Converts 90 dp to pixels; at a density of 2.0 this gives 180 px. Ad-free or premium users
     * get 0.
     */
    private int computeAdHeight() {
        if (AppPreferences.isAdFree(this) || AppPreferences.isPremium(this)) {
            return 0;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
    }

    /**
     * Fades the overlay in over one second, keeps it for two seconds, then fades it out over one
     * second, hiding it and clearing toastShowing when the fade ends.
     */
    private void showToast(String text) {
        if (toastView != null) {
            toastShowing = true;
            toastText.setText(text);
            toastView.bringToFront();
            toastView.requestLayout();
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(1000);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Toast view stays for 2 seconds, then fades out
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Animation animation = new AlphaAnimation(1,
                                            0);
                                    animation.setDuration(1000);
                                    animation.setRepeatCount(0);
                                    animation
                                            .setAnimationListener(new Animation.AnimationListener() {

                                                @Override
                                                public void onAnimationStart(
                                                        Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(
                                                        Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(
                                                        Animation animation) {
                                                    toastView
                                                            .setVisibility(View.GONE);
                                                    toastView
                                                            .clearAnimation();
                                                    toastShowing = false;
                                                }
                                            });
                                    toastView.startAnimation(animation);
                                }
                            });

                        }
                    }, 2000);
                }
            });
            toastView.startAnimation(animation);
        }

    }

    @Override
    protected void showToast(String text, int duration) {
        // Cancels any fade still running, so a new message restarts the sequence from the fade-in
        // instead of being hidden by an older fade-out.
        toastView.clearAnimation();
        showToast(text);
    }

    public void onShowHistory(View view) {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * A single thread runs the saves one after another in submission order, away from the UI
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a save already submitted finish, then ends the thread.
        executor.shutdown();
    }

    /**
     * Shows the loader, then hands a copy of the current angles to the executor so later sensor
     * events cannot change what gets stored.
     */
    public void onSaveClicked(View view) {
        super.showLoader();
        // The shown angles are copied here, on the UI thread that updates them.
        final float[] shown = angles.clone();
        executor.execute(() -> saveMeasurementToHistory(shown));
    }

    /**
     * Runs on the executor thread. The values are still in radians here and are converted to
     * degrees for storage.
     */
    private void saveMeasurementToHistory(float[] angles) {
        // Stores the given calibrated angles converted to degrees.
        HistoryDB.getInstance(this).getMeasurementDao().insertMeasurement(MeasurementDao.SCRATCH_ID, System.currentTimeMillis(), 2, Math.toDegrees(angles[0]), Math.toDegrees(angles[1]), "", false, null);
        // Opening the next screen and dismissing the loader touch views, so they are posted back
        // to the UI thread.
        runOnUiThread(() -> startSaveMeasurementActivity());
    }

    private void startSaveMeasurementActivity() {
        // Closes the loader opened in onSaveClicked before the save screen opens; its result is
        // handled in onActivityResult.
        super.dismissLoader();
        startActivityForResult(
                SaveMeasurementActivity.createIntent(this),
                REQUEST_CODE_SAVE_MEASUREMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful purchase hides the ad container and the remove-ads button right away. A
        // successful save only shows a confirmation message.
        if (requestCode == REQUEST_CODE_REMOVE_ADS
                && resultCode == RESULT_OK) {
            findViewById(R.id.ads_container).setVisibility(View.GONE);
            findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
        } else if (requestCode == REQUEST_CODE_SAVE_MEASUREMENT
                && resultCode == RESULT_OK) {
            showToast(getString(R.string.measurement_saved));
        }
    }

    /**
     * Moves to the next AngleUnit and updates the button icon. DEGREE keeps the default degrees
     * icon. The new unit is first written to preferences in onPause.
     */
    public void onToggleUnit(View view) {
        cycleUnitMode();
        int unitIconResId = R.drawable.ico_degrees;
        switch (unit) {
            case DEGREE_DEC:
                unitIconResId = R.drawable.ico_degrees_dec;
                break;
            case PERCENT:
                unitIconResId = R.drawable.ico_percent;
                break;
            case PERCENT_DEC:
                unitIconResId = R.drawable.ico_percent_dec;
                break;
            default:
                break;
        }
        ((ImageView) view).setImageResource(unitIconResId);
    }

    private void confirmCalibration() {
        if (locked) {
            // While locked, no sensor events arrive. The frozen display values plus the old
            // offsets, the frozen raw tilt, become the offsets at once, and updateAngles brings
            // them to zero.
            calibrationOffsets[0] = angles[0] += calibrationOffsets[0];
            // For example, with an old x offset of 0.02 rad and a frozen displayed x of 0.05 rad,
            // the new offset becomes 0.07 rad.
            calibrationOffsets[1] = angles[1] += calibrationOffsets[1];
            // Subtracting the new offsets from themselves makes both shown angles 0, and the
            // bubbles are redrawn at once even though no sensor event will come.
            updateAngles();
        } else {
            calibrate = true;
        }
        // Cancels the pending hideCalibrate from onShowCalibrate, since the button is hidden here
        // anyway.
        handler.removeCallbacks(hideCalibrate);
        calibButton.setVisibility(View.GONE);
        showCalibrate.setVisibility(View.VISIBLE);
        showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is not dimmed
        if (AppPreferences.getPreferences(this).getBoolean("KeepScreenOn",
                false)) {
            // The flag is set or cleared on every resume, so a setting changed on another screen
            // takes effect when the user comes back.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // SENSOR_DELAY_GAME gives frequent updates; each one runs the whole filter and average
        // chain in onSensorChanged.
        sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_GAME);

        // Reloads the offsets saved in onPause, so they survive leaving and reopening the screen.
        calibrationOffsets[0] = AppPreferences.getPreferences(this).getFloat(
                "CALIB_X", 0);
        calibrationOffsets[1] = AppPreferences.getPreferences(this).getFloat(
                "CALIB_Y", 0);


        // Turns the stored unit number back into an AngleUnit, with 0 when nothing is saved, and
        // sets the icon with the same mapping as onToggleUnit.
        int unitMode = AppPreferences.getPreferences(this).getInt("BUBBLE_UNIT_MODE", 0);
        unit = AngleUnit.fromValue(unitMode);
        int unitIconResId = R.drawable.ico_degrees;
        switch (unit) {
            case DEGREE_DEC:
                unitIconResId = R.drawable.ico_degrees_dec;
                break;
            case PERCENT:
                unitIconResId = R.drawable.ico_percent;
                break;
            case PERCENT_DEC:
                unitIconResId = R.drawable.ico_percent_dec;
                break;
            default:
                break;
        }

        ((ImageView) findViewById(R.id.blubble_mode_button))
                .setImageResource(unitIconResId);

        // ==== RemoveAds ===
        final boolean purhcased = AppPreferences.isPremium(this);
        if (purhcased) {
            findViewById(R.id.bubble_save_button).setVisibility(View.VISIBLE);
            findViewById(R.id.history_button).setVisibility(View.VISIBLE);
            findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bubble_save_button).setVisibility(View.GONE);
            findViewById(R.id.history_button).setVisibility(View.GONE);
            findViewById(R.id.remove_ads_button).setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stop receiving sensor updates
        sensorManager.unregisterListener(this);
        // Saves the offsets and the unit together; apply writes them in the background without
        // blocking the pause.
        SharedPreferences.Editor editor = AppPreferences.getPreferences(this).edit();
        editor.putFloat("CALIB_X", calibrationOffsets[0]);
        editor.putFloat("CALIB_Y", calibrationOffsets[1]);
        editor.putInt("BUBBLE_UNIT_MODE", unit.getValue());
        editor.apply();
    }

    // ========================================================
    // Sensor handling
    // ========================================================

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no operation
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Skipping events while locked also skips filtering and averaging, so the filter and
        // sample buffers resume from their old state after unlocking.
        if (locked)
            return;
        // The event array is cloned, so the filter never keeps a reference to the platform's
        // buffer.
        lastValues = lowPass(event.values.clone(), lastValues, ALPHA);
        // Remaps x and y to the screen axes for the current rotation; z passes through unchanged.
        mapped = getMapping(lastValues);

        // The sine of each tilt is its axis component over the vector length. For a mapped vector
        // (0, 4.9, 4.9) the length is about 6.93, so x is asin(0) = 0 and y is asin(0.707), about
        // 45 degrees.
        float xA = (float) Math.asin(mapped[0] / (g = magnitude(mapped)));
        float yA = (float) Math.asin(mapped[1] / g);

        // moving average over the last samples
        float[] out = average(xA, yA);
        angles = out;
        // The offsets become this event's averaged tilt. updateAngles then subtracts them from the
        // same values, so the display reads 0 right after calibration.
        if (calibrate) {
            calibrate = false;
            calibrationOffsets[0] = out[0];
            calibrationOffsets[1] = out[1];
        }

        updateAngles();
    }

    /**
     * Subtracts the offsets from angles in place, so angles must hold uncalibrated values when
     * this runs; both onSensorChanged and confirmCalibration make sure of that.
     */
    private void updateAngles() {
        angles[0] -= calibrationOffsets[0];
        angles[1] -= calibrationOffsets[1];
        // Set the view to display updated values
        float hor = (float) Math.toDegrees(angles[0]);
        float ver = (float) Math.toDegrees(angles[1]);
        xText = formatAngle(hor);
        yText = formatAngle(ver);
        // The bubbles take radians, while only the label texts use degrees.
        roundBubble.setAngles(angles[0], angles[1]);
        verticalBubble.setAngles(angles[0], angles[1]);
        horizontalBubble.setAngles(angles[0], angles[1]);

        // Refresh the labels at most every 150 ms
        long now = System.currentTimeMillis();
        // The text is computed on every event, but the labels are updated only after more than 150
        // ms, and AngleTextUpdater reads the newest text when it runs.
        if (now - lastUpdate > 150) {
            lastUpdate = now;
            runOnUiThread(new AngleTextUpdater());
        }
    }

    private String xText;
    private String yText;
    private final float[] calibrationOffsets = new float[] { 0, 0 };

    /**
     * Hides the calibrate button again when the user does not confirm within the delay set in
     * onShowCalibrate.
     */
    private final Runnable hideCalibrate = new Runnable() {

        @Override
        public void run() {
            calibButton.setVisibility(View.GONE);
            showCalibrate.setVisibility(View.VISIBLE);
        }
    };

    private long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms records the leaving time, opens MainActivity with the
        // show_interstitial extra and closes this screen. Otherwise the press time is only stored
        // and a hint is shown.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("activity_destroy_time", System.currentTimeMillis()).commit();
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("show_interstitial", true);
            startActivity(mainIntent);
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.back_press_to_menu), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Formats an angle given in degrees according to the selected unit.
     */
    private String formatAngle(float degrees) {
        String text;
        switch (unit) {
            case DEGREE_DEC:
                // The text is truncated, not rounded: 12.34 gives "12" plus the digit 123 % 10 =
                // 3, so "12.3". For -0.5 the cast gives "0", which becomes "-0", and the digit is
                // |-5| = 5, so "-0.5".
                text = "" + (int) degrees;
                // the int cast drops the sign of values between -1 and 0
                if ((degrees < 0) && (degrees > -1)) {
                    text = "-" + text;
                }
                text = text + "." + (Math.abs((int) (degrees * 10) % 10))
                        + defaultDegSign;
                break;
            case PERCENT:
                // Slope as a percentage: 45 degrees gives tan 1, so "100%". 85 degrees gives about
                // 1143, which is outside ±1000 and shows the infinity string with the sign of the
                // value.
                int roundedPercent = Math.round((float) Math.tan(Math.toRadians(degrees)) * 100);
                if (roundedPercent < 1000 && roundedPercent > -1000) {
                    text = roundedPercent + "%";
                } else {
                    text = roundedPercent > 0 ? sInf : "-" + sInf;
                }
                break;
            case PERCENT_DEC:
                // Exactly 1000 or -1000 still prints as a number; only values beyond these limits
                // switch to the infinity string.
                float percent = (float) Math.tan(Math.toRadians(degrees)) * 100;
                if (percent > 1000) {
                    text = sInf;
                    break;
                }
                if (percent < -1000) {
                    text = "-" + sInf;
                    break;
                }
                text = (int) percent + "";
                // the int cast drops the sign of values between -1 and 0
                if ((percent < 0) && (percent > -1)) {
                    text = "-" + text;
                }

                text = text + "." + Math.abs(((int) (percent * 10) % 10)) + "%";
                break;
            case DEGREE:
                // Rounds to the nearest whole degree, unlike DEGREE_DEC, which truncates.
                text = Math.round(degrees) + defaultDegSign;
                break;
            default:
                text = 0 + "";
                break;
        }
        return text;
    }

    /**
     * Shows the calibrate button for 3.5 seconds. Tapping it inside that time runs
     * confirmCalibration, which cancels the timer.
     */
    public void onShowCalibrate(View view) {
        calibButton.setVisibility(View.VISIBLE);
        showCalibrate.setVisibility(View.GONE);
        showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);
        handler.postDelayed(hideCalibrate, 3500);
    }

    @Override
    protected void showLoader() {
        // Creates a new full-screen dialog with a transparent background that the user cannot
        // cancel, and stores it for dismissLoader.
        loaderDialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loaderDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // The window feature is requested before the content view is set, because Android rejects
        // feature requests after content has been added.
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setCancelable(false);
        loaderDialog.setContentView(R.layout.progress_dialog2);
        loaderDialog.show();
    }

    /**
     * Dismiss loader
     */
    @Override
    protected void dismissLoader() {
        // Safe to call when no loader is open. Errors from dismiss are ignored, and the field is
        // always cleared so the next showLoader starts fresh.
        if (loaderDialog != null) {
            if (loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();
                } catch (final Exception e) {
                    // ignored
                }
            }
            loaderDialog = null;
        }
    }

    /**
     * Euclidean length of the three axes; onSensorChanged divides by it to get the sine of each
     * tilt.
     */
    private float magnitude(float[] xyz) {
        return (float) Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2]
                * xyz[2]);
    }

    /**
     * Maps the sensor axes to the current screen rotation.
     */
    private float[] getMapping(float[] orientationA) {
        // Works on a copy, so the filtered lastValues are never changed by the remapping.
        float[] orientationB = { 0f, 0f, 0f };
        for (int i = 0; i < 3; i++) {
            orientationB[i] = orientationA[i];
        }
        float tmp;
        final int[] mapping = ROTATION_MATRIX[rotation];
        // The x result is held in tmp because y may read index 0. With rotation 1 (row -1, -1, 1,
        // 0), x becomes -v[1] and y becomes -v[0], and writing x first would corrupt y.
        tmp = mapping[0] * orientationB[mapping[2]];
        orientationB[1] = mapping[1] * orientationB[mapping[3]];
        orientationB[0] = tmp;

        return orientationB;
    }

    /**
     * Blends each input component into output in place and returns output. A null output returns
     * the input unfiltered.
     */
    private float[] lowPass(float[] input, float[] output, float alpha) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Moving average of the angles; raw values are returned until the buffer is full.
     */
    private float[] average(float xA, float yA) {
        // Once full, the oldest sample is shifted out and the newest added, and the sum of 29
        // stored values plus the new one is divided by 30.
        if (sample >= SAMPLE_COUNT) {
            float sumX = xA;
            float sumY = yA;
            for (int i = 1; i < SAMPLE_COUNT; i++) {
                xSamples[i - 1] = xSamples[i];
                ySamples[i - 1] = ySamples[i];
                sumX += xSamples[i];
                sumY += ySamples[i];
            }
            xSamples[SAMPLE_COUNT - 1] = xA;
            ySamples[SAMPLE_COUNT - 1] = yA;
            return new float[] { sumX / SAMPLE_COUNT, sumY / SAMPLE_COUNT, };
        } else {
            xSamples[sample] = xA;
            ySamples[sample] = yA;
            sample++;
            return new float[] { xA, yA };
        }
    }

    /**
     * Toggles the freeze and shows the matching lock or unlock icon on the pressed button.
     */
    public void onLockToggle(View v) {
        locked = !locked;
        ((ImageButton) v).setImageResource(locked ? R.drawable.locked : R.drawable.unlocked);
    }

    @Override
    protected void handlePurchaseRequest() {
        // The result comes back to onActivityResult under REQUEST_CODE_REMOVE_ADS, which hides the
        // ads when it is RESULT_OK.
        Intent intent = new Intent(this, PremiumActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REMOVE_ADS);
    }

    public void cycleUnitMode() {
        // Only changes the field; callers update the icon, and onPause saves the value.
        unit = AngleUnit.next(unit);
    }

    public void onRemoveAds(View view) {
        handlePurchaseRequest();
    }

    @Override
    protected AdSize getAdSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width in dp, e.g. 1080 px at density 2.75 gives about 392 dp, used as the banner
        // width with 90 as its height limit.
        float adWidth = metrics.widthPixels / metrics.density;
        return AdSize.getInlineAdaptiveBannerAdSize((int) adWidth, 90);
    }

    @Override
    protected AdConfig getBannerAdConfig() {
        return new AdConfig("AM",
                "BN",
                getString(R.string.applib_admob_banner_bubblelevel),
                30000L);
    }

    @Override
    protected boolean isAdsSuppressed() {
        return true;
    }

    private void showCalibrationInfoDialog() {
        // Returns without showing anything once BUBBLE_DO_NOT_SHOW is true. The same key is passed
        // to the dialog.
        if (getPrefs().getBoolean("BUBBLE_DO_NOT_SHOW", false)) {
            return;
        }
        new CalibrationToastDialog(BubbleActivity.this,
                getString(
                        R.string.custom_calibration_info,
                        getString(R.string.screen_bubble)),
                "BUBBLE_DO_NOT_SHOW"
        ).show();
    }

    private void showCalibrationHintIfFirstTime() {
        if (getPrefs().getBoolean("bubble_calibration_shown", false)) {
            return;
        }
        // The flag is committed before the dialog opens, so the hint appears only on the first
        // visit with no stored calibration.
        getPrefs().edit()
                .putBoolean("bubble_calibration_shown", true)
                .commit();

        new FirstTimeCalibrationToastDialog(this,
                getString(R.string.first_time_custom_calibration_info, getString(R.string.screen_bubble))).show();
    }

    /**
     * Shows the current angle texts in the labels.
     */
    private class AngleTextUpdater implements Runnable {

        @Override
        public void run() {
            // Runs on the UI thread and uses whatever xText and yText hold at that moment, which
            // may be newer than when it was posted.
            xAngleValue.setText(getString(R.string.x_angle_val, xText));
            yAngleValue.setText(getString(R.string.y_angle_val, yText));
        }
    }
}
