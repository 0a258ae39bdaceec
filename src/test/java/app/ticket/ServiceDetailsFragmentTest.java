/*
 * Exercises the new-service booking form hosted by ServiceDetailNewActivity, from choosing a type,
 * date, address and period through image upload and card checkout to the ticket the backend
 * stores. openBooking signs in and launches the host with the extras the form reads, leaving host
 * and form set for every helper. The helpers act on the form as taps do, then find the dialogs and
 * sheets they open in the host's fragment manager by tag or by type. Date, address and period
 * depend on one another: the period sheet needs an address first, and an off day offers no
 * periods. Backend state is read back through BookingSteps.backend.
 */
package app.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.BookingSteps.backend;
import static support.BookingSteps.latestDialog;
import static support.BookingSteps.pickAddress;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.norvarix.tmf.R;
import com.norvarix.tmf.Tickets;
import com.norvarix.tmf.activity.PaymentCheckoutActivity;
import com.norvarix.tmf.activity.ServiceDetailNewActivity;
import com.payment.paymentsdk.PaymentSdkActivity;
import com.vincent.filepicker.filter.entity.ImageFile;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.quote.ServiceSearchDialog;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ServiceDetailsFragmentTest extends AppTest {

    private ServiceDetailNewActivity host;
    private ServiceDetailsFragment form;

    private void openBooking() throws Exception {
        signInAsCustomer();
        Intent intent = new Intent(context(), ServiceDetailNewActivity.class);
        intent.putExtra("title", "New service");
        intent.putExtra("Type", "1");
        intent.putExtra("name", "Plumbing");
        intent.putExtra("img", "https://files.example:8017/images/plumbing.png");
        host = launch(ServiceDetailNewActivity.class, intent);
        // The form is found by the tag the host adds it under; all helpers below rely on this
        // field.
        form = (ServiceDetailsFragment) host.getSupportFragmentManager().findFragmentByTag("ServiceDetails");
    }

    private void pickType(int row) throws Exception {
        tap(form.getView(), "Type");
        settle();
        // Tapping Type opens the service-type search dialog; tapping one of its rows fills the
        // form's type text.
        ServiceSearchDialog types = (ServiceSearchDialog) host.getSupportFragmentManager().findFragmentByTag("FullScreenDialogSearch");
        tapRow(types.recyclerView, row);
        settle();
    }

    private void pickDate(LocalDate day) throws Exception {
        tap(form.getView(), "Visit date");
        settle();
        // Calls the listener directly instead of driving the picker; months are zero-based, so
        // 2026-12-28 is passed as (2026, 11, 28).
        form.onDateSet(form.datePicker, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    }

    /** A day that many days ahead, moved past the seed's off days (2026-12-31, 2027-01-01). */
    static LocalDate workday(int daysAhead) {
        LocalDate day = LocalDate.now().plusDays(daysAhead);
        // Compares ISO date strings, so a start of 2026-12-31 moves to 2027-01-01 and then to
        // 2027-01-02; the loop ends at the first day that matches neither.
        while (day.toString().equals("2026-12-31") || day.toString().equals("2027-01-01")) {
            day = day.plusDays(1);
        }
        return day;
    }

    private PeriodSelectionSheet periodSheet() {
        // Returns the first period sheet still attached, or null once it has been dismissed and
        // removed.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof PeriodSelectionSheet) {
                return (PeriodSelectionSheet) f;
            }
        }
        return null;
    }

    /** Picks an image from the gallery for the upload slot of that button. */
    private void attachImage(Button slot) throws Exception {
        slot.performClick();
        // button21 in the source dialog is the gallery choice, which starts the picker for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.button21).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
        // Writes a few bytes to a temporary cache file; the result carries only its path, in a
        // list under the ResultPickImage extra.
        File image = File.createTempFile("leak", ".jpg", context().getCacheDir());
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6});
        ArrayList<ImageFile> picked = new ArrayList<>();
        picked.add(new ImageFile(image.getPath()));
        shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ResultPickImage", picked));
    }

    @Test
    public void booksAVisitWithAnImageAndPaysByCard() throws Exception {
        openBooking();
        // Row 0 of the type list for Plumbing is Leak repair, as the listing test below also
        // checks.
        pickType(0);
        assertEquals("Leak repair", form.typeText.getText().toString());
        pickDate(workday(7));
        tap(form.getView(), "Address");
        // Address row 0 fills the tower text; only once an address is chosen does the Period tap
        // open its sheet.
        pickAddress(host, 0);
        assertEquals("Marina Tower-1204", form.towerText.getText().toString());
        tap(form.getView(), "Period");
        settle();
        ((Button) periodSheet().periodsLayout.getChildAt(0)).performClick();
        assertEquals("Morning", form.periodText.getText().toString());
        form.descriptionEdit.setText("Kitchen sink leaks");
        attachImage(form.imageButton0);
        // The check box beside slot 0 shows that the upload slot now holds a file.
        assertTrue(form.imageCheck0.isChecked());

        form.submitButton.performClick();
        // With every field set, submit starts checkout instead of prompting; Robolectric only
        // records started activities, so the test launches that intent itself.
        Intent checkoutIntent = nextStarted(host);
        assertEquals(PaymentCheckoutActivity.class.getName(), checkoutIntent.getComponent().getClassName());
        PaymentCheckoutActivity checkout = launch(PaymentCheckoutActivity.class, checkoutIntent);
        assertTrue(screen(checkout), screen(checkout).contains("AED 105.00"));

        // The stub backend reports the payment as verified and the payment SDK completes the next
        // payment, so paying by card ends in the booking confirmation.
        BackendServer.setPaymentVerified(true);
        PaymentSdkActivity.payNextForTest("TR-1", "100");
        checkout.cardOption.performClick();
        checkout.payButton.performClick();
        settle();
        assertTrue(latestDialog(), latestDialog().contains("Your booking T-1004 was received"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(Tickets.class.getName(), nextStarted(checkout).getComponent().getClassName());

        // The new ticket gets id 1004, which both backend reads use to check the description and
        // the one uploaded attachment.
        JSONObject ticket = backend("GetTicketByID", "ticketID=1004").getJSONObject("Ticket");
        assertTrue(ticket.toString(), ticket.toString().contains("Kitchen sink leaks"));
        JSONArray images = backend("GetTicketAttachments", "ticketID=1004").getJSONArray("Attachments");
        assertEquals(1, images.length());
    }

    @Test
    public void listsOnlyTheTypesOfTheChosenService() throws Exception {
        openBooking();
        tap(form.getView(), "Type");
        settle();
        ServiceSearchDialog types = (ServiceSearchDialog) host.getSupportFragmentManager().findFragmentByTag("FullScreenDialogSearch");
        // Only Plumbing's two types appear, in the order the backend returns them.
        assertEquals(2, types.serviceTypes.size());
        assertEquals("Leak repair", types.serviceTypes.get(0).get("Name"));
        assertEquals("Blocked drain", types.serviceTypes.get(1).get("Name"));
    }

    @Test
    public void refusesToGoOnWithoutDateAddressOrPeriod() throws Exception {
        openBooking();
        // Each missing field stops submission with its own prompt: the date is asked for first,
        // and the period only once a date is set.
        form.submitButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.select_visit_date)));
        // The period sheet will not open before an address is chosen, so the Period tap prompts
        // instead.
        tap(form.getView(), "Period");
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.select_address_first)));

        pickDate(workday(3));
        form.submitButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains(context().getString(R.string.select_visit_period)));
        // No activity was started, so checkout was never reached.
        assertNull(nextStarted(host));
    }

    @Test
    public void closingThePeriodSheetBeforeItsPeriodsArriveIsQuiet() throws Exception {
        openBooking();
        pickDate(workday(7));
        tap(form.getView(), "Address");
        pickAddress(host, 0);
        // The sheet opens and asks for its periods; it is closed before the reply is handled.
        form.periodLayout.performClick();
        // Pending transactions run so that the sheet exists and can be dismissed at once.
        host.getSupportFragmentManager().executePendingTransactions();
        periodSheet().dismiss();
        host.getSupportFragmentManager().executePendingTransactions();
        // Settling delivers the periods reply after the sheet is gone; the test passes only if
        // that causes no error and the sheet stays removed.
        settle();
        assertNull(periodSheet());
    }

    @Test
    public void theDatePickerOpensWithTheOffDaysDisabledAndAnOffDayHasNoPeriod() throws Exception {
        openBooking();
        tap(form.getView(), "Visit date");
        settle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("DatePickerDialog"));
        // Month 0 is January, so the off day 2027-01-01 is disabled while an ordinary workday is
        // not.
        assertTrue(form.datePicker.isOutOfRange(2027, 0, 1));
        LocalDate workday = workday(3);
        assertFalse(form.datePicker.isOutOfRange(workday.getYear(), workday.getMonthValue() - 1, workday.getDayOfMonth()));

        tap(form.getView(), "Address");
        pickAddress(host, 0);
        // Setting the off day directly, after an address is chosen, makes the period sheet open
        // with an empty list.
        form.onDateSet(form.datePicker, 2027, 0, 1);
        tap(form.getView(), "Period");
        settle();
        assertEquals(0, periodSheet().periods.size());
    }

    @Test
    public void removingAnImageEmptiesItsSlot() throws Exception {
        openBooking();
        attachImage(form.imageButton1);
        assertTrue(form.imageCheck1.isChecked());
        form.removeButton1.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // AppState.uploadPaths holds one path per slot; removal resets slot 1 to an empty string
        // and unchecks its box.
        assertEquals("", app.common.AppState.uploadPaths[1]);
        assertTrue(!form.imageCheck1.isChecked());
    }
}
