/*
 * Opens the PendingInvoices screen on tap, with the outer InvoicesNew activity, reached through
 * its loading task, as the Context and launcher. The intent carries no extras.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.InvoicesNew;
import com.norvarix.tmf.PendingInvoices;

public class PendingInvoicesNavListener implements View.OnClickListener {

    private final InvoicesNew.InvoicesLoadTask holder;

    public PendingInvoicesNavListener(InvoicesNew.InvoicesLoadTask holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(holder.outer, PendingInvoices.class);
        holder.outer.startActivity(intent);
    }
}
