/*
 * Tests picking a service address for a booking. Tapping the booking form's Address field must
 * start LocationAddNewActivity. Tapping a row there opens a confirm dialog: button40 keeps the
 * screen open, and btn_no finishes it and fills the form's addressId and towerText. A second test
 * checks that a search term cuts the loaded address list down to the matching rows.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.list.AddressAdapter3;
import app.ticket.ServiceDetailsFragment;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SelectAddressTest extends AppTest {

    /**
     * RecyclerView binds view holders only after measure and layout, so the list is given a fixed
     * 1080 by 20000 pixel size first. Without that, findViewHolderForAdapterPosition returns null
     * and the cast result would be null for every position.
     */
    private static AddressAdapter3.AddressViewHolder row(LocationAddNewActivity screen, int position) {
        RecyclerView list = screen.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return (AddressAdapter3.AddressViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theAddressPickedIsTheBookingsAddress() throws Exception {
        signInAsCustomer();
        Intent intent = new Intent(context(), ServiceDetailNewActivity.class).putExtra("title", "New service")
                .putExtra("Type", "1").putExtra("name", "Plumbing").putExtra("img", "https://files.example:8017/images/plumbing.png");
        ServiceDetailNewActivity booking = launch(ServiceDetailNewActivity.class, intent);
        ServiceDetailsFragment form = (ServiceDetailsFragment) booking.getSupportFragmentManager().findFragmentByTag("ServiceDetails");
        // Drains the activities started while the booking screen opened, so the next nextStarted
        // call returns only what the Address tap starts.
        while (nextStarted(booking) != null) {
        }
        tap(form.getView(), "Address");
        Intent open = nextStarted(booking);
        assertEquals(LocationAddNewActivity.class.getName(), open.getComponent().getClassName());

        LocationAddNewActivity screen = launch(LocationAddNewActivity.class, open);
        // Position 1 is the second address in the seed data, the one labelled Office.
        tap(row(screen, 1).itemView, "Office");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains("Office"));
        // "button40" takes the choice back.
        ((Button) confirm.findViewById(R.id.button40)).performClick();
        assertFalse(screen.isFinishing());

        // Tapping the row again opens a new dialog, and getLatestDialog returns that one rather
        // than the dismissed first.
        tap(row(screen, 1).itemView, "Office");
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_no)).performClick();
        // Lets the result travel back to the form on the main looper before its fields are read.
        settle();
        assertTrue(screen.isFinishing());
        // Id 2 and the building text are those of the Office address in the backend's seed data.
        assertEquals("2", form.addressId);
        assertEquals("Bay Square 5-301", form.towerText.getText().toString());
    }

    @Test
    public void searchingNarrowsTheAddressesOffered() throws Exception {
        signInAsCustomer();
        LocationAddNewActivity screen = launch(LocationAddNewActivity.class);
        // The seed data holds two addresses for the customer, and the search for marina keeps only
        // the one named Home.
        assertEquals(2, screen.addresses.size());
        screen.searchField.setText("marina");
        screen.searchButton.performClick();
        settle();
        assertEquals(1, screen.addresses.size());
        assertEquals("Home", row(screen, 0).nameText.getText().toString());
    }
}
