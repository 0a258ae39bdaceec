package app.ticket;

import android.view.View;

import java.util.HashMap;

/**
 * Click on one period button of PeriodSelectionSheet. The button id is the period's index in the
 * sheet's periods list; the chosen period's name, numeric id and charge percentage go to the
 * sheet's host, then the sheet closes.
 */
public class PeriodOptionClickListener implements View.OnClickListener {
    public final PeriodSelectionSheet.GetPeriodsTask task;

    public PeriodOptionClickListener(PeriodSelectionSheet.GetPeriodsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        PeriodSelectionSheet sheet = task.sheet;
        HashMap<String, String> period = sheet.periods.get(view.getId());
        // Integer.parseInt throws at click time when the server's ID is not an integer string. A
        // recreated sheet has no host.
        if (sheet.host != null) {
            sheet.host.record(period.get("Name"), Integer.parseInt(period.get("ID")), period.get("ChargePercentage"));
        }
        sheet.dismiss();
    }
}
