/*
 * Opens the CancelRequest screen for the request shown in RequestDetails. The request's id goes
 * along under the "requestID" extra, and the activity itself is the Context for the launch.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.CancelRequest;
import com.norvarix.tmf.RequestDetails;

public final class CancelRequestClickListener implements View.OnClickListener {

    private final RequestDetails details;

    @Override
    public final void onClick(View view) {

        Intent intent = new Intent(details, CancelRequest.class);
        intent.putExtra("requestID", details.requestId);
        details.startActivity(intent);
    }

    public CancelRequestClickListener(RequestDetails details) {
        this.details = details;
    }
}
