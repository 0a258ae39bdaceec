package app.expandable.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.expandable.listener.ItemToggleListener;

/**
 * {@link RecyclerView.ViewHolder} for the group list items managed by
 * {@link app.expandable.ExpandableRecyclerAdapter}.
 * <p>
 * A click on the item view toggles the expansion of the respective
 * {@link app.expandable.model.ExpandableGroup}.
 */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * An object that responds to callbacks from this {@link GroupViewHolder}
     */
    public ItemToggleListener listener;

    /**
     * Default constructor.
     *
     * @param itemView the view of the group item
     */
    public GroupViewHolder(View itemView) {
        super(itemView);
        // The whole row is the click target, and this holder handles its own clicks.
        itemView.setOnClickListener(this);
    }

    /**
     * Used as an onClick listener for objects of the this ViewHolder that should trigger a group
     * expansion or contraction (or both)
     */
    @Override
    public void onClick(View v) {
        // Without a listener, clicks do nothing; the adapter sets the listener when it creates
        // group holders.
        if (listener != null) {
            int pos = getAdapterPosition();
            // The listener is cast to the adapter, so it must be an ExpandableRecyclerAdapter or
            // this throws ClassCastException.
            app.expandable.ExpandableRecyclerAdapter adapter = (app.expandable.ExpandableRecyclerAdapter) listener;
            adapter.toggleGroup(pos);

        }
    }

    /**
     * Callback called when the {@link app.expandable.model.ExpandableGroup}
     * of this {@link GroupViewHolder} is shown expanded.
     */
    public void onExpanded() {
    }

    /**
     * Callback called when the {@link app.expandable.model.ExpandableGroup}
     * of this {@link GroupViewHolder} is shown collapsed.
     */
    public void onCollapsed() {
    }
}
