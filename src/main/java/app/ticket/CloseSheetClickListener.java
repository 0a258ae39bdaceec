/*
 * Click handler that closes a dialog and then the given TicketActionsSheet, dialog first, and
 * changes no other state.
 */
package app.ticket;

import android.app.Dialog;
import android.view.View;

public class CloseSheetClickListener implements View.OnClickListener {

    public final Dialog dialog;
    public final TicketActionsSheet sheet;

    public CloseSheetClickListener(TicketActionsSheet sheet, Dialog dialog) {
        this.sheet = sheet;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        sheet.dismiss();
    }
}
