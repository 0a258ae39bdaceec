/*
 * Ends the given Buildings activity whenever the registered view is clicked, with no other effect.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.Buildings;

/**
 * Listener that finishes the Buildings activity
 */
public final class ImageClickListener implements View.OnClickListener {
    public final Buildings activity;

    public ImageClickListener(Buildings activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
