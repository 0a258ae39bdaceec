/*
 * Toggles one filter row when its name is tapped and keeps SessionCache.savedAddresses and the
 * select-all state in line with it. A checked row is cleared and its saved entry is dropped; an
 * unchecked row is set and the bound worker is added. Afterwards, when the saved list's size
 * equals the adapter's list size, Workers.selectAllBox is checked and SessionCache.isSyncing set
 * true; otherwise both are cleared.
 */
package app.list;

import android.view.View;

import app.common.AddressItem;
import app.common.SessionCache;
import com.norvarix.tmf.Workers;

public class FilterItemClickListener implements View.OnClickListener {

    public final FilterAdapter adapter;
    public final int position;

    public final FilterAdapter.ViewHolder holder;
    public final AddressItem worker;

    public FilterItemClickListener(FilterAdapter adapter, FilterAdapter.ViewHolder holder, int position, AddressItem worker) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.worker = worker;
    }

    @Override
    public void onClick(View v) {
        if (holder.checkBox.isChecked()) {
            adapter.workers.get(position).selected = false;
            holder.checkBox.setChecked(false);
            AddressItem removeW = null;
            // Only the first saved entry with a matching id is removed, because break stops the
            // scan.
            for (AddressItem savedWorker : SessionCache.savedAddresses) {
                if (savedWorker.id == adapter.workers.get(holder.getAdapterPosition()).id) {
                    removeW = savedWorker;
                    break;
                }
            }
            if (removeW != null) SessionCache.savedAddresses.remove(removeW);
        } else {
            adapter.workers.get(position).selected = true;
            holder.checkBox.setChecked(true);
            if (!SessionCache.savedAddresses.contains(adapter.workers.get(position).id)) {
                worker.id = adapter.workers.get(position).id;
                worker.address = adapter.workers.get(position).address;
                SessionCache.savedAddresses.add(worker);
            }
        }
        if (adapter.workers.size() == SessionCache.savedAddresses.size()) {
            Workers.selectAllBox.setChecked(true);
            SessionCache.isSyncing = true;
        } else {
            Workers.selectAllBox.setChecked(false);
            SessionCache.isSyncing = false;
        }
    }
}
