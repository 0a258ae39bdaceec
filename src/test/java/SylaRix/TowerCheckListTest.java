/*
 * Robolectric tests of one report's check list against the stub backend, where report 1, "Marina
 * Tower", has the floors Ground and First. They cover the floor rows and their status counts,
 * expanding a floor and opening an item, and declining and submitting the report. They also cover
 * the view and print page, token renewal, the add button, and how a closed or unknown report is
 * shown.
 */
package SylaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.PrintOfferActivity;
import com.norvarix.tmf.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TowerCheckListTest extends Screens {

    /** Opens a report's check list as a tap on the report list does. */
    public static TowerCheckList open(String reportId, String name) throws Exception {
        // The screen reads the report id from AppState.driverName rather than from the intent, so
        // it is set before launch; only the name travels as an extra.
        AppState.driverName = reportId;
        return launch(TowerCheckList.class, new Intent(context(), TowerCheckList.class).putExtra("name", name));
    }

    private static String fetch(String address) throws Exception {
        // Plain GET of the report page, used to check its content; a non-2xx reply throws an
        // IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void showsTheFloorsAndOpensAnItem() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        assertEquals("Marina Tower Inspection report", list.titleView.getText().toString());
        // While collapsed, each floor is one row: Ground and First.
        assertEquals(2, list.adapter.getItemCount());
        String shown = screen(list);
        assertTrue(shown, shown.contains("Ground"));
        assertTrue(shown, shown.contains("First"));

        // Expanding Ground adds its single item, giving 3 rows; the item then sits at position 1,
        // just under its floor.
        tapRow(list.itemsList, 0);
        settle();
        assertEquals(3, list.adapter.getItemCount());
        shown = screen(list);
        assertTrue(shown, shown.contains("Cracked floor tile at the entrance"));
        assertTrue(shown, shown.contains("G01"));

        tapRow(list.itemsList, 1);
        Intent item = nextStarted(list);
        assertEquals(NewCheckListItem.class.getName(), item.getComponent().getClassName());
        // A pending item opens in view mode with Completed and Ignore offered and "make pending"
        // not offered. The default of true in the last check makes a missing extra fail.
        assertEquals("view", item.getStringExtra("tag"));
        assertEquals("1", item.getStringExtra("ID"));
        assertEquals("Ground", item.getStringExtra("floor"));
        assertEquals("Plumbing", item.getStringExtra("category"));
        assertEquals("Pending", item.getStringExtra("Status"));
        assertTrue(item.getBooleanExtra("ShowCompleted", false));
        assertTrue(item.getBooleanExtra("ShowIgnore", false));
        assertFalse(item.getBooleanExtra("ShowMakeitPending", true));
    }

    @Test
    public void countsEachFloorsItemsByStatus() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        // First holds one completed and one ignored item, none pending
        app.checklist.ui.GroupViewHolder first =
                (app.checklist.ui.GroupViewHolder) list.itemsList.findViewHolderForAdapterPosition(1);
        assertEquals("First", first.title.getText().toString());
        // Each status count is shown as the text of its button.
        assertEquals("0", first.pendingButton.getText().toString());
        assertEquals("1", first.ignoredButton.getText().toString());
        assertEquals("1", first.completedButton.getText().toString());
    }

    @Test
    public void declinesTheReport() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        list.mainDeclineButton.performClick();
        // btn_no confirms the decline; btn_yes then closes the result dialog and finishes the
        // screen.
        click(latestDialog().findViewById(R.id.btn_no));
        assertTrue(dialogText(), dialogText().contains("The report was declined"));
        clickInDialog(latestDialog(), R.id.btn_yes);
        assertTrue(list.isFinishing());

        // A fresh list reads the status back from the backend.
        CheckList reports = launch(CheckList.class);
        assertEquals("Declined", reports.reports.get(0).status);
    }

    @Test
    public void aDeclineThatMeetsAnExpiredTokenReloadsEachFloorOnce() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        // Expiring tokens after the load makes the decline call fail first. After renewal the
        // floors must still number 2, not be reloaded on top of the old ones, and the loading
        // dialog must be closed.
        BackendServer.expireAccessTokens();
        list.mainDeclineButton.performClick();
        click(latestDialog().findViewById(R.id.btn_no));
        assertEquals(2, list.floors.size());
        assertFalse(list.loadingDialog.isShowing());
    }

    @Test
    public void aClosedReportOffersNoSubmitDeclineOrNewItem() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        list.mainDeclineButton.performClick();
        click(latestDialog().findViewById(R.id.btn_no));

        // Reopening after the decline loads report 1 as closed. Every action that changes the
        // report is hidden, while viewing stays available in both the bar and the actions sheet.
        TowerCheckList closed = open("1", "Marina Tower");
        assertEquals(View.GONE, closed.mainSubmitButton.getVisibility());
        assertEquals(View.GONE, closed.mainDeclineButton.getVisibility());
        assertEquals(View.GONE, closed.addItemButton.getVisibility());
        closed.actionsImage.performClick();
        assertEquals(View.GONE, closed.submitButton.getVisibility());
        assertEquals(View.GONE, closed.declineButton.getVisibility());
        assertEquals(View.VISIBLE, closed.viewReportButton.getVisibility());
    }

    @Test
    public void submittingAnOpenReportAsksForTheRatings() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        list.actionsImage.performClick();
        list.submitButton.performClick();
        Dialog confirm = latestDialog();
        // Confirming a submit does not close the report here; it hands over to the rating screen
        // with the report id, where the ratings are sent.
        click(confirm.findViewById(R.id.btn_no));
        Intent next = nextStarted(list);
        assertEquals(rating.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("reportID"));
    }

    @Test
    public void viewsAndPrintsTheReport() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        list.actionButton.performClick();
        Intent view = nextStarted(list);
        assertEquals(PrintOfferActivity.class.getName(), view.getComponent().getClassName());
        String url = view.getStringExtra("Url");
        // The page address carries the report id as its last query parameter.
        assertTrue(url, url.contains("ViewInspectionReport") && url.endsWith("&reportID=1"));

        PrintOfferActivity report = launch(PrintOfferActivity.class, view);
        assertEquals("Marina Tower Inspection report", report.titleView.getText().toString());
        // The print screen loads exactly the address it was given, and the stub serves HTML that
        // contains the tower and item text.
        assertEquals(url, shadowOf(report.webView).getLastLoadedUrl());
        String html = fetch(url);
        assertTrue(html, html.contains("Marina Tower") && html.contains("Cracked floor tile at the entrance"));
        // Only checks that printing runs without throwing.
        report.printButton.performClick();

        // the actions sheet's view row opens the same page
        list.actionsImage.performClick();
        list.viewReportButton.performClick();
        assertEquals(url, nextStarted(list).getStringExtra("Url"));
    }

    @Test
    public void refreshesAnExpiredTokenAndLoadsTheItems() throws Exception {
        signInAsTechnician();
        BackendServer.expireAccessTokens();
        TowerCheckList list = open("1", "Marina Tower");
        assertEquals(2, list.floors.size());
    }

    @Test
    public void theAddButtonOpensANewItemForm() throws Exception {
        signInAsTechnician();
        TowerCheckList list = open("1", "Marina Tower");
        list.addItemButton.performClick();
        Intent next = nextStarted(list);
        assertEquals(NewCheckListItem.class.getName(), next.getComponent().getClassName());
        assertEquals("create", next.getStringExtra("tag"));
    }

    @Test
    public void anUnknownReportShowsTheBackendsMessage() throws Exception {
        signInAsTechnician();
        // An id the stub does not know gives an error message and leaves the adapter null, since
        // no list was built.
        TowerCheckList list = open("99", "Nowhere");
        assertTrue(dialogText(), dialogText().contains("Report 99 was not found"));
        assertEquals(null, list.adapter);
    }
}
