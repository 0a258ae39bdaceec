package app.callback;

/**
 * Marks the form CountrySearchDialog hands the picked country to (the AddressFormDialog it was
 * given); it declares no methods.
 */
public interface AddressPickListener {
}
