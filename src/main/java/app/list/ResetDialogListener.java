/*
 * Opens a yes/no confirmation dialog for one address row when its button is clicked. It passes the
 * adapter, the new dialog and the stored row position on to the listeners of the dialog's two
 * buttons.
 */
package app.list;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.norvarix.tmf.R;

import app.util.StringUtils;

public class ResetDialogListener implements View.OnClickListener {

    public final AddressAdapter2 adapter;
    public final int position;

    public ResetDialogListener(AddressAdapter2 adapter,
                               int position) {

        this.adapter = adapter;
        this.position = position;

    }

    @Override
    public void onClick(View v) {

        int itemPosition = position;
        AddressAdapter2 addressAdapter2 = adapter;

        // A new dialog is built on each click from dialog_reset, with the app name as title and
        // the are_you_sure text as message.
        Dialog confirmDialog = new Dialog(addressAdapter2.context);

        TextView dialogTitleTextView = (TextView) StringUtils.setUpDialog(confirmDialog, 1, false, R.layout.dialog_reset, R.id.textView185);
        TextView dialogContactTextView = confirmDialog.findViewById(R.id.txt_dia);
        dialogTitleTextView.setText(addressAdapter2.context.getString(R.string.app_name_mine));
        dialogContactTextView.setText(addressAdapter2.context.getString(R.string.are_you_sure));

        AppCompatButton confirmNo = confirmDialog.findViewById(R.id.btn_no);
        // The btn_no button gets DeleteAddressListener, which closes this dialog and sends the
        // delete for this row, and button40 gets DismissClickListener. Both receive this dialog so
        // they can close it.
        confirmNo.setOnClickListener(new DeleteAddressListener(addressAdapter2, confirmDialog, itemPosition));

        AppCompatButton confirmYes = confirmDialog.findViewById(R.id.button40);
        confirmYes.setOnClickListener(new DismissClickListener(addressAdapter2, confirmDialog));
        confirmDialog.show();
    }
}
