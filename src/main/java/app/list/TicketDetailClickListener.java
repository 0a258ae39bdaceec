/*
 * Opens TicketDetail for a tapped ticket once a connection is confirmed. It first writes the row's
 * "ID" to the shared AppState.searchQuery, then passes the icon URL and status as extras.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.activity.TicketDetail;

import app.common.AppState;
import app.network.NetworkUtils;

public class TicketDetailClickListener implements View.OnClickListener {
    public final TicketAdapter adapter;
    public final int position;
    public final String iconUrl;

    public TicketDetailClickListener(TicketAdapter adapter, int position, String iconUrl) {
        this.adapter = adapter;
        this.position = position;
        this.iconUrl = iconUrl;
    }

    @Override
    public void onClick(View v) {
        // Any exception here, such as an index out of range because the list shrank, is swallowed
        // and the tap has no effect.
        try {
            if (!NetworkUtils.isConnected(adapter.context, true)) {
                return;
            }

            // This is overwritten even when the row has no ID; searchQuery then becomes null and
            // nothing opens.
            AppState.searchQuery = adapter.tickets.get(position).get("ID");

            if (AppState.searchQuery != null) {
                Intent intent = new Intent(adapter.context, TicketDetail.class);
                intent.putExtra("IconURL", iconUrl);
                intent.putExtra("status", adapter.tickets.get(position).get("Status"));
                String status = adapter.tickets.get(position).get("Status");
                int selectedIndex = AppState.selectedIndex;
                adapter.context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
}
