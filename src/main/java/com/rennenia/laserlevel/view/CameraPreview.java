/*
 * A SurfaceView that owns an opened Camera. Once its surface exists it binds the camera to it and
 * starts the preview; ready tracks whether the preview is running. Surface loss, release and
 * takePicture clear ready. After release the camera cannot be used again, so a new preview needs a
 * new Camera.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tools.ScreenshotTask;

/**
 * Shows the camera's preview, turned by the given rotation. Ready once the preview runs. A preview
 * that cannot start hands the camera back to its screen.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /** Zoom steps x1 to x4. */
    private static final int ZOOM_STEPS = 4;

    private final Camera camera;
    private final ScreenshotTask.CameraCallbacks callbacks;
    private final int rotation;
    private boolean ready;
    private int zoomLevel;

    public CameraPreview(Context context, Camera camera, ScreenshotTask.CameraCallbacks callbacks, int rotation) {
        super(context);
        this.camera = camera;
        this.callbacks = callbacks;
        this.rotation = rotation;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            // rotation goes to setDisplayOrientation as degrees, which accepts 0, 90, 180 or 270.
            camera.setDisplayOrientation(rotation);
            camera.startPreview();
            ready = true;
        } catch (IOException | RuntimeException e) {
            // On any failure ready stays false and the screen is asked to give up the camera.
            callbacks.releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview ends with the surface, so ready must be cleared.
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void release() {
        ready = false;
        // The preview is stopped before release; the camera must not be touched afterwards.
        camera.stopPreview();
        camera.release();
    }

    /** The camera takes a picture; its JPEG goes to the callback. The preview stops. */
    public void takePicture(Camera.PictureCallback jpegCallback) {
        // Cleared because the preview stops while the picture is taken. Nothing here sets it
        // again.
        ready = false;
        camera.takePicture(null, null, jpegCallback);
    }

    /** Steps the zoom up, back to none after the last step; 0 is no zoom. */
    public int nextZoom() {
        Camera.Parameters parameters = camera.getParameters();
        // Without zoom support the level is left unchanged and 0 is returned.
        if (!parameters.isZoomSupported()) {
            return 0;
        }
        // Levels cycle 1, 2, 3, 0.
        zoomLevel = (zoomLevel + 1) % ZOOM_STEPS;
        // Maps the level to a share of getMaxZoom: a max of 30 gives 10, 20 and 30. Integer
        // division rounds down, so a max of 40 gives 13, 26 and 40.
        parameters.setZoom(parameters.getMaxZoom() * zoomLevel / (ZOOM_STEPS - 1));
        camera.setParameters(parameters);
        return zoomLevel;
    }
}
