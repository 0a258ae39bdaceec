/*
 * Checks the building picker for a signed-in customer: the point stored in AppState before launch
 * decides which buildings come back and in what order, a repeated search must replace the list
 * rather than add to it, and a screen closed before any reply must leave no dialog showing.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class BuildingsTest extends AppTest {

    @Test
    public void offersTheBuildingsNearestToThePointPickedFirst() throws Exception {
        signInAsCustomer();
        // A point in Sharjah (Al Majaz).
        AppState.latitude = 25.3260;
        AppState.longitude = 55.3845;
        // Entries run nearest first, so of the three the first is the closest to the point and the
        // third the farthest.
        Buildings screen = launch(Buildings.class);
        assertEquals(3, screen.buildings.size());
        assertEquals("Majaz Residence", screen.buildings.get(0).get("Name"));
        assertEquals("MR12", screen.buildings.get(0).get("Code"));
        assertEquals("Marina Tower", screen.buildings.get(2).get("Name"));

        // Searching again shows the same buildings once.
        tap(screen.refreshButton, screen.getString(R.string.search));
        settle();
        // Both the data list and the adapter must still hold three; six would mean the second
        // search appended its results to the first.
        assertEquals(3, screen.buildings.size());
        assertEquals(3, screen.buildingsList.getAdapter().getItemCount());
    }

    @Test
    public void closingTheScreenBeforeItsBuildingsArriveShowsNothing() throws Exception {
        signInAsCustomer();
        withSilentBackend(() -> org.robolectric.Robolectric.buildActivity(Buildings.class).setup().pause().stop().destroy());
        org.junit.Assert.assertTrue(noDialogShowing());
    }
}
