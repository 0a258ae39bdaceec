/*
 * Ends the given Addresses activity on any click of the view it is registered on; nothing else is
 * touched.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.Addresses;

/**
 * Listener that finishes the Addresses activity
 */
public final class FinishActivityListener implements View.OnClickListener {
    public final Addresses activity;

    public FinishActivityListener(Addresses activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
