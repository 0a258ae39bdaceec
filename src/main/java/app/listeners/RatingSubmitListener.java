/*
 * Closes the confirmation dialog and hands the chosen rating value and note to the TicketRating
 * screen's fetchTicket, together with the current AppState.searchQuery. The rating value and note
 * are fixed at construction, so a listener always submits the values it was built with.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.norvarix.tmf.TicketRating;

import app.common.AppState;

/**
 * Listener that dismisses the confirmation dialog and submits the rating
 */
public class RatingSubmitListener implements View.OnClickListener {
    public final TicketRating.SubmitReviewTask owner;
    public final Dialog dialog;
    public final String ratingValue;
    public final String ratingNote;



    public RatingSubmitListener(TicketRating.SubmitReviewTask owner, Dialog dialog, String ratingValue, String ratingNote) {
        this.owner = owner;
        this.dialog = dialog;
        this.ratingValue = ratingValue;
        this.ratingNote = ratingNote;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The dialog is dismissed before the request is made, so it is gone while the rating is
        // submitted.
        owner.ticketRating.fetchTicket(ratingValue, ratingNote, AppState.searchQuery);
        final TextView title = TicketRating.titleView;

    }
}
