/*
 * Toggles a JobAdapter row when its title is tapped, keeping the checkbox, the row's selected flag
 * and the shared AppState.tripHistory list in step.
 */
package app.list;

import android.view.View;

import app.common.AppState;
import app.common.ServiceItem;

public class CheckedItemClickListener implements View.OnClickListener {
    public final JobAdapter adapter;
    public final JobAdapter.JobViewHolder holder;
    public final int position;
    public final ServiceItem item;

    public CheckedItemClickListener(final JobAdapter adapter, final JobAdapter.JobViewHolder holder, final int position, final ServiceItem item) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // A checked box means the tap deselects: the flag is cleared, the box unchecked, and the
        // first history entry with the same id is removed.
        if (holder.checkBox.isChecked()) {
            adapter.jobs.get(position).selected=false;
            holder.checkBox.setChecked(false);
            ServiceItem to_remove = null;
            for (ServiceItem scanItem : AppState.tripHistory) {
                // The lookup uses the holder's current adapter position, while the flag change
                // above uses the bound position; both point at the same row as long as rows have
                // not moved since binding.
                if (scanItem.id.equals(adapter.jobs.get(holder.getAdapterPosition()).id)) {
                    to_remove = scanItem;
                    break;
                }
            }
            if (to_remove != null) {
                AppState.tripHistory.remove(to_remove);
            }
        }
        else {
            adapter.jobs.get(position).selected=true;
            holder.checkBox.setChecked(true);


          if (!AppState.tripHistory.contains(adapter.jobs.get(position).id)) {
                // The item passed at bind time gets the row's id and name copied in and is itself
                // added, so the history holds that object rather than a new one.
                item.id = adapter.jobs.get(position).id;
                item.name = adapter.jobs.get(position).name;
                ServiceItem toAdd = item;
              AppState.tripHistory.add(toAdd);
            }
        }
    }
}
