package app.ui.handlers;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.norvarix.tmf.activity.LocationAddNewActivity;

/**
 * The location-services dialog's confirming button on the address picker: closes the dialog and
 * opens the system location settings.
 */
public class LocationSettingsClickListener implements View.OnClickListener {
    public final LocationAddNewActivity activity;
    public final Dialog dialog;

    public LocationSettingsClickListener(LocationAddNewActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog is closed before leaving, so it is not showing when the user comes back from
        // settings. No location check runs again here.
        dialog.dismiss();
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
