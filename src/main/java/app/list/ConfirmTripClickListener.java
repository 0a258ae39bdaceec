/*
 * Dismisses its dialog, blanks the stored update flag, ticket ID, how and trip preferences and
 * clears the saved locations. It then records pickup time "1" in the shared AppState and passes
 * the adapter to TripAdapter.finishTrip.
 */
package app.list;

import android.app.Dialog;
import android.view.View;

import app.common.AppState;

public class ConfirmTripClickListener implements View.OnClickListener {
    public final TripAdapter fragment;
    public final Dialog dialog;

    public ConfirmTripClickListener(TripAdapter fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        fragment.settings.setUpdatePrefs(AppState.updatePrefKey, "false");
        fragment.settings.setTicketIdPrefs(AppState.ticketIdKey, "");
        fragment.settings.setHowPrefs(AppState.howKey, "");
        fragment.settings.setTripPrefs(AppState.tripKey, "");
        fragment.locationStore.clearLocations();

        // This value is the only difference from CancelTripClickListener, which writes "0" here.
        AppState.pickupTime = "1";

        TripAdapter.finishTrip(fragment);
    }
}
