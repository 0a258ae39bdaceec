/*
 * Holds a fixed array of four integer resource ids, shared statically.
 */
package app.attrs;

public final class AttrIds {
    public static final int[] attrIds = new int[]{2130968762, 2130968763, 2130968764, 2130968765};
}
