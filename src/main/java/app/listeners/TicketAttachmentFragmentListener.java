/*
 * Opens the TicketActionsSheet fragment for the ticket shown in TicketAttachment, but only after
 * an Internet connection is confirmed. Flags, ids, ratings, coordinates and JSON strings are all
 * read from the outer activity at the moment of the click, so the sheet gets the activity's
 * current values. Only the period id is fixed when the listener is built. The values travel as
 * fragment arguments under fixed string keys.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.TicketAttachment;

import app.network.NetworkUtils;
import app.ticket.TicketActionsSheet;

public class TicketAttachmentFragmentListener implements View.OnClickListener {

    private final TicketAttachment.TicketDetailTask holder;
    private final String periodId;

    @Override
    public void onClick(View view) {

        //check if there is a working Internet Connection
        if (!NetworkUtils.isConnected(holder.outer.getApplicationContext(), true)) {
            // With no connection, nothing is built and no sheet appears.
            return;
        }

        //launch TicketActionsSheet Fragment
        TicketActionsSheet ticketActionsSheet = new TicketActionsSheet();

        //prepare data to be passed to TicketActionsSheet
        Bundle arguments = new Bundle();
        arguments.putString("ShowMakeitComplete", holder.outer.showClose);
        arguments.putString("ShowCallUs", holder.outer.showCallUs);
        arguments.putString("ShowCancel", holder.outer.showCancel);
        arguments.putString("ShowMessageUs", holder.outer.showMessageUs);
        arguments.putString("ShowRequestQuote", holder.outer.showNewQuote);
        arguments.putString("ShowStartTrip", holder.outer.showStartTrip);
        arguments.putString("ShowStartWorking", holder.outer.showNewJob);
        arguments.putString("ShowTransfer", holder.outer.showTransfer);
        arguments.putString("ShowFeedback", holder.outer.showFeedback);
        arguments.putString("ShowSendReceipt", holder.outer.showSendReceipt);
        // This is the only int argument, so it must be read with getInt; getString on this key
        // returns null.
        arguments.putInt("HasOpenTrips", holder.outer.openTripId);
        arguments.putString("ShowSubmitReview", holder.outer.showSubmitReview);

        arguments.putString("ID", holder.outer.ticketId);
        arguments.putString("Number", holder.outer.ticketNumber);

        arguments.putString("PriceRating", holder.outer.priceRating);
        arguments.putString("ServiceRating", holder.outer.serviceRating);
        arguments.putString("ResponseRating", holder.outer.responseRating);
        arguments.putString("MaterialRating", holder.outer.materialRating);

        // "users" is stored explicitly as null, which reads back the same as an absent key.
        arguments.putString("users", null);
        // Keys are spelled exactly as written, including "destNummber" and "latitiude"; a lookup
        // with any other spelling gets null from the Bundle.
        arguments.putString("destNummber", holder.outer.callDestination);

        arguments.putString("ShowReschedule", holder.outer.showReschedule);
        arguments.putString("servList", holder.outer.quoteItemsJson);

        arguments.putString("latitiude", holder.outer.addressLatitude);
        arguments.putString("longitude", holder.outer.addressLongitude);

        arguments.putString("payment", holder.outer.paymentMethodsJson);
        arguments.putString("quoteString", holder.outer.quoteServiceTypesJson);

        arguments.putString("ShowAddAttachment", holder.outer.showAddAttachment);
        // Unlike every other value here, the period id comes from the constructor and not from the
        // outer activity.
        arguments.putString("PeriodID", periodId);
        arguments.putString("PeriodName", holder.outer.periodName);
        arguments.putString("VisitDateTime", holder.outer.scheduledDate);
        arguments.putString("CallOutCharge", holder.outer.callOutCharge);

        ticketActionsSheet.setArguments(arguments);
        // getTag on a fragment not yet added returns null, so the sheet is shown without a tag.
        ticketActionsSheet.show(holder.outer.getSupportFragmentManager(), ticketActionsSheet.getTag());
    }

    public TicketAttachmentFragmentListener(TicketAttachment.TicketDetailTask ticketDetailTask, String periodId) {
        this.holder = ticketDetailTask;
        this.periodId = periodId;
    }
}
