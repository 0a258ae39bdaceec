/*
 * Closes the dialog it was given when clicked; the owner fragment passed to the constructor is not
 * kept.
 */
package app.quote;

import android.app.Dialog;
import android.view.View;

public class CloseClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public CloseClickListener(QuoteDialogFragment owner, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
