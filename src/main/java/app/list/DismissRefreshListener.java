package app.list;

import android.app.Dialog;
import android.view.View;

/**
 * Confirms the picked address: closes the dialog and runs the picker screen's refresh, which sends
 * the row at AppState.requestCode back and closes the screen.
 */
public class DismissRefreshListener implements View.OnClickListener {
    public final AddressAdapter3 adapter;
    public final Dialog dialog;

    public DismissRefreshListener(AddressAdapter3 adapter, Dialog dialog) {
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Closed first, while its screen is still open; the refresh then closes that screen.
        dialog.dismiss();
        adapter.refresher.refresh();
    }
}
