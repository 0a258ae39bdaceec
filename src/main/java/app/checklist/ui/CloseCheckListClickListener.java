/*
 * Click handler that asks the held checklist activity to show its submit dialog, whatever view was
 * clicked.
 */
package app.checklist.ui;

import SylaRix.TowerCheckList;

import android.view.View;

public final class CloseCheckListClickListener implements View.OnClickListener{
    public final TowerCheckList checkList;
    public CloseCheckListClickListener(TowerCheckList checkList){
        this.checkList = checkList;
    }
    @Override
    public final void onClick(View view) {
        checkList.showSubmitDialog();
    }
}
