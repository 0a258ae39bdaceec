package app.listeners;

import com.norvarix.tmf.TicketQuotes;

import app.callback.QuoteCallback;
import app.quote.AddQuoteItemFragment;

/**
 * QuoteCallback bound to a TicketQuotes activity
 */
public final class QuoteClickListener implements QuoteCallback {
    public final TicketQuotes activity;

    /**
     * Holds the activity reference.
     */
    public QuoteClickListener(TicketQuotes activity) {
        this.activity = activity;
    }

    /** Opens the add-line form on the Draft quote, with the ticket's materials (quoteString). */
    @Override
    public void addQuoteItem(String quoteId) {
        new AddQuoteItemFragment(quoteId, activity.quoteString).show(activity.getSupportFragmentManager(), "FullScreenDialogAddQuoteItem");
    }

}
