/*
 * Callback that takes one key and its value on each write call.
 */
package app.callback;

public interface KeyValueWriter {
    void write(String key, String value);
}
