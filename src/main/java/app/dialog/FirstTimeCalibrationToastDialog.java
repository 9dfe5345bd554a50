/*
 * Shows a full-screen translucent toast with a message and no controls. The constructor sets the
 * text and posts a fade-out 5000 ms later; the fade takes 600 ms and, through the animation
 * listener, dismisses the dialog when it ends.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.exatools.laserlevel.R;

public class FirstTimeCalibrationToastDialog extends Dialog
    implements Animation.AnimationListener{

    private View contentView;
    private Animation fadeAnimation;

    private final int durationMs = 5000;
    private Handler handler;

    public FirstTimeCalibrationToastDialog(Context context, String message) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_time_calibration_toast_layout);

        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(600);
        fadeAnimation.setAnimationListener(this);
        // Holds the faded state until dismiss so the content does not flash back.
        fadeAnimation.setFillAfter(true);

        contentView = findViewById(R.id.content);
        TextView messageView = findViewById(R.id.toastMessage);
        messageView.setText(message);

        handler = new Handler();
        // Posted at construction time, so the countdown runs even before show() is called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.startAnimation(fadeAnimation);
            }
        }, durationMs);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The only path in this class that closes the dialog.
        dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
