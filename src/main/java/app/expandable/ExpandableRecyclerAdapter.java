/*
 * Shows groups as header rows, each followed by its child rows when expanded, in one flat
 * RecyclerView list. An ExpandableList holds the groups and a per-group expanded flag. Every flat
 * position is mapped back to a group or child through it before a row is created, bound or
 * toggled. A click on a group row reaches toggleGroup through the holder's listener, which flips
 * the flag and then tells RecyclerView which rows changed, were inserted or were removed. The
 * adapter and its AdapterState share the same ExpandableList, so both see each flag change.
 */
package app.expandable;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.checklist.ui.ChildItem;
import app.checklist.ui.EmptyCallback;
import app.checklist.ui.GroupAdapter;
import app.checklist.ui.ItemViewClickListener;
import app.checklist.ui.ListGroup;
import app.checklist.ui.TowerDetailViewHolder;
import app.expandable.holder.ChildViewHolder;
import app.expandable.holder.GroupViewHolder;
import app.expandable.listener.GroupStateListener;
import app.expandable.listener.ItemToggleListener;
import app.expandable.model.ExpandableGroup;
import app.expandable.model.ExpandableList;
import app.expandable.model.ExpandableListPosition;

import java.util.List;

/**
 * Adapter for a {@link RecyclerView} that displays a set of {@link ExpandableGroup}s and, for
 * every expanded group, its child items in an expandable/collapsable list.
 * Groups are expanded and collapsed by clicks on a {@link GroupViewHolder}, which reports
 * back through the {@link ItemToggleListener} interface.
 */
