/*
 * Drives a screenshot dialog that starts with a progress bar; the caller feeds setProgress values
 * and then showResult with the screenshot task's result. showResult switches to either a preview
 * with save and share buttons (plus save-to-history for premium users when a measurement exists)
 * or a failure message. Each click handler re-checks the stored result and falls back to the
 * failed state instead of acting on a missing or unsuccessful one. Cancel is delegated to the
 * subclass; any click that passes its checks ends by dismissing the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import tools.ScreenshotTask;

import com.rennenia.laserlevel.activity.SaveImageActivity;
import com.rennenia.laserlevel.activity.SaveMeasurementActivity;
import com.exatools.laserlevel.R;

import core.AppPreferences;

public abstract class ScreenshotDialog extends Dialog implements View.OnClickListener {

    private ProgressBar progressBar;
    private ImageView screenshotImage;

    private TextView titleText;
    private TextView messageText;

    private View buttonSpacing;
    private TextView cancelButton;
    private TextView saveButton;
    private TextView shareButton;
    private TextView saveToHistoryButton;

    /**
     * Null until showResult is called; a button tapped before then sees null and shows the failed
     * state.
     */
    private ScreenshotTask.Result result = null;
    /**
     * Kept because startActivityForResult needs an Activity, so the result of save-to-history is
     * delivered to this activity.
     */
    private Activity ownerActivity = null;

    public ScreenshotDialog(Activity context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        ownerActivity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_screenshot);
        bindViews();
    }

    /**
     * Besides setting the failure texts, hides the save and share buttons and their spacing,
     * leaving only cancel relabelled as OK.
     */
    private void showFailedState() {
        buttonSpacing.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        screenshotImage.setVisibility(View.GONE);
        titleText.setText(getContext().getString(R.string.screenshot_failed_title));
        messageText.setText(getContext().getString(R.string.screenshot_failed_to_save));
        messageText.setVisibility(View.VISIBLE);
        cancelButton.setText(getContext().getString(R.string.ok));
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progressbar);
        // Progress values are on a 0 to 100 scale.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        screenshotImage = findViewById(R.id.screenshot_image);

        titleText = findViewById(R.id.dialog_title);
        messageText = findViewById(R.id.dialog_message);

        buttonSpacing = findViewById(R.id.buttonSpacing);
        cancelButton = findViewById(R.id.dialog_cancel);
        saveButton = findViewById(R.id.dialog_save);
        shareButton = findViewById(R.id.dialog_share);
        saveToHistoryButton = findViewById(R.id.dialog_save_to_history);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveToHistoryButton.setOnClickListener(this);
    }

    public abstract void onCancelClicked();

    public void setProgress(int i) {
        progressBar.setProgress(i);
    }

    /**
     * A null result is handled like an unsuccessful one; the progress bar is hidden in both cases.
     */
    public void showResult(ScreenshotTask.Result result) {
        this.result = result;

        progressBar.setVisibility(View.GONE);
        if (result != null && result.success) {
            screenshotImage.setImageBitmap(result.bitmap);
            screenshotImage.setVisibility(View.VISIBLE);
            titleText.setText(getContext().getString(R.string.screenshot_created_title));
            messageText.setText(getContext().getString(R.string.screenshot_created_message));
            buttonSpacing.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            // Save-to-history is shown only when the user is premium and the result carries a
            // measurement; otherwise the button keeps the visibility set by the layout.
            if (AppPreferences.isPremium(getContext())) {
                if (result.measurement != null) {
                    messageText.setText(R.string.screenshot_created_message_premium);
                    saveToHistoryButton.setVisibility(View.VISIBLE);
                }
            }
            messageText.setVisibility(View.VISIBLE);
        } else {
            screenshotImage.setVisibility(View.GONE);
            titleText.setText(getContext().getString(R.string.screenshot_failed_title));
            messageText.setText(getContext().getString(R.string.screenshot_failed_message));
            messageText.setVisibility(View.VISIBLE);
            cancelButton.setText(getContext().getString(R.string.ok));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                onCancelClicked();
                break;
            case R.id.dialog_save:
                if (result == null || !result.success) {
                    showFailedState();
                    return;
                }
                Intent saveImageIntent = new Intent(getContext(), SaveImageActivity.class)
                    .putExtra("BitmapPath", result.file.getAbsolutePath());
                // The bitmap goes through a static field, while only the file path travels in the
                // intent under "BitmapPath".
                SaveImageActivity.pendingBitmap = result.bitmap;
                getContext().startActivity(saveImageIntent);
                break;
            case R.id.dialog_save_to_history:
                // Also requires a measurement and a live owner activity, since the measurement
                // screen is started from that activity.
                if (result == null || !result.success || result.measurement == null || ownerActivity == null || ownerActivity.isFinishing()) {
                    showFailedState();
                    return;
                }

                // The owner activity receives this fixed request code back in onActivityResult.
                ownerActivity.startActivityForResult(SaveMeasurementActivity.createIntent(getContext()),
                        1532);
                break;
            case R.id.dialog_share:
                if (result == null || !result.success) {
                    showFailedState();
                    return;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The FileProvider authority is the package name plus ".provider", and it must
                // match the provider declared for the app.
                final Uri contentUri = FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getPackageName() + ".provider", result.file);

                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getContext().getString(R.string.share_photo_message,
                        getContext().getString(R.string.applib_google_play_link),
                        getContext().getString(R.string.applib_appstore_link)));
                // Lets the receiving app read the content URI without file access of its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Set before the chooser starts, so the in-app save option finds the bitmap
                // whichever target the user picks.
                SaveImageActivity.pendingBitmap = result.bitmap;
                Intent saveImageOption = new Intent(getContext(), SaveImageActivity.class)
                    .putExtra("BitmapPath", result.file.getAbsolutePath());

                Intent shareChooser = new Intent(Intent.ACTION_CHOOSER);
                shareChooser.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.share_image_activity_name));
                shareChooser.putExtra(Intent.EXTRA_INTENT, shareIntent);

                // Adds the in-app save screen as an extra entry in the chooser, next to the share
                // targets.
                Parcelable[] initialIntents = { saveImageOption };
                shareChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

                getContext().startActivity(shareChooser);

                break;
            default:
                // Unknown views return without dismissing.
                return;
        }

        dismiss();
    }
}
