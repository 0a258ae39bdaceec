/*
 * Opens the PendingInvoices screen on tap, using the outer InvoicesNew activity, reached through
 * its loading task, as both the Context and the launcher. No extras are passed.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.InvoicesNew;
import com.norvarix.tmf.PendingInvoices;

public class PendingInvoicesClickListener implements View.OnClickListener {

    private final InvoicesNew.InvoicesLoadTask holder;

    public PendingInvoicesClickListener(InvoicesNew.InvoicesLoadTask holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(holder.outer, PendingInvoices.class);
        holder.outer.startActivity(intent);
    }
}
