/*
 * Callback that takes two strings, first then second, in a single call, and a lambda can implement
 * it.
 */
package app.callback;

public interface PairEmitter {
    void emit(String first, String second);
}
