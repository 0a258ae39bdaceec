/*
 * Robolectric tests of the Requests screen against BackendServer. Each test signs in as the
 * customer, launches the activity and lets pending work finish with settle. It then checks the
 * rows held in requestItems, the views, and the Intent the screen started next. The seed gives two
 * requests, 802 then 801, one of them pending. The tests cover the first listing, paging that
 * stops on an empty page, search, token refresh, the pending shortcut, and coming back from a
 * request without duplicating rows.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends AppTest {

    @Test
    public void listsTheRequestsAndOpensOneOnTap() throws Exception {
        signInAsCustomer();
        Requests requests = launch(Requests.class);
        assertEquals(2, requests.requestItems.size());
        assertTrue(screen(requests), screen(requests).contains("Window film"));
        // The pending button shows the count of pending requests as its text, here one of the two.
        assertEquals("1", requests.pendingButton.getText().toString());
        // The first row's description colour is compared, as an int, with the colour parsed from
        // the given hex string.
        assertEquals(android.graphics.Color.parseColor("#4CAF50"), descriptionColour(requests.requestList, 0));

        tapRow(requests.requestList, 0);
        Intent next = nextStarted(requests);
        assertEquals(RequestDetails.class.getName(), next.getComponent().getClassName());
        // The first row is request 802, so the detail screen receives "802" in the requestID
        // extra.
        assertEquals("802", next.getStringExtra("requestID"));
    }

    @Test
    public void bindingTheLastRowAsksTheNextPageFromTheRowsHeldAndStopsOnAnEmptyPage() throws Exception {
        signInAsCustomer();
        Requests requests = launch(Requests.class);
        // hasMore is still true after the first page, so binding the last row is expected to ask
        // the backend for more.
        assertTrue(requests.hasMore);
        // scrolling to the last row asks for startIndex=2, which comes back empty: no row twice
        requests.requestList.scrollToPosition(1);
        settle();
        assertFalse(requests.hasMore);
        assertEquals(2, requests.requestItems.size());
        assertEquals("802", requests.requestItems.get(0).get("ID"));
        assertEquals("801", requests.requestItems.get(1).get("ID"));

        // Scrolling away and back binds the last row again. With hasMore now false no further page
        // is asked, so the size stays at two.
        requests.requestList.scrollToPosition(0);
        settle();
        requests.requestList.scrollToPosition(1);
        settle();
        assertEquals(2, requests.requestItems.size());
    }

    @Test
    public void searchReloadsFromTheFirstPageWithTheKey() throws Exception {
        signInAsCustomer();
        Requests requests = launch(Requests.class);
        // The key is only read when the refresh button is clicked. The reload starts again from
        // the first page, so the single match replaces both rows instead of being appended to
        // them.
        requests.searchInput.setText("cleaning");
        requests.refreshButton.performClick();
        settle();
        assertEquals(1, requests.requestItems.size());
        assertEquals("Deep cleaning of the flat", requests.requestItems.get(0).get("Name"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndThePageAskedAgain() throws Exception {
        signInAsCustomer();
        // Every access token the backend holds is made invalid before the launch. The first page
        // request therefore fails, and the screen must refresh the token and repeat the request to
        // end with two rows.
        BackendServer.expireAccessTokens();
        Requests requests = launch(Requests.class);
        assertEquals(2, requests.requestItems.size());
    }

    @Test
    public void thePendingCountOpensThePendingRequests() throws Exception {
        signInAsCustomer();
        Requests requests = launch(Requests.class);
        assertEquals(View.VISIBLE, requests.bellIcon.getVisibility());
        requests.pendingButton.performClick();
        Intent next = nextStarted(requests);
        assertEquals(PendingRequests.class.getName(), next.getComponent().getClassName());

        // PendingRequests is launched with the very Intent the pending button started.
        PendingRequests pending = launch(PendingRequests.class, next);
        assertEquals(1, pending.items.size());
        assertEquals("801", pending.items.get(0).get("ID"));
        tapRow(pending.list, 0);
        assertEquals("801", nextStarted(pending).getStringExtra("requestID"));
    }

    @Test
    public void comingBackFromARequestShowsEachRequestOnce() throws Exception {
        signInAsCustomer();
        ActivityController<Requests> controller = Robolectric.buildActivity(Requests.class).setup();
        settle();
        Requests requests = controller.get();
        tapRow(requests.requestList, 0);
        // Pausing, stopping and then restarting through the controller replays leaving for the
        // detail screen and coming back. The assertions check that the return keeps both rows in
        // order and adds neither a second time.
        controller.pause().stop();
        controller.restart().start().resume();
        settle();
        assertEquals(2, requests.requestItems.size());
        assertEquals("802", requests.requestItems.get(0).get("ID"));
        assertEquals("801", requests.requestItems.get(1).get("ID"));
    }
}
