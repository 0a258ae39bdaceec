/*
 * Robolectric tests of PaymentCheckoutActivity for a call-out visit, opened with the extras the
 * booking form sends. They cover the period's charge with VAT, card, cash and no payment method,
 * discount codes, and token refresh. openCallOutCheckoutSignedIn builds that Intent and launches
 * the screen; openCallOutCheckout signs in first and uses service type 11. Whether a ticket was
 * made is read from the backend. The seed holds three tickets, so a fourth means the booking went
 * through, and its number is T-1004.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static support.BookingSteps.backend;
import static support.BookingSteps.latestDialog;

import android.content.Intent;

import com.norvarix.tmf.R;
import com.payment.paymentsdk.PaymentSdkActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import app.common.PrefStore;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class PaymentCheckoutActivityTest extends AppTest {

    /** The checkout of a Plumbing "Leak repair" visit to the customer's home, as the booking form opens it. */
    private PaymentCheckoutActivity openCallOutCheckout(String periodId, String periodName) throws Exception {
        signInAsCustomer();
        return openCallOutCheckoutSignedIn(periodId, periodName, "11");
    }

    private static int ticketCount() throws Exception {
        // Counts the tickets in the backend's first GetUserTickets page; the signed-in customer
        // starts with three.
        return backend("GetUserTickets", "startIndex=0").getJSONArray("Tickets").length();
    }

    @Test
    public void showsTheCallOutChargeOfThePeriodWithVat() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("3", "Evening");
        assertEquals("Call-out charge (Evening)", checkout.subtotalLabel.getText().toString());
        // Evening costs AED 120.00, plus 5 percent VAT of 6.00, giving 126.00. netAmountValue
        // holds the same total as a double.
        assertEquals("AED 120.00", checkout.subtotalValue.getText().toString());
        assertEquals("AED 6.00", checkout.vatValue.getText().toString());
        assertEquals("AED 126.00", checkout.totalValue.getText().toString());
        assertEquals(126.0, checkout.netAmountValue, 0.001);
    }

    @Test
    public void aCardPaymentThatDoesNotGoThroughMakesNoTicket() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        // Card is picked but no payment is queued with payNextForTest, so the SDK payment fails
        // and no fourth ticket appears.
        checkout.cardOption.performClick();
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.transaction_failed)));
        assertEquals(3, ticketCount());
    }

    @Test
    public void aCardPaymentTheBackendCannotVerifyMakesNoTicket() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        // The SDK reports TR-9 as paid, but the backend is not set to verify it. The booking is
        // refused, and the pay button is enabled again for another try.
        PaymentSdkActivity.payNextForTest("TR-9", "100");
        checkout.cardOption.performClick();
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("The payment was not completed"));
        assertTrue(checkout.payButton.isEnabled());
        assertEquals(3, ticketCount());
    }

    @Test
    public void aCashBookingMakesTheTicketWithoutACardPayment() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        // Cash does not go through the card SDK. The booking is sent straight away and becomes the
        // fourth ticket, T-1004.
        checkout.cashOption.performClick();
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("Your booking T-1004 was received"));
        assertEquals(4, ticketCount());
    }

    @Test
    public void aVisitBookedWithoutAServiceTypeIsMadeToo() throws Exception {
        signInAsCustomer();
        // An empty TYPE extra still produces a booking, with the same T-1004 number as the cash
        // test.
        PaymentCheckoutActivity checkout = openCallOutCheckoutSignedIn("2", "Afternoon", "");
        checkout.cashOption.performClick();
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("Your booking T-1004 was received"));
        assertEquals(4, ticketCount());
    }

    @Test
    public void refusesToPayWithoutAPaymentMethod() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        // With neither card nor cash picked, paying shows the please_select_payment_method message
        // and makes no ticket.
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.please_select_payment_method)));
        assertEquals(3, ticketCount());
    }

    @Test
    public void anAppliedDiscountCodeLowersTheCharge() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        checkout.discountInput.setText("WELCOME10");
        checkout.applyDiscountButton.performClick();
        settle();
        assertEquals("AED 10.00", checkout.discountValue.getText().toString());
        // Morning costs 105.00 with VAT, which is 100.00 plus 5.00. WELCOME10 takes 10.00 off, and
        // 90.00 plus 5 percent is 94.50, so the VAT is worked on the discounted amount.
        assertEquals("AED 94.50", checkout.totalValue.getText().toString());
    }

    @Test
    public void anUnknownDiscountCodeShowsTheBackendsMessage() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        checkout.discountInput.setText("NOPE");
        checkout.applyDiscountButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("The discount code NOPE is not valid"));
        // A refused code leaves the total at the undiscounted 105.00.
        assertEquals("AED 105.00", checkout.totalValue.getText().toString());
    }

    @Test
    public void aCodeTypedButNotAppliedIsOfferedToBeClearedBeforePaying() throws Exception {
        PaymentCheckoutActivity checkout = openCallOutCheckout("1", "Morning");
        checkout.cashOption.performClick();
        checkout.discountInput.setText("WELCOME10");
        // A code typed but never applied stops the payment with the click_clear message, even with
        // cash picked, and no ticket is made.
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.click_clear)));
        assertEquals(3, ticketCount());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheChargeReadAgain() throws Exception {
        signInAsCustomer();
        PrefStore prefs = new PrefStore(context());
        String before = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        BackendServer.expireAccessTokens();
        PaymentCheckoutActivity checkout = openCallOutCheckoutSignedIn("1", "Morning", "11");
        assertNotEquals(before, prefs.getAccessTokenPrefs(AppState.accessTokenKey));
        assertEquals("AED 105.00", checkout.totalValue.getText().toString());
    }

    private PaymentCheckoutActivity openCallOutCheckoutSignedIn(String periodId, String periodName, String typeId) throws Exception {
        // The booking form empties the three image slots when it opens; no image was picked.
        java.util.Arrays.fill(AppState.uploadPaths, "");
        Intent intent = new Intent(context(), PaymentCheckoutActivity.class);
        // Subscription is "no": this checkout is for a visit booking, not a subscription.
        intent.putExtra("Subscription", "no");
        intent.putExtra("ID", "1");
        intent.putExtra("name", "Plumbing");
        intent.putExtra("imgs", "https://files.example:8017/images/plumbing.png");
        intent.putExtra("TYPE", typeId);
        intent.putExtra("DESC", "Tap drips");
        // The visit day is five days after today, so it is never in the past, whenever the test
        // runs.
        intent.putExtra("DAY", LocalDate.now().plusDays(5).toString());
        intent.putExtra("PER", periodName);
        intent.putExtra("PER_ID", periodId);
        intent.putExtra("TYPE_NAME", "Leak repair");
        intent.putExtra("addID", "1");
        intent.putExtra("invoiceID", "");
        return launch(PaymentCheckoutActivity.class, intent);
    }
}
