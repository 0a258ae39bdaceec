/*
 * Opens TowerCheckList for the tapped tower, passing the tower's name as an intent extra.
 */
package app.checklist.ui;

import SylaRix.TowerCheckList;

import android.content.Intent;
import android.view.View;

import app.common.AppState;

public class TowerItemClickListener implements View.OnClickListener {

    public final TowerAdapter adapter;
    public final int position;

    public TowerItemClickListener(TowerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        Intent i = new Intent(adapter.context, TowerCheckList.class);
        i.putExtra("name", adapter.items.get(position).name);
        // The tower id travels through the shared AppState.driverName rather than the intent. It
        // is set before the activity starts so the new screen sees this tower.
        AppState.driverName = adapter.items.get(position).towerId;
        adapter.context.startActivity(i);


    }

}
