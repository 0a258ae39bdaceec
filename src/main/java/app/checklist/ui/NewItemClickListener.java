package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Action "completed" of a checklist item: opens the item's complete-comment dialog, with an empty
 * string as its message.
 */
public class NewItemClickListener implements View.OnClickListener {
    public final NewCheckListItem activity;

    public NewItemClickListener(NewCheckListItem activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View v) {
                    NewCheckListItem.CompleteCommentDialog surveyTask = activity.new CompleteCommentDialog(activity, "");

        // Not cancelable, so back or outside taps won't close it; the dialog must close itself.
        surveyTask.setCancelable(false);
                    surveyTask.show();
    }
}
