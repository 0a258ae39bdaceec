package app.ui.handlers;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.activity.MainActivity;
import com.norvarix.tmf.activity.TicketDetail;

import app.common.AppState;
import app.common.PrefStore;

/**
 * The "yes" button of the unfinished-trip dialog: opens the details of the ticket whose trip was
 * started (its id is stored when the trip starts), where the trip can be finished.
 */
public class TicketDetailsClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final Dialog dialog;

    public TicketDetailsClickListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog is closed before the new screen starts.
        dialog.dismiss();
        // The ticket id is read from preferences on each click, because that is where the trip
        // start left it.
        PrefStore prefs = new PrefStore(activity.getApplicationContext());
        // TicketDetail loads the ticket named by AppState.searchQuery.
        AppState.searchQuery = prefs.getTicketIdPrefs(AppState.ticketIdKey);
        // No extras are passed. The ticket is chosen only by AppState.searchQuery, set just above.
        Intent intent = new Intent(activity, TicketDetail.class);
        activity.startActivity(intent);
    }
}
