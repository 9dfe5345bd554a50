/*
 * Runs a camera-backed laser level screen. A LaserView reports angles through its listener, and
 * the activity formats them into the angle text, while buttons cycle line modes, units, lock,
 * flash, focus, zoom and calibration. CameraLoadTask opens the camera off the UI thread from
 * onStart once the camera permission is granted, and onStop releases it and saves unit, line mode
 * and menu state. Saving or sharing checks permissions first. It then either screenshots a ready
 * preview directly or chains SaveAfterLoadTask and CameraWaitTask to load the camera and wait for
 * it. Premium status decides which buttons are visible and how many line modes can be cycled.
 */
package com.rennenia.laserlevel.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ads.BaseAdActivity;
import app.dialog.CalibrationToastDialog;
import app.dialog.FirstTimeCalibrationToastDialog;
import units.AngleUnit;
import tools.ScreenshotTask;
import com.rennenia.laserlevel.view.CameraPreview;
import com.rennenia.laserlevel.view.LaserView;
import com.rennenia.laserlevel.view.OutlineTextView;
import com.exatools.laserlevel.R;
import com.google.android.gms.ads.AdSize;
import consent.ConsentDebugOptions;
import consent.ConsentFormFactory;
import config.AdConfig;
import core.AppPreferences;
import model.MeasurementRecord;

import java.util.List;

public class LaserActivity extends BaseAdActivity implements ScreenshotTask.CameraCallbacks, LaserView.Listener {

	/**
	 * Package-private so SaveAfterLoadTask can test it; it is null whenever no preview is
	 * attached, and several paths branch on that.
	 */
	CameraPreview cameraView;
	private FrameLayout cameraContainer;
	private LaserView laserView;
	private Camera camera;
	private LinearLayout menuBar;
	private ImageButton menuButton;
	/**
	 * These two are package-private because CalibrateResetRunnable toggles their visibility. At
	 * most one of them is shown at a time.
	 */
	TextView calibrateButton;
	ImageButton showCalibrateButton;

