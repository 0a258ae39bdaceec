/*
 * An expandable group of ChildItem rows identified by groupId, with a display title, subtitle and
 * code.
 */
package app.checklist.ui;

import java.util.List;

import app.expandable.model.ExpandableGroup;

public class ListGroup extends ExpandableGroup<ChildItem> {

    public int groupId;
    public String title, subtitle, code;

    /**
     * Equality and hashCode use groupId alone. Two groups with the same id therefore match in sets
     * and maps, whatever their titles or children.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ListGroup)) return false;
        ListGroup o = (ListGroup) obj;
        return (this.groupId == o.groupId);
    }

    @Override
    public int hashCode() {
        return groupId;
    }

    /**
     * The title argument goes to the base group, while this class's title field takes name, so the
     * two can differ.
     */
    public ListGroup(String title, List<ChildItem> items, int groupId, String name, String subtitle, String code, boolean p, boolean c, boolean i) {
        super(title, items);
        this.groupId = groupId;
        this.title = name;
        this.subtitle = subtitle;
        this.code = code;
    }
}
