package app.callback;

/**
 * The owner of a quote list (QuoteAdapter2's third argument): it opens the form that adds a line to
 * a Draft quote of its ticket.
 */
public interface QuoteCallback {
    /**
     * quoteId names the Draft quote the new line is added to.
     */
    void addQuoteItem(String quoteId);
}
