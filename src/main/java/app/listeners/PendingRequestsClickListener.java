/*
 * Opens the PendingRequests screen on tap, using the outer Requests activity, reached through its
 * fetch task, as both the Context and the launcher. No extras are passed.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.PendingRequests;
import com.norvarix.tmf.Requests;

public class PendingRequestsClickListener implements View.OnClickListener {

    private final Requests.RequestsFetchTask holder;

    public PendingRequestsClickListener(Requests.RequestsFetchTask holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(holder.outer, PendingRequests.class);
        holder.outer.startActivity(intent);
    }
}
