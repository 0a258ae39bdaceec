/*
 * Covers each action a ticket's actions sheet offers, checking every outcome by reopening the
 * ticket and reading its Details, Logs or Attachments tab as the backend now stores it. The open,
 * actions, tab and dialogText helpers come from TicketDetailTest. The click, button and choose
 * helpers here drive dialog views, fragment buttons and MaterialSpinner rows as taps do, settling
 * after dialog clicks so backend replies are handled before assertions. Reschedule and receipt
 * each run twice, the second time with access tokens expired mid-flow, to show the request still
 * succeeds once the token is refreshed. The PeriodSheet that transfer opens is also checked across
 * activity recreation and early dismissal.
 */
package app.ticket;

import static com.norvarix.tmf.activity.TicketDetailTest.actions;
import static com.norvarix.tmf.activity.TicketDetailTest.dialogText;
import static com.norvarix.tmf.activity.TicketDetailTest.open;
import static com.norvarix.tmf.activity.TicketDetailTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;
import com.vincent.filepicker.activity.ImagePickActivity;
import com.vincent.filepicker.filter.entity.ImageFile;

import app.quote.TransferTicketDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/** The actions sheet of a ticket: close, reschedule, send a receipt, transfer, add an attachment. */
@RunWith(RobolectricTestRunner.class)
public class TicketActionsSheetTest extends AppTest {

