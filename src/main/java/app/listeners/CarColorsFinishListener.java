/*
 * Ends the given CarColors activity on any click of the view it is registered on; nothing else is
 * touched.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.CarColors;

/**
 * Listener that finishes the CarColors activity
 */
public final class CarColorsFinishListener implements View.OnClickListener {
    public final CarColors activity;

    public CarColorsFinishListener(CarColors activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
