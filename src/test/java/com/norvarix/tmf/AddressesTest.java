/*
 * Robolectric tests of the customer's address list (Addresses) and a single address
 * (AddressDetails) against the stub backend. call() sends GET requests straight to the backend
 * with the stored access token; it adds addresses and checks what the backend still holds.
 * layoutAll() lays the RecyclerView out at a large fixed size so every row is bound, and reaching
 * the list's end that way is also what asks for the next page. row() lays the list out, then
 * fetches a view holder. The tests cover listing and search, paging, token refresh, viewing,
 * deleting and a refused delete.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.PrefStore;
import app.list.AddressAdapter2;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class AddressesTest extends AppTest {

    static String call(String endpoint) throws Exception {
        String token = new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey);
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example:8017/mobile/" + endpoint
                + (endpoint.contains("?") ? "&" : "?") + "accessToken=" + token).openConnection();
        // An error status makes getInputStream throw, failing the test; the reply is read whole as
        // UTF-8.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lays the whole list out at once, binding every row (as scrolling to its end does). */
    static void layoutAll(RecyclerView list) {
        // Both dimensions are EXACTLY, 1080 by 20000 pixels, tall enough that all rows these tests
        // use are bound in one pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was shown or the latest one is dismissed.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    private static AddressAdapter2.AddressViewHolder row(Addresses screen, int position) {
        layoutAll(screen.addressList);
        // Lays out first, because findViewHolderForAdapterPosition returns null for a position
        // that is not bound.
        return (AddressAdapter2.AddressViewHolder) screen.addressList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsAndSearchesTheCustomersAddresses() throws Exception {
        signInAsCustomer();
        Addresses screen = launch(Addresses.class);
        layoutAll(screen.addressList);
        settle();
        // The customer starts with two addresses, "Home" first.
        assertEquals(2, screen.addresses.size());
        AddressAdapter2.AddressViewHolder home = row(screen, 0);
        assertEquals("Home", home.nameText.getText().toString());
        assertEquals("Marina Tower - 1204", home.unitText.getText().toString());
        // The end of the list asked for a next page, which came back empty.
        assertFalse(screen.hasMoreResults);

        screen.searchBox.setText("bay square");
        screen.searchButton.performClick();
        settle();
        // The search replaces the list, so it is laid out again to bind the new first row.
        layoutAll(screen.addressList);
        settle();
        assertEquals(1, screen.addresses.size());
        assertEquals("Office", row(screen, 0).nameText.getText().toString());
    }

    @Test
    public void reachingTheEndOfAPageLoadsTheNextOne() throws Exception {
        signInAsCustomer();
        // Adds 11 addresses to the customer's 2, giving 13, and each reply must carry StatusCode
        // 200.
        for (int i = 1; i <= 11; i++) {
            assertTrue(call("NewAddress?BuildingName=Tower+" + i + "&UnitNumber=" + i
                    + "&ContactName=Sara&ContactMobile=501234567&Latitude=25.1&Longitude=55.2").contains("\"StatusCode\":200"));
        }
        Addresses screen = launch(Addresses.class);
        // The first page holds 10 of the 13.
        assertEquals(10, screen.addresses.size());
        layoutAll(screen.addressList);
        settle();
        // Laying out reaches the end and loads the remaining 3: 10 + 3 = 13.
        assertEquals(13, screen.addresses.size());
        layoutAll(screen.addressList);
        settle();
        // A further layout asks again; the empty page keeps 13 and clears hasMoreResults.
        assertEquals(13, screen.addresses.size());
        assertFalse(screen.hasMoreResults);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheListStillLoads() throws Exception {
        signInAsCustomer();
        // Tokens expire before launch, so the very first load meets the expired token.
        BackendServer.expireAccessTokens();
        Addresses screen = launch(Addresses.class);
        settle();
        assertEquals(2, screen.addresses.size());
    }

    @Test
    public void showsAnAddressAndDeletesIt() throws Exception {
        signInAsCustomer();
        Addresses list = launch(Addresses.class);
        settle();
        // Row 1 is "Office", and the intent carries its id as the string extra "2".
        tap(row(list, 1).itemView, "Office");
        Intent open = nextStarted(list);
        assertEquals(AddressDetails.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("ID"));

        AddressDetails details = launch(AddressDetails.class, open);
        String shown = screen(details);
        assertTrue(shown, shown.contains("Office") && shown.contains("Bay Square 5, office 301, Business Bay"));
        details.mapButton.performClick();
        // The map button opens an intent whose data holds the address's coordinates as q.
        assertEquals("http://maps.google.com/maps?q=25.1857,55.2796", nextStarted(details).getDataString());

        details.deleteButton.performClick();
        // "button40" keeps the address.
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button40)).performClick();
        // Declining with button40 leaves the screen open.
        assertFalse(details.isFinishing());
        details.deleteButton.performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_no)).performClick();
        settle();
        assertTrue(details.isFinishing());
        // The list screen reloaded on the "addrr" broadcast, and the backend no longer has the address.
        layoutAll(list.addressList);
        settle();
        // The list drops from 2 to 1 without being relaunched.
        assertEquals(1, list.addresses.size());
        assertFalse(call("GetAddresses").contains("Bay Square 5"));
    }

    @Test
    public void anAddressWithOpenTicketsIsNotDeleted() throws Exception {
        signInAsCustomer();
        // Opens address "1" directly; confirming its delete must keep the screen open, show a
        // message about open tickets, and leave Marina Tower on the backend.
        Intent open = new Intent(context(), AddressDetails.class).putExtra("ID", "1");
        AddressDetails details = launch(AddressDetails.class, open);
        details.deleteButton.performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_no)).performClick();
        settle();
        assertFalse(details.isFinishing());
        assertTrue(dialogText(), dialogText().contains("open tickets"));
        assertTrue(call("GetAddresses").contains("Marina Tower"));
    }
}
