package app.callback;

/**
 * Marks the form a picker dialog hands its result to (UnitTypeDialog writes the chosen unit type
 * into the AddressFormDialog it was given); it declares no methods.
 */
public interface ResultListener {
}
