/*
 * Handler called with a name and value pair, and it can be implemented by a lambda.
 */
package app.callback;

public interface NameValueHandler {
    void handle(String name, String value);
}
