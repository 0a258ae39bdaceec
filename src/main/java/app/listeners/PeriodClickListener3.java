/*
 * Opens a TicketActionsSheet for the ticket held by a TicketQuotes screen, using the same argument
 * keys as the other ticket screens. On this screen the values come from differently named fields,
 * such as showMakeItComplete, hasOpenTrips, destNumber and serviceList. Nothing happens when the
 * network check fails. A new sheet and Bundle are made per click, so the values reflect the
 * activity at that moment.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.TicketQuotes;

import app.network.NetworkUtils;
import app.ticket.TicketActionsSheet;

/**
 * Listener that opens a TicketActionsSheet for the ticket when clicked
 */
public class PeriodClickListener3 implements View.OnClickListener {
    /**
     * The task's ticketQuotes activity provides every argument except the period id, and it shows
     * the sheet.
     */
    public final TicketQuotes.TicketTask owner;
    /**
     * Kept from construction and passed as PeriodID.
     */
    public final String periodId;



    public PeriodClickListener3(TicketQuotes.TicketTask owner, String periodId) {
        this.owner = owner;
        this.periodId = periodId;
    }

    @Override
    public void onClick(View view) {

        // Returns before building anything when the network check fails.
        if (!NetworkUtils.isNetworkAvailable(owner.ticketQuotes.getApplicationContext(), true)) {
            return;
        }

        TicketActionsSheet bottomSheet = new TicketActionsSheet();

        //set arguments to bundle
        Bundle bundle = new Bundle();
        // ShowMakeitComplete is filled from showMakeItComplete here, while the key string stays
        // identical to the other screens' so the Bundle is read the same way.
        bundle.putString("ShowMakeitComplete", owner.ticketQuotes.showMakeItComplete);
        bundle.putString("ShowCallUs", owner.ticketQuotes.showCallUs);
        bundle.putString("ShowCancel", owner.ticketQuotes.showCancel);
        bundle.putString("ShowMessageUs", owner.ticketQuotes.showMessageUs);
        bundle.putString("ShowRequestQuote", owner.ticketQuotes.showRequestQuote);
        bundle.putString("ShowStartTrip", owner.ticketQuotes.showStartTrip);
        bundle.putString("ShowStartWorking", owner.ticketQuotes.showStartWorking);
        bundle.putString("ShowTransfer", owner.ticketQuotes.showTransfer);
        bundle.putString("ShowFeedback", owner.ticketQuotes.showFeedback);
        bundle.putString("ShowSendReceipt", owner.ticketQuotes.showSendReceipt);
        // HasOpenTrips is the single int argument, taken from hasOpenTrips.
        bundle.putInt("HasOpenTrips", owner.ticketQuotes.hasOpenTrips);
        bundle.putString("ShowSubmitReview", owner.ticketQuotes.showSubmitReview);
        bundle.putString("ID", owner.ticketQuotes.ticketId);
        bundle.putString("Number",owner.ticketQuotes.ticketNumber);
        bundle.putString("PriceRating", owner.ticketQuotes.priceRating);
        bundle.putString("ServiceRating", owner.ticketQuotes.serviceRating);
        bundle.putString("ResponseRating", owner.ticketQuotes.responseRating);
        bundle.putString("MaterialRating", owner.ticketQuotes.materialRating);
        // users is always set to null.
        bundle.putString("users",null);
        bundle.putString("destNummber",owner.ticketQuotes.destNumber);
        bundle.putString("ShowReschedule", owner.ticketQuotes.showReschedule);
        bundle.putString("servList", owner.ticketQuotes.serviceList);
        bundle.putString("latitiude", owner.ticketQuotes.latitude);
        bundle.putString("longitude", owner.ticketQuotes.longitude);
        bundle.putString("payment", owner.ticketQuotes.payment);
        bundle.putString("quoteString", owner.ticketQuotes.quoteString);
        bundle.putString("ShowAddAttachment", owner.ticketQuotes.showAddAttachment);
        bundle.putString("PeriodID", periodId);
        bundle.putString("PeriodName", owner.ticketQuotes.periodName);
        bundle.putString("VisitDateTime",owner.ticketQuotes.visitDateTime);
        bundle.putString("CallOutCharge", owner.ticketQuotes.callOutCharge);

        // Arguments are attached before show, so the sheet has them as soon as the fragment
        // manager creates it.
        bottomSheet.setArguments(bundle);

        bottomSheet.show(owner.ticketQuotes.getSupportFragmentManager(),
                bottomSheet.getTag());
    }


}
