/*
 * Runs a two-step confirmation for finishing the trip at one adapter position. In the first
 * dialog, the btn_no button leads on: it records that row's "ID" in AppState.tripTime and opens a
 * second dialog. In that second dialog, btn_no is labelled yes and gets ConfirmTripClickListener,
 * and button40 is labelled no and gets CancelTripClickListener; both end in
 * TripAdapter.finishTrip. The first dialog's button40 only dismisses it.
 */
package app.list;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.tmf.R;

import java.util.Objects;

import app.common.AppState;
import app.util.StringUtils;

public class FinishTripClickListener implements View.OnClickListener {
    public final TripAdapter fragment;
    public final int position;

    public FinishTripClickListener(TripAdapter fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // finish trip

        Dialog dialog = new Dialog(fragment.context);
        TextView title = (TextView) StringUtils.prepareDialog(dialog, 1, false, R.layout.dialog_adapters, R.id.textView185);
        TextView body = (TextView) dialog.findViewById(R.id.txt_dia);
        title.setText(R.string.finish_trips);
        body.setText(R.string.are_you_sure_finish_trip);

        // In this first dialog, btn_no is the button that continues; its text is not changed here.
        Button no = (Button) dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The row is read at click time, not bind time, so the trips list must still hold
                // this index; a shorter list makes get throw IndexOutOfBoundsException.
                AppState.tripTime = fragment.trips.get(position).get("ID");

                TripAdapter tripAdapter = fragment;
                Objects.requireNonNull(tripAdapter);
                // This local shadows the outer dialog, which is already dismissed. The two
                // listeners receive this new dialog so each can dismiss it.
                Dialog dialog = new Dialog(tripAdapter.context);
                TextView title = (TextView) StringUtils.prepareDialog(dialog, 1, false, R.layout.dialog_adapters, R.id.textView185);
                TextView body = (TextView) dialog.findViewById(R.id.txt_dia);
                title.setText(R.string.reached_destination);
                body.setText(R.string.are_you_sure_reached_destination);

                Button yes = (Button) dialog.findViewById(R.id.btn_no);
                yes.setText(R.string.yes);
                yes.setOnClickListener(new ConfirmTripClickListener(tripAdapter, dialog));

                Button no = (Button) dialog.findViewById(R.id.button40);
                no.setText(R.string.no);
                no.setOnClickListener(new CancelTripClickListener(tripAdapter, dialog));

                dialog.show();
            }
        });

        Button yes = (Button) dialog.findViewById(R.id.button40);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
