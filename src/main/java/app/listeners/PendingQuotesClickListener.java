/*
 * Opens the PendingQuotes screen on tap, using the outer Quotes activity, reached through its
 * loading task, as both the Context and the launcher. No extras are passed.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.PendingQuotes;
import com.norvarix.tmf.Quotes;

public class PendingQuotesClickListener implements View.OnClickListener {

    private final Quotes.LoadQuotesTask holder;

    public PendingQuotesClickListener(Quotes.LoadQuotesTask holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(holder.outer, PendingQuotes.class);
        holder.outer.startActivity(intent);
    }
}
