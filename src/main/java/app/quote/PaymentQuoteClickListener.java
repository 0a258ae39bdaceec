package app.quote;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.activity.PaymentQuoteActivity;

/**
 * Click handler for the quote dialog's pay action; approves directly or opens the payment screen,
 * then resets the owner's selection.
 */
public class PaymentQuoteClickListener implements View.OnClickListener {

    public final QuoteDialogFragment owner;
    public final Dialog dialog;

    public PaymentQuoteClickListener(QuoteDialogFragment owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Any value of showPay other than exactly "false" takes the payment path; a null showPay
        // throws here.
        if (owner.showPay.equals("false")) {
            QuoteDialogFragment.approveQuote(owner);
        } else {
            Intent intent = new Intent(owner.getActivity(), PaymentQuoteActivity.class);
            intent.putExtra("DateTime", owner.placeholderText);
            intent.putExtra("periodid", String.valueOf(owner.selectedIndex));
            intent.putExtra("periodname", owner.selectedItem);
            intent.putExtra("quoteid", owner.quoteId);
            intent.putExtra("netAmount", owner.netAmountText);
            intent.putExtra("vats", owner.vatText);
            intent.putExtra("totals", owner.totalText);
            intent.putExtra("ticketID", owner.ticketId);

            owner.startActivity(intent);
            // Closes the quote fragment itself, separate from the inner dialog dismissed above.
            owner.dismiss();
        }
        // The three resets come after the approval or the extras have used the chosen date and
        // period.
        owner.placeholderText = "";
        owner.selectedIndex = -1;
        owner.selectedItem = "";
    }
}
