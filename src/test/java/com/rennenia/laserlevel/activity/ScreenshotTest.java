/*
 * Robolectric tests of the screenshot paths. Taking a picture from the clinometer or laser screen
 * opens a ScreenshotDialog, whose save or share buttons lead to SaveMeasurementActivity or a share
 * chooser. SaveImageActivity writes a bitmap to a document the user picks. The tool screens get an
 * accelerometer and camera in setUp and a preview through showPreview before any capture.
 * SaveImageActivity takes its image from the static pendingBitmap, which the share path sets and
 * the save tests set directly.
 */
package com.rennenia.laserlevel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.TextView;

import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.dialog.ScreenshotDialog;

/**
 * The NATIVE graphics mode below makes bitmaps hold and compress real pixels, which the JPEG byte
 * check needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    @Before
    public void setUp() {
        TestSupport.addAccelerometer();
        TestSupport.enableCamera();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        // pendingBitmap is static and would otherwise carry one test's image into the next.
        SaveImageActivity.pendingBitmap = null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void screenshotWithMeasurementReachesTheEditScreenWithItsPicture() {
        // Premium is bought first because the save-to-history button is expected here, while the
        // non-premium share test expects it hidden.
        TestSupport.buyPremium();
        ClinometerActivity clino = Robolectric.buildActivity(ClinometerActivity.class, new Intent()).setup().get();
        // The camera is switched on and a preview supplied before saving, so the capture has a
        // picture to go with the measurement.
        clino.findViewById(R.id.camera_toggle).performClick();
        TestSupport.showPreview(clino);
        clino.findViewById(R.id.clino_save_button).performClick();
        // The dialog may appear before its buttons do, so the wait requires both the dialog type
        // and a visible save button.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ScreenshotDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_save_to_history).isShown());
        ScreenshotDialog dialog = (ScreenshotDialog) ShadowDialog.getLatestDialog();
        assertEquals(clino.getString(R.string.screenshot_created_title), text(dialog, R.id.dialog_title));

        dialog.findViewById(R.id.dialog_save_to_history).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(clino).getNextStartedActivityForResult();
        // The editor is opened for a result with this request code, and its intent is then used to
        // build SaveMeasurementActivity directly.
        assertEquals(1532, edit.requestCode);
        SaveMeasurementActivity editor = Robolectric.buildActivity(SaveMeasurementActivity.class, edit.intent).setup().get();
        // The preview shows only after setup, hence the wait before clicking zoom.
        TestSupport.waitFor(() -> editor.findViewById(R.id.imagePreview).isShown());
        editor.findViewById(R.id.zoomPreviewButton).performClick();
        assertTrue(editor.findViewById(R.id.fullscreenPreview).isShown());
    }

    @Test
    public void shareOffersTheImageAndTheSaveScreen() {
        LaserActivity laser = Robolectric.buildActivity(LaserActivity.class, new Intent()).setup().get();
        TestSupport.showPreview(laser);
        laser.findViewById(R.id.share_pic_button).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ScreenshotDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share).isShown());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(!dialog.findViewById(R.id.dialog_save_to_history).isShown());
        shadowOf(laser).clearNextStartedActivities();
        dialog.findViewById(R.id.dialog_share).performClick();
        // The chooser is started through the application rather than the activity, so it is read
        // from the application's shadow.
        Intent chooser = shadowOf(laser.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is passed as a content URI under the app's provider authority rather
        // than as a file path.
        assertEquals("com.exatools.laserlevel.provider", image.getAuthority());
        Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The save screen must be the first extra chooser entry, and the share click must have
        // left the bitmap in pendingBitmap for it.
        assertEquals(SaveImageActivity.class.getName(), ((Intent) first[0]).getComponent().getClassName());
        assertNotNull(SaveImageActivity.pendingBitmap);
    }

    @Test
    public void saveImageWritesTheJpegToTheChosenDocument() throws Exception {
        // A 20 × 10 solid red bitmap is enough to produce a non-empty JPEG.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        SaveImageActivity.pendingBitmap = bitmap;
        SaveImageActivity activity = Robolectric.buildActivity(SaveImageActivity.class, new Intent()).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The suggested name must be four digits then five two-digit groups, all joined by hyphens
        // and ending in .jpg.
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));

        File document = File.createTempFile("measure", ".jpg");
        // Returns the picker result as if the user chose the temp file, whose file URI becomes the
        // output document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.saving_image_done_message, document.getName()),
                text(ShadowDialog.getLatestDialog(), R.id.saved_message));
        byte[] jpeg = Files.readAllBytes(document.toPath());
        // A JPEG stream starts with the bytes FF D8, so the file must hold JPEG data rather than
        // be empty or in another format.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    public void cancelledPickerShowsTheFailure() {
        SaveImageActivity.pendingBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        SaveImageActivity activity = Robolectric.buildActivity(SaveImageActivity.class, new Intent()).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker comes back with no data intent, which must lead to the failure dialog
        // instead of a write.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.screenshot_failed_title), text(dialog, R.id.dialog_title));
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
