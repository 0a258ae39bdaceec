/*
 * Builds a new confirmation dialog on every click from the dialog_reset layout, titled with the
 * app_name_mine string and asking the are_you_sure string. The btn_no button gets a
 * RemoveItemClickListener, which dismisses the dialog and sends the removal request. The button40
 * button gets a DismissClickListener, which only closes the dialog.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.norvarix.tmf.R;

/**
 * Action "remove" of a checklist item: shows a non-cancelable confirmation dialog for the current
 * item, with the item activity as the dialog's context.
 */
public class ResetConfirmClickListener implements View.OnClickListener{

    public final NewCheckListItem item;
    public ResetConfirmClickListener(NewCheckListItem activity) {
        this.item = activity;
    }

    @Override
    public void onClick(View view) {
        NewCheckListItem activity = item;
        int DEFAULT_VALUE = NewCheckListItem.PERMISSION_ALL;
        final Dialog dialog = new Dialog(activity);
        // This call must come before setContentView, because Android rejects window feature
        // requests once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog is not cancelable, Back and outside touches do not close it; only one
        // of its two buttons does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset);
        TextView tv_title = (TextView) dialog.findViewById(R.id.textView185);
        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        tv_title.setText(activity.getString(R.string.app_name_mine));
        txt_dia.setText(activity.getString(R.string.are_you_sure));
        AppCompatButton btn_no = (AppCompatButton) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new RemoveItemClickListener(activity, dialog));

        AppCompatButton btn_yes = (AppCompatButton) dialog.findViewById(R.id.button40);
        btn_yes.setOnClickListener(new DismissClickListener(activity, dialog));
        dialog.show();
    }
}
