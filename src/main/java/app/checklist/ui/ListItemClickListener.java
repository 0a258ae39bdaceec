/*
 * Records the tapped entry in the shared AppState and closes the host screen. The adapter's
 * context must be a GeneralActivity, or the cast before finish throws ClassCastException.
 */
package app.checklist.ui;

import SylaRix.GeneralActivity;

import android.view.View;

import app.common.AppState;

public class ListItemClickListener implements View.OnClickListener {

    public final ListAdapter adapter;
    public final int position;

    public ListItemClickListener(ListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The id is stored for every type; only "tower" also stores the entry's name in
        // pendingTag.
        AppState.vehicleModel = adapter.items.get(position).id;

        if (adapter.type.equals("tower")) {
            AppState.pendingTag = adapter.items.get(position).name;
        }

        String value = "";

        if (adapter.type.equals("floor")) {
            value = adapter.items.get(position).name;
            int index = AppState.selectedIndex;
        }

        if (adapter.type.equals("category")) {
            value = adapter.items.get(position).name;
            int index = AppState.selectedIndex;
        }

        ((GeneralActivity) adapter.context).finish();


    }


}
