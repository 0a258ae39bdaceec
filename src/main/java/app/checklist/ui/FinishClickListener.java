/*
 * Click handler that finishes the held checklist activity, closing that screen whatever view was
 * clicked.
 */
package app.checklist.ui;

import SylaRix.TowerCheckList;

import android.view.View;

public final class FinishClickListener implements View.OnClickListener{
    public final TowerCheckList checkList;
    public FinishClickListener(TowerCheckList checkList){
        this.checkList = checkList;
    }
    @Override
    public final void onClick(View view) {
        checkList.finish();
    }
}
