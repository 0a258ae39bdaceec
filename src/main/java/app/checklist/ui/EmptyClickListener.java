package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * A listener that takes a click and does nothing. The constructor argument is not kept.
 */
public class EmptyClickListener implements View.OnClickListener{
    public EmptyClickListener(NewCheckListItem item){

    }

    @Override
    public void onClick(View view) {
        // Does nothing.
    }
}
