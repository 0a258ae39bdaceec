/*
 * Handles the confirm click for deleting an address. The dialog is closed first. Session
 * preferences and a loading dialog are then attached to the AddressDetails screen. A delete
 * request is started only when the network check passes, using the stored access token and the
 * screen's addressId.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.norvarix.tmf.AddressDetails;

import app.common.AppState;
import app.common.PrefStore;
import app.network.NetworkUtils;

/**
 * Listener that deletes addresses after confirmation
 */
public class CancelResetListener implements View.OnClickListener {
    public final AddressDetails details;
    public final Dialog dialog;

    public CancelResetListener(AddressDetails details, Dialog dialog) {
        this.details = details;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // A fresh PrefStore and LoadingDialog are created on each click, replacing any the screen
        // held before.
        details.sessionManager = new PrefStore(details);
        details.loadingDialog = details.new LoadingDialog(details, "");
        String accessToken = details.sessionManager.getAccessTokenPrefs(AppState.accessTokenKey);
        // When offline, nothing runs after the dialog is dismissed, and the loading dialog is
        // never shown.
        if (NetworkUtils.isNetworkAvailable(details, true)) {
            details.loadingDialog.show();
            AddressDetails.DeleteAddressTask deleteAddressTask = details.new DeleteAddressTask();
            deleteAddressTask.execute("https://api.service.example:8017/mobile/DeleteAddress?accessToken=" + accessToken + "&addressID=" + details.addressId);
        }
    }
}
