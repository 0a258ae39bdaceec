package app.list;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the delete confirmation of an address row; the address is kept. The adapter argument is
 * not kept.
 */
public class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissClickListener(AddressAdapter2 adapter, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only closes the dialog; no request is sent and the list stays as it is.
        dialog.dismiss();
    }
}
