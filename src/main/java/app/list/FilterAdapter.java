/*
 * Binds a list of AddressItem entries to checkbox rows used for filtering. Each bind shows the
 * item's address, sets the checkbox from its selected flag and attaches fresh listeners:
 * FilterCheckedListener on the checkbox and FilterItemClickListener on the name text, both given
 * this adapter and the holder. The workers list is held by reference, so changes made through it,
 * such as the selected flag set by FilterItemClickListener, show on later binds.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AddressItem;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {

    public List<AddressItem> workers = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tower_filter, parent, false);
        return new FilterAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final @SuppressLint("RecyclerView") int position) {
        FilterAdapter.ViewHolder vh = (FilterAdapter.ViewHolder) holder;
        AddressItem worker = workers.get(position);
        // The old listener is cleared before setChecked, so restoring a recycled row's state does
        // not fire the handler left from the previous row.
        vh.checkBox.setOnCheckedChangeListener(null);
        vh.nameText.setText(worker.address);
        vh.checkBox.setChecked(workers.get(position).selected);
        vh.checkBox.setOnCheckedChangeListener(new FilterCheckedListener(this, vh));
        vh.nameText.setOnClickListener(new FilterItemClickListener(this, vh, position, worker));
    }

    public FilterAdapter(Context context, List<AddressItem> workers) {
        this.workers = workers;
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public CheckBox checkBox;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            nameText = itemView.findViewById(R.id.textView121);
        }
    }
}
