/*
 * Drives the cancel-ticket form end to end under Robolectric against the stub backend: each test
 * signs in, opens a ticket through openCancel, fills and submits the form, then reads the ticket
 * back over HTTP with ticket() to check what the backend stored. openCancel leaves the opened
 * TicketDetail in the detail field, which the first test uses to see which screen starts next.
 * dialogText reads whichever dialog is showing at that moment, so each assertion about a prompt
 * must follow the click that raised it.
 */
package app.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.norvarix.tmf.R;
import com.norvarix.tmf.Tickets;
import com.norvarix.tmf.activity.TicketDetail;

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
import app.ticket.TicketActionsSheet;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class CancelTicketTest extends AppTest {

    private TicketDetail detail;

    /** Opens the ticket and its actions sheet, then the cancel form, as a person does. */
    private CancelTicketDialog openCancel(String ticketId) throws Exception {
        // TicketDetail opens the ticket whose id is in AppState.searchQuery, so this must be set
        // before the launch.
        AppState.searchQuery = ticketId;
        detail = launch(TicketDetail.class);
        // Refreshing and settling loads the ticket and brings up the actions sheet, which is then
        // found by type among the manager's fragments; if several match, the last one wins.
        detail.refreshButton.performClick();
        settle();
        TicketActionsSheet sheet = null;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof TicketActionsSheet) {
                sheet = (TicketActionsSheet) f;
            }
        }
        sheet.cancelButton.performClick();
        settle();
        // The cancel form is looked up by the tag it is shown under; null means it was not opened.
        return (CancelTicketDialog) detail.getSupportFragmentManager().findFragmentByTag("FullScreenDialogCancelTicket");
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so contains() checks on it fail
        // rather than throw.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    private static String ticket(String id) throws Exception {
        // Reads the ticket with the access token the app stored at sign-in and returns the raw
        // JSON body.
        String token = new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey);
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example:8017/mobile/GetTicketByID?ticketID=" + id
                + "&accessToken=" + token).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void cancelsAnOpenTicketWithTheReasonChosen() throws Exception {
        signInAsCustomer();
        CancelTicketDialog form = openCancel("1001");
        // The reasons stored at sign-in are offered.
        assertEquals(3, form.reasonSpinner.getItems().size());
        // A reason without a comment must be refused with the comments prompt.
        form.reasonSpinner.setSelectedIndex(1);
        form.submitButton.performClick();
        assertTrue(dialogText(), dialogText().contains(form.getString(R.string.please_enter_comments)));

        form.commentInput.setText("Wrong date picked");
        form.submitButton.performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains(form.getString(R.string.ticket_cancelled)));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_no)).performClick();
        assertEquals(Tickets.class.getName(), nextStarted(detail).getComponent().getClassName());
        String after = ticket("1001");
        // Checks both the stored status code and the reason text that belongs to row 1 of the
        // spinner.
        assertTrue(after, after.contains("\"StatusInt\":5") && after.contains("Booked by mistake"));
    }

    @Test
    public void aTicketAlreadyInProgressIsNotCancelled() throws Exception {
        signInAsCustomer();
        CancelTicketDialog form = openCancel("1002");
        form.commentInput.setText("No longer needed");
        form.submitButton.performClick();
        settle();
        // Ticket 1002 is in progress, so the backend refuses and its status 2 stays unchanged.
        assertTrue(dialogText(), dialogText().contains("Only open tickets can be cancelled"));
        assertTrue(ticket("1002").contains("\"StatusInt\":2"));
    }

    @Test
    public void aReplyThatArrivesAfterTheFormWasClosedIsIgnored() throws Exception {
        signInAsCustomer();
        CancelTicketDialog form = openCancel("1001");
        form.commentInput.setText("Wrong date picked");
        form.submitButton.performClick();
        // The form is closed right after the request is sent, so settling delivers the reply to a
        // dismissed fragment; the test passes only if that reply causes no error while the backend
        // still records the cancellation.
        form.dismiss();
        detail.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(ticket("1001").contains("\"StatusInt\":5"));
    }
}
