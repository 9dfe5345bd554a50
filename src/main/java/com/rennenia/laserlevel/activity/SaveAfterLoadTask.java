/*
 * Loads the camera like CameraLoadTask; if a preview results, runs CameraWaitTask with the
 * measurement. The qualified activity.super call supplies the inner superclass's enclosing
 * instance.
 */
package com.rennenia.laserlevel.activity;

import model.MeasurementRecord;

class SaveAfterLoadTask extends LaserActivity.CameraLoadTask {
    final LaserActivity activity;
    final MeasurementRecord measurement;

    SaveAfterLoadTask(LaserActivity activity, boolean showLoader, MeasurementRecord measurement) {
        activity.super(showLoader);
        this.activity = activity;
        this.measurement = measurement;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(activity.cameraView !=null) {
            activity.new CameraWaitTask().execute(measurement);
        }
    }

}
