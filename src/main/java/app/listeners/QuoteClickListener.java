package app.listeners;

import com.norvarix.tmf.TicketQuotes;

import app.callback.QuoteCallback;

/**
 * QuoteCallback bound to a TicketQuotes activity
 */
public final class QuoteClickListener implements QuoteCallback {
    public final TicketQuotes activity;

    /**
     * Holds the activity reference and declares no methods of its own.
     */
    public QuoteClickListener(TicketQuotes activity) {
        this.activity = activity;
    }

}
