/*
 * Sends the user to the system location settings from an Addresses screen. The dialog is dismissed
 * before the settings screen is started, so it is no longer showing when the user returns.
 */
package app.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.norvarix.tmf.Addresses;

/**
 * Listener that dismisses the dialog and opens the system location settings
 */
public class LocationSettingsListener implements View.OnClickListener {
    public final Addresses activity;
    public final Dialog dialog;

    public LocationSettingsListener(Addresses activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The intent uses the platform's location source settings action and carries no extras.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
