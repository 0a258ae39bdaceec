/*
 * Consumer that takes a search key together with a label, one pair per call.
 */
package app.callback;

public interface PairConsumer {
    void consume(String searchKey, String label);
}
