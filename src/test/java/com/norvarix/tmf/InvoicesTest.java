/*
 * Robolectric tests of three invoice screens for a customer: Invoices grouped by status,
 * InvoicesNew with all invoices, a search and an unpaid count, and PendingInvoices. An invoice's
 * detail opens as a DialogFragment tagged "FullScreenDialogInvoice", and dialogText() reads it.
 * Some tests expire the access tokens first. The last test replaces both tokens so that the
 * refresh is refused.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import app.common.PrefStore;
import app.quote.InvoiceDetailDialog;
import com.norvarix.tmf.activity.LoginActivity;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class InvoicesTest extends AppTest {

    private static String dialogText(androidx.appcompat.app.AppCompatActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Throws NullPointerException when no fragment has the tag or its dialog is not created,
        // which fails the test.
        return text(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    public void invoicesByStatusShowTheUnpaidFirstAndThePaidOnTap() throws Exception {
        signInAsCustomer();
        Invoices invoices = launch(Invoices.class);
        String shown = screen(invoices);
        assertTrue(shown, shown.contains("Unpaid"));
        assertTrue(shown, shown.contains("Paid"));
        // The unpaid status is selected first and lists only INV-701.
        assertEquals(1, invoices.invoices.size());
        assertEquals("INV-701", invoices.invoices.get(0).get("Number"));

        // Row 1 of the status list switches the list to the paid INV-702.
        tapRow(invoices.statusRecycler, 1);
        settle();
        assertEquals(1, invoices.invoices.size());
        assertEquals("INV-702", invoices.invoices.get(0).get("Number"));
    }

    @Test
    public void tappingAnInvoiceShowsItsDetail() throws Exception {
        signInAsCustomer();
        Invoices invoices = launch(Invoices.class);
        tapRow(invoices.invoiceRecycler, 0);
        settle();
        String shown = dialogText(invoices, "FullScreenDialogInvoice");
        assertTrue(shown, shown.contains("INV-701"));
        assertTrue(shown, shown.contains("Unpaid"));
        assertTrue(shown, shown.contains("126.00"));
        assertTrue(shown, shown.contains("Call-out charge"));
    }

    @Test
    public void invoicesByStatusRefreshAnExpiredToken() throws Exception {
        signInAsCustomer();
        BackendServer.expireAccessTokens();
        Invoices invoices = launch(Invoices.class);
        assertEquals(1, invoices.invoices.size());
        assertTrue(screen(invoices), screen(invoices).contains("Unpaid"));
    }

    @Test
    public void myInvoicesListAllAndOpenTheDetailOnTap() throws Exception {
        signInAsCustomer();
        InvoicesNew mine = launch(InvoicesNew.class);
        // Both invoices load, INV-702 in row 0 with its description coloured #4CAF50.
        assertEquals(2, mine.invoices.size());
        assertEquals("INV-702", mine.invoices.get(0).get("Name"));
        assertEquals(android.graphics.Color.parseColor("#4CAF50"), descriptionColour(mine.invoicesList, 0));
        // Scrolling to the last row asks for more; the empty answer clears hasMoreData and keeps
        // 2.
        mine.invoicesList.scrollToPosition(1);
        settle();
        assertFalse(mine.hasMoreData);
        assertEquals(2, mine.invoices.size());

        tapRow(mine.invoicesList, 1);
        settle();
        String shown = dialogText(mine, "FullScreenDialogInvoice");
        assertTrue(shown, shown.contains("INV-701"));
        assertTrue(shown, shown.contains("Socket replacement"));
    }

    @Test
    public void myInvoicesSearchFromTheFirstPage() throws Exception {
        signInAsCustomer();
        InvoicesNew mine = launch(InvoicesNew.class);
        // The search "socket" reloads from the first page and leaves only INV-701.
        mine.searchField.setText("socket");
        mine.refreshButton.performClick();
        settle();
        assertEquals(1, mine.invoices.size());
        assertEquals("INV-701", mine.invoices.get(0).get("Name"));
    }

    @Test
    public void theUnpaidCountOpensThePendingInvoices() throws Exception {
        signInAsCustomer();
        InvoicesNew mine = launch(InvoicesNew.class);
        // The button shows the unpaid count, "1", and opens PendingInvoices with that one invoice.
        assertEquals("1", mine.pendingButton.getText().toString());
        mine.pendingButton.performClick();
        Intent next = nextStarted(mine);
        assertEquals(PendingInvoices.class.getName(), next.getComponent().getClassName());
        PendingInvoices pending = launch(PendingInvoices.class, next);
        assertEquals(1, pending.items.size());
        assertEquals("INV-701", pending.items.get(0).get("Name"));
    }

    @Test
    public void myInvoicesRefreshAnExpiredToken() throws Exception {
        signInAsCustomer();
        BackendServer.expireAccessTokens();
        InvoicesNew mine = launch(InvoicesNew.class);
        assertEquals(2, mine.invoices.size());
    }

    @Test
    public void aRefusedRefreshSendsThePendingInvoicesToLogin() throws Exception {
        signInAsCustomer();
        PrefStore prefs = new PrefStore(context());
        // Both tokens become "gone", so the refresh fails; the screen must then load nothing,
        // start LoginActivity and clear the stored id.
        prefs.setAccessTokenPrefs(AppState.accessTokenKey, "gone");
        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, "gone");
        PendingInvoices pending = launch(PendingInvoices.class);
        assertEquals(0, pending.items.size());
        Intent next = nextStarted(pending);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", prefs.getIdPrefs(AppState.idKey));
    }
}
