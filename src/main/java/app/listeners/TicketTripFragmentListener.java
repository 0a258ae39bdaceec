/*
 * Opens the TicketActionsSheet fragment for the ticket shown in TicketTrip, once an Internet
 * connection is confirmed. It passes the same argument keys as the attachment screen's listener,
 * and each value is read from the outer activity at click time. Only the period id is fixed at
 * construction. Because the keys match, the sheet receives one argument layout from either screen.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.TicketTrip;

import app.network.NetworkUtils;
import app.ticket.TicketActionsSheet;

public class TicketTripFragmentListener implements View.OnClickListener {

    private final TicketTrip.TicketTask ticketTrip;
    private final String periodId;

    @Override
    public void onClick(View view) {

        //check if there is a working Internet Connection
        if (!NetworkUtils.isConnected(ticketTrip.outer.getApplicationContext(), true)) {
            // Without a connection the click ends here, and no sheet is created.
            return;
        }

        //launch TicketActionsSheet Fragment
        TicketActionsSheet ticketActionsSheet = new TicketActionsSheet();

        //prepare data to be passed to TicketActionsSheet
        Bundle arguments = new Bundle();
        arguments.putString("ShowMakeitComplete", ticketTrip.outer.showClose);
        arguments.putString("ShowCallUs", ticketTrip.outer.showCallUs);
        arguments.putString("ShowCancel", ticketTrip.outer.showCancel);
        arguments.putString("ShowMessageUs", ticketTrip.outer.showMessageUs);
        arguments.putString("ShowRequestQuote", ticketTrip.outer.showNewQuote);
        arguments.putString("ShowStartTrip", ticketTrip.outer.showStartTrip);
        arguments.putString("ShowStartWorking", ticketTrip.outer.showNewJob);
        arguments.putString("ShowTransfer", ticketTrip.outer.showTransfer);
        arguments.putString("ShowFeedback", ticketTrip.outer.showFeedback);
        // On this screen the send-receipt flag is read from sendReceiptFlag, while the other key
        // names map to fields in the same way as on the attachment screen.
        arguments.putString("ShowSendReceipt", ticketTrip.outer.sendReceiptFlag);
        // This is the single int argument, so a reader must call getInt; getString on this key
        // yields null.
        arguments.putInt("HasOpenTrips", ticketTrip.outer.openTripId);
        arguments.putString("ShowSubmitReview", ticketTrip.outer.showSubmitReview);

        arguments.putString("ID", ticketTrip.outer.ticketId);
        arguments.putString("Number", ticketTrip.outer.ticketNumber);

        arguments.putString("PriceRating", ticketTrip.outer.priceRating);
        arguments.putString("ServiceRating", ticketTrip.outer.serviceRating);
        arguments.putString("ResponseRating", ticketTrip.outer.responseRating);
        arguments.putString("MaterialRating", ticketTrip.outer.materialRating);

        // Putting null under "users" has the same effect on a reader as leaving the key out.
        arguments.putString("users", null);
        // Key spellings such as "destNummber" and "latitiude" must be matched exactly by whoever
        // reads them, or the Bundle returns null.
        arguments.putString("destNummber", ticketTrip.outer.callDestination);

        arguments.putString("ShowReschedule", ticketTrip.outer.showReschedule);
        arguments.putString("servList", ticketTrip.outer.quoteItemsJson);

        arguments.putString("latitiude", ticketTrip.outer.addressLatitude);
        arguments.putString("longitude", ticketTrip.outer.addressLongitude);

        arguments.putString("payment", ticketTrip.outer.paymentMethodsJson);
        arguments.putString("quoteString", ticketTrip.outer.quoteServiceTypesJson);

        arguments.putString("ShowAddAttachment", ticketTrip.outer.showAddAttachment);
        // Only this value comes from the constructor; all the others are read from the outer
        // activity.
        arguments.putString("PeriodID", periodId);
        arguments.putString("PeriodName", ticketTrip.outer.periodName);
        arguments.putString("VisitDateTime", ticketTrip.outer.scheduledDate);
        arguments.putString("CallOutCharge", ticketTrip.outer.callOutCharge);

        ticketActionsSheet.setArguments(arguments);
        // A freshly created fragment has no tag until it is added, so getTag passes null here.
        ticketActionsSheet.show(ticketTrip.outer.getSupportFragmentManager(), ticketActionsSheet.getTag());
    }

    public TicketTripFragmentListener(TicketTrip.TicketTask ticketTask, String periodId) {
        this.ticketTrip = ticketTask;
        this.periodId = periodId;
    }
}
