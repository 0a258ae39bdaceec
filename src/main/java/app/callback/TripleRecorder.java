/*
 * Records an operation name, an integer index and a detail string together in one call.
 */
package app.callback;

public interface TripleRecorder {
    void record(String op, int index, String detail);
}
