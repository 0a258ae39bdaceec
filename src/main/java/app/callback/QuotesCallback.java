package app.callback;

/**
 * Marks the screen that lists a ticket's quotes (TicketQuotesFragment). It declares no methods:
 * the dialogs that take it only keep it as their owner.
 */
public interface QuotesCallback {
}
