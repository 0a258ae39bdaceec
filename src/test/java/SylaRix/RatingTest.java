/*
 * Robolectric tests of the rating screen that closes an inspection report. Confirming sends the
 * five bars and the feedback text, cancelling leaves the report open, an expired token is renewed
 * before resending, and a second submission shows the backend's refusal. Each outcome is checked
 * by reading the report's status from a freshly launched CheckList.
 */
package SylaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvarix.tmf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RatingTest extends Screens {

    private static rating open(String reportId) throws Exception {
        return launch(rating.class, new Intent(context(), rating.class).putExtra("reportID", reportId));
    }

    private static void rateAndConfirm(rating screen) throws Exception {
        // Each bar gets a distinct value; respRating must then come from responseBar, which is 4.
        screen.responseBar.setRating(4);
        screen.serviceBar.setRating(5);
        screen.usabilityBar.setRating(3);
        screen.agentBar.setRating(2);
        screen.agentSub1Bar.setRating(1);
        screen.feedbackText.setText("Thorough & quick");
        screen.submitButton.performClick();
        // btn_no is the confirming button of the question raised by the submit button; the cancel
        // test backs out through button40 instead.
        click(latestDialog().findViewById(R.id.btn_no));
    }

    private static String statusOfReport1() throws Exception {
        // Report 1 is the first report the stub lists.
        return launch(CheckList.class).reports.get(0).status;
    }

    @Test
    public void submitsTheReportWithItsRatings() throws Exception {
        signInAsTechnician();
        rating screen = open("1");
        rateAndConfirm(screen);
        assertEquals(4, screen.respRating);
        // No bar here feeds ageSub10Rating, so it stays 0.
        assertEquals(0, screen.ageSub10Rating);
        assertTrue(dialogText(), dialogText().contains("The report was submitted"));
        clickInDialog(latestDialog(), R.id.btn_yes);
        Intent next = nextStarted(screen);
        assertEquals(CheckList.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("Submitted", statusOfReport1());
    }

    @Test
    public void theCancelButtonOnlyClosesTheQuestion() throws Exception {
        signInAsTechnician();
        rating screen = open("1");
        screen.submitButton.performClick();
        click(latestDialog().findViewById(R.id.button40));
        assertEquals(false, screen.confirmDialog.isShowing());
        assertEquals("In progress", statusOfReport1());
    }

    @Test
    public void refreshesAnExpiredTokenAndSubmitsAgain() throws Exception {
        signInAsTechnician();
        rating screen = open("1");
        BackendServer.expireAccessTokens();
        rateAndConfirm(screen);
        assertTrue(dialogText(), dialogText().contains("The report was submitted"));
        assertEquals("Submitted", statusOfReport1());
    }

    @Test
    public void aReportAlreadyClosedShowsTheBackendsMessage() throws Exception {
        signInAsTechnician();
        rateAndConfirm(open("1"));
        // The first call closes report 1. The second confirmation meets the backend's refusal,
        // whose message is shown as it comes.
        rateAndConfirm(open("1"));
        assertTrue(dialogText(), dialogText().contains("This report was already closed"));
    }
}
