package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.view.View;

/**
 * Opens the item's info dialog with an empty message string.
 */
public class OpenDialogClickListener implements View.OnClickListener{
    public final NewCheckListItem item;
    public OpenDialogClickListener(NewCheckListItem item){
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // InfoDialog is an inner class, so it needs the enclosing item instance to be created.
        NewCheckListItem.InfoDialog infoDialog = item.new InfoDialog(item, "");
        // The dialog cannot be closed by back press or an outside tap.
        infoDialog.setCancelable(false);
        infoDialog.show();
    }
}
