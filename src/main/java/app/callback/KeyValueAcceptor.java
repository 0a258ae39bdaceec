/*
 * Single-method callback that receives a field name and its value, so a lambda can implement it.
 */
package app.callback;

public interface KeyValueAcceptor {
    void accept(String field, String value);
}
