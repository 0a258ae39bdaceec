/*
 * Marks an address row as selected, then asks the user to confirm the choice in a dialog that
 * names the address. The dialog's two buttons get DismissRefreshListener and ResetClickListener,
 * which both receive the adapter and the dialog.
 */
package app.list;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.tmf.R;

import app.common.AppState;
import app.util.StringUtils;

public class SelectAddressListener implements View.OnClickListener {

    public final AddressAdapter3 adapter;
    public final int position;

    public SelectAddressListener(AddressAdapter3 adapter,
                                 int position) {

        this.adapter = adapter;
        this.position = position;

    }

    @Override
    public void onClick(View v) {

        // The clicked position is stored in AppState.requestCode before notifyDataSetChanged, so
        // every row is rebound after the value changes.
        AppState.requestCode = position;
        adapter.notifyDataSetChanged();

        AppState.currentPosition = 1;

        int selectedPosition = position;
        // The Name is read when the row is clicked. If the key is missing, the string
        // concatenation below shows the text "null".
        String pickupName = adapter.addresses.get(selectedPosition).get("Name");

        AddressAdapter3 addressAdapter3 = adapter;

        Dialog confirmDialog = new Dialog(addressAdapter3.context);

        TextView dialogTitleTextView = (TextView) StringUtils.setUpDialog(confirmDialog, 1, false, R.layout.dialog_reset, R.id.textView185);
        TextView dialogContactTextView = confirmDialog.findViewById(R.id.txt_dia);
        dialogTitleTextView.setText(R.string.select_address);
        // The message is the are_you_sure_select text, then a space, then the address name.
        dialogContactTextView.setText(addressAdapter3.context.getString(R.string.are_you_sure_select) + " " + pickupName);

        Button confirmNo = confirmDialog.findViewById(R.id.btn_no);
        // Both listeners get this dialog so they can close it.
        confirmNo.setOnClickListener(new DismissRefreshListener(addressAdapter3, confirmDialog));
        Button confirmYes = confirmDialog.findViewById(R.id.button40);
        confirmYes.setOnClickListener(new ResetClickListener(addressAdapter3, confirmDialog));
        confirmDialog.show();

    }

}
