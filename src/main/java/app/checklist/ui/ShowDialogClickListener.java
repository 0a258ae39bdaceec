package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Action "make it pending" of a checklist item: opens the item's pending-comment dialog with an
 * empty message string.
 */
public class ShowDialogClickListener implements View.OnClickListener{
    public final NewCheckListItem item;
    public ShowDialogClickListener(NewCheckListItem item){
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        final NewCheckListItem.PendingCommentDialog messageDialog = item.new PendingCommentDialog(item, "");
        // The dialog cannot be closed by back press or an outside tap.
        messageDialog.setCancelable(false);
        messageDialog.show();
    }
}
