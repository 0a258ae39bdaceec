package app.expandable.model;

import java.util.List;

/**
 * Object represention of a list of ExpandableGroups. Mapped to a flat list
 * based on their expansion, such that a FlatList is the visible list.
 * At any time, the expanded state of an entry in the visible list can be
 * determined via the index mapping.
 */
public class ExpandableList {

    /**
     * The list of {@link ExpandableGroup} objects for this object
     */
    public List<? extends ExpandableGroup> groups;
    /**
     * The expanded state of each group, by group index.
     */
    public boolean[] expanded;

    /**
     * Constructor for an {@link ExpandableList}. All groups start collapsed.
     *
     * @param groups The initial list of {@link ExpandableGroup} objects for this
     *               {@link ExpandableList} object
     */
    public ExpandableList(List<? extends ExpandableGroup> groups) {
        // The list is kept by reference and expanded is sized once from it, so the group list must
        // not change size afterwards.
        this.groups = groups;

        expanded = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); ++i) {
            expanded[i] = false;
        }
    }

    /**
     * @param flatPos The index of an {@link ExpandableGroup} or {@link Object} in the
     *                visible list
     * @return The queried position object for the given visible index. Can represent
     * either a group or a {@link Object} with the given visible index.
     * <p>
     * See {@link ExpandableListPosition}
     */
    public ExpandableListPosition getExpandablePosition(int flatPos) {

        // flPos tracks the header position of group i. Example: with spans 4 and 1 (group 0
        // expanded with 3 children), flatPos 0 is group 0, 2 is child 1 of group 0, and 4 is group
        // 1.
        int flPos = 0, childPos, itemSpan;
        for (int i = 0; i < groups.size(); ++i) {
            itemSpan = getItemSpan(i);
            if (flatPos == flPos) {  // this is the group
                return ExpandableListPosition.obtain(ExpandableListPosition.GROUP, i, -1, flatPos);
            }

            if (flPos + itemSpan > flatPos) {
                childPos = flatPos - flPos - 1;
                return ExpandableListPosition.obtain(ExpandableListPosition.CHILD, i, childPos, flatPos);
            }

            flPos += itemSpan;
        }

        // Thrown when flatPos is at or beyond the total row count.
        throw new RuntimeException("Unknown state");
    }

    /**
     * @param groupIndex The index of the {@link ExpandableGroup} to query
     * @return The number of items this {@link ExpandableGroup} takes up in the visible
     * list adjusted for whether the group is expanded or collapsed.
     */
    public final int getItemSpan(int groupIndex) {
        // A collapsed group spans only its header row; an expanded group adds one row per child.
        int ret = expanded[groupIndex] ?
                groups.get(groupIndex).getItemCount() + 1 :
                1;
        return ret;

    }
}
