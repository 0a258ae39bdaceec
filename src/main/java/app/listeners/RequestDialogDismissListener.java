/*
 * Dismisses the dialog given at construction when the bound view is tapped, and does nothing else
 * on the RequestDetails screen.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.RequestDetails;

public class RequestDialogDismissListener implements View.OnClickListener {

    private final Dialog dialog;

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }

    public RequestDialogDismissListener(RequestDetails requestDetails, Dialog dialog) {
        this.dialog = dialog;
    }
}
