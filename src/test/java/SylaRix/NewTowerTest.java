/*
 * Drives the new-report form end to end under Robolectric against the stub backend. Each test
 * signs in as a technician, builds NewTower, picks a tower through the GeneralActivity picker and
 * picks dates through date dialogs, then submits. pickTower and pickDate are the shared steps.
 * pickTower needs the ActivityController because the form shows the picked tower only after a
 * pause and resume. Results are checked on the form's own fields, on the dialog text, and on the
 * report count CheckList loads, where one means nothing was saved and two means one report was
 * added.
 */
package SylaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewTowerTest extends Screens {

    /**
     * Taps the field showing that label and expects a DatePickerDialog to open, then sets the date
     * and presses OK. Months are zero-based as in DatePickerDialog, so (2026, 11, 20) lands as 20
     * December 2026. The closing idle() runs pending main-thread work, so the field is written
     * before the caller reads it.
     */
    private static void pickDate(NewTower screen, String field, int year, int month, int day) {
        tap(screen.getWindow().getDecorView(), field);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the tower picker from the form, picks the row named name there, and comes back. */
    private static void pickTower(ActivityController<NewTower> controller, String name) throws Exception {
        NewTower screen = controller.get();
        tap(screen.getWindow().getDecorView(), "Tower name");
        // The tap must start GeneralActivity with tag "tower". That same intent is then launched,
        // so the picker lists towers.
        Intent picker = nextStarted(screen);
        assertEquals(GeneralActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("tower", picker.getStringExtra("tag"));
        GeneralActivity projects = launch(GeneralActivity.class, picker);
        assertTrue(screen(projects), screen(projects).contains(name));
        tap(projects.projectList, name);
        // Picking a row finishes the picker. Pausing and resuming the form is what makes it take
        // up the picked tower, which callers then read from towerNameText.
        assertTrue(projects.isFinishing());
        controller.pause().resume();
    }

    @Test
    public void createsAReportForAPickedTowerAndDates() throws Exception {
        signInAsTechnician();
        ActivityController<NewTower> controller = Robolectric.buildActivity(NewTower.class).setup();
        NewTower screen = controller.get();
        pickTower(controller, "Bay Square 5 snagging");
        assertEquals("Bay Square 5 snagging", screen.towerNameText.getText().toString());
        // Month 11 is December. The form shows the from date as day-month-year, while the report
        // description checked below is year-month-day.
        pickDate(screen, "Select from date", 2026, 11, 20);
        pickDate(screen, "Select to date", 2026, 11, 24);
        assertEquals("20-12-2026", screen.fromDateText.getText().toString());

        click(screen.submitButton);
        assertTrue(dialogText(), dialogText().contains("The report was created"));
        clickInDialog(latestDialog(), R.id.btn_yes);
        // Confirming the success dialog with btn_yes is what moves on to CheckList.
        assertEquals(CheckList.class.getName(), nextStarted(screen).getComponent().getClassName());

        CheckList list = launch(CheckList.class);
        // Two reports: the one the backend already held, plus the new one, which is listed first.
        assertEquals(2, list.reports.size());
        assertEquals("Bay Square 5", list.reports.get(0).name);
        assertEquals("2026-12-20 - 2026-12-24", list.reports.get(0).description);
    }

    @Test
    public void cancellingTheFormBeforeItsReportIsAnsweredShowsNothing() throws Exception {
        signInAsTechnician();
        ActivityController<NewTower> controller = Robolectric.buildActivity(NewTower.class).setup();
        NewTower screen = controller.get();
        pickTower(controller, "Bay Square 5 snagging");
        pickDate(screen, "Select from date", 2026, 11, 20);
        pickDate(screen, "Select to date", 2026, 11, 24);
        // The submit, the tap on the cancel label and the whole teardown run inside one
        // withSilentBackend block, so the form is destroyed before any reply is handled. The test
        // passes only if no dialog is left showing afterwards.
        withSilentBackend(() -> {
            screen.submitButton.performClick();
            tap(screen.getWindow().getDecorView(), screen.getString(R.string.cancel));
            controller.pause().stop().destroy();
        });
        assertTrue(noDialogShowing());
    }

    @Test
    public void refusesTheFormUntilTowerAndBothDatesArePicked() throws Exception {
        signInAsTechnician();
        ActivityController<NewTower> controller = Robolectric.buildActivity(NewTower.class).setup();
        NewTower screen = controller.get();
        // Checks run in a fixed order. With nothing picked, only the tower message shows, and each
        // later message appears only once the earlier field is filled.
        click(screen.submitButton);
        assertTrue(dialogText().contains("Please select tower"));

        pickTower(controller, "Marina Tower handover");
        click(screen.submitButton);
        assertTrue(dialogText().contains("Please select start date"));

        pickDate(screen, "Select from date", 2026, 11, 20);
        click(screen.submitButton);
        assertTrue(dialogText().contains("Please select end date"));
    }

    @Test
    public void showsTheBackendsMessageForAnEndBeforeTheStart() throws Exception {
        signInAsTechnician();
        ActivityController<NewTower> controller = Robolectric.buildActivity(NewTower.class).setup();
        NewTower screen = controller.get();
        pickTower(controller, "Marina Tower handover");
        pickDate(screen, "Select from date", 2026, 11, 20);
        // The end date, 10 December, comes before the 20 December start. The form sends it anyway
        // and shows the backend's refusal, and the report count stays at one.
        pickDate(screen, "Select to date", 2026, 11, 10);
        click(screen.submitButton);
        assertTrue(dialogText(), dialogText().contains("endDate must not be before startDate"));
        assertEquals(1, launch(CheckList.class).reports.size());
    }

    @Test
    public void refreshesAnExpiredTokenAndSendsTheReportAgain() throws Exception {
        signInAsTechnician();
        ActivityController<NewTower> controller = Robolectric.buildActivity(NewTower.class).setup();
        NewTower screen = controller.get();
        pickTower(controller, "Marina Tower handover");
        pickDate(screen, "Select from date", 2026, 11, 20);
        pickDate(screen, "Select to date", 2026, 11, 22);
        // Expiring the tokens just before submitting makes the first request fail on its token.
        // The success message and a second report show that the screen refreshed the token and
        // sent the report again.
        BackendServer.expireAccessTokens();
        click(screen.submitButton);
        assertTrue(dialogText(), dialogText().contains("The report was created"));
        assertEquals(2, launch(CheckList.class).reports.size());
    }

    @Test
    public void theProjectPickerRefreshesAnExpiredTokenAndSearches() throws Exception {
        signInAsTechnician();
        BackendServer.expireAccessTokens();
        // Launched directly with the extras the form sends, plus a page title, after the token has
        // expired. Both towers still load, and searching "Bay" narrows the list to its single
        // match.
        Intent intent = new Intent(context(), GeneralActivity.class).putExtra("tag", "tower").putExtra("pageName", "Towers");
        GeneralActivity projects = launch(GeneralActivity.class, intent);
        assertEquals(2, projects.projects.size());
        assertTrue(screen(projects).contains("Towers"));
        search(projects.searchBox, "Bay");
        assertEquals(1, projects.projects.size());
        assertEquals("Bay Square 5 snagging", projects.projects.get(0).name);
    }
}
