package app.ui.handlers;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.activity.MainActivity;

/**
 * The "no" button of the unfinished-trip dialog: it only closes the dialog, so the trip stays
 * stored and the dialog comes back the next time the main screen is created.
 */
public class CancelDialogListener implements View.OnClickListener {

    public final MainActivity activity;
    public final Dialog dialog;

    public CancelDialogListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissing is the whole action: no preference is changed and no screen opens, so this
        // choice can be made again on each return.
        dialog.dismiss();
    }
}
