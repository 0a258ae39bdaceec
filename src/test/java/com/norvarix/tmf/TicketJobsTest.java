/*
 * Covers a technician's ticket jobs screen and the chain that finishes a job: the end button opens
 * the workers list, the chosen workers go on to a percentage screen, a store is picked on its own
 * screen, and the split is sent. The ticket is chosen through AppState.searchQuery before launch,
 * and the @Before step resets the static session fields that hold the worker choice. Results are
 * checked by opening the jobs screen again, and refusals through the newest dialog's text.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.SelectStory;
import com.norvarix.tmf.activity.TicketDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.SessionCache;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest extends AppTest {

    @Before
    public void freshSession() {
        // the worker choice lives in static fields for the app's life; each test is a fresh start
        SessionCache.savedPlaces.clear();
        SessionCache.savedAddresses.clear();
        SessionCache.savedContacts.clear();
        SessionCache.isSyncing = false;
        AppState.pendingCount = "";
        AppState.dropAddress = "";
    }

    /**
     * Returns the newest dialog's text, or an empty string when there is none or it was dismissed.
     */
    private static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /**
     * Reads one row of a laid-out list; the position must already have a bound view holder, or the
     * null holder throws NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Signs in as a technician every time, then sets the ticket id that the screen reads when it
     * is launched.
     */
    private static TicketJobs jobsOf(String ticketId) throws Exception {
        signInAsTechnician();
        AppState.searchQuery = ticketId;
        return launch(TicketJobs.class);
    }

    @Test
    public void startingAJobAfterConfirmationShowsItRunning() throws Exception {
        TicketJobs jobs = jobsOf("1001");
        // Job flags come as the strings "true" and "false", not as booleans.
        assertEquals("true", jobs.jobList.get(0).get("ShowStartJob"));
        tap(row(jobs.recyclerView, 0), "Start");
        // Clicking btn_no on the confirmation carries the start through; reopening then shows
        // start off, end on and the button18 view visible.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();

        TicketJobs again = jobsOf("1001");
        assertEquals("false", again.jobList.get(0).get("ShowStartJob"));
        assertEquals("true", again.jobList.get(0).get("ShowEndJob"));
        assertEquals(View.VISIBLE, row(again.recyclerView, 0).findViewById(R.id.button18).getVisibility());
    }

    @Test
    public void theJobsOpenedAfterTheTokenExpiredComeWithTheirTicketOnceTheTokenIsRefreshed() throws Exception {
        signInAsTechnician();
        stub.backend.BackendServer.expireAccessTokens();
        AppState.searchQuery = "1001";
        TicketJobs jobs = launch(TicketJobs.class);
        assertEquals("true", jobs.jobList.get(0).get("ShowStartJob"));
        // After the refresh, the ticket number arrives along with the jobs.
        assertEquals("T-1001", jobs.ticketNumber);
    }

    /** From the running job's end button to the percentages screen with the chosen workers. */
    private WorkerPercentage chooseWorkers(int... positions) throws Exception {
        // The first job of ticket 1002 is already running, so its row offers End; the started
        // intent carries jobID "2" and the list holds two workers.
        TicketJobs jobs = jobsOf("1002");
        tap(row(jobs.recyclerView, 0), "End");
        Intent next = nextStarted(jobs);
        assertEquals(Workers.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("jobID"));
        Workers workers = launch(Workers.class, next);
        assertEquals(2, workers.workerAdapter.getItemCount());
        for (int p : positions) {
            // Clicking textView121 in a row selects that worker; the positions are 0-based adapter
            // positions.
            row(workers.workersList, p).findViewById(R.id.textView121).performClick();
        }
        workers.nextButton.performClick();
        Intent percent = nextStarted(workers);
        // Returns null when Next started nothing, as happens when no worker was chosen.
        return percent == null ? null : launch(WorkerPercentage.class, percent);
    }

    private static void chooseStore(WorkerPercentage percentage) throws Exception {
        percentage.storeEdit.performClick();
        SelectStory stores = launch(SelectStory.class, nextStarted(percentage));
        tapRow(stores.storeList, 0);
        // onResume is called directly so the percentage screen reads the store just picked before
        // anything is submitted.
        percentage.onResume();
    }

    @Test
    public void aJobFinishedAfterTheTokenExpiredIsFinishedOnceTheTokenIsRefreshed() throws Exception {
        WorkerPercentage percentage = chooseWorkers(0, 1);
        chooseStore(percentage);
        ((EditText) row(percentage.recyclerView, 0).findViewById(R.id.percent)).setText("60");
        ((EditText) row(percentage.recyclerView, 1).findViewById(R.id.percent)).setText("40");
        // Tokens expire just before the submit; the finish must still succeed and close the
        // waiting dialog.
        stub.backend.BackendServer.expireAccessTokens();
        percentage.submitButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("The job was finished"));
        assertTrue(!percentage.waitingDialog.isShowing());
    }

    @Test
    public void finishingAJobSplitsItBetweenTheWorkers() throws Exception {
        WorkerPercentage percentage = chooseWorkers(0, 1);
        chooseStore(percentage);
        ((EditText) row(percentage.recyclerView, 0).findViewById(R.id.percent)).setText("60");
        ((EditText) row(percentage.recyclerView, 1).findViewById(R.id.percent)).setText("40");
        percentage.submitButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("The job was finished"));
        // btn_yes on the success dialog leads on to the ticket detail screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(TicketDetail.class.getName(), nextStarted(percentage).getComponent().getClassName());

        TicketJobs again = jobsOf("1002");
        String shown = screen(again);
        // The reopened jobs list names each worker with the share entered, 60 and 40.
        assertTrue(shown, shown.contains("Omar Technician (60%)"));
        assertTrue(shown, shown.contains("Ali Helper (40%)"));
    }

    @Test
    public void finishRefusesNoWorkersNoStoreAndPercentagesNotAddingUp() throws Exception {
        assertEquals(null, chooseWorkers());
        assertTrue(latestDialog(), latestDialog().contains("Please select workers"));

        WorkerPercentage percentage = chooseWorkers(0, 1);
        // No settle here: the missing store is refused straight from the click.
        percentage.submitButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Please select store"));

        chooseStore(percentage);
        ((EditText) row(percentage.recyclerView, 0).findViewById(R.id.percent)).setText("60");
        // Only the first share is filled in, so the empty second one is refused.
        percentage.submitButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Please enter"));

        ((EditText) row(percentage.recyclerView, 1).findViewById(R.id.percent)).setText("30");
        // 60 plus 30 is 90, so after settle the total is refused for not reaching 100.
        percentage.submitButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("must add up to 100"));
    }

    @Test
    public void theSelectAllBoxSelectsEveryWorkerAndClearsThemAgain() throws Exception {
        TicketJobs jobs = jobsOf("1002");
        row(jobs.recyclerView, 0).findViewById(R.id.button18).performClick();
        Workers workers = launch(Workers.class, nextStarted(jobs));
        // selectAllBox is a static field of Workers; the first click checks it, selects both
        // workers and switches the label to deselect all.
        Workers.selectAllBox.performClick();
        assertTrue(Workers.selectAllBox.isChecked());
        assertEquals(workers.getString(R.string.deselect_all), workers.selectAllText.getText().toString());
        workers.nextButton.performClick();
        WorkerPercentage percentage = launch(WorkerPercentage.class, nextStarted(workers));
        assertEquals(2, percentage.recyclerView.getAdapter().getItemCount());

        // A second click clears every worker, so Next starts nothing and asks for workers instead.
        Workers.selectAllBox.performClick();
        assertEquals(workers.getString(R.string.select_all), workers.selectAllText.getText().toString());
        workers.nextButton.performClick();
        assertEquals(null, nextStarted(workers));
        assertTrue(latestDialog(), latestDialog().contains("Please select workers"));
    }

    @Test
    public void reopeningTheWorkersListShowsEachWorkerOnce() throws Exception {
        TicketJobs jobs = jobsOf("1002");
        row(jobs.recyclerView, 0).findViewById(R.id.button18).performClick();
        Intent next = nextStarted(jobs);
        // The screen is opened, finished and opened again with the same intent; two rows mean the
        // list was not added to a second time.
        launch(Workers.class, next).finish();
        Workers again = launch(Workers.class, next);
        assertEquals(2, again.workerAdapter.getItemCount());
    }
}
