/*
 * Click handler that closes the dialog it was given. The activity argument of the constructor is
 * not stored.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.app.Dialog;
import android.view.View;

public class DismissClickListener implements View.OnClickListener{
    public final Dialog dialog;
    public DismissClickListener(NewCheckListItem activity, Dialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
