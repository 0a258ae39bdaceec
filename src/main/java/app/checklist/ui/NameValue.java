/*
 * A pair of strings, a name and its value, set at construction.
 */
package app.checklist.ui;

public class NameValue {
    public String name, value;
    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
