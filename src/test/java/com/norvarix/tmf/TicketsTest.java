/*
 * Robolectric tests of the ticket list on Tickets and on the tickets tab of MainActivity. A row of
 * status chips with counts filters the tickets listed below. The list pages by 10 as its last row
 * is bound, and rows and the search button start other screens. Extra tickets are made before the
 * screen is launched, by calling the backend's NewTicket over HTTP with the stored user id and
 * access token. chip reads a chip's view holder by adapter position so its background can be
 * checked.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.activity.TicketSearchActivity;

import app.common.AppState;
import app.common.PrefStore;
import app.list.ChipAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;
import support.AppTest;

/** The ticket list (Tickets): status chips, paging, search and opening a ticket. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest extends AppTest {

    @Test
    public void showsTheStatusChipsWithCountsAndTheOpenTickets() throws Exception {
        signInAsCustomer();
        Tickets tickets = launch(Tickets.class);
        String shown = screen(tickets);
        // Each chip reads as its name and then its count. The first three statuses hold one ticket
        // each, and only the Open ticket is listed at the start.
        assertTrue(shown, shown.contains("Open\n  1\n  In progress\n  1\n  Completed\n  1"));
        assertEquals(1, tickets.ticketItems.size());
        assertTrue(shown, shown.contains("T-1001"));
        assertTrue(shown, shown.contains("Plumbing"));
        assertTrue(shown, shown.contains("Marina Tower, unit 1204, Dubai Marina"));
    }

    @Test
    public void tappingAStatusChipsNameShowsTheTicketsOfThatStatusAndHighlightsIt() throws Exception {
        signInAsCustomer();
        Tickets tickets = launch(Tickets.class);
        tap(tickets.statusList, "In progress");
        settle();
        // Tapping "In progress" sets statusFilter to "2" and gives that chip the
        // status_border_light_gray background. The list then holds only T-1002.
        assertEquals("2", tickets.statusFilter);
        ChipAdapter.ChipViewHolder chip = chip(tickets, 1);
        assertEquals(R.drawable.status_border_light_gray, shadowOf(chip.container.getBackground()).getCreatedFromResId());
        assertTrue(text(chip.container), text(chip.container).contains("In progress"));
        assertEquals(1, tickets.ticketItems.size());
        String shown = screen(tickets);
        assertTrue(shown, shown.contains("T-1002"));
        assertFalse(shown, shown.contains("T-1001") || shown.contains("No tickets"));

        // A status with no tickets says so.
        tap(tickets.statusList, "Closed");
        settle();
        assertEquals(0, tickets.ticketItems.size());
        shown = screen(tickets);
        assertTrue(shown, shown.contains("No tickets"));
    }

    @Test
    public void scrollingToTheLastRowLoadsTheNextPage() throws Exception {
        signInAsCustomer();
        // Eleven bookings plus the one seeded open ticket make 12 open tickets: a page of 10 and
        // then 2.
        for (int i = 0; i < 11; i++) {
            book();
        }
        Tickets tickets = launch(Tickets.class);
        assertEquals(10, tickets.ticketItems.size());
        tickets.pendingList.scrollToPosition(9);
        settle();
        assertEquals(12, tickets.ticketItems.size());
        // The seeded ticket T-1001 comes last, at index 11, after the eleven new ones.
        assertEquals("T-1001", tickets.ticketItems.get(11).get("Number"));
        // a page came back short but not empty: one more request finds the end
        tickets.pendingList.scrollToPosition(11);
        settle();
        assertEquals(12, tickets.ticketItems.size());
        // hasMore turns off only after that empty reply, not after the short page.
        assertFalse(tickets.hasMore);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheListStillLoads() throws Exception {
        signInAsCustomer();
        String oldToken = new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey);
        BackendServer.expireAccessTokens();
        Tickets tickets = launch(Tickets.class);
        assertEquals(1, tickets.ticketItems.size());
        // The five status chips load too after the refresh, alongside the single open ticket.
        assertEquals(5, tickets.statusItems.size());
        assertFalse(oldToken.equals(new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey)));
    }

    @Test
    public void aRowOpensTheTicketAndTheSearchButtonOpensTheSearch() throws Exception {
        signInAsCustomer();
        Tickets tickets = launch(Tickets.class);
        // Tapping the row sets AppState.searchQuery to the number without its "T-" prefix and
        // passes the status name in the status extra.
        tap(tickets.pendingList, "T-1001");
        Intent next = nextStarted(tickets);
        assertEquals(TicketDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", AppState.searchQuery);
        assertEquals("Open", next.getStringExtra("status"));

        tickets.searchButton.performClick();
        assertEquals(TicketSearchActivity.class.getName(), nextStarted(tickets).getComponent().getClassName());
    }

    @Test
    public void theMainScreensTicketsTabListsTheTicketsToo() throws Exception {
        signInAsCustomer();
        com.norvarix.tmf.activity.MainActivity main = launch(com.norvarix.tmf.activity.MainActivity.class);
        // Selecting the ticket item on the bottom navigation shows ticketFragment. Its chips and
        // filtering are checked just as on Tickets.
        main.bottomNav.setSelectedItemId(R.id.navigation_ticket);
        settle();
        app.ticket.TicketsFragment tab = (app.ticket.TicketsFragment) main.ticketFragment;
        assertTrue(tab.isVisible());
        String shown = text(tab.getView());
        assertTrue(shown, shown.contains("Open\n  1\n  In progress\n  1"));
        assertTrue(shown, shown.contains("T-1001"));
        tap(tab.getView(), "In progress");
        settle();
        shown = text(tab.getView());
        assertTrue(shown, shown.contains("T-1002") && !shown.contains("T-1001"));
    }

    static ChipAdapter.ChipViewHolder chip(Tickets tickets, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // chip must be on screen.
        return (ChipAdapter.ChipViewHolder) tickets.statusList.findViewHolderForAdapterPosition(position);
    }

    /** Books a plumbing visit through the backend's NewTicket, as the booking screens do. */
    static void book() throws Exception {
        PrefStore prefs = new PrefStore(context());
        // The query carries the stored user id and access token, so book only works after
        // signInAsCustomer. Each call books service 1, type 11, at address 1 in period 1.
        URL url = new URL("https://api.example:8017/mobile/NewTicket?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                + "&serviceID=1&typeID=11&addressID=1&periodID=1&VisitDateTime=2026-12-30");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Only a StatusCode of 200 in the JSON body counts as a booked ticket; any other value
            // fails the test at this point.
            assertEquals(200, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("StatusCode"));
        }
    }
}
