/*
 * Full-screen confirmation dialog that formats the given message into a "saved" string resource
 * and offers one positive button. Subclasses supply what happens after that button is pressed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.exatools.laserlevel.R;

public abstract class SavedImageDialog extends Dialog implements View.OnClickListener {

    private String message;

    public SavedImageDialog(Context context, String message) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_saved_image);

        TextView title = findViewById(R.id.saved_message);
        title.setText(getContext().getString(R.string.saving_image_done_message, message));

        findViewById(R.id.dialog_positive_button).setOnClickListener(this);

        this.message = message;
    }

    public abstract void onPositiveClicked();

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, so the subclass acts with the dialog
        // already closed.
        dismiss();
        onPositiveClicked();
    }

}
