package app.expandable.model;

import java.util.ArrayList;

/**
 * Represents the position of an {@link ExpandableGroup} in an ExpandableList.
 * Packs group indeces and internal item index as well.
 * <p>
 * Instances are taken from a pool when one is available.
 */
public class ExpandableListPosition {

    /**
     * Integer representing a group
     */
    public static final int GROUP = 2;
    /**
     * Integer representing a child item
     */
    public static final int CHILD = 1;
    /**
     * Allocation pool
     */
    public static ArrayList<ExpandableListPosition> pool = new ArrayList<>(5);
    /**
     * The index of the {@link ExpandableGroup} in an {@link ExpandableList}
     */
    public int groupPos;
    /**
     * The index of the child item within a given {@link ExpandableGroup}
     * in an {@link ExpandableList}
     */
    public int childPos;
    /**
     * The index of this item in the visible list
     */
    public int flatListPos;
    /**
     * The type of item the call corresponds to
     */
    public int type;

    /**
     * Returns a pooled instance, or a new one when the pool is empty, set to the given values.
     */
    @SuppressWarnings("unused")
    public static ExpandableListPosition obtain(int type, int group, int child, int flatListPos) {
        ExpandableListPosition elp;
        // The lock makes the size check and the removal one step across threads. The fields are
        // set after the lock, on an instance no longer in the pool.
        synchronized (pool) {
            if (pool.size() > 0) {
                elp = pool.remove(0);
            } else {
                elp = new ExpandableListPosition();
            }
        }
        // Every field is overwritten, so a reused instance carries no earlier values.
        elp.type = type;
        elp.groupPos = group;
        elp.childPos = child;
        elp.flatListPos = flatListPos;
        return elp;
    }

    /**
     * Compares all four fields. Group rows carry childPos -1, so a group row and a child row never
     * compare equal.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ExpandableListPosition.class != o.getClass()) return false;

        ExpandableListPosition that = (ExpandableListPosition) o;

        if (groupPos != that.groupPos) return false;
        if (childPos != that.childPos) return false;
        if (flatListPos != that.flatListPos) return false;
        return type == that.type;

    }

    /**
     * Uses the same four fields as equals, combined with the usual factor of 31, so equal
     * positions have equal hashes.
     */
    @Override
    public int hashCode() {
        int result = groupPos;
        result = 31 * result + childPos;
        result = 31 * result + flatListPos;
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return "ExpandableListPosition{" +
                "groupPos=" + groupPos +
                ", childPos=" + childPos +
                ", flatListPos=" + flatListPos +
                ", type=" + type +
                '}';
    }
}
