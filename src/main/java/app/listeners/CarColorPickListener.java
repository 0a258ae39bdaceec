/*
 * Handles a tap on one row of the car colour picker. It copies the row's Name and Id into
 * AppState.buildingCity and AppState.buildingArea, which are shared static fields, and then closes
 * the picker.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.CarColors;

import app.common.AppState;

public class CarColorPickListener implements View.OnClickListener {

    private final CarColors.ColorAdapter colorHolder;
    private final int position;

    @Override
    public void onClick(View view) {

        //store the picked name and id in the AppState
        AppState.buildingCity = colorHolder.outer.items.get(position).get("Name");
        // This list's rows are keyed by Id, not Code, and a row map without that key leaves null
        // in the field.
        AppState.buildingArea = colorHolder.outer.items.get(position).get("Id");
        //close the picker
        colorHolder.outer.finish();
    }

    public CarColorPickListener(CarColors.ColorAdapter colorHolder, int position) {
        this.colorHolder = colorHolder;
        this.position = position;
    }
}
