/*
 * Handles a tap on a RequestAdapter row by opening a detail view for the row's ID, chosen by the
 * adapter's requestType. "REQUESTS" starts RequestDetails with the ID as the "requestID" extra.
 * "QUOTES" shows a QuoteDialogFragment and "INVOICES" an InvoiceDetailDialog, each given the ID
 * under "ID" in its arguments. Any other type does nothing. The dialog paths cast the adapter's
 * context to AppCompatActivity to reach its fragment manager, so the context must be one.
 */
package app.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.RequestDetails;

import app.quote.InvoiceDetailDialog;
import app.quote.QuoteDialogFragment;

public class RequestClickListener implements View.OnClickListener {
    public final RequestAdapter holder;
    public final int position;

    public RequestClickListener(RequestAdapter holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // equals is called on the field, so a null requestType passed to the adapter's constructor
        // throws here.
        if (this.holder.requestType.equals("REQUESTS")) {
            Intent intent = new Intent(this.holder.context, RequestDetails.class);
            intent.putExtra("requestID", this.holder.items.get(this.position).get("ID"));
            this.holder.context.startActivity(intent);
        } else if (this.holder.requestType.equals("QUOTES")) {
            QuoteDialogFragment myDialogFragment = new QuoteDialogFragment();
            androidx.fragment.app.FragmentManager manager = ((androidx.appcompat.app.AppCompatActivity) this.holder.context).getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            Bundle args = new Bundle();
            args.putString("ID", this.holder.items.get(this.position).get("ID"));
            myDialogFragment.setArguments(args);
            // show commits the given transaction itself, adding the dialog under this tag.
            myDialogFragment.show(transaction, "FullScreenDialogNationality");
        } else if (this.holder.requestType.equals("INVOICES")) {
            InvoiceDetailDialog myDialogFragment2 = new InvoiceDetailDialog();
            androidx.fragment.app.FragmentManager manager2 = ((androidx.appcompat.app.AppCompatActivity) this.holder.context).getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction2 = manager2.beginTransaction();
            Bundle args2 = new Bundle();
            args2.putString("ID", this.holder.items.get(this.position).get("ID"));
            myDialogFragment2.setArguments(args2);
            myDialogFragment2.show(transaction2, "FullScreenDialogInvoice");
        }
    }

}
