/*
 * Handles a tap on a service row. "Soon" rows get a SoonDialog that the back key or outside taps
 * cannot close. Other rows need a connection, then open ServiceDetailNewActivity with the row's Id
 * as "Type", its icon URL, its name and a fixed title string.
 */
package app.list;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.ServiceDetailNewActivity;

import app.common.AppState;
import app.network.NetworkUtils;

public class ServiceItemClickListener2 implements View.OnClickListener {
    public final ServiceAdapter2 adapter;
    public final int position;

    public ServiceItemClickListener2(ServiceAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.services.get(position).get("Soon").equals("true")) {
            Dialog dialog = adapter.new SoonDialog(adapter.context);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            // If NetworkUtils reports no connection, the tap does nothing further here.
            if (!NetworkUtils.isConnected(adapter.context, true)) {
                return;
            }
            int selectedIndex = AppState.selectedIndex;
            Intent intent = new Intent(adapter.context, ServiceDetailNewActivity.class);
            intent.putExtra("Type", adapter.services.get(position).get("Id"));
            intent.putExtra("title", adapter.context.getString(R.string.new_service));
            intent.putExtra("img", adapter.services.get(position).get("IconURL"));
            intent.putExtra("name", adapter.services.get(position).get("Name"));
            adapter.context.startActivity(intent);
        }
    }
}
