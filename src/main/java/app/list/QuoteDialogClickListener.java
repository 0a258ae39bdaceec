/*
 * Opens a QuoteDialogFragment for a TicketAdapter row on tap, passing the row's "QuoteID" as the
 * "ID" argument.
 */
package app.list;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.quote.QuoteDialogFragment;

public class QuoteDialogClickListener implements View.OnClickListener {
    public final TicketAdapter adapter;
    public final int position;

    public QuoteDialogClickListener(final TicketAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        QuoteDialogFragment frag = new QuoteDialogFragment();
        Bundle args = new Bundle();
        args.putString("ID", adapter.tickets.get(position).get("QuoteID"));
        frag.setArguments(args);
        // The adapter's context must be an AppCompatActivity for this cast to reach the support
        // fragment manager.
        frag.show(((AppCompatActivity) adapter.context).getSupportFragmentManager().beginTransaction(), "FullScreenDialogNationality");
    }
}
