/*
 * Robolectric tests of the checklist item screen NewCheckListItem against the stub backend
 * BackendServer; each test first calls signInAsTechnician and reaches the screen through
 * TowerCheckList for report 1 of Marina Tower. The helpers open a stored item or the new-item
 * form, take a camera photo by writing bytes to the output file the screen asked for, pick an
 * action with a comment, and find a floor row by its title. Results are checked in dialogs, in the
 * floor counters of a reopened list and in backend answers, so the tests depend on the stub's
 * starting data and on the order of steps within each test.
 */
package SylaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.norvarix.tmf.InspectionItemAttachments;
import com.norvarix.tmf.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.checklist.ui.GroupViewHolder;
import app.common.AppState;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewCheckListItemTest extends Screens {

    /** Opens the item at flat row itemRow after expanding the floor at row floorRow of report 1. */
    static NewCheckListItem openItem(int floorRow, int itemRow) throws Exception {
        // Rows are flat adapter positions. Before any floor is expanded, row 0 is Ground and row 1
        // is First, so openItem(1, 2) expands First and opens its first item at row 2, and
        // openItem(0, 1) opens Ground's first item. The item row only exists after the expansion,
        // hence settle() between the two taps.
        TowerCheckList list = TowerCheckListTest.open("1", "Marina Tower");
        tapRow(list.itemsList, floorRow);
        settle();
        tapRow(list.itemsList, itemRow);
        return launch(NewCheckListItem.class, nextStarted(list));
    }

    static NewCheckListItem openNewItemForm() throws Exception {
        TowerCheckList list = TowerCheckListTest.open("1", "Marina Tower");
        // The add button leads to the empty form, which is launched from the intent the list
        // started.
        list.addItemButton.performClick();
        return launch(NewCheckListItem.class, nextStarted(list));
    }

    /** Takes a photo with the camera as the picker dialog asks for it; returns the file it wrote. */
    public static File takePhoto(Activity screen, View addIcon, byte[] content) throws Exception {
        // CAMERA is granted before the tap so that the image button starts the capture intent
        // checked below.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addIcon.performClick();
        latestDialog().findViewById(R.id.btn_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        android.net.Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs here, so the test writes the bytes itself to the path the screen passed
        // in EXTRA_OUTPUT, creating the parent folder first.
        File photo = new File(output.getPath());
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), content);
        // The result carries an empty intent, so the screen has to find the photo through the
        // output path it chose, not in the returned data.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settle();
        return photo;
    }

    /**
     * Opens the action list, taps the action by its label, types the comment into the dialog's
     * imageView11 field and confirms with btn_yes; an empty comment is typed as "" to test the
     * refusal.
     */
    private static void chooseAction(NewCheckListItem item, String action, String comment) throws Exception {
        item.actionButton.performClick();
        tap(item.actionsDialog.getWindow().getDecorView(), action);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.imageView11)).setText(comment);
        click(dialog.findViewById(R.id.btn_yes));
    }

    private static GroupViewHolder floor(TowerCheckList list, String name) {
        // findViewHolderForAdapterPosition returns null for positions with no bound view, so only
        // rows currently laid out are searched; a null result means no such floor row is shown.
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            Object holder = list.itemsList.findViewHolderForAdapterPosition(i);
            if (holder instanceof GroupViewHolder && ((GroupViewHolder) holder).title.getText().toString().equals(name)) {
                return (GroupViewHolder) holder;
            }
        }
        return null;
    }

    @Test
    public void addsAnItemWithAPhoto() throws Exception {
        signInAsTechnician();
        NewCheckListItem form = openNewItemForm();
        assertEquals("New item", form.titleText.getText().toString());
        // Floor position 3 is the one later shown as "Second", service 1 as "Plumbing" and
        // priority 2 as "High", as the reopened item checks below.
        form.floorSpinner.setSelection(3);
        // the first service that GetServices returns is offered after the blank choice
        assertEquals(5, form.serviceSpinner.getCount());
        form.serviceSpinner.setSelection(1);
        form.prioritySpinner.setSelection(2);
        form.unitNumberInput.setText("203");
        form.detailsInput.setText("Water stain on the ceiling");
        settle();
        // After the five bytes are written to the camera output, the form lists exactly one
        // attachment.
        takePhoto(form, form.addAttachmentImage, new byte[] {1, 2, 3, 4, 5});
        assertEquals(1, form.attachments.size());
        assertEquals(1, form.attachmentsView.getAdapter().getItemCount());

        click(form.saveButton);
        // btn_yes in the success dialog sends the form back to TowerCheckList, checked through the
        // class of the next started intent.
        assertTrue(dialogText(), dialogText().contains("The item was added"));
        clickInDialog(latestDialog(), R.id.btn_yes);
        Intent back = nextStarted(form);
        assertEquals(TowerCheckList.class.getName(), back.getComponent().getClassName());

        TowerCheckList list = launch(TowerCheckList.class, back);
        GroupViewHolder second = floor(list, "Second");
        // Second shows 1 pending, the item just added.
        assertEquals("1", second.pendingButton.getText().toString());
        tap(second.itemView, "Second");
        settle();
        assertTrue(screen(list), screen(list).contains("Water stain on the ceiling"));

        // the item's attachments screen holds the photo
        tap(list.itemsList, "Water stain on the ceiling");
        NewCheckListItem item = launch(NewCheckListItem.class, nextStarted(list));
        assertEquals("Plumbing", item.categoryText.getText().toString());
        assertEquals("Second", item.floorText.getText().toString());
        assertEquals("High", item.priorityText.getText().toString());
        item.attachmentsLabel.performClick();
        Intent files = nextStarted(item);
        assertEquals(InspectionItemAttachments.class.getName(), files.getComponent().getClassName());
        InspectionItemAttachments attachments = launch(InspectionItemAttachments.class, files);
        assertEquals(1, attachments.attachments.size());
        assertEquals("attachment.jpg", attachments.attachments.get(0).get("FileName"));
    }

    @Test
    public void refusesToSaveUntilFloorServicePriorityAndDetailsAreGiven() throws Exception {
        signInAsTechnician();
        NewCheckListItem form = openNewItemForm();
        // Each save reports the first missing field in the order floor, service, priority,
        // details, and filling one moves the message on to the next. Index 1 in each spinner is
        // the first choice after the blank one.
        click(form.saveButton);
        assertTrue(dialogText(), dialogText().contains("Please select floor"));
        form.floorSpinner.setSelection(1);
        settle();
        click(form.saveButton);
        assertTrue(dialogText(), dialogText().contains("Please select service"));
        form.serviceSpinner.setSelection(1);
        settle();
        click(form.saveButton);
        assertTrue(dialogText(), dialogText().contains("Please select priority"));
        form.prioritySpinner.setSelection(1);
        settle();
        click(form.saveButton);
        assertTrue(dialogText(), dialogText().contains("Please enter details"));
    }

    @Test
    public void showsAStoredItemWithOnlyTheActionsItAllows() throws Exception {
        signInAsTechnician();
        // the completed socket on the first floor
        NewCheckListItem item = openItem(1, 2);
        String shown = screen(item);
        assertTrue(shown, shown.contains("Loose socket in bedroom"));
        assertTrue(shown, shown.contains("Completed"));
        // A stored item is shown without the save bar.
        assertEquals(View.GONE, item.saveLayout.getVisibility());
        // its one note is counted, and the notes label opens them
        assertEquals("1", item.pendingButton.getText().toString());
        item.notesLabel.performClick();
        Intent notes = nextStarted(item);
        assertEquals(com.norvarix.tmf.InspectionItemNotes.class.getName(), notes.getComponent().getClassName());
        // The notes screen receives the item's id, 2, as the itemID extra.
        assertEquals("2", notes.getStringExtra("itemID"));
        item.actionButton.performClick();
        // For a completed item the dialog offers only the pending and remove actions.
        assertEquals(View.GONE, item.completedLayout.getVisibility());
        assertEquals(View.GONE, item.ignoreLayout.getVisibility());
        assertEquals(View.GONE, item.createTicketLayout.getVisibility());
        assertEquals(View.VISIBLE, item.pendingLayout.getVisibility());
        assertEquals(View.VISIBLE, item.removeLayout.getVisibility());
    }

    @Test
    public void completesAnItemWithAComment() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(0, 1);
        chooseAction(item, "Complete", "Tile replaced");
        assertTrue(dialogText(), dialogText().contains("The item is now completed"));
        clickInDialog(latestDialog(), R.id.btn_yes);
        TowerCheckList list = launch(TowerCheckList.class, nextStarted(item));
        // Ground had one pending item; completing it moves the count from pending to completed.
        assertEquals("0", floor(list, "Ground").pendingButton.getText().toString());
        assertEquals("1", floor(list, "Ground").completedButton.getText().toString());
    }

    @Test
    public void ignoresAnItemWithAComment() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(0, 1);
        chooseAction(item, "Ignore", "Tenant will fix it");
        assertTrue(dialogText(), dialogText().contains("The item is now ignored"));
        clickInDialog(latestDialog(), R.id.btn_yes);
        TowerCheckList list = launch(TowerCheckList.class, nextStarted(item));
        assertEquals("1", floor(list, "Ground").ignoredButton.getText().toString());
    }

    @Test
    public void marksACompletedItemPendingAgain() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(1, 2);
        // No confirming click follows; the list is opened again for report 1, and First counts the
        // item as pending again.
        chooseAction(item, "Make it pending", "Socket loose again");
        assertTrue(dialogText(), dialogText().contains("The item is now pending"));
        TowerCheckList list = TowerCheckListTest.open("1", "Marina Tower");
        assertEquals("1", floor(list, "First").pendingButton.getText().toString());
        assertEquals("0", floor(list, "First").completedButton.getText().toString());
    }

    @Test
    public void refusesAnActionWithoutAComment() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(0, 1);
        chooseAction(item, "Complete", "");
        assertTrue(dialogText(), dialogText().contains("Please enter comments"));
        // The refused action leaves Ground's pending count at 1.
        assertEquals("1", floor(TowerCheckListTest.open("1", "Marina Tower"), "Ground").pendingButton.getText().toString());
    }

    @Test
    public void removesAnItemAfterConfirming() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(0, 1);
        item.actionButton.performClick();
        tap(item.actionsDialog.getWindow().getDecorView(), "Remove");
        // In the remove confirmation, btn_no is the button that goes ahead with the removal.
        click(latestDialog().findViewById(R.id.btn_no));
        assertTrue(dialogText(), dialogText().contains("The item was removed"));
        TowerCheckList list = TowerCheckListTest.open("1", "Marina Tower");
        // Ground held only this item, so its floor row disappears and one floor is left.
        assertEquals(1, list.floors.size());
        assertEquals(null, floor(list, "Ground"));
    }

    @Test
    public void anActionOnADeclinedReportShowsTheBackendsMessage() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(0, 1);
        // The item screen stays open while a second list screen declines report 1, confirmed with
        // btn_no, so the later action is sent for a report that is already closed.
        TowerCheckList list = TowerCheckListTest.open("1", "Marina Tower");
        list.mainDeclineButton.performClick();
        click(latestDialog().findViewById(R.id.btn_no));

        chooseAction(item, "Complete", "Done");
        assertTrue(dialogText(), dialogText().contains("This report is closed"));
    }

    @Test
    public void anActionAfterTheTokenExpiredRefreshesItAndGoesThroughOnTheNextTry() throws Exception {
        signInAsTechnician();
        NewCheckListItem item = openItem(0, 1);
        // The first action after expiry ends with the waiting dialog closed and no success
        // message; only the repeated action goes through.
        BackendServer.expireAccessTokens();
        chooseAction(item, "Complete", "Tile replaced");
        assertFalse(item.waitingDialog.isShowing());
        chooseAction(item, "Complete", "Tile replaced");
        assertTrue(dialogText(), dialogText().contains("The item is now completed"));
    }

    @Test
    public void offersTheFloorsOfTheReportsOwnProject() throws Exception {
        signInAsTechnician();
        // a second report, for Marina Tower (project 1), gets report id 2
        assertEquals(2, backend("AddInspectionReport", "projectID=1&startDate=01-01-2027&endDate=05-01-2027").getInt("ReportID"));

        TowerCheckList list = TowerCheckListTest.open("2", "Marina Tower");
        list.addItemButton.performClick();
        NewCheckListItem form = launch(NewCheckListItem.class, nextStarted(list));
        // The form's floors come from project 1, five options with "Roof" last at index 4.
        assertEquals(5, form.floorOptions.length);
        assertEquals("Roof", form.floorOptions[4].value);
    }

    @Test
    public void savingAfterTheTokenExpiredRefreshesItAndSendsTheItemAgain() throws Exception {
        signInAsTechnician();
        NewCheckListItem form = openNewItemForm();
        form.floorSpinner.setSelection(1);
        form.serviceSpinner.setSelection(1);
        form.prioritySpinner.setSelection(1);
        form.detailsInput.setText("Door does not close");
        settle();
        // Unlike an action, a single save is enough after expiry: the item is sent again without a
        // second tap, bringing Ground's pending count to 2.
        BackendServer.expireAccessTokens();
        click(form.saveButton);
        assertTrue(dialogText(), dialogText().contains("The item was added"));
        TowerCheckList list = TowerCheckListTest.open("1", "Marina Tower");
        assertEquals("2", floor(list, "Ground").pendingButton.getText().toString());
    }

    @Test
    public void aSaveThatMeetsANetworkErrorSaysSoAndDoesNotClaimTheItemWasAdded() throws Exception {
        signInAsTechnician();
        NewCheckListItem form = openNewItemForm();
        form.floorSpinner.setSelection(1);
        form.serviceSpinner.setSelection(1);
        form.prioritySpinner.setSelection(1);
        form.detailsInput.setText("Door does not close");
        settle();
        // The backend is restarted in finally, so later tests find it running even when the click
        // throws.
        BackendServer.stop();
        try {
            click(form.saveButton);
        } finally {
            BackendServer.start();
        }
        // Only the server error shows; the success text must be absent.
        assertTrue(dialogText(), dialogText().contains("Server error"));
        assertFalse(dialogText(), dialogText().contains("The item was added"));
    }
}
