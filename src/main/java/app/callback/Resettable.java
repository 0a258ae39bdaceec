/*
 * No-argument reset hook that a lambda or method reference can implement.
 */
package app.callback;

public interface Resettable {
    void reset();
}
