package app.list;

import android.app.Dialog;
import android.view.View;

import app.common.AppState;

/**
 * Clears the same saved trip state as the confirm path but sets pickupTime "0" before finishing
 * the trip.
 */
public class CancelTripClickListener implements View.OnClickListener {
    public final TripAdapter fragment;
    public final Dialog dialog;

    public CancelTripClickListener(TripAdapter fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        fragment.settings.saveUpdatePref(AppState.updatePrefKey, "false");
        fragment.settings.saveTicketId(AppState.ticketIdKey, "");
        fragment.settings.saveHow(AppState.howKey, "");
        fragment.settings.saveTrip(AppState.tripKey, "");
        fragment.locationStore.reset();

        // This value is the only difference from the confirm path.
        AppState.pickupTime = "0";

        TripAdapter.finishTrip(fragment);
    }
}
