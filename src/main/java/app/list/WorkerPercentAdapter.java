/*
 * Lists workers with an input for each one's percentage. Each bind shows the localized worker
 * label with the item's address, then swaps the holder's PercentTextWatcher for a new one bound to
 * the current worker; that watcher writes every edit into SessionCache.savedContacts. The holder
 * keeps its current watcher in percentWatcher so the next bind can remove it.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AddressItem;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.List;

public class WorkerPercentAdapter extends RecyclerView.Adapter {

    public List<AddressItem> workers = new ArrayList<>();
    public Context context;

    public WorkerPercentAdapter(Context context, List<AddressItem> workers)
    {
        this.context = context;
        // The list is held by reference, and getItemCount reads its size on each call.
        this.workers = workers;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.worker_percentage_item, parent, false);
        return new WorkerPercentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final @SuppressLint("RecyclerView") int position) {
        WorkerPercentAdapter.ViewHolder vh = (WorkerPercentAdapter.ViewHolder) holder;

        AddressItem worker = workers.get(position);
        // Built from the worker_name string, " : " and the address, so a label "Worker" and
        // address "Plot 4" give "Worker : Plot 4".
        String add = context.getResources().getString(R.string.worker_name) + " : " + worker.address;
        vh.workerNameText.setText(add);

        // Each bind replaces the watcher from an earlier bind, so a recycled input writes
        // only for the worker it now shows.
        if (vh.percentWatcher != null) {
            vh.percentInput.removeTextChangedListener(vh.percentWatcher);
        }
        vh.percentWatcher = new PercentTextWatcher(this, worker, vh);
        vh.percentInput.addTextChangedListener(vh.percentWatcher);
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView workerNameText;
        public EditText percentInput;
        /**
         * Null until the first bind, so the removal check skips on a new holder.
         */
        public TextWatcher percentWatcher;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            workerNameText = itemView.findViewById(R.id.workerName);
            percentInput = itemView.findViewById(R.id.percent);
        }
    }

}
