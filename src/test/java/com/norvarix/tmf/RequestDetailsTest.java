/*
 * Exercises the request details screen and its follow-on screens against the stub backend: approve
 * goes through a confirmation dialog, decline and cancel open their own screens that send a chosen
 * reason, and Items, Logs and Previous requests each open a list. Results are checked by opening
 * the details or log screen again, so each action must have reached the backend. Further cases
 * cover screens closed before their replies, refusing to send without a reason, a request that is
 * no longer pending, and an expired token refreshed on load.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;
import support.AppTest;

/** On a phone screen tall enough for the whole details page, which does not scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RequestDetailsTest extends AppTest {

    /**
     * The request screens here are opened with the id in a "requestID" extra; this builds that
     * intent for a given screen class.
     */
    private static Intent forRequest(Class<?> screen, String id) {
        return new Intent(context(), screen).putExtra("requestID", id);
    }

    private RequestDetails details(String id) throws Exception {
        return launch(RequestDetails.class, forRequest(RequestDetails.class, id));
    }

    @Test
    public void showsAPendingRequestWithItsActions() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        String shown = screen(details);
        assertTrue(shown, shown.contains("Deep cleaning of the flat"));
        assertTrue(shown, shown.contains("Sara Customer, "));
        assertTrue(shown, shown.contains("Bring own ladder"));
        // Time and status appear on consecutive lines, so the newline in the expected text
        // matters.
        assertTrue(shown, shown.contains("2026-12-05 10:00\nPending"));
        assertEquals(View.VISIBLE, details.approveButton.getVisibility());
        assertEquals(View.VISIBLE, details.declineButton.getVisibility());
        assertEquals(View.VISIBLE, details.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, details.itemsLayout.getVisibility());
    }

    @Test
    public void approvingAfterConfirmationShowsTheRequestApproved() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        details.approveButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((Button) confirm.findViewById(R.id.btn_no)).performClick();
        settle();
        assertTrue(!confirm.isShowing());
        String shown = screen(details);
        assertTrue(shown, shown.contains("Approved"));
        assertEquals(View.GONE, details.approveButton.getVisibility());
        assertEquals(View.GONE, details.declineButton.getVisibility());
    }

    @Test
    public void declineOpensTheDeclineScreenWhichSendsTheReason() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        details.declineButton.performClick();
        Intent next = nextStarted(details);
        assertEquals(DeclineRequest.class.getName(), next.getComponent().getClassName());

        DeclineRequest decline = launch(DeclineRequest.class, next);
        // Position 0 is the reason the log later shows as "Not needed any more", with the typed
        // comment in brackets after it.
        decline.reasonSpinner.getListView().performItemClick(null, 0, 0);
        decline.commentEdit.setText("Too expensive");
        decline.submitButton.performClick();
        settle();
        // A successful decline returns to the requests list screen.
        assertEquals(Requests.class.getName(), nextStarted(decline).getComponent().getClassName());

        // A fresh details screen and the log screen show what the backend now holds.
        RequestDetails again = details("801");
        assertTrue(screen(again), screen(again).contains("Declined"));
        RequestLogs logs = launch(RequestLogs.class, forRequest(RequestLogs.class, "801"));
        assertTrue(screen(logs), screen(logs).contains("Request declined: Not needed any more (Too expensive)"));
    }

    @Test
    public void cancelOpensTheCancelScreenWhichSendsTheReason() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        details.cancelButton.performClick();
        Intent next = nextStarted(details);
        assertEquals(CancelRequest.class.getName(), next.getComponent().getClassName());

        CancelRequest cancel = launch(CancelRequest.class, next);
        // Position 1 is the reason logged as "Wrong request"; no comment is typed, so nothing is
        // added in brackets after it.
        cancel.reasonSpinner.getListView().performItemClick(null, 1, 1);
        cancel.submitButton.performClick();
        settle();
        assertEquals(Requests.class.getName(), nextStarted(cancel).getComponent().getClassName());
        RequestDetails again = details("801");
        assertTrue(screen(again), screen(again).contains("Cancelled"));
        assertEquals(View.GONE, again.cancelButton.getVisibility());
        RequestLogs logs = launch(RequestLogs.class, forRequest(RequestLogs.class, "801"));
        assertTrue(screen(logs), screen(logs).contains("Request cancelled: Wrong request"));
    }

    @Test
    public void itemsScreenListsTheRequestItems() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        // Items, Logs and Previous requests are found by their visible text on the decor view, and
        // the intent that gets started is launched to reach the target screen.
        tap(details.getWindow().getDecorView(), "Items");
        RequestItems items = launch(RequestItems.class, nextStarted(details));
        String shown = screen(items);
        assertTrue(shown, shown.contains("Cleaning crew"));
        assertTrue(shown, shown.contains("Carpet shampoo"));
    }

    @Test
    public void logScreenListsTheActions() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        tap(details.getWindow().getDecorView(), "Logs");
        RequestLogs logs = launch(RequestLogs.class, nextStarted(details));
        String shown = screen(logs);
        assertTrue(shown, shown.contains("Request submitted"));
        assertTrue(shown, shown.contains("Sara Customer"));
    }

    @Test
    public void previousScreenListsTheCustomersOtherRequests() throws Exception {
        signInAsCustomer();
        RequestDetails details = details("801");
        tap(details.getWindow().getDecorView(), "Previous requests");
        RequestPrevious previous = launch(RequestPrevious.class, nextStarted(details));
        String shown = screen(previous);
        assertTrue(shown, shown.contains("Window film"));
        // The previous list holds only the customer's other requests, so the current request's
        // title must not appear.
        assertTrue(shown, !shown.contains("Deep cleaning"));
    }

    @Test
    public void theRequestScreensClosedBeforeTheirRepliesArriveShowNothing() throws Exception {
        signInAsCustomer();
        // Each screen is built, set up and run through pause, stop and destroy inside
        // withSilentBackend, then no dialog may be left showing.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(RequestDetails.class, RequestItems.class, RequestPrevious.class)) {
            withSilentBackend(() -> org.robolectric.Robolectric.buildActivity(screen, forRequest(screen, "801")).setup().pause().stop().destroy());
            assertTrue(screen.getSimpleName(), noDialogShowing());
        }
    }

    /**
     * Returns the newest dialog's text, or an empty string if there is none or it was dismissed,
     * so a dialog closed earlier cannot satisfy the contains checks.
     */
    private static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    @Test
    public void declineAndCancelRefuseToSendWithoutAReason() throws Exception {
        signInAsCustomer();
        DeclineRequest decline = launch(DeclineRequest.class, forRequest(DeclineRequest.class, "801"));
        // Before any pick the reason field shows its placeholder; submitting then brings up a
        // refusal dialog and starts no screen.
        assertEquals("Select reason", decline.reasonSpinner.getText().toString());
        decline.submitButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("Please select reason"));
        assertEquals(null, nextStarted(decline));

        CancelRequest cancel = launch(CancelRequest.class, forRequest(CancelRequest.class, "801"));
        assertEquals("Select reason", cancel.reasonSpinner.getText().toString());
        cancel.submitButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("Please select reason"));
        assertEquals(null, nextStarted(cancel));
        // Neither refusal changed the request, which still shows as Pending.
        assertTrue(screen(details("801")), screen(details("801")).contains("Pending"));
    }

    @Test
    public void declineOfARequestNoLongerPendingShowsTheBackendMessage() throws Exception {
        signInAsCustomer();
        // Request 802 is not pending, so a decline with a valid reason still fails and the
        // backend's message is shown.
        DeclineRequest decline = launch(DeclineRequest.class, forRequest(DeclineRequest.class, "802"));
        decline.reasonSpinner.getListView().performItemClick(null, 0, 0);
        decline.submitButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("This request is not waiting for approval"));
        assertEquals(null, nextStarted(decline));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheDetailsLoadedAgain() throws Exception {
        signInAsCustomer();
        // Tokens expire before the screen opens; the details must still load after the refresh,
        // and request 802 shows cancel but not approve.
        BackendServer.expireAccessTokens();
        RequestDetails details = details("802");
        assertTrue(screen(details), screen(details).contains("Window film"));
        assertEquals(View.GONE, details.approveButton.getVisibility());
        assertEquals(View.VISIBLE, details.cancelButton.getVisibility());
    }
}
