/*
 * Shows a live tilt reading from the accelerometer, optionally over a camera preview, and lets the
 * user calibrate, freeze, save and screenshot it. Each sensor event in onSensorChanged is filtered
 * and converted into two angles, and calibrationOffset is subtracted from them before they reach
 * ClinometerView. The offsets, unit, lines mode, bubble state and whether the camera was on are
 * written to preferences in onPause and read back in onResume and onStart. The camera is opened on
 * a background thread by CameraOpenTask and released in onStopby stopCamera. A save goes through a
 * screenshot when a preview is shown, or straight to the history database on a single worker
 * thread otherwise.
 */
package com.rennenia.laserlevel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennenia.laserlevel.history.db.HistoryDB;
import com.rennenia.laserlevel.view.CameraPreview;
import com.rennenia.laserlevel.view.ClinometerView;
import com.exatools.laserlevel.R;
import com.google.android.ump.ConsentInformation;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import base.BaseCameraActivity;
import app.dialog.CalibrationToastDialog;
import app.dialog.FirstTimeCalibrationToastDialog;
import dao.MeasurementDao;
import model.MeasurementRecord;
import core.AppPreferences;
import units.AngleUnit;
import tools.ScreenshotTask;

public class ClinometerActivity extends BaseCameraActivity implements ScreenshotTask.CameraCallbacks {
    /**
     * Posted 3500 ms after onShowCalibrate to put the calibrate controls back. saveCalibration
     * removes it, because it makes the same swap itself.
     */
    private final Runnable hideCalibrateTask = new HideCalibrateRunnable(this);
    View calibrateButton;
    View showCalibrateButton;
    /**
     * Set by saveCalibration while unlocked. The next onSensorChanged takes that event's raw
     * angles as the new offset and clears the flag.
     */
    public boolean calibratePending;

    /**
     * Length of the converted sensor vector.
     */
    private float tiltMagnitude = 0f;

    /**
     * Filtered accelerometer values.
     */
    private float[] rawValues = new float[]{0f, 0f, 0f};

    /**
     * Converted accelerometer values.
     */
    private float[] smoothedValues = new float[]{0f, 0f, 0f};

    /**
     * Last measured tilt angles.
     */
    private float[] tiltAngles = new float[]{0f, 0f};

    /**
     * Torch switch state.
     */
    private boolean torchOn = false;

    private ImageView linesModeToggle;
    private ImageView cameraToggle;
    private ImageView modeToggle;
    private ImageView bubbleToggle;
    private ImageView flashButton;
    private ImageView focusButton;
    private ImageView autofocusImage;
    private View bottomCameraButtons;

    private ClinometerView clinometerView;
    private View horizontalLine;
    private View verticalLine;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Calibration correction terms. Subtract this value from raw angle to get measured angle.
     */
    private final float[] calibrationOffset = new float[]{0f, 0f};
    /**
     * Refreshed from AppPreferences on each onResume. It gates lines mode 0, the bubble and
     * magnifier controls, and the save and history buttons.
     */
    private boolean premiumUser;
    /**
     * Support-line mode from 0 to 3. It is cycled by onLinesModeToggle, restored from
     * CLINO_LINES_MODE in onResume and saved in onPause.
     */
    private int linesMode = 1;
    /**
     * While true, onSensorChanged returns at once, so the displayed angles stay frozen at their
     * last values.
     */
    public boolean locked = false;
    /**
     * Time of the last back press that did not leave. A second press within 2000 ms of it leaves
     * the screen.
     */
    private long lastBackPressTime;
    private Dialog loaderDialog;
    private Dialog progressDialog;
    private View saveButton;
    private ImageButton magnifierButton;
    private Button magnifierScaleButton;
    /**
     * Assigned on the CameraOpenTask background thread and then used on the UI thread. It is null
     * when no camera could be opened.
     */
    private Camera camera;
    /**
     * Non-null from the moment a preview is built until stopCamera runs. Many methods test it to
     * decide whether camera mode is on.
     */
    CameraPreview cameraPreview;
    public boolean bubbleEnabled = true;
    private ImageButton screenshotButton;
    private View toastView;
    private TextView toastText;
    /**
     * True from the start of the fade-in until the fade-out has ended.
     */
    private boolean toastShowing;
    /**
     * Created in onCreate on the UI thread, so every runnable posted to it runs there.
     */
    private Handler handler;
    private AlertDialog permissionDialog;
    private HorizontalScrollView bottomButtons;
    /**
     * Set when a preview is added and read by stopCamera to remove it. It stays null until a
     * camera opens for the first time.
     */
    private FrameLayout cameraContainer;

    /**
     * From Android Q on the result is always true, so there only the camera permission decides.
     */
    private boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * torchOn tracks the last request rather than the hardware. turnFlashOn sets it before it
     * knows whether a flash mode was accepted.
     */
    private void toggleFlash() {
        if (torchOn) {
            turnFlashOff();
        } else {
            turnFlashOn();
        }
    }

