/*
 * Robolectric tests of the notes screen for one inspection item, opened with an "itemID" extra;
 * item "2" starts with one note and item "1" with none. Each check that a note was stored opens
 * the screen again, so the list is loaded anew.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class InspectionItemNotesTest extends AppTest {

    private static InspectionItemNotes open(String itemId) throws Exception {
        return launch(InspectionItemNotes.class, new Intent(context(), InspectionItemNotes.class).putExtra("itemID", itemId));
    }

    @Test
    public void showsTheItemsNotesAndAddsOne() throws Exception {
        signInAsTechnician();
        InspectionItemNotes notes = open("2");
        assertEquals(1, notes.notes.size());
        assertTrue(screen(notes), screen(notes).contains("Fixed on 2026-12-03"));

        // The "&" must survive the round trip unchanged in the stored Message.
        notes.noteInput.setText("Checked again & fine");
        notes.sendImage.performClick();
        settle();
        // Sending clears the input and appends the note at index 1 with direction "right".
        assertEquals("", notes.noteInput.getText().toString());
        assertEquals(2, notes.notes.size());
        assertEquals("Checked again & fine", notes.notes.get(1).get("Message"));
        assertEquals("right", notes.notes.get(1).get("Direction"));
        // a later visit finds it stored
        assertEquals(2, open("2").notes.size());
    }

    @Test
    public void anItemWithoutNotesSaysSo() throws Exception {
        signInAsTechnician();
        InspectionItemNotes notes = open("1");
        assertEquals(View.VISIBLE, notes.emptyView.getVisibility());
    }

    @Test
    public void refusesAnEmptyNote() throws Exception {
        signInAsTechnician();
        InspectionItemNotes notes = open("1");
        // Whitespace alone counts as empty: a dialog refuses it and nothing is stored.
        notes.noteInput.setText("   ");
        notes.sendImage.performClick();
        settle();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please enter comments"));
        assertEquals(0, open("1").notes.size());
    }

    @Test
    public void refreshesAnExpiredTokenAndSendsTheNoteAgain() throws Exception {
        signInAsTechnician();
        InspectionItemNotes notes = open("1");
        // Tokens expire after the screen is open, so only the send meets the expired token.
        BackendServer.expireAccessTokens();
        notes.noteInput.setText("Tenant informed");
        notes.sendImage.performClick();
        settle();
        assertEquals(1, notes.notes.size());
        assertEquals(1, open("1").notes.size());
    }
}
