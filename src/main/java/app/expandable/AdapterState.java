/*
 * Bundles the expandable list with the listener that is told about group toggles, so the adapter's
 * toggle code can reach both through one object.
 */
package app.expandable;

import app.expandable.listener.GroupStateListener;
import app.expandable.model.ExpandableList;

/**
 * Intermediary object for RecyclerView specific data
 */
public class AdapterState {

    public ExpandableList expandableList;
    public GroupStateListener listener;

    public AdapterState(ExpandableList expandableList, GroupStateListener onGroupExpandListener) {
        this.expandableList = expandableList;
        this.listener = onGroupExpandListener;
    }
}
