package app.callback;

/**
 * Marks the form CitySearchDialog hands the picked city to (CityClickListener writes it into the
 * AddressFormDialog it was given); it declares no methods.
 */
public interface BuildingPickListener {
}
