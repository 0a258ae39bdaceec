/*
 * Hides a TicketAdapter row's progress bar once Picasso ends its image load, on success and on
 * error alike, so the spinner does not stay after either outcome; only the holder is kept.
 */
package app.list;

import android.view.View;

import com.squareup.picasso.Callback;

public class HideProgressCallback2 implements Callback {

    public final TicketAdapter.TicketViewHolder holder;



    public HideProgressCallback2(final TicketAdapter adapter, final TicketAdapter.TicketViewHolder holder) {

        this.holder = holder;

    }

    @Override
    public void onError(Exception ex) {
        this.holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        this.holder.progressBar.setVisibility(View.GONE);
    }
}
