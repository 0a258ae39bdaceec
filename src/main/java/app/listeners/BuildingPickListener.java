/*
 * Handles a tap on one row of the building picker. It reads the row map at the stored position in
 * the outer Buildings list, copies its Name and Code into the shared AppState fields, and then
 * finishes the picker, so the choice is reached through AppState.
 */
package app.listeners;

import android.view.View;

import com.norvarix.tmf.Buildings;

import app.common.AppState;

public class BuildingPickListener implements View.OnClickListener {

    private final Buildings.BuildingsAdapter buildingsHolder;
    private final int position;

    @Override
    public void onClick(View view) {

        //store the picked building's name and code in the AppState
        AppState.buildingName = buildingsHolder.outer.buildings.get(position).get("Name");
        AppState.buildingCode = buildingsHolder.outer.buildings.get(position).get("Code");
        //close the picker
        buildingsHolder.outer.finish();
    }

    public BuildingPickListener(Buildings.BuildingsAdapter buildingsHolder, int position) {
        this.buildingsHolder = buildingsHolder;
        this.position = position;
    }
}