	private ImageButton helpLineButton;
	private ImageButton modeButton;
	private ImageButton lockButton;
	private ImageButton laserUnitButton;
	private OutlineTextView angleText;
	private ImageButton magnifierButton;
	private Button magnifierScaleButton;
	private ImageButton saveButton;
	private Handler handler;
	/**
	 * True while the menu bar is slid into view; it is persisted as IS_MENU_VISIBLE in onStop.
	 */
	private boolean menuVisible;
	private Animation translateInAnimation;
	private Animation translateOutAnimation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, 853, 0, 0);
		enableFeature(16384);
		setContentView(R.layout.layout_laser_level);
		degreeUnit = getResources().getString(R.string.deg);
		infinityText = getResources().getString(R.string.inf);
		angleText = findViewById(R.id.angleValue);
		laserView = findViewById(R.id.laserLevel);
		laserView.setListener(this);

		autofocusImage = findViewById(R.id.autofocus_image);
		handler = new Handler();
		menuBar = findViewById(R.id.menu_bar);
		menuButton = findViewById(R.id.menu_button);
		calibrateButton = findViewById(R.id.calibrateButton);
		showCalibrateButton = findViewById(R.id.showCalibrate);

		modeButton = findViewById(R.id.mode_button);
		laserUnitButton = findViewById(R.id.laser_toggle_unit);
		magnifierButton = findViewById(R.id.magnifierBtn);
		magnifierScaleButton = findViewById(R.id.magnifierBtnScale);
		saveButton = findViewById(R.id.laser_save_button);
		// Premium users get magnifier, save and history and no remove-ads button; everyone else
		// gets the reverse.
		if(AppPreferences.isPremium(this)) {
			magnifierButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			findViewById(R.id.history_button).setVisibility(View.VISIBLE);
			findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
		} else {
			magnifierButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			findViewById(R.id.history_button).setVisibility(View.GONE);
			findViewById(R.id.remove_ads_button).setVisibility(View.VISIBLE);
		}

		// Despite its name, translateInAnimation slides the bar from its place to two of its own
		// widths to the right and, with fill-after, keeps it there, hiding it;
		// translateOutAnimation brings it back from that offset to its layout position.
		translateInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 2.0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f);
		translateInAnimation.setDuration(500);
		translateInAnimation.setFillAfter(true);
		translateOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f);
		translateOutAnimation.setDuration(500);
		translateOutAnimation.setFillAfter(true);
		// The bar starts hidden here; onStart slides it back when the saved state or calibration
		// says it should be visible.
		menuBar.startAnimation(translateInAnimation);
		flashButton = findViewById(R.id.flashBtn);
		focusButton = findViewById(R.id.focusBtn);
		toastView = findViewById(R.id.toast);
		toastText = findViewById(R.id.toast_text);

		refreshBannerAd();
	}

	/**
	 * Returns 0 for ad-free or premium users, otherwise 60 dp converted to pixels and rounded, for
	 * example 60 × 2.0 density = 120 px.
	 */
	private int computeAdHeight() {
		return AppPreferences.isAdFree(this) || AppPreferences.isPremium(this) ? 0 : Math
				.round(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 60f, getResources()
								.getDisplayMetrics()));
	}

	/**
	 * Fallback for devices without torch mode: it sets flash ON, then a worker thread waits 200 ms
	 * and switches it OFF on the UI thread. If the first setParameters fails, nothing is
	 * scheduled.
	 */
	private void turnOnFlashTemporarily(Camera.Parameters params) {
		params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		try{
			camera.setParameters(params);
		}catch(Exception e) {
			e.printStackTrace();
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Camera.Parameters params = camera.getParameters();
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(params);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the first camera whose facing matches the saved LaserCameraFacing preference,
	 * defaulting to back. If Camera.open throws, for example because the camera is busy, the next
	 * match is tried, and null is returned when none opens.
	 */
	private Camera openCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		int cameraToOpen = AppPreferences.getPreferences(this).getInt("LaserCameraFacing", Camera.CameraInfo.CAMERA_FACING_BACK);

		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == cameraToOpen) {
				try {
					return Camera.open(i);
				} catch (RuntimeException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Toggles the saved facing: back becomes front only if the device reports a front camera, and
	 * front becomes back. Any other stored value is written back unchanged.
	 */
	public void onCameraSwapToggle(View b) {
		SharedPreferences prefs = AppPreferences.getPreferences(b.getContext());
		int facing = prefs.getInt("LaserCameraFacing", Camera.CameraInfo.CAMERA_FACING_BACK);
		if (facing == Camera.CameraInfo.CAMERA_FACING_BACK && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		// commit writes synchronously, so the openCamera call that follows in the load task reads
		// the new facing.
		AppPreferences.getPreferences(b.getContext())
				.edit().putInt("LaserCameraFacing", facing).commit();

		// A showing loader means a load task may still be running, so the reload is skipped then,
		// and also when there is no preview to replace.
		if ((loaderDialog == null || !loaderDialog.isShowing()) && cameraView != null) {
			releaseCamera();
			loadCamera(true);
		}
	}

	private AlertDialog permissionDialog;

	private void dismissPermissionDialog() {
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}
	}

	/**
	 * Shown only when the user has not set LASER_DO_NOT_SHOW and the camera permission is already
	 * granted, so it never stacks on a permission request.
	 */
	private void showCalibrationInfo() {
		if (!getPrefs().getBoolean("LASER_DO_NOT_SHOW", false) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			new CalibrationToastDialog(LaserActivity.this, getString(R.string.custom_calibration_info, getString(R.string.screen_laser)), "LASER_DO_NOT_SHOW").show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// loadCamera either starts CameraLoadTask or asks for the camera permission; the sensors
		// start independently of the camera result.
		loadCamera(true);
		dismissPermissionDialog();
		laserView.startSensors();
		unitMode = AngleUnit.fromValue(getPrefs().getInt("LASER_UNIT_MODE", 0));
		// The saved menu state is applied first, but a calibrated LaserView below forces the menu
		// visible regardless.
		menuVisible = getPrefs().getBoolean("IS_MENU_VISIBLE", true);
		if(menuVisible) {
			menuBar.startAnimation(translateOutAnimation);
		}
		refreshIcons();
		if(laserView.isCalibrated()) {
			menuVisible = true;
			menuBar.startAnimation(translateOutAnimation);
			showCalibrationInfo();

		}

	}

	public void preventClicks(View view) {
	}

    @SuppressLint("NonConstantResourceId")
    public void OnOptionClicked(View v) {
		// Single click handler shared by the layout's buttons, dispatching on view id; unknown ids
		// do nothing.
		switch (v.getId()) {
		case R.id.mode_button:
			cycleLaserLineMode();
			break;
		case R.id.lock_button:
			// Flips the lock and then redraws the icon from the LaserView's new state rather than
			// from a local flag.
			laserView.setIsLocked(!laserView.isLocked());
			updateLockIcon();
			break;
		case R.id.laser_toggle_unit:
			unitMode = AngleUnit.next(unitMode);
			updateUnitIcon();
			break;
			case R.id.menu_button:
				toggleMenu();
				break;
			case R.id.focusBtn:
				triggerAutoFocus(true);
				break;
			case R.id.flashBtn:
				toggleFlash();
				break;

			case R.id.help_line:
				// The premium flag is passed through so LaserView can choose which support-line
				// modes are reachable.
				laserView.nextSupportLineMode(AppPreferences.isPremium(this));
				updateHelpLineIcon();
				break;
		// Confirms calibration inside the window opened by showCalibrate; removing the pending
		// runnable stops it from flipping the buttons again later.
		case R.id.calibrateButton:
			laserView.calibrate();
			handler.removeCallbacks(calibrateResetRunnable);
			calibrateButton.setVisibility(View.GONE);
			showCalibrateButton.setVisibility(View.VISIBLE);
			showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
			break;
			case R.id.magnifierBtn:
			case R.id.magnifierBtnScale: {
				updateMagnifier();
				break;
			}
			// Opens a 3500 ms window to confirm. If calibrateButton is not tapped in time,
			// calibrateResetRunnable restores the original buttons.
			case R.id.showCalibrate:
				calibrateButton.setVisibility(View.VISIBLE);
				showCalibrateButton.setVisibility(View.GONE);
				showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);
				handler.postDelayed(calibrateResetRunnable, 3500);
				break;
			case R.id.laser_save_button:
				// Builds a record holding the current timestamp and LaserView angle; the
				// screenshot path then carries it through saveMeasurement.
				saveMeasurement(new MeasurementRecord(-1, System.currentTimeMillis(), 1, laserView.getAngle(), -1, "", false, null));
				break;
			case R.id.share_pic_button:
				sharePicture();
				break;
		}

	}

	/**
	 * Detaches and releases the preview and nulls cameraView, which is the signal other paths use
	 * to reload the camera.
	 */
	@Override
	public void releaseCamera() {
		if (cameraView != null) {
			cameraView.release();
			if (cameraContainer != null) {
				cameraContainer.removeView(cameraView);
			}
			cameraView = null;
		}
	}

	/**
	 * Opens the camera on a background thread and builds the preview on the UI thread. The opened
	 * Camera is handed from doInBackground to onPostExecute through the activity's camera field.
	 */
	class CameraLoadTask extends AsyncTask<Void, Void, Void> {

		private boolean showLoader;

		CameraLoadTask(boolean showLoader) {
			this.showLoader = showLoader;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Devices without any camera skip the open, leaving camera unchanged for onPostExecute
			// to check.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
				try {
					camera = openCamera();
				}catch (Exception ex) {
					camera = null;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			if(showLoader) {
				showLoader();
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			boolean success = false;
			if (camera != null) {
				try {
					// The preview receives the camera and this activity as callbacks; it is added
					// to the container looked up here, which releaseCamera later removes it from.
					cameraView = new CameraPreview(LaserActivity.this, camera, LaserActivity.this, 0);
					cameraContainer = findViewById(R.id.cameraPreview);
					cameraContainer.addView(cameraView);
					// Flash state survives a camera reload because flashOn is kept on the activity
					// and reapplied to the new camera.
					if(flashOn) {
						turnFlashOn();
					}
					Camera.Parameters params = camera.getParameters();
					 final List<String> focusModes = params.getSupportedFocusModes();
					 // The focus button is hidden when the camera lists no auto-focus mode, since
					 // triggerAutoFocus relies on autoFocus.
					 if(focusModes==null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					 	focusButton.setVisibility(View.GONE);
					 }
					final List<String> flashModes = params.getSupportedFlashModes();
					// The flash button stays only if torch or plain ON is supported, the two modes
					// turnFlashOn can use.
					if(flashModes==null || (!flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && !flashModes.contains(Camera.Parameters.FLASH_MODE_ON))) {
						flashButton.setVisibility(View.GONE);
					}
					triggerAutoFocus(false);
					showFirstTimeCalibrationInfo();
					success = true;
				} catch (Exception e) {
					success = false;
					// A preview that was never built cannot release the opened camera.
					if (cameraView == null) {
						camera.release();
					}
				}
			}

			// Covers both a missing camera and a failed preview setup.
			if(!success) {
				Toast.makeText(LaserActivity.this, R.string.cameraLoadFail, Toast.LENGTH_LONG).show();
			}
			if(showLoader) {
				dismissLoader();
			}
		}
	}

	/**
	 * A dismiss failure is ignored, and loaderDialog is always nulled, so the next showLoader
	 * builds a fresh dialog and swap checks see no loader.
	 */
	@Override
	protected void dismissLoader() {
		if (loaderDialog != null) {
			if (loaderDialog.isShowing()) {
				try {
					loaderDialog.dismiss();
				} catch (Exception ex) {
					// no op
				}
			}
			loaderDialog = null;
		}
	}
	
	/**
	 * Full-screen transparent dialog that cannot be cancelled, so the screen ignores input until
	 * dismissLoader runs.
	 */
	@Override
	protected void showLoader() {
		loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		if(loaderDialog.getWindow() != null) {
			loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loaderDialog.setCancelable(false);
		loaderDialog.setContentView(R.layout.loader_layout);

		loaderDialog.show();
	}




	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms record the destroy time, open MainActivity with the
		// show_interstitial extra and finish this screen; a single press only arms the timer and
		// shows a hint.
		if(System.currentTimeMillis()-backPressTime<2000) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("activity_destroy_time", System.currentTimeMillis()).commit();
			startActivity(new Intent(this, MainActivity.class).putExtra("show_interstitial", true));
			super.onBackPressed();
		}  else {
			backPressTime = System.currentTimeMillis();
			showToast(getString(R.string.back_press_to_menu), Toast.LENGTH_SHORT);

		}
	}
	private static final int TOAST_TIME = 1000;
	@Override
	protected void showToast(String toast, int length) {
		showToast(toast);
	}

	/**
	 * Custom toast: fades in over TOAST_TIME (1000 ms), stays 2000 ms, then fades out over 1000 ms
	 * and is hidden, about 4 s in all.
	 */
	private void showToast(final String text) {
		if (toastView != null) {
			// Clearing first cancels any fade still running from an earlier toast before the new
			// text is shown.
			toastView.clearAnimation();
			toastShowing = true;
			toastText.setText(text);
			toastView.bringToFront();
			toastView.requestLayout();
			Animation a = new AlphaAnimation(0.0f, 1.0f);
			a.setDuration(TOAST_TIME);
			a.setRepeatCount(0);
			a.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					toastView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// doNothing
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Animation a = new AlphaAnimation(1.0f, 0.0f);
									a.setDuration(TOAST_TIME);
									a.setRepeatCount(0);
									a.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
													// doNothing
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
													// doNothing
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
									toastView.startAnimation(a);
								}
							});
						}
					}, 2000);
				}
			});
			toastView.startAnimation(a);
		}
	}

	private View autofocusImage;
	private ImageView focusButton;
	private ImageView flashButton;
	/**
	 * One shared instance, so the removeCallbacks call in the calibrate case cancels exactly the
	 * runnable posted by showCalibrate.
	 */
	private Runnable calibrateResetRunnable = new CalibrateResetRunnable(this);

	private boolean flashOn = false;
	private Dialog loaderDialog;
	private View toastView;
	private TextView toastText;
	private boolean toastShowing;

	/**
	 * Advances the preview zoom step. At step 0 the plain magnifier icon is shown; otherwise the
	 * scale button shows the step plus one, so step 1 reads "x2".
	 */
	private void updateMagnifier() {
		if(cameraView !=null) {
			int zoom = cameraView.nextZoom();
			if(zoom==0) {
				magnifierButton.setVisibility(View.VISIBLE);
				magnifierScaleButton.setVisibility(View.GONE);
			} else {
				magnifierButton.setVisibility(View.GONE);
				magnifierScaleButton.setVisibility(View.VISIBLE);
				magnifierScaleButton.setText("x"+(zoom+1));
			}
		}
	}

	private void toggleMenu() {
		menuVisible = !menuVisible;
		// Visible plays the slide-into-view animation; hidden plays the slide-off animation.
		menuBar.startAnimation(menuVisible ? translateOutAnimation : translateInAnimation);
	}

	/**
	 * Modes run from 1 up to 5 for premium users or 2 for others and wrap to 1; for example, a
	 * free user at mode 2 goes to 3, which exceeds 2, so it becomes 1.
	 */
	private void cycleLaserLineMode() {
		int nextMode = laserView.getLaserLineMode()+1;
		int maxMode = AppPreferences.isPremium(this) ? 5 : 2;
		if(nextMode>maxMode) {
			nextMode = 1;
		}
		laserView.setLaserLineMode(nextMode);
		updateModeIcon();
	}
	
	@Override
	public int getImageRotation() {
		return 0;
	}
	// Laser level angle text
	private AngleUnit unitMode = AngleUnit.DEGREE_DEC;

    private String degreeUnit = "";
    private String infinityText = "";

    @Override
	public void onImageCaptured(byte[] image) {
		// doNothing
	}


	// Flash on/off
	private void toggleFlash() {
		if(flashOn) {
			turnFlashOff();
		} else {
			turnFlashOn();
		}
	}
	
	/**
	 * The icon and flashOn change first. The OFF mode is written only when torch is in the
	 * supported list, and any camera exception is swallowed.
	 */
	private void turnFlashOff() {
		if(camera == null) return;
		flashButton.setBackgroundResource(R.drawable.flashlight_off);
		flashOn = false;
        try
        {
            Camera.Parameters params = camera.getParameters();
            final List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }

            triggerAutoFocus(false);
        } catch (Exception ex) {
        }
	}
	
	/**
	 * Prefers torch mode for a steady light. If torch is missing or rejected, it falls back to a
	 * 200 ms flash pulse; any other failure logs and shows an error toast.
	 */
	private void turnFlashOn() {
        if(camera == null) return;
		try
		{
			flashButton.setBackgroundResource(R.drawable.flashlight_on);
			flashOn = true;
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes != null)
			{
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
				{
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					try
					{
						camera.setParameters(params);
					} catch (Exception e)
					{
						e.printStackTrace();
						turnOnFlashTemporarily(params);
					}
				} else {
					turnOnFlashTemporarily(params);
				}

				triggerAutoFocus(false);
			}
		} catch(Exception e) {
			Log.e("Protractor", e.getLocalizedMessage());
			Toast.makeText(this, R.string.error_flash, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences prefs = AppPreferences.getPreferences(this);
		// Reapplied on every resume so a change to KeepScreenOn takes effect when the user
		// returns.
		if (prefs.getBoolean("KeepScreenOn", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private final static int REQUEST_CODE_CAM = 2125;
	private final static int REQUEST_CODE_STORAGE = 2126;

	public void onRemoveAds(View view) {
		handlePurchaseRequest();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Camera denial opens a dialog offering the app's system settings page; any previous
		// permission dialog is dismissed first so only one is tracked.
		switch (requestCode) {
			case REQUEST_CODE_CAM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadCamera(true);
				} else {
					dismissPermissionDialog();
					permissionDialog = new AlertDialog.Builder(this).setMessage(R.string.app_requires_camera)
							.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent();
									i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.setData(Uri.fromParts("package", getPackageName(), null));
									startActivity(i);
									dialog.dismiss();
									Log.d("LaserLevel", "Camera request permission");
								}
							}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							}).create();
					permissionDialog.show();
				}
				return;
			}
			// Used by saveMeasurement's permission request. On Android 10 and later it asks only
			// for the camera, and hasStoragePermission is always true there, so a grant goes
			// straight to sharePicture, which retries without a measurement record.
			case REQUEST_CODE_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& hasStoragePermission()) {

					sharePicture();
				} else {
					// A granted camera with no preview yet triggers a camera load even when
					// storage is still missing.
					if(cameraView==null && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
						loadCamera(true);
					}
					dismissPermissionDialog();
					permissionDialog = new AlertDialog.Builder(this).setMessage(R.string.app_requires_external_storage_screenshoy)
							.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent();
									i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									i.setData(Uri.fromParts("package", getPackageName(), null));
									startActivity(i);
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							}).create();
					permissionDialog.show();
				}
				return;
			}
		}
	}

	private void requestCameraPermission() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA},
				REQUEST_CODE_CAM);
	}

	@Override
	public View getScreenshotView() {
		return findViewById(R.id.laser_level_content);
	}

	@Override
	protected AdConfig getBannerAdConfig() {
		return new AdConfig("AM", "BN", getString(R.string.applib_admob_banner_laserlevel), 60000L);
	}

	@Override
	protected int getAdLayoutRes() {
		return R.drawable.banner_land;
	}

	/**
	 * Converts screen width to dp for an inline adaptive banner 60 dp tall, for example 1080 px at
	 * density 2.75 gives 392 dp after truncation.
	 */
	@Override
	protected AdSize getAdSize() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return AdSize.getInlineAdaptiveBannerAdSize((int)(displayMetrics.widthPixels / displayMetrics.density), 60);
	}

	@Override
	protected boolean isAdsSuppressed() {
		return true;
	}

	/**
	 * The advert container height is set from computeAdHeight before the base setup; any failure
	 * here, such as a missing view, is ignored.
	 */
	@Override
	protected void setupAdsForLayout() {
		try {
			if(!AppPreferences.isAdFree(this)) {
				findViewById(R.id.layout_advert).getLayoutParams().height = computeAdHeight();
			}
		} catch(Exception ex){
			//no op
		}
		super.setupAdsForLayout();
	}

	private long backPressTime = 0;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 593 is the request code used by handlePurchaseRequest, so a successful purchase hides
		// the advert area and the remove-ads button at once.
		if (requestCode == 593 && resultCode == RESULT_OK) {
			findViewById(R.id.layout_advert).setVisibility(View.GONE);
			findViewById(R.id.remove_ads_button).setVisibility(View.GONE);
		} else if (requestCode == 1532 && resultCode == RESULT_OK) {
			showToast(getString(R.string.measurement_saved));
		}
	}

	@Override
	protected ConsentDebugOptions getConsentDebugOptions() {
		return ConsentFormFactory.create(this);
	}

	@Override
	protected void handlePurchaseRequest() {
		startActivityForResult(new Intent(this, PremiumActivity.class), 593);
	}


	// Auto focus
	long lastAutoFocusTime = 0;
	/**
	 * Throttled to one request per 1600 ms. The optional animation hides after the same 1600 ms,
	 * so the icon never outlives the throttle window.
	 */
	private void triggerAutoFocus(boolean showIcon) {
		if(camera!=null && System.currentTimeMillis()-lastAutoFocusTime > 1600) {
			lastAutoFocusTime = System.currentTimeMillis();
			try {
				camera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// Cancels through the activity's current camera field, not the callback
						// argument, once the focus attempt finishes.
						LaserActivity.this.camera.cancelAutoFocus();
					}
				});
				if(showIcon) {
					if(autofocusImage.getBackground()==null) {
						autofocusImage.setBackgroundResource(R.drawable.autofocus_anim);
					}
					autofocusImage.setVisibility(View.VISIBLE);
					focusButton.setAlpha(0.3f);
					// The cast holds only because the background is set from the autofocus_anim
					// resource above when it is empty; restarting from frame 0 replays the
					// animation from its start.
					AnimationDrawable background = (AnimationDrawable) autofocusImage.getBackground();
					background.stop();
					background.selectDrawable(0);
					background.start();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							autofocusImage.setVisibility(View.GONE);
							focusButton.setAlpha(1.0f);
						}
					}, 1600);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Formats the angle for the current unit. DEGREE rounds, the decimal modes truncate to one
	 * digit, and percent modes use tan(angle) × 100 and switch to the infinity text beyond ±1000.
	 */
	private String formatAngle(float originAngle) {
		String text = "0";
		switch(unitMode) {
			case DEGREE:
				text = Math.round(originAngle)+degreeUnit;
				break;
			case DEGREE_DEC:
				// The explicit sign covers angles between -1 and 0, where the int cast gives 0.
				// For example, -0.5 becomes "-0", then tenths (int)(-5.0) % 10 = -5, shown as 5,
				// giving "-0.5".
				text = ((originAngle<0 && originAngle>-1) ? "-" : "") + ((int)originAngle);
				// Truncates rather than rounds: 12.37 × 10 = 123.7, cast to 123, % 10 = 3, giving
				// "12.3".
				int tenths = ((int)(originAngle*10.0f))%10;
				text+="."+Math.abs(tenths)+degreeUnit;
				break;
				case PERCENT: {
					// For example, 45° gives tan = 1, so 100%. Any value from -999 to 999 prints
					// as an integer percent, and beyond that the infinity text is used with its
					// sign.
					int val = Math.round((float) Math.tan(Math.toRadians(originAngle)) * 100.0f);
					if(val<1000 && val>-1000)
				text = val+"%";
				else {
						if(val>0) {
							text = infinityText;
						} else {
							text = "-"+infinityText;
						}
					}
					break;
				}
				case PERCENT_DEC: {
					// For example, 5° gives about 8.75: the integer part is 8 and 87.5 % 10 = 7.5,
					// truncated to 7, so "8.7%".
					float percent = (float) Math.tan(Math.toRadians(originAngle)) * 100.0f;
					if(percent > 1000) {
						text = infinityText;
					} else if(percent < -1000) {
						text = "-"+infinityText;
					} else {
						text = ((percent < 0 && percent > -1) ? "-" : "") + ((int) percent);
						percent = percent * 10;
						percent = percent % 10f;
						text += "." + Math.abs((int) percent) + "%";
					}
				break;
			}
		}
		return text;
	}

	private long lastUpdateTime = 0;
	@Override
	public void onAngleChanged(float angle) {
		// Redraws at most once per 150 ms. Angles arriving inside the window are dropped, not
		// queued, so the text shows the first value after each gap.
		if(System.currentTimeMillis()-lastUpdateTime>150) {
			angleText.setText(formatAngle(angle));
			lastUpdateTime = System.currentTimeMillis();
		}
	}
	/**
	 * Syncs every toggle icon with the LaserView and unit state; onStart calls it after restoring
	 * preferences.
	 */
	private void refreshIcons() {
		updateHelpLineIcon();
		updateModeIcon();
		updateLockIcon();
		updateUnitIcon();
	}
	/**
	 * ico_degrees is only a fallback for a unit matching none of the four cases.
	 */
	private void updateUnitIcon() {
		int id = R.drawable.ico_degrees;
		switch(unitMode) {
			case DEGREE:
				id = R.drawable.ico_laser_degrees;
				break;
			case DEGREE_DEC:
				id = R.drawable.ico_laser_degrees_dec;
				break;
			case PERCENT:
				id = R.drawable.ico_laser_percent;
				break;
			case PERCENT_DEC:
				id = R.drawable.ico_laser_percent_dec;
				break;
		}
		laserUnitButton.setImageResource(id);
	}
	/**
	 * lockButton is not assigned in onCreate, so it is looked up lazily on first use.
	 */
	private void updateLockIcon() {
		if(lockButton == null) {
			lockButton = findViewById(R.id.lock_button);
		}
		lockButton.setImageResource(laserView.isLocked() ? R.drawable.lock_img : R.drawable.unlock_img);
	}
	/**
	 * Line modes 1 to 5 each have an icon; any other value leaves the current image unchanged.
	 */
	private void updateModeIcon() {
		if(modeButton == null) {
			modeButton = findViewById(R.id.mode_button);
		}
		switch(laserView.getLaserLineMode()) {
			case 2:
				modeButton.setImageResource(R.drawable.mode_cross);
				break;
			case 1:
				modeButton.setImageResource(R.drawable.mode_line);
				break;
			case 5:
				modeButton.setImageResource(R.drawable.mode_grid);
				break;
			case 3:
				modeButton.setImageResource(R.drawable.mode_cross_plus_line);
				break;
			case 4:
				modeButton.setImageResource(R.drawable.mode_double_cross);
				break;
		}
	}
	/**
	 * Support-line modes 0 to 3 map to icons; other values keep the existing image.
	 */
	private void updateHelpLineIcon() {
		if(helpLineButton == null) {
			helpLineButton = findViewById(R.id.help_line);
		}
		switch(laserView.getSupportLineMode()) {
			case 3:
				helpLineButton.setImageResource(R.drawable.auxiliary_mode_cross);
				break;
			case 2:
				helpLineButton.setImageResource(R.drawable.auxiliary_mode_line);
				break;
			case 0:
				helpLineButton.setImageResource(R.drawable.auxiliary_mode_mesh);
				break;
			case 1:
				helpLineButton.setImageResource(R.drawable.auxiliary_mode_none);
				break;
		}
	}

	/**
	 * The shown flag is committed before the dialog opens, so it appears at most once even if the
	 * app is closed while it is showing.
	 */
	private void showFirstTimeCalibrationInfo() {
		if(!laserView.isCalibrated() && !getPrefs().getBoolean("laser_calibration_shown", false)) {
			getPrefs().edit().putBoolean("laser_calibration_shown", true).commit();
			new FirstTimeCalibrationToastDialog(LaserActivity.this, getString(R.string.first_time_custom_calibration_info, getString(R.string.screen_laser))).show();
		}
	}

	/**
	 * Without the camera permission, this only requests it; onRequestPermissionsResult calls back
	 * in here when the permission is granted.
	 */
	@Override
	public void loadCamera(boolean showLoader) {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			requestCameraPermission();
		} else {
			new CameraLoadTask(showLoader).execute();
		}
	}

	/**
	 * Release and dismissal run before the preferences are written; apply saves asynchronously and
	 * onStart reads the values back.
	 */
	@Override
	protected void onStop()	{
		super.onStop();
		releaseCamera();
		laserView.stopSensors();
		dismissPermissionDialog();
		dismissLoader();
		SharedPreferences.Editor edit = AppPreferences.getPreferences(this).edit();
		edit.putInt("LASER_UNIT_MODE", unitMode.getValue());
		edit.putInt("LASER_LINE_MODE", laserView.getLaserLineMode());
		edit.putBoolean("IS_MENU_VISIBLE", menuVisible);
		edit.apply();
	}

	/**
	 * Always true on Android 10 and later, where the write permission is not checked.
	 */
	private boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	private void sharePicture() {
		saveMeasurement(null);
	}

	/**
	 * Takes the screenshot only with both storage and camera permission. With no preview it loads
	 * the camera first, and with a preview that is not ready yet it does nothing.
	 */
	private void saveMeasurement(MeasurementRecord record) {
		final boolean storagePermission = hasStoragePermission();
		boolean cameraGranted = storagePermission && ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
		if (!storagePermission || !cameraGranted) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CODE_STORAGE);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_CODE_STORAGE);
			}
		} else if (cameraView == null) {
			// This path passes the record through the load and wait tasks so the screenshot still
			// includes it.
			new SaveAfterLoadTask(this, true, record).execute();
		} else if (cameraView.isReady()) {
			SharedPreferences prefs = AppPreferences.getPreferences(this);
			int whichCamera = prefs.getInt("LaserCameraFacing",
					Camera.CameraInfo.CAMERA_FACING_BACK);
			new ScreenshotTask(LaserActivity.this, this, cameraView, whichCamera).execute(record);
		}
	}

	// Waits up to ten seconds for the camera preview, then takes the screenshot.
	class CameraWaitTask extends AsyncTask<MeasurementRecord, Void, Void> {
		/**
		 * Stays null when no record or a null record is passed, and ScreenshotTask then runs
		 * without one.
		 */
		private MeasurementRecord pendingMeasurement = null;
		@Override
		protected Void doInBackground(MeasurementRecord... params) {
			if(params!=null && params.length>0) {
				MeasurementRecord rec = params[0];
				if(rec!=null) {
					pendingMeasurement = rec;
				}
			}
			int count = 0;
			// The post-increment allows checks at count 0 to 9, so there are at most ten
			// one-second sleeps before it gives up.
			while ((cameraView == null || !cameraView.isReady()) && count++ < 10) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoader();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissLoader();
			if (cameraView != null && cameraView.isReady()) {
				// The extra 1000 ms delay after readiness passes before the screenshot is taken.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						SharedPreferences prefs = AppPreferences.getPreferences(LaserActivity.this);
						int whichCamera = prefs.getInt("LaserCameraFacing",
								Camera.CameraInfo.CAMERA_FACING_BACK);
						new ScreenshotTask(LaserActivity.this, LaserActivity.this,
								cameraView, whichCamera).execute(pendingMeasurement);
					}
				}, 1000);
			}
		}
	}

	public void onShowHistory(View view) {
		startActivity(new Intent(this, HistoryActivity.class));
	}
}
