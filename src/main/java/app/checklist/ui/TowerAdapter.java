/*
 * Lists towers with their name, description, status and the person assigned, colouring the status
 * text with each tower's own colour. Tapping a row opens that tower's checklist through
 * TowerItemClickListener. Binding the last row reports its position to the OnSelectionListener.
 */
package app.checklist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.common.OnSelectionListener;
import com.norvarix.tmf.R;

import java.util.ArrayList;

public class TowerAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * The constructor replaces this with the caller's list, which is shared with the caller and
     * not copied.
     */
    public ArrayList<TowerInfo> items = new ArrayList<>();
    public OnSelectionListener listener;

    public TowerAdapter(Context context, ArrayList<TowerInfo> mDataset, OnSelectionListener listener) {
        this.context = context;
        items = mDataset;
        this.listener = listener;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and a set of colour names. A
     * null or unparseable colour throws, so each TowerInfo needs a valid colour before it is
     * bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        ((TowerViewHolder)holder).name.setText(items.get(position).name);
        ((TowerViewHolder)holder).description.setText(items.get(position).description);
        ((TowerViewHolder)holder).status.setText(items.get(position).status);
        ((TowerViewHolder)holder).status.setTextColor(Color.parseColor(items.get(position).color));
        ((TowerViewHolder)holder).assignedTo.setText(items.get(position).assignedTo);
        ((TowerViewHolder)holder).container.setOnClickListener(new TowerItemClickListener(this, position));

        // Runs each time the last row is bound. With 3 towers, binding position 2 calls
        // onSelected(2), and it is called again if that row scrolls back into view.
        if (position == items.size() - 1) {
            listener.onSelected(position);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tower, parent, false);
        TowerViewHolder vh = new TowerViewHolder(v);
        return vh;
    }

    /**
     * Looks up the row's views once, so binding only has to set text and listeners.
     */
    public class TowerViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView status;
        public TextView description;
        public TextView assignedTo;
        public ConstraintLayout container;
        public TowerViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.textView30);
            description = v.findViewById(R.id.textView135);
            status = v.findViewById(R.id.textView34);
            container = v.findViewById(R.id.constrainLayout);
            assignedTo = v.findViewById(R.id.assignedto);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
