/*
 * Click handler that opens the NewCheckListItem activity with its tag extra set to create, then
 * finishes the checklist activity that started it.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;
import SylaRix.TowerCheckList;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class CreateCheckListClickListener implements View.OnClickListener{
    public final TowerCheckList checkList;
    public CreateCheckListClickListener(TowerCheckList checkList){
        this.checkList = checkList;
    }
    @Override
    public final void onClick(View view) {
        TowerCheckList createCheckMarkActivity = checkList;
        // Throws a NullPointerException here, before any Intent is built, if the listener was
        // constructed without an activity.
        Objects.requireNonNull(createCheckMarkActivity);
        Intent it = new Intent(createCheckMarkActivity, NewCheckListItem.class);
        it.putExtra("tag", "create");
        createCheckMarkActivity.startActivity(it);
        // Finishing after startActivity removes the checklist from the back stack, so Back from
        // the new activity does not return to it.
        createCheckMarkActivity.finish();
    }
}
