/*
 * Runs in three steps that share the picture, screen and dialog fields. onPreExecute, on the UI
 * thread, draws the screen's view into a bitmap, shows the dialog and asks the preview for a
 * picture. doInBackground waits for that picture on a latch, combines it with the screen bitmap,
 * writes the JPEG and stores the optional measurement. onPostExecute reopens the camera when a
 * picture was taken and shows the result.
 */
package tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.dialog.ScreenshotDialog;
import com.rennenia.laserlevel.history.db.HistoryDB;
import com.rennenia.laserlevel.view.CameraPreview;
import dao.MeasurementDao;
import model.MeasurementRecord;

/**
 * Makes a screenshot of a camera screen: the camera's picture with the screen's content drawn over
 * it, written as a JPEG the FileProvider shares (cache/screenshots). A given measurement is stored
 * with the picture in the scratch row, where the edit screen loads it. Progress and result show in
 * a ScreenshotDialog.
 */
public class ScreenshotTask extends AsyncTask<MeasurementRecord, Integer, ScreenshotTask.Result> {

    /** What a camera screen gives the task. */
    public interface CameraCallbacks {
        void releaseCamera();

        void loadCamera(boolean showLoader);

        View getScreenshotView();

        /** Rotation, in degrees, that turns the back camera's picture upright on this screen. */
        int getImageRotation();

        /**
         * Receives the same bytes the picture callback delivered, before the latch is released.
         */
        void onImageCaptured(byte[] image);
    }

    public static class Result {
        public boolean success;
        public Bitmap bitmap;
        public File file;
        public MeasurementRecord measurement;
    }

    /**
     * Upper bound for waiting on the picture; after it the task goes on without one.
     */
    private static final long PICTURE_TIMEOUT_SECONDS = 5;

    private final Activity activity;
    private final CameraCallbacks callbacks;
    private final CameraPreview preview;
    private final int cameraFacing;
    /**
     * Released once, either by the picture callback or immediately when no preview can take a
     * picture.
     */
    private final CountDownLatch pictureTaken = new CountDownLatch(1);
    private byte[] picture;
    private Bitmap screen;
    private ScreenshotDialog dialog;

    public ScreenshotTask(Activity activity, CameraCallbacks callbacks, CameraPreview preview, int cameraFacing) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.preview = preview;
        this.cameraFacing = cameraFacing;
    }

    @Override
    protected void onPreExecute() {
        View view = callbacks.getScreenshotView();
        // A view that has not been laid out has zero size, and createBitmap rejects zero, so at
        // least one pixel is used in each direction.
        screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        dialog = new ScreenshotDialog(activity) {
            @Override
            public void onCancelClicked() {
                dismiss();
            }
        };
        dialog.show();
        if (preview != null && preview.isReady()) {
            preview.takePicture((data, camera) -> {
                picture = data;
                callbacks.onImageCaptured(data);
                pictureTaken.countDown();
            });
        } else {
            // Without a ready preview the latch is released here, so doInBackground does not sit
            // out the full timeout.
            pictureTaken.countDown();
        }
    }

    @Override
    protected Result doInBackground(MeasurementRecord... measurements) {
        Result result = new Result();
        try {
            // The result of await is ignored: if no picture came, picture stays null and compose
            // uses only the screen.
            pictureTaken.await(PICTURE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            publishProgress(30);
            Bitmap image = compose();
            publishProgress(60);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The same quality-90 bytes go both to the shared file and, below, to the database.
            image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            File directory = new File(activity.getCacheDir(), "screenshots");
            directory.mkdirs();
            File file = new File(directory, "screenshot.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                jpeg.writeTo(out);
            }
            publishProgress(90);
            MeasurementRecord measurement = measurements.length > 0 ? measurements[0] : null;
            if (measurement != null) {
                // The scratch row gets the reading's values with hasPicture set to true and the
                // new JPEG in place of any picture the record held.
                HistoryDB.getInstance(activity).getMeasurementDao().insertMeasurement(MeasurementDao.SCRATCH_ID, measurement.dateMillis,
                        measurement.type, measurement.xValue, measurement.yValue, measurement.note, true, jpeg.toByteArray());
                result.measurement = measurement;
            }
            result.bitmap = image;
            result.file = file;
            result.success = true;
        } catch (IOException | InterruptedException e) {
            result.success = false;
        }
        return result;
    }

    /** The camera picture, turned upright and scaled to the screen, under the screen's content. */
    private Bitmap compose() {
        Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Bitmap photo = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        if (photo != null) {
            Matrix matrix = new Matrix();
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front camera's picture is turned the other way and then mirrored; for
                // example, a rotation of 90 becomes 270, and 0 stays 0 because of the modulo.
                matrix.postRotate((360 - callbacks.getImageRotation()) % 360);
                matrix.postScale(-1, 1);
            } else {
                matrix.postRotate(callbacks.getImageRotation());
            }
            Bitmap upright = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            // createScaledBitmap stretches the photo to the screen's exact size, so its aspect
            // ratio is not kept.
            canvas.drawBitmap(Bitmap.createScaledBitmap(upright, image.getWidth(), image.getHeight(), true), 0, 0, null);
        }
        // The screen is drawn last, so its opaque parts cover the photo and only its transparent
        // areas show it.
        canvas.drawBitmap(screen, 0, 0, null);
        return image;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (picture != null) {
            // Taking a picture stops the preview: the screen opens its camera again.
            callbacks.releaseCamera();
            callbacks.loadCamera(false);
        }
        dialog.showResult(result);
    }
}
