/*
 * Opens a TicketActionsSheet for the ticket held by a TicketDetail screen. The screen's action
 * flags, ratings, coordinates and JSON payloads are passed as fragment arguments. The network
 * check gates everything, so offline clicks show nothing. Each click creates a new sheet and
 * Bundle and reads the activity's fields at that time. Keys match the other ticket screens; this
 * screen's coordinates come from latitude and longitude.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.activity.TicketDetail;

import app.network.NetworkUtils;
import app.ticket.TicketActionsSheet;

/**
 * Listener that opens a TicketActionsSheet for the ticket when clicked
 */
public class TicketDetailsMenuListener implements View.OnClickListener {
    /**
     * The task's ticketDetails activity supplies every argument except the period id and owns the
     * fragment manager used for show.
     */
    public final TicketDetail.TicketDetailTask owner;
    /**
     * Set at construction and passed as PeriodID.
     */
    public final String periodId;



    public TicketDetailsMenuListener(TicketDetail.TicketDetailTask owner, String periodId) {
        this.owner = owner;
        this.periodId = periodId;
    }

    @Override
    public void onClick(View view) {
        // Returns early, creating no sheet, when the network check fails.
        if (!NetworkUtils.isNetworkAvailable(owner.ticketDetails.getApplicationContext(), true)) {
            return;
        }

        TicketActionsSheet bottomSheet = new TicketActionsSheet();

        //set arguments to bundle
        Bundle bundle = new Bundle();
        // The Bundle is read by exact key string, so each key must keep its present spelling for
        // its value to be found.
        bundle.putString("ShowMakeitComplete", owner.ticketDetails.showClose);
        bundle.putString("ShowCallUs", owner.ticketDetails.showCallUs);
        bundle.putString("ShowCancel", owner.ticketDetails.showCancel);
        bundle.putString("ShowMessageUs", owner.ticketDetails.showMessageUs);
        bundle.putString("ShowRequestQuote", owner.ticketDetails.showNewQuote);
        bundle.putString("ShowStartTrip", owner.ticketDetails.showStartTrip);
        bundle.putString("ShowStartWorking", owner.ticketDetails.showNewJob);
        bundle.putString("ShowTransfer", owner.ticketDetails.showTransfer);
        bundle.putString("ShowFeedback", owner.ticketDetails.showFeedback);
        bundle.putString("ShowSendReceipt", owner.ticketDetails.showSendReceipt);
        // HasOpenTrips is the only int put, taken from openTripId.
        bundle.putInt("HasOpenTrips", owner.ticketDetails.openTripId);
        bundle.putString("ShowSubmitReview", owner.ticketDetails.showSubmitReview);
        bundle.putString("ID", owner.ticketDetails.ticketId);
        bundle.putString("Number",owner.ticketDetails.ticketNumber);
        bundle.putString("PriceRating", owner.ticketDetails.priceRating);
        bundle.putString("ServiceRating", owner.ticketDetails.serviceRating);
        bundle.putString("ResponseRating", owner.ticketDetails.responseRating);
        bundle.putString("MaterialRating", owner.ticketDetails.materialRating);
        // The users key is always put with null.
        bundle.putString("users",null);
        bundle.putString("destNummber",owner.ticketDetails.callDestination);
        bundle.putString("ShowReschedule", owner.ticketDetails.showReschedule);
        bundle.putString("servList", owner.ticketDetails.quoteItemsJson);
        bundle.putString("latitiude", owner.ticketDetails.latitude);
        bundle.putString("longitude", owner.ticketDetails.longitude);
        bundle.putString("payment", owner.ticketDetails.paymentMethodsJson);
        bundle.putString("quoteString", owner.ticketDetails.quoteServiceTypesJson);
        bundle.putString("ShowAddAttachment", owner.ticketDetails.showAddAttachment);
        bundle.putString("PeriodID", periodId);
        bundle.putString("PeriodName", owner.ticketDetails.periodName);
        bundle.putString("VisitDateTime",owner.ticketDetails.scheduledDate);
        bundle.putString("CallOutCharge", owner.ticketDetails.callOutCharge);


        // Arguments must be set before show, so the sheet can read them when it is created.
        bottomSheet.setArguments(bundle);


        // The sheet is shown on the activity's support fragment manager under the sheet's own tag.
        bottomSheet.show(owner.ticketDetails.getSupportFragmentManager(),
                bottomSheet.getTag());
    }
}
