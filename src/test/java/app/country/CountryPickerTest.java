/*
 * Robolectric tests of the country picker dialog as the login and registration screens use it.
 * They cover opening it from their fields, searching by part of a name, and what a picked row
 * writes back: a dialling code on login, and the name and two-letter code on registration.
 */
package app.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest extends AppTest {

    /** Types into the picker's search and taps the first country left. */
    private static void pick(CountryPickerDialog picker, String search, String expected) {
        // Setting the text filters the list at once; the count is checked right after, with no
        // idle in between.
        picker.searchField.setText(search);
        ListView list = picker.listView;
        assertTrue(list.getAdapter().getCount() >= 1);
        View row = list.getAdapter().getView(0, null, list);
        // Only the first line of the row's text is compared with the expected name.
        assertEquals(expected, text(row).trim().split("\n")[0].trim());
        // Clicking row 0 picks it; idle lets the dismissal and the screen update run.
        list.performItemClick(row, 0, 0);
        idle();
    }

    @Test
    public void theLoginCountryCodeComesFromThePickedCountry() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.countryCodeView.performClick();
        idle();
        CountryPickerDialog picker = (CountryPickerDialog) login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        // Before any search, every entry of Country.COUNTRIES is listed.
        assertEquals(Country.COUNTRIES.length, picker.listView.getAdapter().getCount());
        pick(picker, "jord", "Jordan");
        assertEquals("+962", login.countryCodeView.getText().toString());
        // Picking a country removes the dialog fragment.
        assertFalse(picker.isAdded());
    }

    @Test
    public void theRegistrationNationalityIsThePickedCountryAndAnUnknownNameListsNone() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        register.countryInput.performClick();
        idle();
        CountryPickerDialog picker = (CountryPickerDialog) register.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        // A name that matches no country empties the list. The later search for "egy" still finds
        // Egypt, so each search starts again from the full list.
        picker.searchField.setText("atlantis");
        assertEquals(0, picker.listView.getAdapter().getCount());
        pick(picker, "egy", "Egypt");
        assertEquals("Egypt", register.countryInput.getText().toString());
        // Registration also keeps the picked country's two-letter code in countryCode.
        assertEquals("EG", register.countryCode);
    }
}
