/*
 * Holds one named option with an id and a nullable Boolean selection flag.
 */
package app.common;

public class ServiceItem {
    public String id;
    public String name;
    public Boolean selected;
}
