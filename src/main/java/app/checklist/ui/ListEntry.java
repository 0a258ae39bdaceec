/*
 * Id and display name of one row shown by ListAdapter.
 */
package app.checklist.ui;

public class ListEntry {
    public String id;
    public String name;
}
