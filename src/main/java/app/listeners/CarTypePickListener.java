/*
 * Handles a tap on one row of the car type picker. It copies the row's Name and Id into the shared
 * AppState.buildingFloor and AppState.buildingUnit fields, and then finishes the picker.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.CarTypes;

import app.common.AppState;

public class CarTypePickListener implements View.OnClickListener {

    private final CarTypes.TypeAdapter carTypeHolder;
    private final int position;

    @Override
    public void onClick(View view) {

        //store the picked name and id in the AppState
        AppState.buildingFloor = carTypeHolder.outer.items.get(position).get("Name");
        // Rows are keyed by Id here, as in the colour picker, and a row map without the key stores
        // null.
        AppState.buildingUnit = carTypeHolder.outer.items.get(position).get("Id");

        //close the picker
        carTypeHolder.outer.finish();
    }

    public CarTypePickListener(CarTypes.TypeAdapter carTypeHolder, int position) {
        this.carTypeHolder = carTypeHolder;
        this.position = position;
    }
}
