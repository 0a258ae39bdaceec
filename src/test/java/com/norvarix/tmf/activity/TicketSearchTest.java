/*
 * Checks that a ticket search chosen in TicketSearchActivity filters both the main screen's ticket
 * tab and the Tickets list. It also checks that reopening the search shows the earlier choices and
 * that Reset clears them. The search state lives in static AppState lists and fields shared by
 * every activity, so the test empties them first. MainActivity is paused and resumed after each
 * change to the search before its label and tab are read.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.norvarix.tmf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.common.AppState;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class TicketSearchTest extends AppTest {

    /**
     * Casts every child to CheckBox, so a layout holding any other view type fails with
     * ClassCastException. If no label matches, the AssertionError lists what the layout shows.
     */
    private static CheckBox box(android.widget.LinearLayout layout, String name) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            CheckBox box = (CheckBox) layout.getChildAt(i);
            if (box.getText().toString().equals(name)) {
                return box;
            }
        }
        throw new AssertionError(name + " not offered in " + text(layout));
    }

    @Test
    public void theChosenSearchFiltersBothTicketListsAndResetShowsEveryTicketAgain() throws Exception {
        signInAsCustomer();
        // Start from no search (the state is shared by the whole app).
        AppState.serviceList.clear();
        AppState.addressList.clear();
        AppState.colorList.clear();
        AppState.carTypeList.clear();
        // The chained assignment sets all four fields to the same empty string.
        AppState.currentUserId = AppState.userName = AppState.tripStatus = AppState.tripDate = "";

        // setup drives the activity through create, start and resume. The controller is kept so
        // the same instance can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.bottomNav.setSelectedItemId(R.id.navigation_ticket);
        settle();
        // With nothing chosen, the label shows the plain search string and the tab lists T-1001.
        assertEquals(main.getString(R.string.search), main.filterLabel.getText().toString());
        assertTrue(text(main.ticketFragment.getView()).contains("T-1001"));
        // Empties the queue of started activities so the filter button's intent is the next one
        // read.
        while (nextStarted(main) != null) {
        }
        main.filterButton.performClick();
        assertEquals(TicketSearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        TicketSearchActivity search = launch(TicketSearchActivity.class);
        tap(search.servicesLayout, "AC Maintenance");
        tap(search.servicesLayout, "Electrical");
        // Position 2 is chosen here and checked again when the screen is reopened.
        search.statusSpinner.setSelection(2);
        tap(search.getWindow().getDecorView(), "Apply");
        // Apply finishes the search screen.
        assertTrue(search.isFinishing());

        // Pausing and resuming stands for the main screen coming back into view after the search
        // screen closes.
        controller.pause().resume();
        settle();
        assertEquals(main.getString(R.string.search_applied), main.filterLabel.getText().toString());
        String tab = text(main.ticketFragment.getView());
        assertTrue(tab, tab.contains("T-1002") && !tab.contains("T-1001"));
        // The separate Tickets screen must apply the same search: T-1002 in, T-1001 out.
        String list = screen(launch(com.norvarix.tmf.Tickets.class));
        assertTrue(list, list.contains("T-1002") && !list.contains("T-1001"));

        // Opened again, the filter shows the search applied; Reset empties it.
        search = launch(TicketSearchActivity.class);
        // The reopened screen restores the earlier choices from AppState: Electrical stays checked
        // and the spinner stays at position 2.
        assertTrue(box(search.servicesLayout, "Electrical").isChecked());
        assertEquals(2, search.statusSpinner.getSelectedItemPosition());
        tap(search.getWindow().getDecorView(), "Reset");
        // Reset acts at once; the main screen is resumed again so its label and tab reflect the
        // emptied search.
        controller.pause().resume();
        settle();
        assertEquals(main.getString(R.string.search), main.filterLabel.getText().toString());
        tab = text(main.ticketFragment.getView());
        assertTrue(tab, tab.contains("T-1001") && !tab.contains("T-1002"));
    }
}
