/*
 * Opens the DeclineRequest screen for the request shown in RequestDetails. The request's id goes
 * along under the "requestID" extra, and the activity is the Context for the launch.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.DeclineRequest;
import com.norvarix.tmf.RequestDetails;

public final class DeclineRequestClickListener implements View.OnClickListener {

    private final RequestDetails details;

    @Override
    public final void onClick(View view) {

        Intent decline = new Intent(details, DeclineRequest.class);
        decline.putExtra("requestID", details.requestId);
        details.startActivity(decline);
    }

    public DeclineRequestClickListener(RequestDetails details) {
        this.details = details;
    }
}
