package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Action "create ticket" of a checklist item: takes the click and does nothing. The constructor
 * argument is not kept.
 */
public class EmptyClickListener implements View.OnClickListener{
    public EmptyClickListener(NewCheckListItem item){

    }

    @Override
    public void onClick(View view) {
        // Does nothing.
    }
}
