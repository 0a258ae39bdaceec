/*
 * Opens a TicketActionsSheet for the ticket held by a TicketJobs screen. The screen's current
 * action flags, ratings, location and JSON payloads are passed as fragment arguments. When the
 * network check fails, the click does nothing more. Otherwise a fresh sheet and Bundle are built
 * on every click, so values are read from the activity at click time, not when the listener was
 * made.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.TicketJobs;

import app.network.NetworkUtils;
import app.ticket.TicketActionsSheet;

/**
 * Listener that opens a TicketActionsSheet for the ticket when clicked
 */
public class PeriodClickListener implements View.OnClickListener {
    /**
     * The task exposes its TicketJobs activity through ticketJobs, which supplies every argument
     * except the period id.
     */
    public final TicketJobs.TicketDetailTask owner;
    /**
     * Stored at construction and passed unchanged as PeriodID.
     */
    public final String periodId;



    public PeriodClickListener(TicketJobs.TicketDetailTask owner, String periodId) {
        this.owner = owner;
        this.periodId = periodId;
    }

    @Override
    public void onClick(View view) {
        // Returns early when the network check fails, so no sheet is created or shown.
        if (!NetworkUtils.isNetworkAvailable(owner.ticketJobs.getApplicationContext(), true)) {
            return;
        }
        TicketActionsSheet bottomSheet = new TicketActionsSheet();

        //set arguments to bundle
        Bundle bundle = new Bundle();
        // Bundle values are read back by exact key string, so a renamed key here would read as
        // absent on the other side.
        bundle.putString("ShowMakeitComplete", owner.ticketJobs.showClose);
        bundle.putString("ShowCallUs", owner.ticketJobs.showCallUs);
        bundle.putString("ShowCancel", owner.ticketJobs.showCancel);
        bundle.putString("ShowMessageUs", owner.ticketJobs.showMessageUs);
        bundle.putString("ShowRequestQuote", owner.ticketJobs.showNewQuote);
        bundle.putString("ShowStartTrip", owner.ticketJobs.showStartTrip);
        bundle.putString("ShowStartWorking", owner.ticketJobs.showNewJob);
        bundle.putString("ShowTransfer", owner.ticketJobs.showTransfer);
        bundle.putString("ShowFeedback", owner.ticketJobs.showFeedback);
        bundle.putString("ShowSendReceipt", owner.ticketJobs.showSendReceipt);
        // HasOpenTrips is the only int argument, and it carries openTripId.
        bundle.putInt("HasOpenTrips", owner.ticketJobs.openTripId);
        bundle.putString("ShowSubmitReview", owner.ticketJobs.showSubmitReview);
        bundle.putString("ID", owner.ticketJobs.ticketId);
        bundle.putString("Number",owner.ticketJobs.ticketNumber);
        bundle.putString("PriceRating", owner.ticketJobs.priceRating);
        bundle.putString("ServiceRating", owner.ticketJobs.serviceRating);
        bundle.putString("ResponseRating", owner.ticketJobs.responseRating);
        bundle.putString("MaterialRating", owner.ticketJobs.materialRating);
        // The users key is always put with a null value.
        bundle.putString("users",null);
        bundle.putString("destNummber",owner.ticketJobs.callDestination);
        bundle.putString("ShowReschedule", owner.ticketJobs.showReSchedule);
        bundle.putString("servList", owner.ticketJobs.quoteItemsJson);
        bundle.putString("latitiude", owner.ticketJobs.addressLatitude);
        bundle.putString("longitude", owner.ticketJobs.addressLongitude);
        bundle.putString("payment", owner.ticketJobs.paymentMethodsJson);
        bundle.putString("quoteString", owner.ticketJobs.quoteServiceTypesJson);
        bundle.putString("ShowAddAttachment", owner.ticketJobs.showAddAttachment);
        bundle.putString("PeriodID", periodId);
        bundle.putString("PeriodName", owner.ticketJobs.periodName);
        bundle.putString("VisitDateTime",owner.ticketJobs.scheduledDate);
        bundle.putString("CallOutCharge", owner.ticketJobs.callOutCharge);
        //set bundle to instance
        bottomSheet.setArguments(bundle);
        // Arguments are set before show, so the sheet has them when the fragment manager creates
        // it.
        bottomSheet.show(owner.ticketJobs.getSupportFragmentManager(),
                bottomSheet.getTag());
    }


}
