/*
 * Opens the invoice detail screen for one adapter row. On click it builds an InvoiceDetailDialog,
 * puts the row's "ID" in its argument Bundle, and shows it through a transaction on the activity's
 * support fragment manager under the tag "FullScreenDialogInvoice".
 */
package app.list;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import app.quote.InvoiceDetailDialog;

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
        // The cast requires the adapter's context to be an androidx.appcompat.app.AppCompatActivity activity; any other context
        // throws ClassCastException.
        androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) adapter.context).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("ID", adapter.invoices.get(position).get("ID"));
        // The arguments are attached before show, so the dialog already holds the ID when it is
        // created.
        fullScreenDialog.setArguments(bundle);
        ProgressBar progressBar = InvoiceDetailDialog.progressBar;
        fullScreenDialog.show(ft, "FullScreenDialogInvoice");
    }
}
