package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Opens a new item dialog, with an empty string as the second argument.
 */
public class NewItemClickListener implements View.OnClickListener {
    public final NewCheckListItem activity;

    public NewItemClickListener(NewCheckListItem activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
                    NewCheckListItem.ItemDialog surveyTask = activity.new ItemDialog(activity, "");

        // Not cancelable, so back or outside taps won't close it; the dialog must close itself.
        surveyTask.setCancelable(false);
                    surveyTask.show();
    }
}
