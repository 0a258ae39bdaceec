/*
 * Holds one address entry: its id, its text and a nullable Boolean selection flag.
 */
package app.common;

public class AddressItem {
    public String id;
    public String address;
    public Boolean selected;
}
