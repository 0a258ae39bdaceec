/*
 * Records the percentage typed for one worker into SessionCache.savedContacts after each edit.
 * Each entry in that list is a single-key map from worker id to the input's text; the watcher
 * removes maps holding this worker's id and then appends a fresh one, so the newest text for the
 * worker sits at the end of the list.
 */
package app.list;

import android.text.Editable;
import android.text.TextWatcher;

import app.common.AddressItem;
import app.common.SessionCache;

import java.util.HashMap;
import java.util.Set;

public class PercentTextWatcher implements TextWatcher {
    public final AddressItem worker;
    public final WorkerPercentAdapter.ViewHolder holder;

    public PercentTextWatcher(WorkerPercentAdapter adapter, AddressItem worker, WorkerPercentAdapter.ViewHolder holder) {
        this.worker = worker;
        this.holder = holder;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        HashMap<String, String> map = new HashMap<>();
        map.put(worker.id, holder.percentInput.getText().toString());
        if(SessionCache.savedContacts.size() > 0) {
            for(int i = 0; i < SessionCache.savedContacts.size(); i ++) {
                Set<String> keys = SessionCache.savedContacts.get(i).keySet();
                for(String key : keys) {
                    if(worker.id.equals(key)) {
                        SessionCache.savedContacts.remove(i);
                        map.put(worker.id, holder.percentInput.getText().toString());
                    }
                }
            }
        }
        // The new map is appended even when no earlier entry existed, so the first edit for a
        // worker creates its entry.
        SessionCache.savedContacts.add(map);
    }
}
