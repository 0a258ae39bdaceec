/*
 * Copies a row checkbox's state into the selected flag of the matching item in the job adapter's
 * list, finding the item by the holder's current adapter position when the change fires.
 */
package app.list;

import android.widget.CompoundButton;

public class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final JobAdapter adapter;
    public final JobAdapter.JobViewHolder holder;

    public CheckChangeListener(JobAdapter adapter, JobAdapter.JobViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.adapter.jobs.get(holder.getAdapterPosition()).selected = isChecked;
    }
}
