/*
 * Robolectric tests of the service catalogue: the Services list, its paging, token refresh,
 * sign-out after a rejected refresh, and the service icons on the main screen's HomeFragment. Each
 * test signs in, launches a screen, and checks the items held, the text shown and the Intent
 * started next. Tapping an active service starts ServiceDetailNewActivity with its id in Type and
 * its name in name. A coming-soon service only shows a dialog. The paging test writes a larger
 * seed file and points the backend at it through a system property for that test alone.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.BookingSteps.latestDialog;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;
import com.norvarix.tmf.activity.ServiceDetailNewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import app.common.PrefStore;
import app.ticket.HomeFragment;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTest {

    @Test
    public void listsTheServicesAndOpensTheBookingOfOne() throws Exception {
        signInAsCustomer();
        Services services = launch(Services.class);
        String shown = screen(services);
        assertTrue(shown, shown.contains("Plumbing") && shown.contains("Leaks, taps, drains and water heaters"));
        assertEquals(4, services.items.size());

        tapRow(services.recyclerView, 0);
        Intent booking = nextStarted(services);
        assertEquals(ServiceDetailNewActivity.class.getName(), booking.getComponent().getClassName());
        // The first row is Plumbing, passed on to the booking as Type "1".
        assertEquals("1", booking.getStringExtra("Type"));
        assertEquals("Plumbing", booking.getStringExtra("name"));
    }

    @Test
    public void aComingSoonServiceOnlyShowsANotice() throws Exception {
        signInAsCustomer();
        Services services = launch(Services.class);
        assertEquals("Painting", services.items.get(3).get("Name"));

        tapRow(services.recyclerView, 3);
        // nextStarted returns null: a coming-soon service starts no screen.
        assertNull(nextStarted(services));
        assertTrue(latestDialog(), latestDialog().contains("Coming soon"));
    }

    @Test
    public void readsTheListPageByPageUntilAPageBringsNothingNew() throws Exception {
        // A catalogue of 14 services: two pages of the backend's 10.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/seed.json").toPath()), StandardCharsets.UTF_8));
        JSONArray catalogue = seed.getJSONArray("services");
        // Ten services with IDs 5 to 14 are added to the four seeded ones, giving 14. That is a
        // full first page of 10 and a second page of 4.
        for (int id = 5; id <= 14; id++) {
            catalogue.put(new JSONObject().put("ID", id).put("Name", "Service " + id).put("Description", "").put("ComingSoon", false)
                    .put("SortOrder", id).put("Icon", "").put("IconURL", "https://files.example:8017/images/s.png").put("CallOutCharge", 50));
        }
        File bigSeed = File.createTempFile("seed", ".json");
        Files.write(bigSeed.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before reset so the backend reloads from the new file. The finally
        // block clears it and resets again so later tests get the normal seed.
        System.setProperty("stub.backend.seed", bigSeed.getPath());
        try {
            BackendServer.reset();
            signInAsCustomer();
            Services services = launch(Services.class);
            assertEquals("the first page", 10, services.items.size());
            // The last row is reached twice. The first time asks for the second page and brings 4
            // more rows. The second time, now at row 13, asks from 14, gets nothing new and turns
            // hasMore off.
            services.recyclerView.scrollToPosition(services.items.size() - 1);
            settle();
            services.recyclerView.scrollToPosition(services.items.size() - 1);
            settle();

            assertEquals(14, services.items.size());
            Set<String> ids = new HashSet<>();
            // Fourteen distinct ids in the set show that no page was appended twice.
            services.items.forEach(item -> ids.add(item.get("Id")));
            assertEquals(14, ids.size());
            // startIndex ends equal to the 14 rows held.
            assertEquals(14, services.startIndex);
            assertFalse(services.hasMore);
        } finally {
            System.clearProperty("stub.backend.seed");
            BackendServer.reset();
            bigSeed.delete();
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheListReadAgain() throws Exception {
        signInAsCustomer();
        PrefStore prefs = new PrefStore(context());
        String before = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        BackendServer.expireAccessTokens();

        Services services = launch(Services.class);
        assertNotEquals(before, prefs.getAccessTokenPrefs(AppState.accessTokenKey));
        assertEquals(4, services.items.size());
    }

    @Test
    public void aRejectedRefreshSendsTheUserToSignIn() throws Exception {
        signInAsCustomer();
        PrefStore prefs = new PrefStore(context());
        // Replacing the stored refresh token with one the backend does not know makes the refresh
        // fail once the access token has expired.
        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, "not-a-refresh-token");
        BackendServer.expireAccessTokens();

        Services services = launch(Services.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(services).getComponent().getClassName());
        // The failed refresh signs the user out: the stored id reads back as an empty string,
        // LoginActivity is started, and no service is listed.
        assertEquals("", prefs.getIdPrefs(AppState.idKey));
        assertTrue(services.items.isEmpty());
    }

    @Test
    public void theHomeScreensServiceIconsOpenTheBookingOfTheirService() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = (HomeFragment) main.homeFragment;
        assertEquals(4, home.iconAdapter.getItemCount());
        // Drains every Intent the main screen started while opening, so the next nextStarted call
        // returns only the one the icon tap starts.
        while (nextStarted(main) != null) {
            // what the start-up opened (if anything) is not this test's concern
        }

        RecyclerView icons = home.iconRecycler;
        // The icon recycler is measured and laid out at 4000 by 600 so its rows exist and can be
        // tapped. The second icon is AC Maintenance, passed on as Type "2".
        icons.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        icons.layout(0, 0, 4000, 600);
        tapRow(icons, 1);
        Intent booking = nextStarted(main);
        assertEquals(ServiceDetailNewActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("2", booking.getStringExtra("Type"));
        assertEquals("AC Maintenance", booking.getStringExtra("name"));
    }
}
