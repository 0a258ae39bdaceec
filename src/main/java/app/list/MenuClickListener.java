/*
 * Maps a tapped home menu tile to its screen and starts it. The tile is taken at click time from
 * the adapter's items list, using the position given at construction. Its id text picks the
 * activity class, and the adapter's context starts that class with an explicit intent.
 */
package app.list;

import SylaRix.CheckList;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.Addresses;
import com.norvarix.tmf.Invoices;
import com.norvarix.tmf.Quotes;
import com.norvarix.tmf.Requests;
import com.norvarix.tmf.Services;
import com.norvarix.tmf.Subscriptions;
import com.norvarix.tmf.Tickets;

/**
 * Opens the screen of a home menu tile. The ids are the ones HomeFragment.buildMenu gives:
 * 1 services, 2 tickets, 3 quotes, 4 invoices, 5 addresses, 6 subscriptions, 7 requests,
 * 8 inspection check lists.
 */
public class MenuClickListener implements View.OnClickListener {
    public final MenuAdapter adapter;
    public final int position;

    public MenuClickListener(MenuAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Class<?> target;
        // The id is matched as exact text, so a tile must carry "4" and not another spelling of
        // the number.
        switch (adapter.items.get(position).id) {
            case "1":
                target = Services.class;
                break;
            case "2":
                target = Tickets.class;
                break;
            case "3":
                target = Quotes.class;
                break;
            case "4":
                target = Invoices.class;
                break;
            case "5":
                target = Addresses.class;
                break;
            case "6":
                target = Subscriptions.class;
                break;
            case "7":
                target = Requests.class;
                break;
            case "8":
                target = CheckList.class;
                break;
            default:
                // Any other id text leaves the tap with no effect.
                return;
        }
        // One start call serves every case, since only the target class differs.
        adapter.context.startActivity(new Intent(adapter.context, target));
    }
}
