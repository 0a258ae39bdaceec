package app.ticket;

import android.content.Intent;
import android.view.View;

/**
 * The help page's e-mail button: opens a mail app addressed to the company e-mail that the help
 * request returned. If no app handles the intent, the tap does nothing.
 */
public final class PaymentQuoteDialog implements View.OnClickListener {
    public final HelpFragment host;

    public PaymentQuoteDialog(HelpFragment host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL takes an array of addresses, here only the company e-mail. The subject
            // and body start empty.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{host.companyEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            host.startActivity(emailIntent);
        } catch (Exception e) {
        }
    }
}
