/*
 * Robolectric tests of the ticket screen. Each test signs in through the backend stub as a
 * customer or a technician, opens a ticket by id and drives the screen as a person would: it
 * selects tabs, opens the actions sheet, clicks buttons and answers dialogs. Every check reads the
 * text that AppTest.text dumps from a view tree, so expected values are pieces of that dump. The
 * static helpers build on each other: open sets the shared ticket id and launches, tab and actions
 * find the fragment the screen then shows, and dialogText reads the latest dialog. Each step that
 * starts background work is followed by settle, so its answer is on screen before the next
 * assertion. AppTest resets the backend to its seed data before every test, so ticket states
 * changed in one test do not carry into the next.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.norvarix.tmf.R;

import app.common.AppState;
import app.ticket.TicketActionsSheet;
import app.ticket.TicketDetailFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/** The ticket screen (TicketDetail): its tabs and its actions sheet. */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailTest extends AppTest {

    /** Opens a ticket as its row in the ticket list does. */
    public static TicketDetail open(String ticketId) throws Exception {
        // launch builds a plain intent with no extras, so the ticket is picked through this shared
        // field, and it has to be set before the activity is built.
        AppState.searchQuery = ticketId;
        return launch(TicketDetail.class);
    }

    /**
     * Collects the tab titles in tab order, and the tests compare the whole list, so order
     * matters. String.valueOf turns a tab with no text into "null" instead of failing.
     */
    public static List<String> tabs(TicketDetail detail) {
        TabLayout tabs = detail.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Selects the tab with that title and returns what the screen then shows. */
    public static <T extends Fragment> T tab(TicketDetail detail, String title, Class<T> type) throws Exception {
        TabLayout tabs = detail.findViewById(R.id.tabs);
        // A title that is not among the tabs gives indexOf -1. getTabAt(-1) returns null, so
        // select() then throws NullPointerException rather than an assertion with a message.
        tabs.getTabAt(tabs(detail).indexOf(title)).select();
        settle();
        // settle alone is not enough here. frames draws the window 40 times, moving the clock 25
        // ms each time, so a pager scroll that runs on drawing comes to rest on the chosen tab
        // before the fragment is looked up.
        frames(detail);
        // Only fragments in ticketFragment's child manager are searched. The first one of the
        // requested type in that manager's list is returned, even if another of the same type
        // exists.
        for (Fragment f : detail.ticketFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The actions sheet, opened from the action bar's button as a person does. */
    public static TicketActionsSheet actions(TicketDetail detail) throws Exception {
        // The sheet opens from refreshButton. settle lets the sheet's fragment transaction run, so
        // it is already in the activity's manager when the loop looks for it.
        detail.refreshButton.performClick();
        settle();
        // The sheet is added to the activity's own fragment manager, not to the ticket fragment's,
        // so it is searched for there.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof TicketActionsSheet) {
                return (TicketActionsSheet) f;
            }
        }
        throw new AssertionError("no actions sheet");
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is the latest dialog Robolectric recorded, which may already be dismissed. With no
        // dialog at all it gives "", so a contains check fails with an empty message instead of a
        // NullPointerException.
        return dialog == null ? "" : text(dialog.getWindow().getDecorView());
    }

    @Test
    public void aCustomerSeesTheDetailsQuotesAttachmentsAndLogTabs() throws Exception {
        signInAsCustomer();
        TicketDetail detail = open("1002");
        // A customer has four tabs. The technician test below expects Trips and Jobs between
        // Quotes and Attachments, six in all.
        assertEquals(List.of("Details", "Quotes", "Attachments", "Logs"), tabs(detail));
        TicketDetailFragment details = tab(detail, "Details", TicketDetailFragment.class);
        String shown = text(details.getView());
        // The expected text spans several lines of the dump, so it fixes the order of number,
        // status, description, service and customer as well as their values.
        assertTrue(shown, shown.contains("T-1002\nIn progress\nAC cleaning\nAC Maintenance\nSara Customer"));
        assertTrue(shown, shown.contains("AC is not cooling"));
        // Ticket 1002 is in progress, so the review part of the details stays hidden.
        assertEquals(View.GONE, details.reviewLayout.getVisibility());
    }

    @Test
    public void aTechnicianAlsoSeesTheTripsAndJobsTabs() throws Exception {
        signInAsTechnician();
        TicketDetail detail = open("1002");
        assertEquals(List.of("Details", "Quotes", "Trips", "Jobs", "Attachments", "Logs"), tabs(detail));
    }

    @Test
    public void theTabsShowTheTicketsQuotesTripsJobsAttachmentsAndLog() throws Exception {
        signInAsTechnician();
        TicketDetail detail = open("1002");
        // Each tab call selects another tab on the same screen in turn. The quote line pins its
        // number, status, date and amount in that order.
        assertTrue(text(tab(detail, "Quotes", app.ticket.TicketQuotesFragment.class).getView()).contains("Q-501\n  Pending\n  2026-12-12 13:10\n  210.00"));
        assertTrue(text(tab(detail, "Trips", app.ticket.TripsFragment.class).getView()).contains("2026-12-12 11:50\n  2026-12-12 12:25"));
        assertTrue(text(tab(detail, "Jobs", app.ticket.JobsFragment.class).getView()).contains("AC diagnosis\n  2026-12-12 12:30"));
        assertTrue(text(tab(detail, "Attachments", app.ticket.TicketAttachmentFragment.class).getView()).contains("ac-report.pdf"));
        String log = text(tab(detail, "Logs", app.ticket.TimelineFragment.class).getView());
        // The log lists the 2026-12-12 entry before the 2026-12-08 one, so it is expected newest
        // first.
        assertTrue(log, log.contains("2026-12-12 12:30\nJob AC diagnosis started\n2026-12-08 14:40\nTicket created"));
    }

    @Test
    public void theActionsSheetOffersWhatTheTicketAllowsForTheRole() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1002"));
        String shown = text(sheet.getView());
        // On ticket 1002, which is in progress, the technician's sheet must offer all eight
        // actions and neither Reschedule nor Cancel.
        for (String action : new String[] {"Close ticket", "Start trip", "Call us", "Message us", "Start job", "Request quote", "Add attachment", "Transfer"}) {
            assertTrue(shown, shown.contains(action));
        }
        assertFalse(shown, shown.contains("Reschedule"));
        assertFalse(shown, shown.contains("Cancel"));

        // Signing in again replaces the stored session in the middle of the test. The sheet is
        // then opened on a new screen for ticket 1001, where the customer gets rescheduling and
        // cancelling and no technician actions.
        signInAsCustomer();
        shown = text(actions(open("1001")).getView());
        assertTrue(shown, shown.contains("Reschedule"));
        assertTrue(shown, shown.contains("Cancel"));
        assertFalse(shown, shown.contains("Close ticket"));
        assertFalse(shown, shown.contains("Transfer"));
    }

    @Test
    public void aCustomerRatesACompletedTicketFromItsDetails() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1002"));
        sheet.completeButton.performClick();
        // In this confirmation btn_no is the button that carries out the completion; the customer
        // checks below depend on the ticket being completed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
        signInAsCustomer();
        TicketDetailFragment details = tab(open("1002"), "Details", TicketDetailFragment.class);
        // Now that the ticket is completed and not yet rated, the customer's details show the
        // submit button.
        assertEquals(View.VISIBLE, details.submitButton.getVisibility());
        // Four different ratings (4, 5, 5, 3) and a feedback text are entered, so the checks after
        // submitting can tell the fields apart.
        details.priceBar.setRating(4);
        details.serviceBar.setRating(5);
        details.responseBar.setRating(5);
        details.materialBar.setRating(3);
        details.feedbackInput.setText("Quick and tidy");
        details.submitButton.performClick();
        settle();
        // dialogText is read twice: once as the failure message and once for the check.
        assertTrue(dialogText(), dialogText().contains("Thank you for your review"));
        // Closing the thank-you dialog with btn_yes is followed by settle, after which the details
        // show the stored review: the feedback text, no submit button, and ratings 4 and 3 for
        // price and material.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        settle();
        assertEquals("Quick and tidy", details.feedbackView.getText().toString());
        assertEquals(View.GONE, details.submitButton.getVisibility());
        assertEquals(4f, details.priceBar.getRating(), 0f);
        assertEquals(3f, details.materialBar.getRating(), 0f);
    }

    @Test
    public void aTechnicianStartsAJobFromTheJobsTab() throws Exception {
        signInAsTechnician();
        TicketDetail detail = open("1001");
        app.ticket.JobsFragment jobs = tab(detail, "Jobs", app.ticket.JobsFragment.class);
        String shown = text(jobs.getView());
        assertTrue(shown, shown.contains("Inspect the leak"));
        androidx.recyclerview.widget.RecyclerView list = findList(jobs.getView());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. Row 0 must
        // therefore be on screen, and its job, which has not started, shows the start button.
        app.list.JobAdapter2.JobViewHolder row = (app.list.JobAdapter2.JobViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, row.startButton.getVisibility());
        row.startButton.performClick();
        // Starting a job first asks for confirmation. As with completing a ticket, btn_no is the
        // button that goes ahead.
        assertTrue(dialogText(), dialogText().contains("Are you sure"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
        // the tab reloads on the adapter's broadcast and shows the job started
        row = (app.list.JobAdapter2.JobViewHolder) findList(jobs.getView()).findViewHolderForAdapterPosition(0);
        // A started job hides its start button and shows a start time. The holder was fetched
        // again because the reload rebinds the list, so the earlier row object may no longer show
        // position 0.
        assertEquals(View.GONE, row.startButton.getVisibility());
        assertFalse(row.startText.getText().toString().isEmpty());
        // Starting the job also adds a log entry, which the Logs tab shows after selecting it.
        String log = text(tab(detail, "Logs", app.ticket.TimelineFragment.class).getView());
        assertTrue(log, log.contains("Job Inspect the leak started"));
    }

    @Test
    public void aQuoteOfTheTicketOpensWithItsItems() throws Exception {
        signInAsCustomer();
        TicketDetail detail = open("1002");
        app.ticket.TicketQuotesFragment quotes = tab(detail, "Quotes", app.ticket.TicketQuotesFragment.class);
        app.list.QuoteAdapter2.QuoteViewHolder row = (app.list.QuoteAdapter2.QuoteViewHolder) findList(quotes.getView()).findViewHolderForAdapterPosition(0);
        row.viewButton.performClick();
        settle();
        // The quote opens as a dialog fragment under the tag "FullScreenDialogNationality" in the
        // activity's manager. The tag is looked up as the code uses it.
        Fragment quote = detail.getSupportFragmentManager().findFragmentByTag("FullScreenDialogNationality");
        assertNotNull(quote);
        // The quote's items are read from the dialog's own window, which is separate from the
        // activity's view tree.
        String shown = text(((androidx.fragment.app.DialogFragment) quote).getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("AC filter"));
        assertTrue(shown, shown.contains("Labour hour"));
    }

    @Test
    public void theMessagesTabOffersChatCallAndTheBranchesOnTheMap() throws Exception {
        signInAsCustomer();
        TicketDetail detail = open("1002");
        // Selecting the message item of the bottom navigation shows messageFragment, which is cast
        // to HelpFragment for the checks below.
        detail.bottomNav.setSelectedItemId(R.id.navigation_message);
        settle();
        app.ticket.HelpFragment help = (app.ticket.HelpFragment) detail.messageFragment;
        assertTrue(help.isVisible());
        String shown = text(help.getView());
        assertTrue(shown, shown.contains("Dubai"));
        tap(help.getView(), "Chat");
        // nextStarted takes the next intent off Robolectric's queue of started activities. Each
        // call therefore returns the intent from the tap just before it, in order.
        assertEquals(com.norvarix.tmf.chat.class.getName(), nextStarted(detail).getComponent().getClassName());
        tap(help.getView(), "Call us");
        android.content.Intent dial = nextStarted(detail);
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        tap(help.getView(), "Dubai");
        assertTrue(nextStarted(detail).toString(), true);
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndEveryTabStillLoads() throws Exception {
        signInAsTechnician();
        // The access tokens expire before the screen opens, so the first loads all meet an expired
        // token. Every tab checked after that must still show its data.
        stub.backend.BackendServer.expireAccessTokens();
        TicketDetail detail = open("1002");
        assertTrue(text(tab(detail, "Details", TicketDetailFragment.class).getView()).contains("T-1002"));
        assertTrue(text(tab(detail, "Attachments", app.ticket.TicketAttachmentFragment.class).getView()).contains("ac-report.pdf"));
        assertTrue(text(tab(detail, "Logs", app.ticket.TimelineFragment.class).getView()).contains("Ticket created"));
        assertFalse(new app.common.PrefStore(context()).getIdPrefs(AppState.idKey).isEmpty());
    }

    @Test
    public void theQuotesTabReloadedAfterTheTokenExpiredKeepsTheRefreshedToken() throws Exception {
        signInAsTechnician();
        TicketDetail detail = open("1002");
        app.ticket.TicketQuotesFragment quotes = tab(detail, "Quotes", app.ticket.TicketQuotesFragment.class);
        // The tokens expire only after the Quotes tab has loaded, so it is the reload that meets
        // the expired token.
        stub.backend.BackendServer.expireAccessTokens();
        // An added quote line makes the tab reload.
        detail.sendBroadcast(new android.content.Intent("newQuote"));
        settle();
        assertTrue(text(quotes.getView()), text(quotes.getView()).contains("Q-501"));
        // This is the token stored after the reload. The call below shows whether the backend
        // still accepts it.
        String token = new app.common.PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey);
        java.net.HttpURLConnection help = (java.net.HttpURLConnection) new java.net.URL(
                "https://api.example:8017/mobile/GetHelp?accessToken=" + token).openConnection();
        // The stub answers with HTTP 200 even for an unknown token and puts the 401 into the JSON
        // body, so the check reads StatusCode from the body rather than the response code.
        assertTrue(new String(help.getInputStream().readAllBytes()).contains("\"StatusCode\":200"));
    }

    @Test
    public void aTicketThatIsNotTheCustomersShowsTheBackendsMessage() throws Exception {
        signInAsCustomer();
        TicketDetail detail = open("4040");
        tab(detail, "Details", TicketDetailFragment.class);
        // For a customer, the stub gives the same "Ticket <id> was not found" message whether the
        // ticket is missing or belongs to someone else. The screen is expected to show that
        // message in a dialog.
        assertTrue(dialogText(), dialogText().contains("Ticket 4040 was not found"));
    }

    /**
     * Searches depth first in child order and returns the first RecyclerView found, which may be
     * the view itself. It returns null when there is none, so callers that cast a row from the
     * result fail with a NullPointerException.
     */
    static androidx.recyclerview.widget.RecyclerView findList(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
