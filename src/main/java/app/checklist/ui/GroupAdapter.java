package app.checklist.ui;

import android.content.Context;

import java.util.List;

import k.o.a.d.a;

/**
 * Expandable adapter with group and child holders; it only stores the context that click listeners
 * use to start activities.
 */
public class GroupAdapter extends k.o.a.b<GroupViewHolder, TowerDetailViewHolder> {

    public Context context;

    public GroupAdapter(Context context, List<? extends a> groups) {
        super(groups);
        this.context = context;

    }
}
