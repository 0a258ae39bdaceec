/*
 * Opens CustomerMapsNew for a tapped ticket, passing its address latitude and longitude as string
 * extras, after storing the row's "ID" in AppState.searchQuery. Unlike the detail listener, it
 * makes no connectivity check.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.activity.CustomerMapsNew;

import app.common.AppState;

public class TicketMapClickListener implements View.OnClickListener {
    public final TicketAdapter adapter;
    public final int position;

    public TicketMapClickListener(TicketAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Exceptions are swallowed. A null ID leaves searchQuery null and opens nothing.
        try {
            AppState.searchQuery = adapter.tickets.get(position).get("ID");

            if (AppState.searchQuery != null) {
                Intent intent = new Intent(adapter.context, CustomerMapsNew.class);
                intent.putExtra("AddressLatitude", adapter.tickets.get(position).get("AddressLatitude"));
                intent.putExtra("AddressLongitude", adapter.tickets.get(position).get("AddressLongitude"));
                adapter.context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
}
