package app.list;

import android.view.View;

import com.squareup.picasso.Callback;

/**
 * Picasso callback for a request row's picture: the row's progress bar is hidden once the load
 * ends, whether it succeeded or failed.
 */
public class RequestImageCallback implements Callback {
    /**
     * The bar is hidden on both outcomes, so a failed load does not leave it spinning.
     */
    public final RequestAdapter.RequestViewHolder holder;

    /**
     * The adapter argument is not kept; only the holder whose progress bar is hidden.
     */
    public RequestImageCallback(RequestAdapter adapter, RequestAdapter.RequestViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        this.holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        // The exception is not reported; only the bar changes.
        this.holder.progressBar.setVisibility(View.GONE);
    }
}
