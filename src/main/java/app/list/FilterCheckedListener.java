package app.list;

import android.widget.CompoundButton;

/**
 * Keeps each row's selected flag in step with its check box (FilterAdapter's twin of
 * CheckChangeListener).
 */
public class FilterCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final FilterAdapter adapter;
    public final FilterAdapter.ViewHolder holder;

    /**
     * One listener per holder, not per position, so a recycled holder writes to whichever row it
     * shows now.
     */
    public FilterCheckedListener(FilterAdapter adapter, FilterAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The holder's position at the time of the change, so it stays right after rows move.
        this.adapter.workers.get(holder.getAdapterPosition()).selected = isChecked;
    }
}
