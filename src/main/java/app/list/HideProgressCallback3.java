package app.list;

import android.view.View;

import com.squareup.picasso.Callback;

/**
 * Hides the row's progress bar whether the image load fails (onError) or succeeds (onSuccess).
 */
public class HideProgressCallback3 implements Callback {
    public final RequestAdapter2.ViewHolder holder;

    public HideProgressCallback3(RequestAdapter2 adapter, RequestAdapter2.ViewHolder viewHolder) {
        this.holder = viewHolder;
    }

    @Override
    public void onError(Exception e) {
        this.holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        this.holder.progressBar.setVisibility(View.GONE);
    }
}
