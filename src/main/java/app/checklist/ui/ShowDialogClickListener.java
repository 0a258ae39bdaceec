package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Opens the item's message dialog with an empty message string.
 */
public class ShowDialogClickListener implements View.OnClickListener{
    public final NewCheckListItem item;
    public ShowDialogClickListener(NewCheckListItem item){
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        final NewCheckListItem.MessageDialog messageDialog = item.new MessageDialog(item, "");
        // The dialog cannot be closed by back press or an outside tap.
        messageDialog.setCancelable(false);
        messageDialog.show();
    }
}
