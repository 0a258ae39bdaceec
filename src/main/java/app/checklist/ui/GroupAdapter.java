/*
 * Expandable adapter with GroupViewHolder group rows and TowerDetailViewHolder child rows. It
 * keeps a context that click handlers use to start activities.
 */
package app.checklist.ui;

import android.content.Context;

import java.util.List;

import app.expandable.model.ExpandableGroup;

public class GroupAdapter extends app.expandable.ExpandableRecyclerAdapter<GroupViewHolder, TowerDetailViewHolder> {

    public Context context;

    public GroupAdapter(Context context, List<? extends ExpandableGroup> groups) {
        super(groups);
        this.context = context;

    }
}
