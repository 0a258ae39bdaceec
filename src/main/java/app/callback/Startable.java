/*
 * No-argument start hook, and its single method makes it a lambda target.
 */
package app.callback;

public interface Startable {

    void start();
}
