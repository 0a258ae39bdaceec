/*
 * Shows a list of named entries and sends taps to ListItemClickListener, which reads the adapter's
 * type to decide what the tap stores. Binding the last row also passes that row's position to the
 * OnSelectionListener.
 */
package app.checklist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.OnSelectionListener;
import com.norvarix.tmf.R;

import java.util.ArrayList;

public class ListAdapter extends RecyclerView.Adapter {

    public ArrayList<ListEntry> items = new ArrayList<>();
    /**
     * Read on click, where the handled values are "tower", "floor" and "category". It must not be
     * null, because the click handler calls equals on it.
     */
    public String type = "";
    public Context context;
    public OnSelectionListener listener;

    public ListAdapter(Context context, ArrayList<ListEntry> mDataset, String type, OnSelectionListener listener) {
        this.context = context;
        items = mDataset;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        ((ListViewHolder)holder).name.setText(items.get(position).name);

        ((ListViewHolder)holder).container.setOnClickListener(new ListItemClickListener(this, position));

        // Fires each time the last row is bound, not only once. With 5 entries, binding position 4
        // calls onSelected(4), and scrolling that row back into view calls it again.
        if (position == items.size() - 1) {
            listener.onSelected(position);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        ListViewHolder vh = new ListViewHolder(v);
        return vh;
    }

    public class ListViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public RelativeLayout container;
        public ListViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            container = v.findViewById(R.id.linearLocation);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
