package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.RequestDetails;

import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Sends the approve request call when online, then closes the dialog either way.
 */
public class ApproveRequestClickListener implements View.OnClickListener {

    private final RequestDetails details;
    private final Dialog dialog;

    @Override
    public void onClick(View view) {

        String token = details.accessToken;
        String requestId = details.requestId;

        if (NetworkUtils.isConnected(details, true)) {

            details.progressDialog.show();
            //build the address of the approve request API resource
            String url = StringUtils.concat("https://fixora.example:8017/mobile/ApproveRequest?accessToken=", token, "&requestID=", requestId);
            //execute async task to approve the request
            //convert to a string array to match the generic AsyncTask params
            details.new ReloadDetailsTask().execute(new String[]{url});
        }
        // Dismissed even when offline, so the dialog never stays open after a tap.
        dialog.dismiss();
    }

    public ApproveRequestClickListener(RequestDetails details, Dialog dialog) {
        this.details = details;
        this.dialog = dialog;
    }
}
