/*
 * On click, closes the given dialog first and then asks QuoteDialogFragment.deleteQuoteItems to
 * delete the quote items of the stored owner fragment.
 */
package app.quote;

import android.app.Dialog;
import android.view.View;

public class ConfirmClickListener implements View.OnClickListener {

    public final QuoteDialogFragment owner;
    public final Dialog dialog;

    public ConfirmClickListener(QuoteDialogFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        dialog.dismiss();
        QuoteDialogFragment.deleteQuoteItems(owner);
    }
}
