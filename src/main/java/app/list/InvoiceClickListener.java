package app.list;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import app.quote.InvoiceDetailDialog;

/**
 * Opens the invoice detail dialog for one row, passing its "ID" in the arguments.
 */
public class InvoiceClickListener implements View.OnClickListener {
    public final InvoiceAdapter adapter;
    public final int position;

    public InvoiceClickListener(InvoiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        InvoiceDetailDialog fullScreenDialog = new InvoiceDetailDialog();
        // The cast requires the adapter's context to be an i.b.c.i_2 activity; any other context
        // throws ClassCastException.
        i.l.b.z_2 fm = ((i.b.c.i_2) adapter.context).getSupportFragmentManager();
        i.l.b.a ft = new i.l.b.a(fm);
        Bundle bundle = new Bundle();
        bundle.putString("ID", adapter.invoices.get(position).get("ID"));
        // Arguments must be set before show so the dialog can read "ID" when it is created.
        fullScreenDialog.setArguments(bundle);
        ProgressBar progressBar = InvoiceDetailDialog.progressBar;
        fullScreenDialog.show(ft, "FullScreenDialogInvoice");
    }
}
