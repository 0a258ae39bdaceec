/*
 * Robolectric tests of a technician's trips that use static helpers from TicketDetailTest to open
 * a ticket's detail, its actions sheet and its tabs. startTrip() calls the backend's StartTrip
 * endpoint directly over HTTP with the stored user id and access token, so a trip exists without
 * the app starting it. tripsScreen() launches TicketTrip for the ticket id held in
 * AppState.searchQuery, and finish() ends the first row's trip with a chosen answer. The tests
 * then check started intents and the service, the values written to PrefStore, and the ticket's
 * Logs tab.
 */
package app.ticket;

import static com.norvarix.tmf.activity.TicketDetailTest.actions;
import static com.norvarix.tmf.activity.TicketDetailTest.dialogText;
import static com.norvarix.tmf.activity.TicketDetailTest.open;
import static com.norvarix.tmf.activity.TicketDetailTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.norvarix.tmf.R;
import com.norvarix.tmf.TicketTrip;
import com.norvarix.tmf.activity.TicketDetail;

import app.common.AppState;
import app.common.PrefStore;
import app.list.TripAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import services.LocationTracking;
import support.AppTest;

/** A technician's trips to a ticket: start from the actions sheet, then finish (arrived) or cancel. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest extends AppTest {

    @Test
    public void startingATripOpensTheTripsScreenTheMapAndTheTrackingService() throws Exception {
        signInAsTechnician();
        // Location permission is granted and the provider enabled so that starting the trip is not
        // stopped by a permission or settings prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        TicketActionsSheet sheet = actions(open("1001"));
        TicketDetail detail = (TicketDetail) sheet.getActivity();
        sheet.startTripButton.performClick();
        settle();
        // the most recent first: the map with the customer's address, then the trips screen
        Intent map = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The expected map URL carries the customer's destination as daddr.
        assertEquals("http://maps.google.com/maps?&daddr=25.0805,55.1403", map.getDataString());
        assertEquals(TicketTrip.class.getName(), nextStarted(detail).getComponent().getClassName());
        // The tracking service must be started on the application, not on the detail activity.
        assertEquals(LocationTracking.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        PrefStore prefs = new PrefStore(context());
        // Starting a trip stores "true" under the update key, the ticket id "1001", and "1" under
        // howKey; only these stored strings are checked.
        assertEquals("true", prefs.getUpdatePrefs(AppState.updatePrefKey));
        assertEquals("1001", prefs.getTicketIdPrefs(AppState.ticketIdKey));
        assertEquals("1", prefs.howPrefs.getString(AppState.howKey, ""));
        // The detail screen closes itself once the trip has started.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void withATripRunningStartTripOnAnotherTicketOffersThatTripInstead() throws Exception {
        signInAsTechnician();
        // Only the permission is granted here; the running trip comes from startTrip on the
        // backend, not from the sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startTrip("1001");
        // While its trip runs, ticket 1001's own sheet hides the trip layout.
        assertEquals(android.view.View.GONE, actions(open("1001")).tripLayout.getVisibility());
        TicketActionsSheet sheet = actions(open("1002"));
        Activity detail = sheet.getActivity();
        tap(sheet.getView(), "Start trip");
        settle();
        // Choosing "View trips" in the dialog opens the trips screen of the running trip, not one
        // for ticket 1002.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "View trips");
        Intent trips = nextStarted(detail);
        assertEquals(TicketTrip.class.getName(), trips.getComponent().getClassName());
        // tripsScreen(ticketId, intent) asserts searchQuery is already "1001", so the app must
        // have set it before starting the screen.
        assertEquals("1001", tripsScreen("1001", trips).trips.get(0).get("TicketID"));
    }

    @Test
    public void finishingATripThatReachedTheCustomerEndsItAsArrived() throws Exception {
        signInAsTechnician();
        startTrip("1001");
        TicketTrip trips = tripsScreen("1001");
        // btn_no answers "reached?" here, which ends the trip as arrived; a non-empty EndDateTime
        // shows the trip is closed.
        finish(trips, R.id.btn_no);
        assertTrue(trips.trips.get(0).get("EndDateTime").length() > 0);
        String log = text(tab(open("1001"), "Logs", TimelineFragment.class).getView());
        assertTrue(log, log.contains("Technician arrived"));
        // Finishing the trip resets the update flag to "false".
        assertEquals("false", new PrefStore(context()).getUpdatePrefs(AppState.updatePrefKey));
    }

    @Test
    public void cancellingATripEndsItAsCancelled() throws Exception {
        signInAsTechnician();
        startTrip("1001");
        TicketTrip trips = tripsScreen("1001");
        // With button40 as the answer, the trip ends as cancelled and the log records that
        // instead.
        finish(trips, R.id.button40);
        String log = text(tab(open("1001"), "Logs", TimelineFragment.class).getView());
        assertTrue(log, log.contains("Trip cancelled"));
    }

    static TicketTrip tripsScreen(String ticketId) throws Exception {
        // Must be set before launching, because the overload below asserts it and the screen lists
        // trips for that query.
        AppState.searchQuery = ticketId;
        return tripsScreen(ticketId, new Intent(context(), TicketTrip.class));
    }

    /** The trips screen as that intent opens it; it shows the one trip of the ticket in AppState.searchQuery. */
    static TicketTrip tripsScreen(String ticketId, Intent intent) throws Exception {
        // Ensures the query and the expected ticket agree before the screen is read.
        assertEquals(ticketId, AppState.searchQuery);
        TicketTrip trips = launch(TicketTrip.class, intent);
        // Exactly one trip is required, so position 0 in finish() is that trip.
        assertEquals(1, trips.trips.size());
        return trips;
    }

    /** Taps the running trip's finish button, goes on, then answers "reached?" with that button. */
    static void finish(TicketTrip trips, int answer) throws Exception {
        // The holder is null if row 0 has not been laid out, and the click would then throw.
        TripAdapter.TripViewHolder row = (TripAdapter.TripViewHolder) trips.recyclerView.findViewHolderForAdapterPosition(0);
        row.finishButton.performClick();
        // Accepts the exact "Finish trip" text or the word "finish" in any case.
        assertTrue(dialogText(), dialogText().contains("Finish trip") || dialogText().toLowerCase().contains("finish"));
        // btn_no confirms finishing; the latest dialog is then looked up again, and that second
        // dialog takes the answer.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        settle();
    }

    /** Starts a trip on the backend as the tracking service does with its first fix. */
    static String startTrip(String ticketId) throws Exception {
        PrefStore prefs = new PrefStore(context());
        // The id and access token come from the stored sign-in, so the trip belongs to the
        // signed-in technician; the coordinates are fixed.
        URL url = new URL("https://api.example:8017/mobile/StartTrip?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&ticketID=" + ticketId
                + "&LocationLatitude=25.1&LocationLongitude=55.2");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // try-with-resources closes the stream, and an error status makes getInputStream throw an
        // IOException, which fails the test.
        try (InputStream in = connection.getInputStream()) {
            // Returns the TripID of the JSON reply; getString throws JSONException if the field is
            // absent.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("TripID");
        }
    }
}
