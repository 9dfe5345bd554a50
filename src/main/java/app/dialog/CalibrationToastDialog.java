/*
 * Shows a full-screen translucent toast with a message and a "do not show again" checkbox whose
 * state lives in a boolean preference under the key passed in. The constructor builds the views,
 * draws the checkbox from the stored flag and schedules a fade-out; when the 600 ms fade ends the
 * dialog dismisses itself. Tapping the checkbox flips the stored flag and redraws the icon and
 * tint.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.exatools.laserlevel.R;

import core.AppPreferences;

public class CalibrationToastDialog extends Dialog
    implements View.OnClickListener, Animation.AnimationListener{

    private View contentView;
    private ImageView toggleImage;
    private Animation fadeAnimation;

    /**
     * Preference key for the checkbox flag; it is read at construction and again on each toggle.
     */
    private String prefKey;

    /**
     * Delay before the fade starts; with the 600 ms fade, the toast is gone about 5.6 s after
     * construction.
     */
    private final int durationMs = 5000;
    private Handler handler;

    public CalibrationToastDialog(Context context, String message, String prefKey) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calibration_toast_layout);

        this.prefKey = prefKey;
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(600);
        fadeAnimation.setAnimationListener(this);
        // Keeps the content at zero alpha after the fade, so it does not reappear before dismiss
        // takes effect.
        fadeAnimation.setFillAfter(true);

        contentView = findViewById(R.id.content);
        TextView messageView = findViewById(R.id.toastMessage);
        messageView.setText(message);

        toggleImage = findViewById(R.id.donotshowagain_toggle);

        // A missing key reads as false, so the checkbox starts unchecked.
        boolean isToggled = AppPreferences.getPreferences(getContext()).getBoolean(this.prefKey, false);
        toggleImage.setImageResource(isToggled ?
            R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        toggleImage.setColorFilter(isToggled ?
                ContextCompat.getColor(getContext(), R.color.colorAccent) :
                0xff555555);
        toggleImage.setOnClickListener(this);

        // The timer starts in the constructor, not at show(), so any delay before showing shortens
        // the visible time.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.startAnimation(fadeAnimation);
            }
        }, durationMs);
    }

    private void toggleDoNotShowAgain() {
        // The current value is read back from preferences rather than kept in a field. commit()
        // writes synchronously before the icon is redrawn.
        boolean isToggled = !AppPreferences.getPreferences(getContext()).getBoolean(this.prefKey, false);
        AppPreferences.getPreferences(getContext()).edit().putBoolean(this.prefKey, isToggled).commit();

        toggleImage.setImageResource(isToggled ?
            R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        toggleImage.setColorFilter(isToggled ?
                ContextCompat.getColor(getContext(), R.color.colorAccent) :
                0xff555555);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The fade finishing is the only path in this class that closes the dialog.
        dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        toggleDoNotShowAgain();
    }

}
