/*
 * Click handler that ignores the clicked view and asks the held checklist activity to show its
 * decline dialog.
 */
package app.checklist.ui;

import SylaRix.TowerCheckList;

import android.view.View;

public final class CheckListClickListener implements View.OnClickListener{
    public final TowerCheckList checkList;
    public CheckListClickListener(TowerCheckList checkList){
        this.checkList = checkList;
    }
    @Override
    public final void onClick(View view) {
        checkList.showDeclineDialog();
    }
}
