/*
 * Delayed task that swaps the calibrate button back for the show-calibrate button;
 * ClinometerActivity posts it after onShowCalibrate.
 */
package com.rennenia.laserlevel.activity;

import android.view.View;

class HideCalibrateRunnable implements Runnable {

    final ClinometerActivity activity;

    HideCalibrateRunnable(ClinometerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.calibrateButton.setVisibility(View.GONE);
        activity.showCalibrateButton.setVisibility(View.VISIBLE);
    }

}
