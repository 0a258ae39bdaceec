/*
 * Asks the address service to delete one address row after the user confirms. onClick closes the
 * confirmation dialog and sets up the adapter's loader and loading dialog. If a network is
 * available, it shows that loading dialog and starts the adapter's DeleteAddressTask with a URL
 * built from the stored access token and the row's ID.
 */
package app.list;

import android.app.Dialog;
import android.view.View;

import app.common.AppState;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

public class DeleteAddressListener implements View.OnClickListener {

    public final AddressAdapter2 adapter;
    public final Dialog dialog;
    /**
     * Fixed when the listener is built, so onClick deletes whatever row sits at this index when
     * the click happens.
     */
    public final int position;

    public DeleteAddressListener(AddressAdapter2 adapter,
                                 Dialog confirmDialog,
                                 int position) {

        this.adapter = adapter;
        this.dialog = confirmDialog;
        this.position = position;

    }

    @Override
    public void onClick(View v) {

        Dialog confirmDialog = dialog;
        int itemPosition = position;
        AddressAdapter2 addressAdapter2 = adapter;

        // The dialog closes first, on every click, even when there is no network and no request
        // follows.
        confirmDialog.dismiss();        // dismiss dialog

        PrefStore prefs = new PrefStore(addressAdapter2.context);

        addressAdapter2.loader = prefs;
        // The loading dialog is created on every click but is shown only when the network check
        // passes.
        addressAdapter2.progressDialog = addressAdapter2.new LoadingDialog(addressAdapter2.context, "");
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        if (NetworkUtils.isNetworkAvailable(addressAdapter2.context, true)) {

            addressAdapter2.progressDialog.show();

            // The URL carries the access token and then the ID value of the row at the stored
            // position.
            addressAdapter2.new DeleteAddressTask().execute(StringUtils.appendThree("https://service.example:8017/mobile/DeleteAddress?accessToken=", accessToken, "&addressID=").append(addressAdapter2.addresses.get(itemPosition).get("ID")).toString());

        }

    }

}
