/*
 * Hides the confirm-calibrate control and shows the button that reveals it again; LaserActivity
 * posts it with a delay to cancel an unanswered calibration prompt.
 */
package com.rennenia.laserlevel.activity;

import android.view.View;

class CalibrateResetRunnable implements Runnable {
    final LaserActivity activity;

    CalibrateResetRunnable(LaserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.calibrateButton.setVisibility(View.GONE);
        activity.showCalibrateButton.setVisibility(View.VISIBLE);
    }

}