public abstract class ExpandableRecyclerAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
    extends RecyclerView.Adapter
    implements GroupStateListener, ItemToggleListener {

    /**
     * The {@link ExpandableList} object which is attached to this {@link RecyclerView.Adapter}
     * instance
     */
    public ExpandableList expandableList;
    /**
     * Holds the {@link ExpandableList} and the listener notified when a group is toggled
     */
    public AdapterState bindings;

    /**
     * Primary constructor. Sets up {@link #expandableList} and {@link #bindings}.
     *
     * @param groups The list of {@link ExpandableGroup}s for this {@link RecyclerView}
     */
    public ExpandableRecyclerAdapter(List<? extends ExpandableGroup> groups) {
        // Every group starts collapsed, so each group first takes exactly one row.
        expandableList = new ExpandableList(groups);
        // The adapter registers itself as the listener, and toggleGroup later casts it back to
        // send notifications.
        bindings = new AdapterState(expandableList, this);
    }

    @Override
    public int getItemViewType(int listPosition) {
        // The flat row is mapped to a group or child by a linear walk over the groups, so the type
        // is GROUP (2) or CHILD (1).
        ExpandableListPosition pos = expandableList.getExpandablePosition(listPosition);
        return pos.type;
    }

    @Override
    public int getItemCount() {
        ExpandableList list = expandableList;
        int itemCount = 0;
        // Sums each group's span: one row when collapsed, or one plus its children when expanded.
        // Example: groups with 3 and 2 children, only the first expanded, give 4 + 1 = 5 rows.
        for (int i = 0; i < list.groups.size(); i++) {
            itemCount = itemCount +list.getItemSpan(i);
        }
        return itemCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                       int viewType) {
        // The view types are the constants returned by getItemViewType, and any other value
        // throws.
        switch (viewType) {
            case ExpandableListPosition.GROUP:

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_floor, viewGroup, false);
            // The base GroupViewHolder constructor makes the whole row clickable. Setting listener
            // to this is what lets that click reach toggleGroup.
            GroupViewHolder gvh = new app.checklist.ui.GroupViewHolder(view);
            gvh.listener = this;
            return gvh;

            case ExpandableListPosition.CHILD:
                // Child rows use a TowerDetailViewHolder, which onBindViewHolder casts back to
                // fill in its fields.
                View view2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_check_list, viewGroup, false);
                return new TowerDetailViewHolder(view2);
            default:
                throw new IllegalArgumentException("viewType is not valid");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row is resolved once, and pos.groupPos selects the group used by both branches.
        ExpandableListPosition pos = expandableList.getExpandablePosition(position);
        ExpandableGroup group = expandableList.groups.get(pos.groupPos);
        switch (pos.type) {
            case ExpandableListPosition.GROUP:

                GroupViewHolder groupHolder = (GroupViewHolder) holder;
                app.checklist.ui.GroupViewHolder floorHolder = (app.checklist.ui.GroupViewHolder) groupHolder;
                // Title and button texts are set only for ListGroup instances, and groupId is
                // applied as the icon's background resource.
                if (group instanceof ListGroup) {
                    floorHolder.title.setText(group.title);
                    ImageView iconView = floorHolder.icon;
                    ListGroup listGroup = (ListGroup) group;
                    iconView.setBackgroundResource(listGroup.groupId);
                    floorHolder.ignoredButton.setText(listGroup.subtitle);
                    floorHolder.pendingButton.setText(listGroup.title);
                    floorHolder.completedButton.setText(listGroup.code);
                }
                AdapterState state = bindings;
                // The group's index is looked up to read its flag. onExpanded or onCollapsed runs
                // on every bind, so a recycled holder shows this group's state rather than the
                // previous one's.
                int groupIndex = state.expandableList.groups.indexOf(group);
                if (state.expandableList.expanded[groupIndex]) {
                    groupHolder.onExpanded();
                } else {
                    groupHolder.onCollapsed();
                }

                break;
            case ExpandableListPosition.CHILD:

                TowerDetailViewHolder childHolder = (TowerDetailViewHolder) holder;
                int childPos = pos.childPos;
                // This cast requires the concrete adapter to be a GroupAdapter; it is handed to
                // the row's click listener.
                GroupAdapter adapter = (GroupAdapter) this;
                // The child comes from the ListGroup's items at the child index, so any group with
                // visible children must be a ListGroup.
                ChildItem item = ((ListGroup) group).items.get(childPos);
                String title = item.unit;
                childHolder.unit.setText(title);
                String label = item.status;
                String labelColor = item.statusColor;
                childHolder.status.setText(label);
                // Color.parseColor throws IllegalArgumentException when statusColor is not a
                // parsable colour string.
                childHolder.status.setTextColor(Color.parseColor(labelColor));
                String description = item.details;
                childHolder.description.setText(description);
                String imageUrl = item.imageURL;
                // Picasso loads the image only when the layout provides an icon view, and
                // EmptyCallback receives the holder.
                if (childHolder.icon != null) {
                    com.squareup.picasso.Picasso.get().load(imageUrl).into(childHolder.icon, new EmptyCallback(childHolder));
                }
                String note = item.sn;
                childHolder.serialNumber.setText(note);
                // Clicks on the location area go to ItemViewClickListener with the adapter and
                // this row's item.
                childHolder.locationLayout.setOnClickListener(new ItemViewClickListener(adapter, item));
                break;
        }
    }

    /**
     * Expands or collapses the group at the given flat position and notifies this adapter.
     *
     * @return whether the group was expanded before the toggle
     */
    public boolean toggleGroup(int flatPos) {


        AdapterState bindings = this.bindings;
        // The flat position of the clicked group row is resolved to the group whose flag is
        // toggled.
        ExpandableListPosition expandableListPosition = bindings.expandableList.getExpandablePosition(flatPos);
        ExpandableList expandableList = bindings.expandableList;
        // The flag is flipped before RecyclerView is notified, so getItemCount and
        // getExpandablePosition already reflect the new layout when RecyclerView queries them.
        if (expandableList.expanded[expandableListPosition.groupPos]) {
            expandableList.expanded[expandableListPosition.groupPos] = false;
            GroupStateListener onGroupTap = bindings.listener;
            if (onGroupTap != null) {
                // The group's flat position is the sum of the spans of all earlier groups, and
                // this toggle does not change those spans. Example: earlier spans of 1 and 4 put
                // the group row at 5 and its first child at 6.
                int startPosition = 0;
                int j = 0;
                while (j < expandableListPosition.groupPos) {
                    startPosition += expandableList.getItemSpan(j);
                    ++j;
                }
                // All of the group's children go hidden, so collapsing 3 children removes rows 6
                // to 8 in the example above.
                int visibleChildrenCount = bindings.expandableList.groups.get(expandableListPosition.groupPos).getItemCount();
                // The listener is the adapter itself, set in the constructor, so this cast yields
                // this same object.
                app.expandable.ExpandableRecyclerAdapter adapter = (app.expandable.ExpandableRecyclerAdapter) onGroupTap;
                int childStartPosition = startPosition + 1;
                // The group row itself is rebound so that its holder runs onCollapsed.
                adapter.notifyItemChanged(childStartPosition - 1);
                // Empty groups skip the range notification, since they have no child rows to
                // remove.
                if (visibleChildrenCount > 0) {
                    adapter.notifyItemRangeRemoved(childStartPosition, visibleChildrenCount);
                }
            }
            return true;
        } else {
            // Expanding mirrors collapsing: the flag is set first, then the group row is rebound
            // and its children are inserted right after it.
            expandableList.expanded[expandableListPosition.groupPos] = true;
            GroupStateListener onGroupTap2 = bindings.listener;
            if (onGroupTap2 != null) {
                int startPosition2 = 0;
                for (int j = 0; j < expandableListPosition.groupPos; ++j) {
                    startPosition2 += bindings.expandableList.getItemSpan(j);
                }
                int visibleChildrenCount = bindings.expandableList.groups.get(expandableListPosition.groupPos).getItemCount();
                app.expandable.ExpandableRecyclerAdapter adapter = (app.expandable.ExpandableRecyclerAdapter) onGroupTap2;
                int childStartPosition = startPosition2 + 1;
                adapter.notifyItemChanged(childStartPosition - 1);
                if (visibleChildrenCount > 0) {
                    adapter.notifyItemRangeInserted(childStartPosition, visibleChildrenCount);
                }
            }
        }
        // This return is reached only after expanding, because collapsing returns true above.
        return false;
    }
}
