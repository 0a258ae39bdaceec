/*
 * A Picasso callback that hides a ServiceAdapter row's loading bar when the image load ends, on
 * success and on error alike, so a failed load doesn't leave the spinner showing.
 */
package app.list;

import android.view.View;

public class HideProgressCallback implements com.squareup.picasso.Callback {
    public final ServiceAdapter.ServiceViewHolder holder;

    public HideProgressCallback(ServiceAdapter serviceAdapter, ServiceAdapter.ServiceViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        this.holder.loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        this.holder.loadingBar.setVisibility(View.GONE);
    }
}
