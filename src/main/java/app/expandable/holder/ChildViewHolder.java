package app.expandable.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link RecyclerView.ViewHolder} for the child list items of an
 * {@link app.expandable.ExpandableRecyclerAdapter}.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    /**
     * Only passes the view to RecyclerView.ViewHolder and adds no fields or behavior.
     */
    public ChildViewHolder(View itemView) {
        super(itemView);
    }


}
