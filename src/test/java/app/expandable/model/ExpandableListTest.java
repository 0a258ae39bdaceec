/*
 * Unit tests of ExpandableList's mapping from a flat row number to a group or child position.
 * Groups are expanded by setting their flags directly.
 */
package app.expandable.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExpandableListTest {

    private static ExpandableGroup<Parcelable> group(String title, int children) {
        return new ExpandableGroup<>(title, Arrays.asList(new Parcelable[children]));
    }

    /**
     * Group rows carry a childPos of -1.
     */
    private static void assertPosition(ExpandableList list, int flat, int type, int group, int child) {
        ExpandableListPosition pos = list.getExpandablePosition(flat);
        assertEquals("type at " + flat, type, pos.type);
        assertEquals("group at " + flat, group, pos.groupPos);
        assertEquals("child at " + flat, child, pos.childPos);
    }

    @Test
    public void flatPositionsFollowTheExpandedGroups() {
        List<ExpandableGroup<Parcelable>> groups = Arrays.asList(group("Floor 1", 3), group("Floor 2", 2), group("Roof", 0));
        ExpandableList list = new ExpandableList(groups);
        assertPosition(list, 1, ExpandableListPosition.GROUP, 1, -1);

        list.expanded[0] = true;
        // An expanded group spans its header plus its children: 1 + 3 = 4.
        assertEquals(4, list.getItemSpan(0));
        assertPosition(list, 0, ExpandableListPosition.GROUP, 0, -1);
        assertPosition(list, 1, ExpandableListPosition.CHILD, 0, 0);
        assertPosition(list, 3, ExpandableListPosition.CHILD, 0, 2);
        assertPosition(list, 4, ExpandableListPosition.GROUP, 1, -1);

        // With the first two groups open there are 1 + 3 + 1 + 2 + 1 = 8 rows, so 7 is Roof, the
        // last row, and 8 is out of range.
        list.expanded[1] = true;
        assertPosition(list, 6, ExpandableListPosition.CHILD, 1, 1);
        assertPosition(list, 7, ExpandableListPosition.GROUP, 2, -1);
        assertThrows(RuntimeException.class, () -> list.getExpandablePosition(8));
    }

    @Test
    public void groupWithoutItemsSpansOnlyItsHeader() {
        // A null item list counts as no children, so even when expanded the group spans 1 row and
        // flat 1 lies past the end.
        ExpandableList list = new ExpandableList(Arrays.asList(new ExpandableGroup<Parcelable>("Empty", null)));
        list.expanded[0] = true;
        assertEquals(1, list.getItemSpan(0));
        assertThrows(RuntimeException.class, () -> list.getExpandablePosition(1));
    }
}