    /**
     * A request is dropped if less than 1600 ms have passed since the last accepted one. The
     * callback cancels the focus run as soon as it completes. With vibrate true, a focus animation
     * of the same 1600 ms also plays.
     */
    private void autoFocus(boolean vibrate) {
        if (camera != null) {
            if (System.currentTimeMillis() - lastAutoFocusTime > 1600) {
                lastAutoFocusTime = System.currentTimeMillis();
                try {
                    camera.autoFocus(new AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            ClinometerActivity.this.camera.cancelAutoFocus();
                        }
                    });
                    if (vibrate) {
                        // During the animation the clinometer overlay is hidden. The delayed
                        // runnable below brings it back and restores the button alpha.
                        clinometerView.setVisibility(View.INVISIBLE);
                        if (autofocusImage.getBackground() == null) {
                            autofocusImage.setBackgroundResource(R.drawable.autofocus_anim);
                        }
                        focusButton.setAlpha(0.3f);
                        autofocusImage.setVisibility(View.VISIBLE);
                        AnimationDrawable frameAnimation = (AnimationDrawable) autofocusImage.getBackground();
                        // Stopping and resetting to frame 0 makes a repeated tap replay the
                        // animation from the start instead of continuing it.
                        frameAnimation.stop();
                        frameAnimation.selectDrawable(0);
                        frameAnimation.start();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                autofocusImage.setVisibility(View.GONE);
                                clinometerView.setVisibility(View.VISIBLE);
                                focusButton.setAlpha(0.7f);
                            }
                        }, 1600);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scans every camera for the first one whose facing matches ClinometerCameraFacing, which
     * defaults to back. A camera that throws on open is skipped and the scan continues. Null comes
     * back when none opens, for example when front is chosen on a device with only a back camera.
     */
    private Camera openCamera() {
        SharedPreferences prefs = AppPreferences.getPreferences(this);
        int facingPref = prefs.getInt("ClinometerCameraFacing", CameraInfo.CAMERA_FACING_BACK);
        CameraInfo info = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, info);
            if (info.facing == facingPref) {
                try {
                    return Camera.open(camIdx);
                } catch (RuntimeException e) {
                    // eat
                }
            }
        }
        return null;
    }

    /**
     * The reference is cleared only when the dialog was showing. Both callers assign a new dialog
     * right after.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        }
    }

    /**
     * Shown at start when a saved calibration exists. It is skipped once
     * CLINO_TOAST_NOT_SHOW_AGAIN is true; the same key is passed to the dialog.
     */
    private void showCalibrationInfo() {
        SharedPreferences prefs = getPrefs();
        if (!prefs.getBoolean("CLINO_TOAST_NOT_SHOW_AGAIN", false)) {
            new CalibrationToastDialog(this,
                getString(R.string.custom_calibration_info, getString(R.string.screen_clino)), "CLINO_TOAST_NOT_SHOW_AGAIN").show();
        }
    }

    /**
     * Fallback for cameras where torch mode failed or is not listed. It sets FLASH_MODE_ON, then
     * after 200 ms on a separate thread switches back to OFF on the UI thread. If the first
     * setParameters throws, nothing is scheduled.
     */
    private void pulseFlash(Camera.Parameters params) {
        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    //  eat
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current parameters are read again here, not the ones captured before
                        // the 200 ms wait.
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                    }
                });
            }
        }).start();
    }

    private void findViews() {
        clinometerView = findViewById(R.id.round);
        showCalibrateButton = findViewById(R.id.showCalibrate);
        calibrateButton = findViewById(R.id.calibrateButton);
        // The calibrate button calls saveCalibration, whose behaviour depends on whether the
        // reading is locked.
        calibrateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalibration();
            }
        });
        bottomButtons = findViewById(R.id.bottom_buttons);
        linesModeToggle = findViewById(R.id.lines_mode_toggle);
        cameraToggle = findViewById(R.id.camera_toggle);
        modeToggle = findViewById(R.id.mode_toggle);
        horizontalLine = findViewById(R.id.horizontal_line);
        verticalLine = findViewById(R.id.vertical_line);
        saveButton = findViewById(R.id.clino_save_button);
        bubbleToggle = findViewById(R.id.clino_bubble_toggle);
    }

    /**
     * Both magnifier buttons lead to updateMagnifierButton, which picks the next zoom level and
     * decides which of the two is shown.
     */
    private void onMagnifierClick(View btn) {
        updateMagnifierButton();
    }

    private void onMagnifierScaleClick(View btn) {
        updateMagnifierButton();
    }

    /**
     * Runs 1 s after onCreate's one-time check. It does nothing if the activity is finishing or if
     * the consent status is not REQUIRED.
     */
    private void showGdprConsent() {
        if (!isFinishing()) {
            if (getConsentDebugOptions().getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                showInterstitial(true);
            }
        }
    }

    /**
     * Closes the loader that onSaveClicked showed. Request code 1532 is matched in
     * onActivityResult, which shows the saved toast.
     */
    private void openSaveMeasurement() {
        dismissLoader();
        Intent intent = SaveMeasurementActivity.createIntent(this);
        startActivityForResult(intent, 1532);
    }

    /**
     * Runs on the executor thread, so the database insert stays off the UI thread. The record
     * takes the first two values from clinometerView under MeasurementDao.SCRATCH_ID. The save
     * screen is then opened back on the UI thread.
     */
    private void saveMeasurementToHistory() {
        final double[] values = clinometerView.getValues();
        HistoryDB.getInstance(this).getMeasurementDao().insertMeasurement(MeasurementDao.SCRATCH_ID, System.currentTimeMillis(),
            3, values[0], values[1], "", false, null);
        
        runOnUiThread(() -> {
            openSaveMeasurement();
        });
    }

    /**
     * Request code 2125 is handled in onRequestPermissionsResult, which starts the camera when the
     * permission is granted.
     */
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.CAMERA}, 2125);
    }

    private void takeScreenshot() {
        captureScreenshot(null);
    }

    /**
     * Shows a loader, waits in the background for the preview to become ready, then takes the
     * screenshot for the record passed to execute.
     */
    class CaptureWaitTask extends AsyncTask<MeasurementRecord, Void, Void> {
        private MeasurementRecord pendingRecord = null;

        @Override
        protected Void doInBackground(MeasurementRecord... params) {
            // Polls once a second and gives up after 10 tries, so the wait lasts about 10 s at
            // most. A null or empty params array leaves pendingRecord null.
            int waitCount = 0;
            if (params != null) {
                if (params.length > 0) {
                    if (params[0] != null) {
                        pendingRecord = params[0];
                    }
                }
            }
            while (cameraPreview == null || !cameraPreview.isReady()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitCount++;
                if (waitCount >= 10) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissLoader();
            // The screenshot runs unless the preview exists but is still not ready after the wait.
            // It is posted a further 1000 ms later, and the camera facing is read from preferences
            // at that moment.
            if (cameraPreview == null || cameraPreview.isReady()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int cameraFacing = AppPreferences.getPreferences(ClinometerActivity.this).getInt("ClinometerCameraFacing", CameraInfo.CAMERA_FACING_BACK);
                        new ScreenshotTask(ClinometerActivity.this, ClinometerActivity.this, cameraPreview, cameraFacing).execute(pendingRecord);
                    }
                }, 1000);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoader();
        }
    }

    /**
     * Needs the camera permission and, before Android Q, the storage write permission. Without a
     * preview, the camera is opened first and CameraOpenAndCaptureTask takes the capture. With a
     * preview that is not ready yet, the request is dropped.
     */
    private void captureScreenshot(MeasurementRecord measurement) {
        if (hasStoragePermission() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (cameraPreview == null) {
                new CameraOpenAndCaptureTask(this, true, measurement).execute();
            } else {
                if (cameraPreview.isReady()) {
                    SharedPreferences prefs = AppPreferences.getPreferences(this);
                    int cameraFacing = prefs.getInt("ClinometerCameraFacing", CameraInfo.CAMERA_FACING_BACK);
                    new ScreenshotTask(this, this, cameraPreview, cameraFacing).execute(measurement);
                }
            }
        } else {
            // Request code 2126: on Android Q and later only the camera is asked for, because
            // hasStoragePermission is then always true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2126);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2126);
            }
        }
    }

    /**
     * The shown flag is committed synchronously before the dialog opens, so the hint appears once.
     */
    private void showCalibrationHint() {
        SharedPreferences prefs = getPrefs();
        if (!prefs.getBoolean("clinometer_calibration_shown", false)) {
            prefs.edit().putBoolean("clinometer_calibration_shown", true).commit();
            new FirstTimeCalibrationToastDialog(this,
                getString(R.string.first_time_custom_calibration_info, getString(R.string.screen_clino))).show();
        }
    }

    /**
     * Fades the toast view in over 1 s, holds it for 2 s, then fades it out over 1 s. A new call
     * clears the running animation and starts the fade-in again. Nothing happens while toastView
     * is null.
     */
    private void showToast(String msg) {
        if (toastView != null) {
            toastView.clearAnimation();
            toastShowing = true;
            toastText.setText(msg);
            // bringToFront and requestLayout lift the toast above its sibling views before the
            // fade-in starts.
            toastView.bringToFront();
            toastView.requestLayout();
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setRepeatCount(0);

            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The 2000 ms delay is the hold time between the end of the fade-in and the
                    // start of the fade-out.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                                    anim.setDuration(1000);
                                    anim.setRepeatCount(0);
                                    anim.setAnimationListener(new AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            toastView.setVisibility(View.GONE);
                                            toastView.clearAnimation();
                                            toastShowing = false;
                                        }
                                    });
                                    toastView.startAnimation(anim);
                                }
                            });
                        }
                    }, 2000);
                }
            });

            toastView.startAnimation(anim);
        }
    }

    /**
     * Full screen, transparent and not cancelable, so the loader blocks input until dismissLoader.
     * Each call builds a new dialog and overwrites loaderDialog.
     */
    protected void showLoader() {
        loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setCancelable(false);
        loaderDialog.setContentView(R.layout.loader_layout);
        loaderDialog.show();
    }

    /**
     * The value from cameraPreview.nextZoom() decides which button shows. Level 0 shows the plain
     * magnifier; any other level shows the scale button labelled one higher, so level 2 reads
     * "x3".
     */
    private void updateMagnifierButton() {
        if (cameraPreview == null || camera == null) {
            magnifierButton.setVisibility(View.GONE);
            magnifierScaleButton.setVisibility(View.GONE);
        }
        int zoom = cameraPreview.nextZoom();
        if (zoom == 0) {
            magnifierButton.setVisibility(View.VISIBLE);
            magnifierScaleButton.setVisibility(View.GONE);
        } else {
            magnifierButton.setVisibility(View.GONE);
            magnifierScaleButton.setVisibility(View.VISIBLE);
            magnifierScaleButton.setText("x" + (zoom + 1));
        }
    }

    /**
     * The icon and torchOn are reset before the camera is touched. OFF is written only when torch
     * mode is listed. autoFocus(false) follows, subject to its 1600 ms throttle, and any error is
     * ignored.
     */
    private void turnFlashOff() {
        if (camera == null) {
            return;
        }
        flashButton.setImageResource(R.drawable.grey_flashlight_off);
        torchOn = false;
        try {
            Parameters p = camera.getParameters();
            List<String> flashModes = p.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                p.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
            }
            autoFocus(false);
        } catch (Exception e) {
        }
    }

    /**
     * Tries torch mode first. If torch is not listed, or setting it throws, pulseFlash gives a 200
     * ms flash instead. When the camera lists no flash modes at all, only the icon and torchOn
     * change. Other errors are logged and shown as a toast.
     */
    private void turnFlashOn() {
        if (camera == null) {
            return;
        }
        try {
            flashButton.setImageResource(R.drawable.grey_flashlight_on);
            torchOn = true;
            Parameters p = camera.getParameters();
            List<String> flashModes = p.getSupportedFlashModes();
            if (flashModes != null) {
                boolean flashSet = false;
                if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                    p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    try {
                        camera.setParameters(p);
                        flashSet = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!flashSet) {
                    pulseFlash(p);
                }
                autoFocus(false);
            }
        } catch (Exception e) {
            Log.e("Protractor", e.getLocalizedMessage());
            Toast.makeText(this, R.string.error_flash, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateBubbleIcon() {
        bubbleToggle.setImageResource(bubbleEnabled ? R.drawable.grey_bubble_enabled2 : R.drawable.grey_bubble_disabled2);
    }

    /**
     * While locked no sensor events update the angles. The last shown angles are therefore added
     * to the offset at once, which makes it the frozen raw tilt, and the view is reset to 0 by
     * hand. While unlocked the work is left to onSensorChanged through calibratePending.
     */
    private void saveCalibration() {
        if (locked) {
            // Example: a raw tilt of 5 with an offset of 2 shows 3. Adding 3 makes the offset 5,
            // so the frozen raw tilt now reads 0.
            calibrationOffset[0] += tiltAngles[0];
            calibrationOffset[1] += tiltAngles[1];
            tiltAngles[0] = 0f;
            tiltAngles[1] = 0f;
            clinometerView.onAngleChanged(0f, 0f);
        } else {
            calibratePending = true;
        }

        // The pending hide is dropped because the same visibility swap happens on the next two
        // lines.
        handler.removeCallbacks(hideCalibrateTask);
        calibrateButton.setVisibility(View.GONE);
        showCalibrateButton.setVisibility(View.VISIBLE);
        showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
        // Scrolls the bottom bar back to its left end 100 ms later. Posting it lets the visibility
        // change above be applied first.
        bottomButtons.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomButtons.fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        }, 100);
    }

    /**
     * With a preview shown, mode 0 falls back to 3 when premiumUser is false, for example when a
     * stored 0 is read back. Without a preview the toggle is hidden and the view gets mode 1,
     * while linesMode keeps its value for when the camera returns.
     */
    private void updateLinesMode() {
        if (cameraPreview != null) {
            if (linesMode == 0) {
                if (!premiumUser) {
                    linesMode = 3;
                }
            }
            clinometerView.setSupportLineMode(linesMode);
            linesModeToggle.setVisibility(View.VISIBLE);
            switch (linesMode) {
                case 2:
                    linesModeToggle.setImageResource(R.drawable.grey_horizontal_guide);
                    break;
                case 0:
                    linesModeToggle.setImageResource(R.drawable.grey_auxiliary_mesh);
                    break;
                case 3:
                    linesModeToggle.setImageResource(R.drawable.grey_auxiliary_cross);
                    break;
                case 1:
                    linesModeToggle.setImageResource(R.drawable.grey_auxiliary_none);
                    break;
            }
        } else {
            linesModeToggle.setVisibility(View.GONE);
            clinometerView.setSupportLineMode(1);
        }
    }

    private void updateUnitIcon() {
        int id = R.drawable.ico_degrees;
        // Any mode not listed below keeps the default ico_degrees icon.
        switch (clinometerView.getMode()) {
            case DEGREE_DEC:
                id = R.drawable.ico_degrees_dec;
                break;
            case PERCENT:
                id = R.drawable.ico_percent;
                break;
            case PERCENT_DEC:
                id = R.drawable.ico_percent_dec;
                break;
        }
        modeToggle.setImageResource(id);
    }

    /*
     * Accelerometer handling
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // While locked, no filtering or offset work is done, so rawValues and tiltAngles keep
        // their last values.
        if (locked) {
            return;
        }
        // The event array is cloned because the framework may reuse it. rawValues also carries the
        // filter state from the previous event into this one.
        rawValues = filterValues(event.values.clone(), rawValues);
        smoothedValues = convertValues(rawValues);
        tiltMagnitude = vectorLength(smoothedValues);
        // The converted x and y are divided by the vector length before they become angles. A
        // length of 0 would make these quotients NaN or infinite.
        tiltAngles = toTiltAngles(smoothedValues[0] / tiltMagnitude, smoothedValues[1] / tiltMagnitude);
        // A pending calibration takes this event's raw angles as the offset, so after the
        // subtraction below both read 0. For example, raw 4.2 and -1.0 become the offset and the
        // view shows 0 and 0.
        if (calibratePending) {
            calibratePending = false;
            calibrationOffset[0] = tiltAngles[0];
            calibrationOffset[1] = tiltAngles[1];
        }
        // The shown angle is raw minus offset. The offsets are saved as CALIB_X and CALIB_Y in
        // onPause.
        tiltAngles[0] -= calibrationOffset[0];
        tiltAngles[1] -= calibrationOffset[1];
        clinometerView.onAngleChanged(tiltAngles[0], tiltAngles[1]);
    }

    /*
     * Listeners
     */
    public void onLockToggle(View v) {
        // v is cast to ImageButton for the icon swap. saveCalibration reads locked to choose
        // between adjusting the offset at once and deferring it to the next sensor event.
        locked = !locked;
        ((ImageButton) v).setImageResource(locked ? R.drawable.locked : R.drawable.unlocked);
    }

    /**
     * Moves the view to its next unit and updates the toggle icon. The unit is saved in onPause as
     * CLINO_UNIT_MODE.
     */
    public void onToggleUnit(View v) {
        clinometerView.switchMode();
        updateUnitIcon();
    }

    public void onSaveClicked(View v) {
        // With a preview, the record is saved through a screenshot. Without one, the loader is
        // shown and the history insert runs on the single-thread executor.
        if (cameraPreview != null) {
            final double[] values = clinometerView.getValues();
            MeasurementRecord measurement = new MeasurementRecord(MeasurementDao.SCRATCH_ID, System.currentTimeMillis(),
                3, values[0], values[1], "", false, null);
            captureScreenshot(measurement);
        } else {
            showLoader();
            executor.execute(() -> saveMeasurementToHistory());
        }
    }

    /**
     * A single worker thread, so history inserts run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a save already submitted finish, then ends the thread.
        executor.shutdown();
    }

    public void onRemoveAds(View v) {
        handlePurchaseRequest();
    }

    public void onScreenshot(View v) {
        takeScreenshot();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onLinesModeToggle(View v) {
        // Cycles 1, 2, 3, then wraps to 0 for premium users or to 1 otherwise. For example, a
        // non-premium user at 3 goes back to 1.
        linesMode++;
        if (linesMode > 3) {
            linesMode = premiumUser ? 0 : 1;
        }
        updateLinesMode();
    }

    public void OnFlashToggle(View v) {
        toggleFlash();
    }

    public void onAutoFocusClicked(View v) {
        // Same as the focus button: a throttled focus run with the animation shown.
        autoFocus(true);
    }

    /**
     * Turns the camera preview on or off.
     */
    public void onCameraToggle(View v) {
        // Ignored while the progress dialog is showing, so one open or close request cannot start
        // during another.
        if ((null == progressDialog) || (!progressDialog.isShowing())) {
            if (cameraPreview == null) {
                startCamera(true);
            } else {
                stopCamera();
            }
        }
    }

    /**
     * Releases and detaches the preview, resets the torch state and hides every camera-only
     * control. With no preview it only resets the controls, which is how onStop uses it.
     */
    @Override
    public void stopCamera() {
        if (cameraPreview != null) {
            cameraPreview.release();
            if (cameraContainer != null) {
                cameraContainer.removeView(cameraPreview);
            }
            cameraPreview = null;
        }
        cameraToggle.setVisibility(View.VISIBLE);
        flashButton.setImageResource(R.drawable.grey_flashlight_off);
        torchOn = false;
        flashButton.setVisibility(View.GONE);
        focusButton.setVisibility(View.GONE);
        bubbleToggle.setVisibility(View.GONE);
        magnifierButton.setVisibility(View.GONE);
        magnifierScaleButton.setVisibility(View.GONE);
        bottomCameraButtons.setVisibility(View.GONE);
        screenshotButton.setVisibility(View.GONE);
        clinometerView.setCamMode(false);
        updateLinesMode();
    }

    /**
     * Without the camera permission, it requests it under code 2125 instead. The grant handler
     * then calls this method again.
     */
    @Override
    public void startCamera(boolean showProgress) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            new CameraOpenTask(showProgress).execute();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Empty handler that consumes clicks.
     */
    @SuppressWarnings("UnusedParameters")
    public void preventClicks(View v) {
        // empty.
    }

    @Override
    protected boolean isAdsSuppressed() {
        return false;
    }

    @Override
    protected void dismissProgressDialog() {
        // The reference is cleared even when the dialog was not showing, and errors from dismiss
        // are swallowed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // eat
                }
            }
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 593 with RESULT_OK hides the ad layout and the remove-ads button. Code 1532 comes
        // from openSaveMeasurement.
        if ((requestCode == 593) && (resultCode == RESULT_OK)) {
            findViewById(R.id.layout_advert).setVisibility(View.GONE);
            findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
        } else if ((requestCode == 1532) && (resultCode == RESULT_OK)) {
            showToast(getString(R.string.measurement_saved));
        }
    }

    @Override
    public void onBackPressed() {
        // Presses at t and t+1500 ms leave: activity_destroy_time is stored, MainActivity starts
        // with show_interstitial, then super finishes. Presses at t and t+2500 ms only reset the
        // timer and show the hint again.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("activity_destroy_time", System.currentTimeMillis()).commit();
            startActivity(new Intent(this, MainActivity.class).putExtra("show_interstitial", true));
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.back_press_to_menu), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the same slide animation on exit as onCreate applies on entry.
        overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
    }

    @Override
    protected void showToast(String message, int duration) {
        // The duration argument is dropped, so every message uses the same 1 s in, 2 s hold, 1 s
        // out cycle.
        showToast(message);
    }

    @Override
    protected void showProgressDialog() {
        // Same full-screen, non-cancelable style as showLoader but with a different layout. While
        // it shows, onCameraToggle and onCameraSwapToggle do nothing.
        progressDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_dialog2);
        progressDialog.show();
    }

    protected void dismissLoader() {
        if (loaderDialog != null) {
            if (loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();
                } catch (Exception e) {
                    // eat
                }
            }
            // Cleared even when the dialog was not showing, so a later showLoader always starts
            // fresh.
            loaderDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableFeature(16384);
        setContentView(R.layout.layout_clinometer);
        overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);

        // Only the accelerometer handle is fetched here. Registration waits for onResume and is
        // undone in onPause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        findViews();
        // handler must exist before autoFocus, saveCalibration or onShowCalibrate post to it.
        handler = new Handler();
        bottomCameraButtons = findViewById(R.id.bottom_camera_buttons);
        flashButton = findViewById(R.id.flashBtn);
        flashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        focusButton = findViewById(R.id.focusBtn);
        focusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                autoFocus(true);

            }
        });
        autofocusImage = findViewById(R.id.autofocus_image);
        magnifierButton = findViewById(R.id.clinoMagnifierBtn);
        magnifierButton.setOnClickListener(v -> onMagnifierClick(v));
        screenshotButton = findViewById(R.id.clinoScreenshot);
        magnifierScaleButton = findViewById(R.id.clinoMagnifierBtnScale);
        magnifierScaleButton.setOnClickListener(v -> onMagnifierScaleClick(v));
        toastView = findViewById(R.id.toast);
        toastText = findViewById(R.id.toast_text);
        SharedPreferences prefs = AppPreferences.getPreferences(this);
        // The offsets are read here only to choose a dialog, and onResume reads them again. Both
        // non-zero shows the calibration info; anything else, including one axis exactly 0, offers
        // the first-time hint.
        calibrationOffset[0] = prefs.getFloat("CALIB_X", 0);
        calibrationOffset[1] = prefs.getFloat("CALIB_Y", 0);
        if ((calibrationOffset[0] != 0) && (calibrationOffset[1] != 0)) {
            showCalibrationInfo();
        } else {
            showCalibrationHint();
        }
        refreshBannerAd();
        SharedPreferences sp = getPrefs();
        // Runs once, as tracked by one_time_gdpr, and only when IABTCF_gdprApplies is 1 and the
        // device is online. The flag is cleared before the 1 s delay starts.
        if (sp.getBoolean("one_time_gdpr", true) && sp.getInt("IABTCF_gdprApplies", -1) == 1 && isOnline()) {
            sp.edit().putBoolean("one_time_gdpr", false).commit();
            new Handler().postDelayed(() -> showGdprConsent(), 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor callbacks stop until onResume registers the listener again.
        sensorManager.unregisterListener(this);
        SharedPreferences sp = AppPreferences.getPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("CALIB_X", calibrationOffset[0]);
        editor.putFloat("CALIB_Y", calibrationOffset[1]);
        // onPause runs before onStop releases the preview, so this records whether the camera was
        // on, and onStart can reopen it.
        editor.putBoolean("CinometerCameraOn", cameraPreview != null);
        editor.putInt("CLINO_UNIT_MODE", clinometerView.getMode().getValue());
        editor.putInt("CLINO_LINES_MODE", linesMode);
        editor.putBoolean("BUBBLE_CLINO_MODE", bubbleEnabled);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2125:
                // Code 2125 comes from startCamera. A grant starts the camera; a denial replaces
                // any earlier dialog with one that offers the app's system settings page.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startCamera(true);
                } else {
                    dismissPermissionDialog();
                    permissionDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.app_requires_camera)
                        .setPositiveButton(R.string.action_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    final Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The package URI points the settings screen at this app's own
                                    // details page.
                                    i.setData(Uri.fromParts("package", ClinometerActivity.this.getPackageName(), null));
                                    startActivity(i);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    permissionDialog.show();
                }
                break;
            case 2126:
                // The screenshot is retried only when at least two results come back and both are
                // granted. Otherwise, if the camera was granted and no preview exists, the camera
                // is started. The storage explanation dialog is shown in every case of this
                // branch.
                if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    takeScreenshot();
                } else {
                    if ((cameraPreview == null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        startCamera(true);
                    }
                    dismissPermissionDialog();
                    permissionDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.app_requires_external_storage_screenshoy)
                        .setPositiveButton(R.string.action_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    final Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setData(Uri.fromParts("package", ClinometerActivity.this.getPackageName(), null));
                                    startActivity(i);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    permissionDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is read again on each resume, so a changed setting takes effect
        // on return.
        if (AppPreferences.getPreferences(this).getBoolean("KeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // SENSOR_DELAY_GAME asks for a faster event rate than the normal UI rate.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        SharedPreferences sp = AppPreferences.getPreferences(this);
        // Offsets, unit, lines mode and bubble state come back from what onPause saved. The
        // defaults are unit value 2, lines mode 1 and bubble on.
        calibrationOffset[0] = sp.getFloat("CALIB_X", 0);
        calibrationOffset[1] = sp.getFloat("CALIB_Y", 0);
        clinometerView.setMode(AngleUnit.fromValue(AppPreferences.getPreferences(this).getInt("CLINO_UNIT_MODE", 2)));
        linesMode = AppPreferences.getPreferences(this).getInt("CLINO_LINES_MODE", 1);
        bubbleEnabled = AppPreferences.getPreferences(this).getBoolean("BUBBLE_CLINO_MODE", true);
        // Premium status is refreshed before updateLinesMode, so a stored lines mode 0 is turned
        // into 3 when the user is not premium. Non-premium users lose the save and history buttons
        // and see remove-ads.
        premiumUser = AppPreferences.isPremium(this);
        updateUnitIcon();
        updateLinesMode();
        clinometerView.setBubbleEnabled(bubbleEnabled);
        updateBubbleIcon();
        if (!premiumUser) {
            saveButton.setVisibility(View.GONE);
            findViewById(R.id.history_button).setVisibility(View.GONE);
            findViewById(R.id.remove_ads_button).setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
            findViewById(R.id.history_button).setVisibility(View.VISIBLE);
            findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
        }
    }

    public void onCameraSwapToggle(View v) {
        SharedPreferences prefs = AppPreferences.getPreferences(v.getContext());
        int cameraFacing = prefs.getInt("ClinometerCameraFacing", CameraInfo.CAMERA_FACING_BACK);
        int newFacing = CameraInfo.CAMERA_FACING_BACK;
        // Back switches to front only if the device has a front camera. Front switches to back.
        // Any other value, or back with no front camera, is kept. The choice is committed, and an
        // open preview is restarted so the new facing takes effect.
        if (cameraFacing == CameraInfo.CAMERA_FACING_BACK && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            newFacing = CameraInfo.CAMERA_FACING_FRONT;
        } else if (cameraFacing != CameraInfo.CAMERA_FACING_FRONT) {
            newFacing = cameraFacing;
        }
        AppPreferences.getPreferences(v.getContext()).edit().putInt("ClinometerCameraFacing", newFacing).commit();
        if ((progressDialog == null) || (!progressDialog.isShowing())) {
            if (cameraPreview != null) {
                stopCamera();
                startCamera(true);
            }
        }
    }

    public void onBubbleToggle(View v) {
        // For non-premium users the result is always true, so the bubble cannot be turned off.
        // Premium users flip it. The state is saved in onPause.
        bubbleEnabled = !(premiumUser && bubbleEnabled);
        clinometerView.setBubbleEnabled(bubbleEnabled);
        updateBubbleIcon();
    }

    public void onRotate(View v) {
        clinometerView.rotateBy90();
    }

    /**
     * Shows the calibrate button and hides it again 3500 ms later through hideCalibrateTask. The
     * bottom bar is scrolled to its right end 50 ms later.
     */
    public void onShowCalibrate(View v) {
        calibrateButton.setVisibility(View.VISIBLE);
        showCalibrateButton.setVisibility(View.GONE);
        showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);
        handler.postDelayed(hideCalibrateTask, 3500);
        bottomButtons.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomButtons.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 50);
    }

    public void onShowHistory(View v) {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The CinometerCameraOn flag saved in the last onPause decides whether to reopen the
        // camera or only hide the camera-only controls.
        cameraToggle.setImageResource(R.drawable.grey_camera_off);
        SharedPreferences prefs = AppPreferences.getPreferences(this);
        boolean cameraTurnedOn = prefs.getBoolean("CinometerCameraOn", false);
        if (cameraTurnedOn) {
            startCamera(true);
        } else {
            bottomCameraButtons.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);
            focusButton.setVisibility(View.GONE);
            bubbleToggle.setVisibility(View.GONE);
            magnifierScaleButton.setVisibility(View.GONE);
            magnifierButton.setVisibility(View.GONE);
            screenshotButton.setVisibility(View.GONE);
            updateLinesMode();
        }
    }

    @Override
    protected void onStop() {
        // The camera is released on every stop. The permission dialog and loader are closed too,
        // so neither outlives the visible activity.
        super.onStop();
        stopCamera();
        dismissPermissionDialog();
        dismissLoader();
    }

    /**
     * Opens the camera and, once a preview exists, passes the record to CaptureWaitTask for the
     * screenshot. If the camera fails to open, no screenshot is taken.
     */
    class CameraOpenAndCaptureTask extends CameraOpenTask {

        private final ClinometerActivity activity;

        private final MeasurementRecord record;

        CameraOpenAndCaptureTask(ClinometerActivity activity, boolean showLoader, MeasurementRecord measurement) {
            super(showLoader);
            this.activity = activity;
            record = measurement;
        }


        @Override
        protected void onCameraOpened(Void aVoid) {
            super.onCameraOpened(aVoid);
            if (activity.cameraPreview != null) {
                new CaptureWaitTask().execute(record);
            }
        }
    }

    /**
     * Opens the camera on the AsyncTask background thread and builds the preview on the UI thread
     * in onCameraOpened. showLoaderOnStart shows a loader around the whole step.
     */
    class CameraOpenTask extends AsyncTask<Void, Void, Void> {

        private final boolean showLoaderOnStart;

        CameraOpenTask(boolean loaderOnStart) {
            showLoaderOnStart = loaderOnStart;
        }

        protected Void openCameraInBackground(Void... params) {
            // Only tried when the device reports some camera. Otherwise camera keeps whatever
            // value it had before.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                try {
                    camera = openCamera();
                } catch (Exception exception) {
                    camera = null;
                }
            }
            return null;
        }

        protected void onCameraOpened(Void aVoid) {
            super.onPostExecute(aVoid);
            if (camera != null) {
                // Preview rotation 90 matches getImageRotation.
                cameraPreview = new CameraPreview(ClinometerActivity.this, camera,
                    ClinometerActivity.this, 90);
                cameraContainer = findViewById(R.id.cameraPreview);
                cameraContainer.addView(cameraPreview);
                cameraToggle.setVisibility(View.GONE);
                clinometerView.setCamMode(true);
                updateLinesMode();
                // Any focus run is cancelled before the controls come up. autoFocus(false) at the
                // end starts a new one, subject to its throttle.
                ClinometerActivity.this.camera.cancelAutoFocus();
                flashButton.setVisibility(View.VISIBLE);
                focusButton.setVisibility(View.VISIBLE);
                // The bubble and magnifier controls are offered only to premium users.
                bubbleToggle.setVisibility(premiumUser ? View.VISIBLE : View.GONE);
                magnifierButton.setVisibility(premiumUser ? View.VISIBLE : View.GONE);
                screenshotButton.setVisibility(View.VISIBLE);
                bottomCameraButtons.setVisibility(View.VISIBLE);
                Camera.Parameters parameters = ClinometerActivity.this.camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                // The focus button stays only if FOCUS_MODE_AUTO is listed. The flash button stays
                // only if TORCH or ON is listed, the two modes turnFlashOn and pulseFlash use.
                boolean focusSupported = (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
                if (!focusSupported) {
                    focusButton.setVisibility(View.GONE);
                }
                List<String> flashModes = parameters.getSupportedFlashModes();
                boolean foundFlashMode = (flashModes != null) && (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) || flashModes.contains(Camera.Parameters.FLASH_MODE_ON));
                if (!foundFlashMode) {
                    flashButton.setVisibility(View.GONE);
                }
                autoFocus(false);
            } else {
                Toast.makeText(ClinometerActivity.this, R.string.cameraLoadFail, Toast.LENGTH_LONG).show();
            }
            // The loader is closed whether or not the camera opened.
            if (showLoaderOnStart) {
                dismissLoader();
            }
        }

        @Override
        protected void onPreExecute() {
            if (showLoaderOnStart) {
                showLoader();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return openCameraInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onCameraOpened(aVoid);
        }

    }

    /**
     * Time in ms of the last accepted autofocus request, used for the 1600 ms throttle in
     * autoFocus.
     */
    long lastAutoFocusTime = 0;

    @Override
    public View getScreenshotView() {
        return findViewById(R.id.clino_content);
    }

    @Override
    public int getImageRotation() {
        return 90;
    }

    @Override
    public void onImageCaptured(byte[] data) {
    }
}
