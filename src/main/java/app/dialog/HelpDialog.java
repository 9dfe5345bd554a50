/*
 * A title-less dialog whose check box reads and writes the DONT_SHOWP_AGAIN preference directly,
 * so each tick is saved at once; the close button only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.CheckBox;

import com.exatools.laserlevel.R;

import core.AppPreferences;

/**
 * How to use the levels, with a "do not show again" box for the start-up help (DONT_SHOWP_AGAIN).
 */
public class HelpDialog extends Dialog {
    public HelpDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_help);
        CheckBox dontShowAgain = findViewById(R.id.help_dont_show_again);
        // Starts unticked when the key was never stored.
        dontShowAgain.setChecked(AppPreferences.getPreferences(context).getBoolean("DONT_SHOWP_AGAIN", false));
        dontShowAgain.setOnCheckedChangeListener((box, checked) ->
                AppPreferences.getPreferences(context).edit().putBoolean("DONT_SHOWP_AGAIN", checked).apply());
        findViewById(R.id.help_close).setOnClickListener(v -> dismiss());
    }
}
