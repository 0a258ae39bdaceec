/*
 * Picasso callback for a ServiceAdapter2 row that sets the row's progress bar to GONE on both
 * success and error; only the view holder is stored.
 */
package app.list;

import android.view.View;

import com.squareup.picasso.Callback;

public class HideViewCallback implements Callback {

	public final ServiceAdapter2.ServiceViewHolder holder;
	
	public HideViewCallback(final ServiceAdapter2 adapter, final ServiceAdapter2.ServiceViewHolder holder) {
		this.holder = holder;
	}
	
	@Override
	public void onError(final Exception ex) {
		this.holder.progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onSuccess() {
		this.holder.progressBar.setVisibility(View.GONE);
	}
}
