package app.ui.dialog.handlers;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.activity.LocationAddNewActivity;

/**
 * Only closes the given dialog; the activity argument is not kept.
 */
public class DismissDialogListener implements View.OnClickListener {
    public final Dialog dialog;

    /**
     * The activity argument is neither stored nor read.
     */
    public DismissDialogListener(LocationAddNewActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissing is the whole action, whichever button this is attached to.
        dialog.dismiss();
    }
}
