/*
 * Lists employees by name in a RecyclerView, reading each row from a string map under the key
 * Name. A tap on the name is handed to a NationalityClickListener built with this adapter and the
 * row index.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.StringUtils;

public class EmployeeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public Context context;
    public String category;

    /**
     * Keeps the caller's list object itself, not a copy, so later changes to it show once the
     * adapter is notified.
     */
    public EmployeeAdapter(Context context, ArrayList<HashMap<String, String>> items, String category) {
        this.context = context;
        this.items = items;
        this.category = category;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The click listener keeps the index from this bind, so rows must be rebound after items move
     * for a tap to reach the right map.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((EmployeeViewHolder) holder).nameView.setText(items.get(position).get("Name"));
        ((EmployeeViewHolder) holder).nameView.setOnClickListener(new NationalityClickListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = StringUtils.inflate(parent, R.layout.item_employee, parent, false);
        return new EmployeeViewHolder(itemView);
    }

    /**
     * Caches the single name view once per row, so binding only sets the text and the listener.
     */
    public class EmployeeViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public EmployeeViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView30);
        }
    }
}
