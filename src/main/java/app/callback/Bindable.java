package app.callback;

/**
 * Marks an object that is bound to the view or dialog it was created for; it declares no methods.
 */
public interface Bindable {
}
