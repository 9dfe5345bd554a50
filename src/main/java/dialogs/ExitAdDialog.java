/*
 * Title-less dialog built from dialog_exit_ad. Its continue button dismisses it and then calls
 * onExitConfirmed, a hook that does nothing unless overridden.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.exatools.laserlevel.R;

/**
 * A message in place of an ad, with a continue button.
 */
public class ExitAdDialog extends Dialog {
    public ExitAdDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_ad);
        findViewById(R.id.exit_continue).setOnClickListener(v -> onContinueClicked());
    }

    public void onContinueClicked() {
        // Dismisses first, so an override runs with the dialog already closed.
        dismiss();
        onExitConfirmed();
    }

    public void onExitConfirmed() {
    }
}
