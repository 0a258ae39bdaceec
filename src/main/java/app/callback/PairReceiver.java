/*
 * Receiver of two keys per call, and its single method makes it a lambda target.
 */
package app.callback;

public interface PairReceiver {
    void receive(String firstKey, String secondKey);
}
