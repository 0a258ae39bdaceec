/*
 * No-argument refresh hook that a lambda or method reference can implement.
 */
package app.callback;

public interface Refreshable {
    void refresh();
}
