/*
 * Writes a chosen period back into a TicketActionsSheet: the id into its selectedPeriodId and the
 * visit time onto its visitTimeText view.
 */
package app.ticket;

import app.callback.NameValueHandler;

public final class ValueSetter implements NameValueHandler {
    public final TicketActionsSheet host;

    @Override
    public final void handle(String periodId, String visitTime) {
        host.selectedPeriodId = periodId;
        host.visitTimeText.setText(visitTime);
    }

    public ValueSetter(TicketActionsSheet host) {
        this.host = host;
    }
}
