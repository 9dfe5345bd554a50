/*
 * An alert-dialog builder with a message, an OK button that calls the given listener and a cancel
 * button that only closes. The caller still has to create and show the dialog from this builder.
 */
package app.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.exatools.laserlevel.R;

import app.callback.ConfirmListener;

/**
 * Asks before the calibration of every screen is reset; only the confirm button tells the listener.
 */
public class CalibrationResetDialog extends AlertDialog.Builder {
    public CalibrationResetDialog(Context context, ConfirmListener listener) {
        super(context);
        setMessage(R.string.calibration_reset_message);
        setPositiveButton(R.string.ok, (dialog, which) -> listener.onConfirm());
        setNegativeButton(R.string.dialog_cancel, null);
    }
}
