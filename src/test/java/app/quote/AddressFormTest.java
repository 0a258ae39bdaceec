/*
 * Covers adding an address through AddressFormDialog, opened after a map pick from
 * LocationAddNewActivity or from the Addresses screen. The DubaiGeocoder shadow and the granted
 * location permission make the map point resolve to Dubai Marina. tapRow picks entries in the
 * search and picker lists by their shown name, and dialogText reads the latest dialog. The main
 * test walks every field in the order the form enforces. The others cover location turned off, an
 * expired token during submit, and replies that arrive after the form or its city search has
 * closed.
 */
package app.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.Buildings;
import com.norvarix.tmf.CarColors;
import com.norvarix.tmf.CarTypes;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LocationAddNewActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressFormTest.DubaiGeocoder.class)
public class AddressFormTest extends AppTest {

    /** The device's geocoder: every point is in Dubai Marina. */
    @Implements(Geocoder.class)
    public static class DubaiGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent() report true for the app under test.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the point and maxResults. Every lookup returns one address with the state,
            // country and sub-locality names that the country, city and area lists are tapped by
            // below.
            Address address = new Address(Locale.ENGLISH);
            address.setAdminArea("Dubai");
            address.setCountryName("United Arab Emirates");
            address.setSubLocality("Dubai Marina");
            return Collections.singletonList(address);
        }
    }

    /** Taps the row of the picker list (R.id.list) under root whose name is shown. */
    static void tapRow(View root, String name) {
        // Looks only at rows the RecyclerView has attached, reading each row's name from
        // textView72. The names seen go into the failure message.
        RecyclerView list = root.findViewById(R.id.list);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String shown = ((TextView) row.findViewById(R.id.textView72)).getText().toString();
            seen.append(shown).append(", ");
            if (shown.equals(name)) {
                tap(row, name);
                return;
            }
        }
        // Reached when no attached row shows the name, for example when the list has not loaded
        // yet or the name differs.
        throw new AssertionError(name + " not among " + seen);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when there is no dialog or the last one is closed, which lets a
        // test assert that a dialog went away.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    private static String field(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void addsAnAddressPickedOnTheMapWithBuildingUnitTypeAndCar() throws Exception {
        signInAsCustomer();
        // Permission plus enabled location let the New address tap start the map picker. With
        // location off the screen asks instead, as the second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ActivityController<LocationAddNewActivity> controller = Robolectric.buildActivity(LocationAddNewActivity.class).setup();
        settle();
        LocationAddNewActivity screen = controller.get();
        // The customer starts with two saved addresses, and a successful submit makes three.
        assertEquals(2, screen.addresses.size());

        // The map pick.
        tap(screen.getWindow().getDecorView(), "New address");
        // The map picker never runs. Its result is fed straight back with an address line and
        // coordinates.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.shivtechs.maplocationpicker.LocationPickerActivity", picker.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("address", "Marina Walk, Dubai").putExtra("lat", 25.0806).putExtra("long", 55.1404));
        settle();
        AddressFormDialog form = (AddressFormDialog) screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogSubmitLogin");
        View v = form.getView();
        // The map's address line lands in editText20.
        assertEquals("Marina Walk, Dubai", field(v, R.id.editText20));

        // A form without a building is refused with its message.
        form.submitButton.performClick();
        // Submitting before any building is picked fails on the building check first.
        assertTrue(dialogText(), dialogText().contains(screen.getString(R.string.please_enter_tower)));

        // Country, then city, then area.
        tap(v, "City");
        // City before country is refused, so the pick order is country, then city, then area, each
        // from its own search dialog.
        assertTrue(dialogText(), dialogText().contains(screen.getString(R.string.please_select_country)));
        tap(v, "Country");
        settle();
        tapRow(screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogLocationCountry").getView(), "United Arab Emirates");
        tap(v, "City");
        settle();
        tapRow(screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogLocationCity").getView(), "Dubai");
        tap(v, "Area");
        settle();
        tapRow(screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogAreaSearch").getView(), "Dubai Marina");
        settle();
        assertEquals("United Arab Emirates", form.countryLabel.getText().toString());
        assertEquals("Dubai", form.cityLabel.getText().toString());
        // The area is shown in the field named contactLabel.
        assertEquals("Dubai Marina", form.contactLabel.getText().toString());

        // The unit type.
        tap(v, "Select unit type");
        settle();
        tapRow(screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogUnitType").getView(), "Villa");
        // The unit type is shown in buildingLabel.
        assertEquals("Villa", form.buildingLabel.getText().toString());

        // The building nearest to the point, the car's colour and type, each on its own screen.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        // The empty loop above drains every intent started so far, so the next one read is the one
        // this tap starts.
        v.findViewById(R.id.editText21).performClick();
        assertEquals(Buildings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Buildings buildings = launch(Buildings.class);
        // Marina Tower heads the buildings list for this point.
        assertEquals("Marina Tower", buildings.buildings.get(0).get("Name"));
        tapRow(buildings.getWindow().getDecorView(), "Marina Tower");
        // Picking a row closes the buildings screen.
        assertTrue(buildings.isFinishing());

        v.findViewById(R.id.color).performClick();
        assertEquals(CarColors.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        CarColors colors = launch(CarColors.class);
        tapRow(colors.getWindow().getDecorView(), "Black");
        v.findViewById(R.id.type).performClick();
        assertEquals(CarTypes.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        CarTypes types = launch(CarTypes.class);
        tapRow(types.getWindow().getDecorView(), "SUV");

        // Back on the form.
        controller.pause().resume();
        // The pause and resume just before this is what makes the form take up the building,
        // colour and type chosen on the three screens.
        settle();
        assertEquals("Marina Tower", field(v, R.id.editText21));
        assertEquals("Black", field(v, R.id.color));
        assertEquals("SUV", field(v, R.id.type));
        ((EditText) v.findViewById(R.id.editText16)).setText("2201");
        ((EditText) v.findViewById(R.id.editText17)).setText("Sara Customer");
        ((EditText) v.findViewById(R.id.editText19)).setText("501234567");
        ((EditText) v.findViewById(R.id.address)).setText("D 12345");
        // Unit, contact name, phone and the address field are now filled, and submitting closes
        // the form.
        form.submitButton.performClick();
        settle();
        // Passes whether the form was removed or only its dialog was hidden.
        assertFalse(form.isAdded() && form.getDialog() != null && form.getDialog().isShowing());

        // The selection list reloaded with the new address.
        assertEquals(3, screen.addresses.size());
        // Rows are keyed Tower and Unit, and the new row must read Marina Tower/2201.
        StringBuilder names = new StringBuilder();
        for (java.util.HashMap<String, String> row : screen.addresses) {
            names.append(row.get("Tower")).append('/').append(row.get("Unit")).append(' ');
        }
        assertTrue(names.toString(), names.toString().contains("Marina Tower/2201"));
    }

    @Test
    public void withLocationOffTheMapPickAsksToTurnItOnFirst() throws Exception {
        signInAsCustomer();
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        LocationAddNewActivity screen = launch(LocationAddNewActivity.class);
        tap(screen.getWindow().getDecorView(), "New address");
        assertTrue(dialogText(), dialogText().contains(screen.getString(R.string.please_enable_location)));
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
        // "button40" only closes the question; "btn_no" opens the location settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.button40).performClick();
        assertEquals("", dialogText());
        tap(screen.getWindow().getDecorView(), "New address");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void fromTheAddressesScreenAnExpiredTokenIsRefreshedAndTheAddressStillAdded() throws Exception {
        // The same flow from the Addresses screen, with the access token expired only after the
        // form is filled.
        ActivityController<com.norvarix.tmf.Addresses> controller = addressesScreen();
        com.norvarix.tmf.Addresses screen = controller.get();
        AddressFormDialog form = filledForm(controller);

        stub.backend.BackendServer.expireAccessTokens();
        form.submitButton.performClick();
        // Settled twice, because the reply leads to the addrr broadcast, and the list reload it
        // starts must also run before the list is read.
        settle();
        settle();
        // The screen's list reloaded on the "addrr" broadcast.
        StringBuilder towers = new StringBuilder();
        for (java.util.HashMap<String, String> row : screen.addresses) {
            towers.append(row.get("Tower")).append('/').append(row.get("Unit")).append(' ');
        }
        assertTrue(towers.toString(), towers.toString().contains("Majaz Residence/G04"));
    }

    @Test
    public void aReplyThatArrivesAfterTheFormWasClosedIsIgnored() throws Exception {
        ActivityController<com.norvarix.tmf.Addresses> controller = addressesScreen();
        AddressFormDialog form = filledForm(controller);
        form.submitButton.performClick();
        // Dismissed right after submit, and the removal is forced through before settle delivers
        // the reply. The test passes if that reply neither throws nor brings the form back.
        form.dismiss();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        settle();
        assertFalse(form.isAdded());
    }

    @Test
    public void aCitySearchClosedBeforeItsRefusedReplyArrivesIsQuiet() throws Exception {
        ActivityController<com.norvarix.tmf.Addresses> controller = addressesScreen();
        com.norvarix.tmf.Addresses screen = controller.get();
        screen.newAddressButton.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("address", "Marina Walk, Dubai").putExtra("lat", 25.0806).putExtra("long", 55.1404));
        settle();
        AddressFormDialog form = (AddressFormDialog) screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogSubmitLogin");
        tap(form.getView(), "Country");
        settle();
        tapRow(screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogLocationCountry").getView(), "United Arab Emirates");
        settle();
        // Country is chosen so the city search can open, and the token is expired so its request
        // is refused.
        stub.backend.BackendServer.expireAccessTokens();
        // cardView47 opens the city search here. That dialog is closed before settle delivers the
        // refused reply, which must neither reopen it nor fail.
        form.getView().findViewById(R.id.cardView47).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        ((CitySearchDialog) screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogLocationCity")).dismiss();
        screen.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogLocationCity"));
    }

    /**
     * Shared setup that signs in as a customer, grants location and builds the Addresses screen.
     * It settles so the address list has loaded.
     */
    private static ActivityController<com.norvarix.tmf.Addresses> addressesScreen() throws Exception {
        signInAsCustomer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ActivityController<com.norvarix.tmf.Addresses> controller = Robolectric.buildActivity(com.norvarix.tmf.Addresses.class).setup();
        settle();
        return controller;
    }

    /** Opens the new-address form on the Addresses screen and fills it for a flat in Majaz Residence. */
    private static AddressFormDialog filledForm(ActivityController<com.norvarix.tmf.Addresses> controller) throws Exception {
        com.norvarix.tmf.Addresses screen = controller.get();
        screen.newAddressButton.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // Coordinates at Al Majaz. Country, city and area are left unpicked on this form.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("address", "Al Majaz waterfront").putExtra("lat", 25.3263).putExtra("long", 55.3850));
        settle();
        AddressFormDialog form = (AddressFormDialog) screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogSubmitLogin");
        View v = form.getView();
        tap(v, "Select unit type");
        settle();
        tapRow(screen.getSupportFragmentManager().findFragmentByTag("FullScreenDialogUnitType").getView(), "Flat");
        // The building is chosen on a launched Buildings screen, and the pause and resume carries
        // it back to the form.
        v.findViewById(R.id.editText21).performClick();
        Buildings buildings = launch(Buildings.class);
        tapRow(buildings.getWindow().getDecorView(), "Majaz Residence");
        controller.pause().resume();
        ((EditText) v.findViewById(R.id.editText16)).setText("G04");
        ((EditText) v.findViewById(R.id.editText17)).setText("Sara Customer");
        ((EditText) v.findViewById(R.id.editText19)).setText("501234567");
        // Returned unsubmitted, so each caller decides when, and under which token state, to
        // submit.
        return form;
    }
}
