/*
 * Drives the profile editing screen against the stub backend: the inputs carry the backend's field
 * ids, the nationality comes back from a separate picker screen, the birth date comes from a date
 * dialog, and a save is checked by opening the screen again. Other cases cover the backend
 * stopping after the fields arrive, a required field left empty, a failed save and an expired
 * session. Each backend stop is paired with a restart in finally, so later tests still have a
 * server even if settle throws.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends AppTest {

    // Field ids of the backend's profile fields (the screen gives each input its field id).
    private static final int NAME = 1, MOBILE = 3, BIRTH = 4, NATIONALITY = 5;

    private static EditText field(EditProfile screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    /**
     * Returns the text of the newest dialog, or an empty string when there is none or it has been
     * dismissed, so a failed contains check prints the empty text as its message.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    @Test
    public void editsTheProfileFieldsWithTheNationalityAndDatePickers() throws Exception {
        signInAsCustomer();
        ActivityController<EditProfile> controller = Robolectric.buildActivity(EditProfile.class).setup();
        settle();
        EditProfile screen = controller.get();
        String shown = screen(screen);
        assertTrue(shown, shown.contains("Date of birth"));
        assertEquals("Sara Customer", field(screen, NAME).getText().toString());
        assertEquals("01-05-1990", field(screen, BIRTH).getText().toString());
        // The mobile number cannot be changed here.
        assertFalse(field(screen, MOBILE).isEnabled());
        assertTrue(field(screen, NAME).isEnabled());

        field(screen, NAME).setText("Sara Qasim");

        // The nationality comes from the picker screen.
        field(screen, NATIONALITY).performClick();
        Intent pick = nextStarted(screen);
        assertEquals(Nationality.class.getName(), pick.getComponent().getClassName());
        Nationality nationality = launch(Nationality.class, pick);
        nationality.searchField.setText("jord");
        RecyclerView list = nationality.nameList;
        // The list is measured and laid out at a fixed size so its rows become child views; the
        // "jord" filter must leave exactly one row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(1, list.getChildCount());
        ((TextView) list.getChildAt(0).findViewById(R.id.textView30)).performClick();
        assertTrue(nationality.isFinishing());
        // Pausing and resuming the edit screen mimics coming back to it, so it can pick up the
        // nationality the picker chose before the field is read.
        controller.pause().resume();
        assertEquals("Jordan", field(screen, NATIONALITY).getText().toString());

        // The birth date from the date picker.
        field(screen, BIRTH).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so month 2 is March and appears as 03 in the
        // field's day-month-year text.
        picker.updateDate(1991, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07-03-1991", field(screen, BIRTH).getText().toString());

        screen.saveButton.performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Your profile was updated"));

        // Opened again, the screen shows what the backend now holds.
        EditProfile again = launch(EditProfile.class);
        assertEquals("Sara Qasim", field(again, NAME).getText().toString());
        assertEquals("Jordan", field(again, NATIONALITY).getText().toString());
        assertEquals("07-03-1991", field(again, BIRTH).getText().toString());
    }

    @Test
    public void theFieldsAreShownWhenTheirIconsCannotBeFetched() throws Exception {
        signInAsCustomer();
        EditProfile screen = Robolectric.buildActivity(EditProfile.class).setup().get();
        // The fields have arrived; the backend goes before their icons are asked for.
        for (int i = 0; i < 100 && "".equals(screen.updateResponse); i++) {
            Thread.sleep(50);
        }
        stub.backend.BackendServer.stop();
        try {
            settle();
        } finally {
            stub.backend.BackendServer.start();
        }
        assertTrue(screen(screen), screen(screen).contains("Nationality"));
        assertEquals("Sara Customer", field(screen, NAME).getText().toString());
        // The wait dialog must be closed even though the icon requests failed.
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void anEmptyRequiredFieldShowsTheBackendsMessage() throws Exception {
        signInAsCustomer();
        EditProfile screen = launch(EditProfile.class);
        // Clearing the name makes the backend refuse the save, and reopening the screen shows the
        // stored name unchanged.
        field(screen, NAME).setText("");
        screen.saveButton.performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Name is required"));
        assertEquals("Sara Customer", field(launch(EditProfile.class), NAME).getText().toString());
    }

    @Test
    public void aSaveThatFailsClosesTheWaitAndAnExpiredSessionOpensTheLogin() throws Exception {
        signInAsCustomer();
        EditProfile screen = launch(EditProfile.class);
        stub.backend.BackendServer.stop();
        try {
            // Save is found by its visible text; with the backend stopped, the wait dialog must
            // close and a server error dialog must appear.
            tap(screen.getWindow().getDecorView(), "Save");
            settle();
        } finally {
            stub.backend.BackendServer.start();
        }
        assertFalse(screen.progressDialog.isShowing());
        assertTrue(dialogText(), dialogText().contains("Server error"));

        // With the access tokens expired, the next save ends by starting the login screen, and the
        // wait dialog is still closed.
        stub.backend.BackendServer.expireAccessTokens();
        tap(screen.getWindow().getDecorView(), "Save");
        settle();
        assertFalse(screen.progressDialog.isShowing());
        assertEquals(com.norvarix.tmf.activity.LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }
}