    /**
     * Settles after the click, so any request it starts is answered and its dialog shown before
     * the caller asserts.
     */
    static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        settle();
    }

    static String detailsShown(String ticketId) throws Exception {
        // Opens the ticket anew, so the Details tab shows what the backend stores now, not what
        // the first screen loaded.
        return text(tab(open(ticketId), "Details", TicketDetailFragment.class).getView());
    }

    @Test
    public void closingATicketCompletesIt() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1002"));
        // Completing first asks for confirmation; btn_no is the button that goes ahead, after
        // which a message mentioning closed appears.
        sheet.completeButton.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains("Close ticket"));
        click(confirm, R.id.btn_no);
        assertTrue(dialogText(), dialogText().toLowerCase().contains("closed"));
        String shown = detailsShown("1002");
        // The details text holds the ticket number and its new status on consecutive lines.
        assertTrue(shown, shown.contains("T-1002\nCompleted"));
    }

    @Test
    public void reschedulingAsksForADateAndAPeriodThenMovesTheVisit() throws Exception {
        reschedule(false);
    }

    @Test
    public void reschedulingAfterTheTokenExpiredMovesTheVisitOnceTheTokenIsRefreshed() throws Exception {
        reschedule(true);
    }

    /**
     * Shared by both reschedule tests; with expireBeforeSending the tokens expire after the form
     * is filled but before the confirm click sends the request.
     */
    private static void reschedule(boolean expireBeforeSending) throws Exception {
        signInAsCustomer();
        TicketActionsSheet sheet = actions(open("1001"));
        sheet.rescheduleButton.performClick();
        android.view.View reschedule = sheet.rescheduleDialog.getWindow().getDecorView();
        // Tapping Reschedule before choosing a date must prompt for one; either wording of the
        // prompt is accepted.
        tap(reschedule, "Reschedule");
        assertTrue(dialogText(), dialogText().contains("Select visit date") || dialogText().toLowerCase().contains("date"));

        tap(reschedule, "Select visit date");
        settle();
        assertNotNull(sheet.getFragmentManager().findFragmentByTag("DatePickerDialog"));
        // the stored off day can't be picked
        assertTrue(sheet.rescheduleDialog.datePicker.isOutOfRange(2027, 0, 1));
        // the date picker reports the chosen day to the sheet (month is zero-based)
        sheet.onDateSet(null, 2026, 11, 28);
        tap(reschedule, "Select visit period");
        settle();
        PeriodSheet periods = null;
        // The period sheet is found by type among the fragments of the sheet's manager; if several
        // match, the last one is used.
        for (Fragment f : sheet.getFragmentManager().getFragments()) {
            if (f instanceof PeriodSheet) {
                periods = (PeriodSheet) f;
            }
        }
        assertNotNull(periods);
        String offered = text(periods.getView());
        assertTrue(offered, offered.contains("Afternoon"));
        // Choosing Afternoon copies that period into the sheet's visit time text.
        button(periods, "Afternoon").performClick();
        assertEquals("Afternoon", sheet.visitTimeText.getText().toString());

        tap(reschedule, "Reschedule");
        if (expireBeforeSending) stub.backend.BackendServer.expireAccessTokens();
        // btn_no in the confirmation sends the reschedule; the Details tab then shows the new date
        // with 12:00 and the period on the next line.
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        String shown = detailsShown("1001");
        assertTrue(shown, shown.contains("2026-12-28 12:00\nAfternoon"));
    }

    static Button button(Fragment fragment, String label) {
        ArrayList<android.view.View> found = new ArrayList<>();
        // Collects every view whose text contains the label and returns the first that is a
        // Button; otherwise the error message carries the whole fragment's text to show what was
        // on screen.
        fragment.getView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : found) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + label + " in " + text(fragment.getView()));
    }

    @Test
    public void sendingAReceiptListsTheTicketsInvoicesAndSendsTheChosenOne() throws Exception {
        sendReceipt(false);
    }

    @Test
    public void aReceiptIsListedAndSentAfterTheTokenExpiredEachTime() throws Exception {
        sendReceipt(true);
    }

    /**
     * Shared by both receipt tests; with expireBeforeEachRequest the tokens expire before the
     * invoice list is fetched and again before the receipt is sent, so both requests must survive
     * a refresh.
     */
    private static void sendReceipt(boolean expireBeforeEachRequest) throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1003"));
        if (expireBeforeEachRequest) stub.backend.BackendServer.expireAccessTokens();
        sheet.receiptButton.performClick();
        settle();
        TicketActionsSheet.ReceiptDialog receipt = sheet.receiptDialog;
        // Opening the dialog fetched the ticket's invoices, and ticket 1003 has only INV-701.
        assertEquals("[INV-701]", sheet.invoiceNumbers.toString());
        // button34 sends the receipt; with no invoice chosen it only prompts, and that prompt is
        // dismissed before going on.
        click(receipt, R.id.button34);
        assertTrue(dialogText(), dialogText().contains("Select invoice"));
        ShadowDialog.getLatestDialog().dismiss();
        choose(receipt.findViewById(R.id.spinner2), 0);
        // the drop-down leaves out the method shown (Cash): its first row is Card
        choose(receipt.findViewById(R.id.spinner3), 0);
        if (expireBeforeEachRequest) stub.backend.BackendServer.expireAccessTokens();
        click(receipt, R.id.button34);
        // Success is accepted in either wording, then confirmed on the backend by the log entry
        // naming the invoice and the method.
        assertTrue(dialogText(), dialogText().contains("success") || dialogText().toLowerCase().contains("sent"));
        String log = text(tab(open("1003"), "Logs", TimelineFragment.class).getView());
        assertTrue(log, log.contains("Payment of INV-701 received (Card), receipt sent"));
    }

    @Test
    public void aReceiptThatCannotBeSentSaysSoAndTheDialogCanBeClosed() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1003"));
        sheet.receiptButton.performClick();
        settle();
        TicketActionsSheet.ReceiptDialog receipt = sheet.receiptDialog;
        choose(receipt.findViewById(R.id.spinner2), 0);
        choose(receipt.findViewById(R.id.spinner3), 0);
        // The backend is stopped so that sending fails; the finally block restarts it even if the
        // click throws, because later tests need it running.
        stub.backend.BackendServer.stop();
        try {
            click(receipt, R.id.button34);
        } finally {
            stub.backend.BackendServer.start();
        }
        assertTrue(dialogText(), dialogText().contains(context().getString(R.string.service_not_available)));
        ShadowDialog.getLatestDialog().dismiss();
        // button35 closes the receipt dialog once the failure message is dismissed.
        click(receipt, R.id.button35);
        assertTrue(!receipt.isShowing());
    }

    /** Picks a row of a MaterialSpinner's drop-down as a tap does. */
    static void choose(MaterialSpinner spinner, int row) {
        // Opening the spinner builds its popup, whose content view is the ListView of rows.
        spinner.performClick();
        ListView list = (ListView) spinner.getPopupWindow().getContentView();
        // Passes the adapter's view for that row and uses the row as both position and id, so the
        // spinner's item listener fires as it would for a real tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void transferringATicketHandsItToTheChosenTechnician() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1001"));
        TicketDetail detail = (TicketDetail) sheet.getActivity();
        sheet.transferButton.performClick();
        settle();
        // The transfer form is shown under the tag FullScreenRequestQuoteDialog.
        TransferTicketDialog transfer = (TransferTicketDialog) detail.getSupportFragmentManager().findFragmentByTag("FullScreenRequestQuoteDialog");
        assertNotNull(transfer);
        // Submitting with no technician chosen prompts with Submit to; that prompt is dismissed
        // before a choice is made.
        transfer.getView().findViewById(R.id.transferSubmit).performClick();
        assertTrue(dialogText(), dialogText().contains("Submit to"));
        ShadowDialog.getLatestDialog().dismiss();
        // Selection 2 is the technician whose name the confirmation and then the Details tab must
        // show.
        transfer.userSpinner.setSelection(2);
        settle();
        transfer.commentInput.setText("Needs a second pair of hands");
        transfer.getView().findViewById(R.id.transferSubmit).performClick();
        assertTrue(dialogText(), dialogText().contains("Ali Helper"));
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        String shown = detailsShown("1001");
        assertTrue(shown, shown.contains("Ali Helper"));
    }

    @Test
    public void theTransfersPeriodSheetIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        signInAsTechnician();
        app.common.AppState.searchQuery = "1001";
        // Built through an ActivityController rather than launch, so that the same screen can be
        // recreated below.
        org.robolectric.android.controller.ActivityController<TicketDetail> screen =
                org.robolectric.Robolectric.buildActivity(TicketDetail.class).setup();
        settle();
        TicketActionsSheet sheet = actions(screen.get());
        sheet.transferButton.performClick();
        settle();
        TransferTicketDialog transfer = (TransferTicketDialog) screen.get().getSupportFragmentManager().findFragmentByTag("FullScreenRequestQuoteDialog");
        // Opens the transfer form's PeriodSheet, which is added as a child fragment of the form.
        transfer.periodText.performClick();
        settle();

        // Recreating rebuilds the activity, and the fragment managers restore the form and its
        // child sheet, so both are looked up again from the new instances.
        screen.recreate();
        settle();
        transfer = (TransferTicketDialog) screen.get().getSupportFragmentManager().findFragmentByTag("FullScreenRequestQuoteDialog");
        // The restored sheet is the only child fragment of the restored form.
        PeriodSheet periods = (PeriodSheet) transfer.getChildFragmentManager().getFragments().get(0);
        button(periods, "Afternoon").performClick();
        settle();
        // Picking a period on the restored sheet dismisses it; either removal flag shows that it
        // has gone.
        assertTrue(periods.isRemoving() || !periods.isAdded());
    }

    @Test
    public void closingTheTransfersPeriodSheetBeforeItsPeriodsArriveIsQuiet() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1001"));
        TicketDetail detail = (TicketDetail) sheet.getActivity();
        sheet.transferButton.performClick();
        settle();
        TransferTicketDialog transfer = (TransferTicketDialog) detail.getSupportFragmentManager().findFragmentByTag("FullScreenRequestQuoteDialog");
        // Opening and dismissing run inside withSilentBackend, with pending transactions executed
        // so that the sheet exists before it is dismissed and is removed afterwards.
        withSilentBackend(() -> {
            transfer.periodText.performClick();
            transfer.getChildFragmentManager().executePendingTransactions();
            ((PeriodSheet) transfer.getChildFragmentManager().getFragments().get(0)).dismiss();
            transfer.getChildFragmentManager().executePendingTransactions();
        });
        // The form ends with no child fragments, and the periods request left unanswered raises no
        // error.
        assertTrue(transfer.getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void addingAnAttachmentUploadsThePickedImage() throws Exception {
        signInAsCustomer();
        // Grants the permissions listed by sheetPermissions to the application before the sheet is
        // used.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(sheetPermissions());
        TicketActionsSheet sheet = actions(open("1001"));
        TicketDetail detail = (TicketDetail) sheet.getActivity();
        sheet.attachButton.performClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        click(picker, R.id.button21);
        // The gallery choice starts ImagePickActivity for a result; its intent is reused to
        // deliver the picked file.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
        // Writes a small file in the cache directory, whose path is returned as the picked image
        // under the ResultPickImage extra.
        File image = new File(context().getCacheDir(), "leak2.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0});
        }
        ArrayList<ImageFile> picked = new ArrayList<>();
        picked.add(new ImageFile(image.getPath()));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ResultPickImage", picked));
        settle();
        assertTrue(dialogText(), dialogText().contains("The attachment was added"));
        // The Attachments tab of a freshly opened ticket lists the stored file names, and both
        // checks below must hold.
        String files = text(tab(open("1001"), "Attachments", TicketAttachmentFragment.class).getView());
        assertTrue(files, files.contains("leak.png"));
        assertTrue(files, files.contains(".jpg") || files.contains("attachment-"));
    }

    @Test
    public void startJobStartsTheQuoteItemsPicked() throws Exception {
        signInAsTechnician();
        TicketActionsSheet sheet = actions(open("1002"));
        TicketDetail detail = (TicketDetail) sheet.getActivity();
        // workButton opens StartJobDialog, tagged FullScreenDialogNewJob, which lists the quote
        // items of ticket 1002.
        sheet.workButton.performClick();
        settle();
        app.quote.StartJobDialog jobs = (app.quote.StartJobDialog) detail.getSupportFragmentManager().findFragmentByTag("FullScreenDialogNewJob");
        String offered = text(jobs.getView());
        assertTrue(offered, offered.contains("AC filter") && offered.contains("Labour hour"));
        // Starting with no item picked only prompts, and that prompt is dismissed.
        jobs.startButton.performClick();
        assertTrue(dialogText(), dialogText().contains("Please select"));
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping the title of the row at position 1 picks Labour hour, which the log must then
        // name as started.
        app.list.JobAdapter.JobViewHolder row = (app.list.JobAdapter.JobViewHolder) jobs.recyclerView.findViewHolderForAdapterPosition(1);
        row.titleText.performClick();
        jobs.startButton.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        // After confirmation the ticket screen starts again, and the Logs tab of a fresh screen
        // carries the new entry.
        assertEquals(TicketDetail.class.getName(), nextStarted(detail).getComponent().getClassName());
        String log = text(tab(open("1002"), "Logs", TimelineFragment.class).getView());
        assertTrue(log, log.contains("Job Labour hour started"));
    }

    static String[] sheetPermissions() {
        // READ_MEDIA_IMAGES is granted beside the older storage permissions, so the set covers
        // both newer and older SDK levels.
        return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
