/*
 * Holds one trip row as plain strings plus a nullable Boolean selection flag.
 */
package app.common;

public class TripRecord {
    public String id;
    public String date;
    public String time;
    public String status;
    public String amount;
    public Boolean selected;
    public String name;
}
