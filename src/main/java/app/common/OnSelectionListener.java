/*
 * Callback that receives an int position when a selection is reported.
 */
package app.common;

public interface OnSelectionListener {
    void onSelected(int position);
}
