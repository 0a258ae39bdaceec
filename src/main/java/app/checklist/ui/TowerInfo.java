/*
 * Data for one TowerAdapter row; color must parse with Color.parseColor.
 */
package app.checklist.ui;

public class TowerInfo {
    public String towerId;
    public String name;
    public String description;
    public String status;
    public String color;
    public String assignedTo;
}
