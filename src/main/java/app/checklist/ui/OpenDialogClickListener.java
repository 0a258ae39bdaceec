package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Action "ignore" of a checklist item: opens the item's ignore-comment dialog with an empty message
 * string.
 */
public class OpenDialogClickListener implements View.OnClickListener{
    public final NewCheckListItem item;
    public OpenDialogClickListener(NewCheckListItem item){
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // IgnoreCommentDialog is an inner class, so it needs the enclosing item instance to be created.
        NewCheckListItem.IgnoreCommentDialog infoDialog = item.new IgnoreCommentDialog(item, "");
        // The dialog cannot be closed by back press or an outside tap.
        infoDialog.setCancelable(false);
        infoDialog.show();
    }
}
