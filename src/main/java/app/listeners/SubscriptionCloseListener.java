package app.listeners;

import android.view.View;

import com.norvarix.tmf.SubscriptionPerAddress;

/**
 * Finishes the SubscriptionPerAddress activity when the bound view is tapped, and stores nothing
 * before it closes.
 */
public final class SubscriptionCloseListener implements View.OnClickListener {

    private final SubscriptionPerAddress activity;

    @Override
    public final void onClick(View view) {

        activity.finish();
    }

    public SubscriptionCloseListener(SubscriptionPerAddress subscriptionPerAddress) {
        this.activity = subscriptionPerAddress;
    }
}
