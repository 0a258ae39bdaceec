/*
 * Click handler that closes the dialog and the TicketActionsSheet, then asks the sheet to open the
 * system location source settings screen.
 */
package app.ticket;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

public class LocationSettingsClickListener implements View.OnClickListener {

    public final Dialog dialog;
    public final TicketActionsSheet sheet;

    public LocationSettingsClickListener(TicketActionsSheet sheet, Dialog dialog) {
        this.sheet = sheet;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        sheet.dismiss();
        sheet.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
