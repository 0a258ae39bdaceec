/*
 * Closes the CarTypes picker when the bound view is tapped, leaving AppState untouched, so no
 * choice is recorded.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.CarTypes;

public final class CarTypesCloseListener implements View.OnClickListener {

    private final CarTypes carTypes;

    @Override
    public final void onClick(View view) {

        carTypes.finish();
    }

    public CarTypesCloseListener(CarTypes carTypes) {
        this.carTypes = carTypes;
    }
}
