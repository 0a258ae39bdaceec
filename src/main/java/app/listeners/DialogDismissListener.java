/*
 * Dismisses the dialog it was built with whenever the bound view is tapped, and changes nothing
 * else on the screen.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.Addresses;

public class DialogDismissListener implements View.OnClickListener {

    private final Dialog dialog;

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }

    public DialogDismissListener(Addresses addresses, Dialog dialog) {
        this.dialog = dialog;
    }
}
