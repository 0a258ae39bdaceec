package app.callback;

/**
 * Marks the form AreaSearchDialog hands the picked area to (the AddressFormDialog it was given);
 * it declares no methods.
 */
public interface RefreshListener {
}
