package app.list;

import android.app.Dialog;
import android.view.View;

import app.common.AppState;

/**
 * Declines the picked address: closes the dialog and clears the choice (the values the picker
 * screen starts with), so no row is marked.
 */
public class ResetClickListener implements View.OnClickListener {
    public final AddressAdapter3 adapter;
    public final Dialog dialog;

    public ResetClickListener(AddressAdapter3 adapter, Dialog dialog) {
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // -1 equals no position, so after the rebind no row is tinted.
        AppState.requestCode = -1;
        AppState.currentPosition = 0;
        // A full rebind is used because the index of the previously tinted row is not known here.
        adapter.notifyDataSetChanged();
    }
}
