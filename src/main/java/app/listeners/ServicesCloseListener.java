/*
 * Finishes the Services activity when the bound view is tapped, and records nothing before
 * closing.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.Services;

public final class ServicesCloseListener implements View.OnClickListener {

    private final Services activity;

    @Override
    public final void onClick(View view) {

        activity.finish();
    }

    public ServicesCloseListener(Services services) {
        this.activity = services;
    }
}
