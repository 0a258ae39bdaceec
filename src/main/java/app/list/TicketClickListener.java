/*
 * Opens TicketDetail for a tapped TicketAdapter row after NetworkUtils confirms a connection. The
 * row's "ID" goes into AppState.searchQuery rather than the intent, and the intent carries the
 * icon URL and the row's "Status".
 */
package app.list;

import android.content.Intent;
import android.view.View;

import app.common.AppState;
import com.norvarix.tmf.activity.TicketDetail;
import app.network.NetworkUtils;

public class TicketClickListener implements View.OnClickListener {
    public final TicketAdapter adapter;
    public final int position;
    public final String iconUrl;

    public TicketClickListener(final TicketAdapter adapter, final int position, final String iconUrl) {
        this.adapter = adapter;
        this.position = position;
        this.iconUrl = iconUrl;
    }

    @Override
    public void onClick(View v) {
        try {
            // With no network the click ends here, and AppState.searchQuery keeps its earlier
            // value.
            if (!NetworkUtils.isNetworkAvailable(adapter.context, true)) {
                return;
            }
            String tempSearchQuery = adapter.tickets.get(position).get("ID");
            // searchQuery is set even when the row's ID is null, replacing any earlier value, but
            // no screen opens in that case.
            AppState.searchQuery = tempSearchQuery;
            if (tempSearchQuery != null) {
                Intent it = new Intent(adapter.context, TicketDetail.class);
                it.putExtra("IconURL", iconUrl);
                it.putExtra("status", adapter.tickets.get(position).get("Status"));
                String selected = adapter.tickets.get(position).get("Status");
                int selectedIndex = AppState.selectedIndex;
                adapter.context.startActivity(it);
            }
        } catch (Exception e) {
        }
    }
}
