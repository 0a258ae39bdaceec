/*
 * Robolectric tests of the subscription screens: the list and its detail, the plans offered per
 * address with their charge, the NewSubscription form, and paging. A new subscription goes from
 * the form to the address picker, then to the SubscriptionPerAddress plan list, back to the form,
 * and on to PaymentCheckoutActivity. checkoutOfNewSubscription drives that whole path. Payment
 * outcomes are set beforehand on BackendServer and PaymentSdkActivity, and subscriptions are then
 * counted from the backend's own reply. The paging test swaps in a larger seed through a system
 * property and restores the normal one afterwards.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.BookingSteps.backend;
import static support.BookingSteps.latestDialog;
import static support.BookingSteps.pickAddress;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import com.norvarix.tmf.activity.PaymentCheckoutActivity;
import com.payment.paymentsdk.PaymentSdkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest extends AppTest {

    /** New subscription for an address: picks it, then the plan at planRow, and goes on to the checkout. */
    private PaymentCheckoutActivity checkoutOfNewSubscription(int addressRow, int planRow) throws Exception {
        signInAsCustomer();
        // The form is built through a controller rather than launch so it can be paused while the
        // plan list is in front and resumed once a plan is picked.
        ActivityController<NewSubscription> controller = Robolectric.buildActivity(NewSubscription.class).setup();
        NewSubscription form = controller.get();
        tap(form.getWindow().getDecorView(), "Select address");
        pickAddress(form, addressRow);
        tap(form.getWindow().getDecorView(), "Subscription plan");
        // Pausing the form mirrors it leaving the foreground. SubscriptionPerAddress is then
        // launched from the same Intent the plan field started.
        controller.pause();
        SubscriptionPerAddress plans = launch(SubscriptionPerAddress.class, nextStarted(form));
        tapRow(plans.recyclerView, planRow);
        // The form is resumed only after the plan row is tapped. At that point it is expected to
        // hold the chosen plan so nextButton can go on to the checkout.
        controller.resume();
        form.nextButton.performClick();
        return launch(PaymentCheckoutActivity.class, nextStarted(form));
    }

    private static int subscriptionCount() throws Exception {
        // Counts the subscriptions in the backend's GetSubscriptions reply for startIndex 0. The
        // payment tests use it to show that a failed payment made none.
        return backend("GetSubscriptions", "startIndex=0").getJSONArray("Subscriptions").length();
    }

    @Test
    public void listsTheSubscriptionsAndOpensTheDetailOfOne() throws Exception {
        signInAsCustomer();
        Subscriptions list = launch(Subscriptions.class);
        String shown = screen(list);
        assertTrue(shown, shown.contains("Annual AC care") && shown.contains("Marina Tower, unit 1204, Dubai Marina"));

        tapRow(list.recyclerView, 0);
        SubscriptionDetail detail = launch(SubscriptionDetail.class, nextStarted(list));
        assertEquals("Annual AC care", detail.nameText.getText().toString());
        assertEquals("Active", detail.statusText.getText().toString());
        assertEquals("2027-06-30", detail.endDateText.getText().toString());
        // The detail shows the end date and the fees as plain strings, the fees with two decimals.
        assertEquals("1200.00", detail.feesText.getText().toString());

        tap(detail.getWindow().getDecorView(), "Address");
        Intent address = nextStarted(detail);
        assertEquals(AddressDetails.class.getName(), address.getComponent().getClassName());
        // Tapping the address row opens AddressDetails with the subscription's address id "1" in
        // the ID extra.
        assertEquals("1", address.getStringExtra("ID"));
    }

    @Test
    public void listsThePlansAnAddressCanTakeWithTheirCharge() throws Exception {
        signInAsCustomer();
        Intent office = new Intent(context(), SubscriptionPerAddress.class).putExtra("addID", "2");
        SubscriptionPerAddress plans = launch(SubscriptionPerAddress.class, office);
        assertEquals(2, plans.items.size());
        // The first plan for address 2 shows a net amount of AED 1260.00 and VAT of AED 60.00,
        // which is 60.00 added to a 1200.00 charge. The second plan's AED 630.00 only has to
        // appear on screen.
        assertEquals("AED 1260.00", plans.items.get(0).get("NetAmountText"));
        assertEquals("AED 60.00", plans.items.get(0).get("VATAmount"));
        assertTrue(screen(plans), screen(plans).contains("AED 630.00"));

        // The home address has the AC plan running already: only the other one is offered.
        Intent home = new Intent(context(), SubscriptionPerAddress.class).putExtra("addID", "1");
        // The same screen is launched again for address 1, which already runs an AC plan, so only
        // Plumbing cover is listed.
        plans = launch(SubscriptionPerAddress.class, home);
        assertEquals(1, plans.items.size());
        assertEquals("Plumbing cover", plans.items.get(0).get("Name"));
    }

    @Test
    public void subscribesAnAddressAndPaysByCard() throws Exception {
        // Address row 1 and plan row 0 lead to Annual AC care at AED 1260.00.
        PaymentCheckoutActivity checkout = checkoutOfNewSubscription(1, 0);
        assertEquals("Annual AC care fees", checkout.subtotalLabel.getText().toString());
        assertEquals("AED 1260.00", checkout.totalValue.getText().toString());

        // Both outcomes are set before the tap: the backend will verify the payment, and the SDK
        // will report transaction TR-5 as paid with the given arguments. The subscription is
        // therefore made.
        BackendServer.setPaymentVerified(true);
        PaymentSdkActivity.payNextForTest("TR-5", "100");
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("You subscribed to Annual AC care"));

        Subscriptions list = launch(Subscriptions.class);
        // The new subscription, for the Business Bay office, is listed first, ahead of the seeded
        // one.
        assertEquals(2, list.items.size());
        assertEquals("Bay Square 5, office 301, Business Bay", list.items.get(0).get("address"));
        assertEquals("Annual AC care", list.items.get(0).get("type"));
    }

    @Test
    public void aSubscriptionIsNotMadeWhenTheCardPaymentFailsOrIsNotVerified() throws Exception {
        // No payment is queued with payNextForTest, so the card payment fails outright and the
        // count stays at the seeded 1.
        PaymentCheckoutActivity checkout = checkoutOfNewSubscription(1, 1);
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.transaction_failed)));
        assertEquals(1, subscriptionCount());

        // On the second try the SDK reports a payment, but verification is not switched on in this
        // test. The backend refuses it and still no subscription is added.
        PaymentSdkActivity.payNextForTest("TR-6", "100");
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("The payment was not completed"));
        assertEquals(1, subscriptionCount());
    }

    @Test
    public void refusesToGoOnWithoutAddressOrPlan() throws Exception {
        signInAsCustomer();
        NewSubscription form = launch(NewSubscription.class);
        // Tapping the plan field before any address is picked shows the select_address_first
        // message and starts nothing.
        tap(form.getWindow().getDecorView(), "Subscription plan");
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.select_address_first)));
        assertNull(nextStarted(form));

        tap(form.getWindow().getDecorView(), "Select address");
        pickAddress(form, 0);
        // With an address but no plan, the next button is refused with a dialog and no checkout is
        // started.
        form.nextButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Please select a subscription"));
        assertNull(nextStarted(form));
    }

    @Test
    public void anotherAddressClearsThePlanPickedForTheFirst() throws Exception {
        signInAsCustomer();
        ActivityController<NewSubscription> controller = Robolectric.buildActivity(NewSubscription.class).setup();
        NewSubscription form = controller.get();
        tap(form.getWindow().getDecorView(), "Select address");
        pickAddress(form, 1);
        tap(form.getWindow().getDecorView(), "Subscription plan");
        controller.pause();
        SubscriptionPerAddress plans = launch(SubscriptionPerAddress.class, nextStarted(form));
        tapRow(plans.recyclerView, 0);
        controller.resume();
        assertEquals("Annual AC care", form.planText.getText().toString());

        // Picking a different address resets planId and planText to empty strings, so the plan
        // chosen for the first address cannot carry over to the second.
        tap(form.getWindow().getDecorView(), "Select address");
        pickAddress(form, 0);
        assertEquals("1", form.addressId);
        assertEquals("", form.planId);
        assertEquals("", form.planText.getText().toString());
    }

    @Test
    public void aSubscriptionOfAnotherCustomerShowsTheBackendsMessage() throws Exception {
        signInAsCustomer();
        // ID 99 is not one of this customer's subscriptions. The dialog carries the backend's
        // message and nameText stays empty.
        SubscriptionDetail detail = launch(SubscriptionDetail.class, new Intent(context(), SubscriptionDetail.class).putExtra("ID", "99"));
        assertTrue(latestDialog(), latestDialog().contains("Subscription 99 was not found"));
        assertEquals("", detail.nameText.getText().toString());
    }

    @Test
    public void scrollingToTheEndReadsTheNextPageUntilOneComesBackEmpty() throws Exception {
        // Twelve subscriptions: two pages of the backend's 10.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/seed.json").toPath()), StandardCharsets.UTF_8));
        JSONArray subscriptions = seed.getJSONArray("subscriptions");
        // The first seeded subscription is copied with IDs 2 to 12 and status Expired, giving 12:
        // a full page of 10 and a second page of 2.
        for (int id = 2; id <= 12; id++) {
            subscriptions.put(new JSONObject(subscriptions.getJSONObject(0).toString()).put("ID", id).put("Status", "Expired"));
        }
        File bigSeed = File.createTempFile("seed", ".json");
        Files.write(bigSeed.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.backend.seed", bigSeed.getPath());
        try {
            BackendServer.reset();
            signInAsCustomer();
            Subscriptions list = launch(Subscriptions.class);
            assertEquals(10, list.items.size());
            // Scrolling far past the end reaches the last row, and the second page brings the
            // remaining 2 rows, with startIndex then reading 10. The next scroll gets an empty
            // page, adds nothing and turns hasMore off.
            list.recyclerView.scrollBy(0, 100000);
            settle();
            assertEquals(12, list.items.size());
            assertEquals(10, list.startIndex);
            list.recyclerView.scrollBy(0, 100000);
            settle();
            assertEquals(12, list.items.size());
            assertFalse(list.hasMore);
        } finally {
            // Clearing the property and resetting puts the normal seed back for later tests.
            System.clearProperty("stub.backend.seed");
            BackendServer.reset();
            bigSeed.delete();
        }
    }
}
