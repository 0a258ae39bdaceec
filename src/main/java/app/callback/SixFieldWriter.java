/*
 * Callback that receives one row of exactly six string fields per call.
 */
package app.callback;

public interface SixFieldWriter {
    void writeRow(String f1, String f2, String f3, String f4, String f5, String f6);
}
