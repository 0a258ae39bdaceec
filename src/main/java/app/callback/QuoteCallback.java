package app.callback;

/**
 * Marks the owner of a quote list (QuoteAdapter2's third argument); it declares no methods.
 */
public interface QuoteCallback {
}
