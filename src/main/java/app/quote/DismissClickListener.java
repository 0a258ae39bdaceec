/*
 * Dismisses the stored dialog on each click; the owner fragment argument is accepted but not
 * stored anywhere.
 */
package app.quote;

import android.app.Dialog;
import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissClickListener(QuoteDialogFragment owner, Dialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        dialog.dismiss();

    }
}
