/*
 * Robolectric tests of quotes for both roles: a technician sees the list, searches it and opens
 * PendingQuotes. A customer opens Q-501 in a QuoteDialogFragment tagged
 * "FullScreenDialogNationality", declines it, or approves it and pays in PaymentQuoteActivity by
 * card or cash. confirm() clicks a button, then btn_no on the dialog that follows. quoteStatus()
 * signs in again and reads the status from a newly opened quote, so the backend's state is checked
 * rather than the current screen. Card outcomes are steered with PaymentSdkActivity.payNextForTest
 * and BackendServer.setPaymentVerified.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.activity.PaymentQuoteActivity;
import com.payment.paymentsdk.PaymentSdkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.quote.QuoteDialogFragment;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest extends AppTest {

    private static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was shown or the latest one is dismissed.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** The customer's quote list with the quote's dialog opened by tapping its row. */
    private static QuoteDialogFragment openQuote(Quotes quotes) throws Exception {
        // Always row 0, so each test relies on Q-501 being first.
        tapRow(quotes.recyclerView, 0);
        settle();
        return (QuoteDialogFragment) quotes.getSupportFragmentManager().findFragmentByTag("FullScreenDialogNationality");
    }

    private static void confirm(View button) throws Exception {
        button.performClick();
        // The latest dialog is the confirmation the click opened, and btn_no accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
    }

    private static String quoteStatus() throws Exception {
        // Signs in again and launches a new list, so the status can be read after the earlier
        // screens have closed.
        signInAsCustomer();
        Quotes quotes = launch(Quotes.class);
        return openQuote(quotes).statusText.getText().toString();
    }

    @Test
    public void technicianSeesTheQuotesOfHisTickets() throws Exception {
        signInAsTechnician();
        Quotes quotes = launch(Quotes.class);
        assertEquals(1, quotes.items.size());
        assertEquals("Quote Q-501", quotes.items.get(0).get("Name"));
        assertTrue(screen(quotes), screen(quotes).contains("Pending"));
        // Pending descriptions are drawn in #FF9800 both in the list and on the pending screen.
        assertEquals(android.graphics.Color.parseColor("#FF9800"), descriptionColour(quotes.recyclerView, 0));
        quotes.pendingButton.performClick();
        Intent next = nextStarted(quotes);
        assertEquals(PendingQuotes.class.getName(), next.getComponent().getClassName());
        PendingQuotes pending = launch(PendingQuotes.class, next);
        assertEquals(1, pending.items.size());
        assertEquals(android.graphics.Color.parseColor("#FF9800"), descriptionColour(pending.list, 0));
    }

    @Test
    public void customerOpensAQuoteAndSeesItsLinesAndTotals() throws Exception {
        signInAsCustomer();
        Quotes quotes = launch(Quotes.class);
        QuoteDialogFragment quote = openQuote(quotes);
        String shown = text(quote.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Q-501"));
        assertTrue(shown, shown.contains("AC filter"));
        assertTrue(shown, shown.contains("210.00"));
        assertEquals(View.VISIBLE, quote.approveButton.getVisibility());

        quote.closeButton.performClick();
        settle();
        // Closing removes the fragment from its activity.
        assertFalse(quote.isAdded());
    }

    @Test
    public void declineIsSentOnlyAfterConfirmation() throws Exception {
        signInAsCustomer();
        Quotes quotes = launch(Quotes.class);
        QuoteDialogFragment quote = openQuote(quotes);
        quote.rejectButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // button40 cancels: the dialog closes, the quote stays open and is still Pending.
        ask.findViewById(R.id.button40).performClick();
        settle();
        assertFalse(ask.isShowing());
        assertTrue(quote.isAdded());
        assertEquals("Pending", quote.statusText.getText().toString());

        // Confirming sends the decline, closes the quote and shows a message; the backend then
        // reports Declined.
        confirm(quote.rejectButton);
        assertFalse(quote.isAdded());
        assertTrue(latestDialog(), latestDialog().contains("The quote was declined"));
        assertEquals("Declined", quoteStatus());
    }

    private PaymentQuoteActivity approveToPayment() throws Exception {
        signInAsCustomer();
        Quotes quotes = launch(Quotes.class);
        QuoteDialogFragment quote = openQuote(quotes);
        confirm(quote.approveButton);
        Intent next = nextStarted(quotes);
        assertEquals(PaymentQuoteActivity.class.getName(), next.getComponent().getClassName());
        // The payment screen receives the quote id as the string extra "501".
        assertEquals("501", next.getStringExtra("quoteid"));
        return launch(PaymentQuoteActivity.class, next);
    }

    @Test
    public void payingByCardIsRefusedWhenThePaymentServiceAnswersUnpaid() throws Exception {
        PaymentQuoteActivity pay = approveToPayment();
        assertTrue(screen(pay), screen(pay).contains("220.50"));
        // With no method chosen, paying only asks for one.
        pay.payButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Select a payment method"));

        pay.cardCheck.performClick();
        pay.payButton.performClick();
        settle();
        // Without a queued SDK result or backend verification, the card payment fails, the screen
        // stays open and the quote stays Pending.
        assertTrue(latestDialog(), latestDialog().contains("Transaction failed"));
        assertFalse(pay.isFinishing());
        assertEquals("Pending", quoteStatus());
    }

    @Test
    public void aCardPaymentTheServiceConfirmsApprovesTheQuote() throws Exception {
        PaymentQuoteActivity pay = approveToPayment();
        // Queues a payment result for the SDK and makes the backend confirm payment; the finally
        // resets that shared flag even if a step throws.
        PaymentSdkActivity.payNextForTest("TST-1", "100");
        BackendServer.setPaymentVerified(true);
        try {
            pay.cardCheck.performClick();
            pay.payButton.performClick();
            settle();
        } finally {
            BackendServer.setPaymentVerified(false);
        }
        assertTrue(pay.isFinishing());
        assertEquals("Approved", quoteStatus());
    }

    @Test
    public void cashApprovesTheQuoteAfterAnExpiredTokenIsRefreshed() throws Exception {
        PaymentQuoteActivity pay = approveToPayment();
        // Tokens expire on the payment screen, so the cash approval meets the expired token.
        BackendServer.expireAccessTokens();
        pay.cashCheck.performClick();
        pay.payButton.performClick();
        settle();
        assertTrue(pay.isFinishing());
        assertEquals("Approved", quoteStatus());
    }

    @Test
    public void searchReloadsTheQuotesWithTheKey() throws Exception {
        signInAsTechnician();
        Quotes quotes = launch(Quotes.class);
        // A key with no match empties the list; "capacitor" brings the one quote back.
        quotes.searchInput.setText("no such quote");
        quotes.searchButton.performClick();
        settle();
        assertEquals(0, quotes.items.size());
        quotes.searchInput.setText("capacitor");
        quotes.searchButton.performClick();
        settle();
        assertEquals(1, quotes.items.size());
    }

    @Test
    public void theQuoteRefreshesAnExpiredTokenAndLoadsItsDetails() throws Exception {
        signInAsCustomer();
        Quotes quotes = launch(Quotes.class);
        // Tokens expire before the row is tapped, so loading the quote's details meets the expired
        // token.
        BackendServer.expireAccessTokens();
        QuoteDialogFragment quote = openQuote(quotes);
        assertEquals("Q-501", quote.numberText.getText().toString());
        assertEquals("Pending", quote.statusText.getText().toString());
    }
}
