package app.ticket;

import app.callback.TripleRecorder;

/**
 * Receives the period picked in PeriodBottomSheet and hands it to the reschedule dialog of
 * TicketActionsSheet: the numeric id becomes the value sent to the server, the name the text shown.
 */
public class PeriodSelectionCallback implements TripleRecorder {
    public final TicketActionsSheet sheet;

    public PeriodSelectionCallback(TicketActionsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void record(String periodName, int periodId, String chargePercentage) {
        // chargePercentage is dropped here. The id goes on as its decimal text, e.g. 3 becomes
        // "3".
        sheet.handle(periodName, String.valueOf(periodId));
    }
}
