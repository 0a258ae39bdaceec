/*
 * Handles a tap on a service card: a service marked Soon opens the SoonDialog, and any other opens
 * ServiceDetailNewActivity when NetworkUtils.isConnected returns true.
 */
package app.list;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.ServiceDetailNewActivity;

import app.common.AppState;

import app.network.NetworkUtils;

public class ServiceItemClickListener implements View.OnClickListener {
    public final ServiceAdapter adapter;
    public final int position;

    public ServiceItemClickListener(ServiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The row is found by the index fixed when the listener was built; only a value of exactly
        // "true" counts as Soon.
        if (this.adapter.items.get(this.position).get("Soon").equals("true")) {
            Dialog soonDialog = this.adapter.new SoonDialog(this.adapter.context);
            // Not cancelable, so the back key and taps outside do nothing and only the dialog's
            // button closes it.
            soonDialog.setCancelable(false);
            soonDialog.show();
        } else if (NetworkUtils.isConnected(this.adapter.context, true)) {
            int selected = AppState.selectedIndex;
            Intent i = new Intent(this.adapter.context, ServiceDetailNewActivity.class);
            i.putExtra("title", this.adapter.context.getString(R.string.new_service));
            // The extras carry the service's Id as Type, plus its IconURL and Name, copied from
            // the row's map.
            i.putExtra("Type", adapter.items.get(position).get("Id"));
            i.putExtra("img", adapter.items.get(position).get("IconURL"));
            i.putExtra("name", adapter.items.get(position).get("Name"));
            adapter.context.startActivity(i);
        }
    }
}
