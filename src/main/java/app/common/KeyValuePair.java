/*
 * Mutable pair of a string key and a string value, both public.
 */
package app.common;

public class KeyValuePair {

    public String key;
    public String value;
}
