package app.callback;

/**
 * Marks the screen that lists a ticket's quotes (TicketQuotesFragment), which is also the owner
 * QuoteAdapter2 takes.
 */
public interface QuotesCallback extends QuoteCallback {
}
