/*
 * Click handler that ignores the clicked view and asks the held checklist activity to show its
 * submit dialog. Unlike CloseCheckListClickListener, this class is not final and can be
 * subclassed.
 */
package app.checklist.ui;

import SylaRix.TowerCheckList;

import android.view.View;

public class CloseCheckListClickListener2 implements View.OnClickListener{
    public final TowerCheckList checkList;
    public CloseCheckListClickListener2(TowerCheckList checkList){
        this.checkList = checkList;
    }

    @Override
    public void onClick(View view) {
        TowerCheckList createCheckMarkActivity = checkList;
        int REQ_SHOW_OFFERS = TowerCheckList.DEFAULT_MODE;
        createCheckMarkActivity.showSubmitDialog();
    }
}
