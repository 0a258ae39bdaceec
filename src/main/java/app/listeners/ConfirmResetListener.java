/*
 * Only closes the dialog it was built with when clicked, leaving the address and the screen's
 * other state unchanged.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.AddressDetails;

/**
 * Listener that dismisses the dialog
 */
public class ConfirmResetListener implements View.OnClickListener {
    public final Dialog dialog;

    public ConfirmResetListener(AddressDetails details, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
