/*
 * Checks that toggleGroup on the expandable adapter flips a group's expanded flag, returns the
 * earlier state, and shifts the flat positions of later groups. It uses three groups with 3, 2 and
 * 0 children.
 */
package app.expandable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.expandable.holder.ChildViewHolder;
import app.expandable.holder.GroupViewHolder;
import app.expandable.model.ExpandableGroup;
import app.expandable.model.ExpandableListPosition;

@RunWith(RobolectricTestRunner.class)
public class ExpandableRecyclerAdapterTest {

    private static ExpandableGroup<Parcelable> group(String title, int children) {
        // Only the number of children matters here; the array holds nulls.
        return new ExpandableGroup<>(title, Arrays.asList(new Parcelable[children]));
    }

    private static void assertGroupAt(ExpandableRecyclerAdapter<?, ?> adapter, int flat, int group) {
        ExpandableListPosition pos = adapter.expandableList.getExpandablePosition(flat);
        assertEquals("type at " + flat, ExpandableListPosition.GROUP, pos.type);
        assertEquals("group at " + flat, group, pos.groupPos);
    }

    @Test
    public void toggleGroupFlipsTheFlagAndMovesTheLaterGroups() {
        List<ExpandableGroup<Parcelable>> groups = Arrays.asList(group("Floor 1", 3), group("Floor 2", 2), group("Roof", 0));
        ExpandableRecyclerAdapter<GroupViewHolder, ChildViewHolder> adapter =
                new ExpandableRecyclerAdapter<GroupViewHolder, ChildViewHolder>(groups) { };
        assertEquals(3, adapter.getItemCount());
        assertGroupAt(adapter, 1, 1);

        // expanding returns the earlier (collapsed) state
        assertFalse(adapter.toggleGroup(0));
        assertTrue(adapter.expandableList.expanded[0]);
        assertEquals(6, adapter.getItemCount());
        assertEquals(ExpandableListPosition.CHILD, adapter.getItemViewType(1));
        assertGroupAt(adapter, 4, 1);
        assertGroupAt(adapter, 5, 2);

        // Flat 4 is Floor 2; expanding it moves Roof to 4 + 1 + 2 = 7.
        assertFalse(adapter.toggleGroup(4));
        assertTrue(adapter.expandableList.expanded[1]);
        assertGroupAt(adapter, 7, 2);

        // collapsing returns the earlier (expanded) state
        assertTrue(adapter.toggleGroup(0));
        assertFalse(adapter.expandableList.expanded[0]);
        assertEquals(5, adapter.getItemCount());
        assertGroupAt(adapter, 1, 1);
        assertGroupAt(adapter, 4, 2);

        // a group without children changes only its flag
        assertFalse(adapter.toggleGroup(4));
        assertTrue(adapter.expandableList.expanded[2]);
        assertEquals(5, adapter.getItemCount());
    }
}
