/*
 * Opens a TicketActionsSheet for the ticket held by a TicketLogs screen. The screen's action
 * flags, ratings, location and JSON payloads are passed as fragment arguments. No sheet appears
 * when the network check fails. Each click builds a new sheet and Bundle, so the activity's fields
 * are read at click time. The argument keys and their order match the TicketJobs variant, with the
 * values taken from ticketLogs instead.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.TicketLogs;

import app.network.NetworkUtils;
import app.ticket.TicketActionsSheet;

/**
 * Listener that opens a TicketActionsSheet for the ticket when clicked
 */
public class PeriodClickListener2 implements View.OnClickListener {
    /**
     * The task's ticketLogs activity supplies every argument except the period id, and its
     * fragment manager shows the sheet.
     */
    public final TicketLogs.TicketDetailTask owner;
    /**
     * Stored at construction and passed as PeriodID.
     */
    public final String periodId;



    public PeriodClickListener2(TicketLogs.TicketDetailTask owner, String periodId) {
        this.owner = owner;
        this.periodId = periodId;
    }

    @Override
    public void onClick(View view) {
        // Stops here without any sheet when the network check fails.
        if (!NetworkUtils.isNetworkAvailable(owner.ticketLogs.getApplicationContext(), true)) {
            return;
        }
        TicketActionsSheet bottomSheet = new TicketActionsSheet();

        //set arguments to bundle
        Bundle bundle = new Bundle();
        // Keys are looked up by exact string when the Bundle is read, so each key must stay
        // spelled as written.
        bundle.putString("ShowMakeitComplete", owner.ticketLogs.showClose);
        bundle.putString("ShowCallUs", owner.ticketLogs.showCallUs);
        bundle.putString("ShowCancel", owner.ticketLogs.showCancel);
        bundle.putString("ShowMessageUs", owner.ticketLogs.showMessageUs);
        bundle.putString("ShowRequestQuote", owner.ticketLogs.showNewQuote);
        bundle.putString("ShowStartTrip", owner.ticketLogs.showStartTrip);
        bundle.putString("ShowStartWorking", owner.ticketLogs.showNewJob);
        bundle.putString("ShowTransfer", owner.ticketLogs.showTransfer);
        bundle.putString("ShowFeedback", owner.ticketLogs.showFeedback);
        bundle.putString("ShowSendReceipt", owner.ticketLogs.showSendReceipt);
        // HasOpenTrips is put as an int taken from openTripId; every other value is a String.
        bundle.putInt("HasOpenTrips", owner.ticketLogs.openTripId);
        bundle.putString("ShowSubmitReview", owner.ticketLogs.showSubmitReview);
        bundle.putString("ID", owner.ticketLogs.ticketId);
        bundle.putString("Number",owner.ticketLogs.ticketNumber);
        bundle.putString("PriceRating", owner.ticketLogs.priceRating);
        bundle.putString("ServiceRating", owner.ticketLogs.serviceRating);
        bundle.putString("ResponseRating", owner.ticketLogs.responseRating);
        bundle.putString("MaterialRating", owner.ticketLogs.materialRating);
        // users is put with a null value on every click.
        bundle.putString("users",null);
        bundle.putString("destNummber",owner.ticketLogs.callDestination);
        bundle.putString("ShowReschedule", owner.ticketLogs.showReSchedule);
        bundle.putString("servList", owner.ticketLogs.quoteItemsJson);
        bundle.putString("latitiude", owner.ticketLogs.addressLatitude);
        bundle.putString("longitude", owner.ticketLogs.addressLongitude);
        bundle.putString("payment", owner.ticketLogs.paymentMethodsJson);
        bundle.putString("quoteString", owner.ticketLogs.quoteServiceTypesJson);
        bundle.putString("ShowAddAttachment", owner.ticketLogs.showAddAttachment);
        bundle.putString("PeriodID", periodId);
        bundle.putString("PeriodName", owner.ticketLogs.periodName);
        bundle.putString("VisitDateTime",owner.ticketLogs.scheduledDate);
        bundle.putString("CallOutCharge", owner.ticketLogs.callOutCharge);


        // The Bundle is attached before the sheet is shown, so the arguments exist when the
        // fragment is created.
        bottomSheet.setArguments(bundle);

        //show it
        bottomSheet.show(owner.ticketLogs.getSupportFragmentManager(),
                bottomSheet.getTag());
    }
}
