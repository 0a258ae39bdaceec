/*
 * Lists ServiceItem jobs, each with a checkbox and a title, restoring every checkbox from the
 * item's selected flag on bind. Checkbox changes go to a CheckChangeListener, and title taps go to
 * a CheckedItemClickListener, which flips the same flag and updates AppState.tripHistory.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.common.ServiceItem;

import java.util.ArrayList;

public class JobAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list replaces this default by reference, and listeners read and change items in
     * it through this field.
     */
    public ArrayList<ServiceItem> jobs = new ArrayList<>();

    public JobAdapter(Context context, ArrayList<ServiceItem> jobs) {
        this.jobs = jobs;
    }

    public class JobViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;
        public TextView titleText;

        public JobViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            titleText = itemView.findViewById(R.id.textView121);
        }
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_jobs, parent, false);
        return new JobViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JobViewHolder viewHolder = (JobViewHolder) holder;
        ServiceItem item = jobs.get(position);
        // The old listener is removed before setChecked, so restoring a recycled row's state does
        // not fire the listener left over from the row it showed before.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.titleText.setText(item.name);
        viewHolder.checkBox.setChecked(jobs.get(position).selected);
        viewHolder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, viewHolder));
        // The listener gets the bound position and the item itself; it writes the row's id and
        // name into that same item when adding it to the history.
        viewHolder.titleText.setOnClickListener(new CheckedItemClickListener(this, viewHolder, position, item));
    }
}
