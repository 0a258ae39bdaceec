package app.ticket;

import app.common.AppState;

/**
 * The period sheet of the reschedule dialog: the periods available on the visit date chosen there
 * (AppState.selectedVisitDate) for the sheet's ticket. A tap reports the period to the callback.
 */
public class PeriodBottomSheet extends PeriodSheet {

    public PeriodBottomSheet(PeriodSelectionCallback callback) {
        super(callback, AppState.selectedVisitDate, callback.sheet.ticketId);
    }

    public PeriodBottomSheet() {
    }
}
