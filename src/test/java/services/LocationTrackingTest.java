/*
 * Tests the LocationTracking service while a technician's trip runs. Setup signs in as the
 * technician, grants fine location and writes the prefs the trip start leaves: update flag true,
 * ticket 1001, how set to 1. Each simulated GPS fix moves the main looper on 15 s and then
 * settles. Results are checked against the backend's GetTrips answer for the ticket, the local
 * LocationDbHelper queue and the prefs. The tests cover uploads, a refused upload later resent,
 * the sticky restart broadcast, and stopping for good once the update flag is false.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.common.AppState;
import app.common.LocationDbHelper;
import app.common.PrefStore;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import support.AppTest;

/** The technician's location tracking while a trip runs (LocationTracking). */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest extends AppTest {

    /**
     * Built in setup; tests read its tripPrefs and howPrefs to see what the service wrote.
     */
    PrefStore prefs;

    @Before
    public void technicianStartsATrip() throws Exception {
        signInAsTechnician();
        // Grants fine location on the Robolectric application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // what the ticket actions sheet stores when the technician starts a trip to ticket 1001
        prefs = new PrefStore(context());
        prefs.setUpdatePrefs(AppState.updatePrefKey, "true");
        prefs.setTicketIdPrefs(AppState.ticketIdKey, "1001");
        prefs.setHowPrefs(AppState.howKey, "1");
    }

    /** A GPS fix, 15 s (the service's update interval) after the one before. */
    static void fix(double latitude, double longitude) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Time and elapsed realtime are read after the clock moved, so each fix carries a stamp 15
        // s past the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the upload's background work finish and its callbacks run on the main looper before
        // the test checks results.
        settle();
    }

    /**
     * Builds the GetTrips query from the stored user id and access token, so it must run after
     * sign-in. It returns the last entry of Trips. An empty array makes getJSONObject(-1) throw
     * JSONException.
     */
    static JSONObject trip(String ticketId) throws Exception {
        PrefStore prefs = new PrefStore(context());
        URL url = new URL("https://api.example:8017/mobile/GetTrips?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&ticketID=" + ticketId);
        try (InputStream in = url.openStream()) {
            JSONArray trips = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("Trips");
            return trips.getJSONObject(trips.length() - 1);
        }
    }

    @Test
    public void theFirstFixStartsTheTripAndLaterFixesAreUploaded() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        ServiceController<LocationTracking> controller = Robolectric.buildService(LocationTracking.class).create().startCommand(0, 1);
        LocationTracking service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Trip Started", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(12354, shadowOf(service).getLastForegroundNotificationId());

        // The first fix starts the trip. The service must store the backend's trip ID in
        // tripPrefs, send the point as latitude,longitude, and move how from 1 to 2.
        fix(25.08, 55.14);
        String tripId = prefs.tripPrefs.getString(AppState.tripKey, "");
        JSONObject trip = trip("1001");
        assertEquals(trip.getString("ID"), tripId);
        assertEquals("25.08,55.14", trip.getJSONArray("Locations").getString(0));
        assertEquals("2", prefs.howPrefs.getString(AppState.howKey, ""));

        fix(25.09, 55.15);
        // An empty local queue after the second fix shows the point went up rather than being
        // held.
        assertEquals(0, new LocationDbHelper(context()).getLocations().size());
        JSONArray points = trip("1001").getJSONArray("Locations");
        assertEquals(2, points.length());
        assertTrue(points.getString(1), points.getString(1).endsWith(",25.09,55.15]"));
    }

    @Test
    public void fixesWaitInTheQueueWhileTheUploadIsRefusedAndGoWithTheNextOne() throws Exception {
        Robolectric.buildService(LocationTracking.class).create().startCommand(0, 1);
        fix(25.08, 55.14);
        // The stored token is refused from now on, so the next upload is answered 401.
        stub.backend.BackendServer.expireAccessTokens();
        // the upload answers 401: the token is refreshed and the queued point sent again
        fix(25.10, 55.16);
        // The queue is empty and the trip holds both points, so the held fix was sent after the
        // token refresh.
        assertEquals(0, new LocationDbHelper(context()).getLocations().size());
        assertEquals(2, trip("1001").getJSONArray("Locations").length());
    }

    @Test
    public void killedWhileATripRunsItAsksToBeStartedAgain() throws Exception {
        ServiceController<LocationTracking> controller = Robolectric.buildService(LocationTracking.class).create().startCommand(0, 1);
        // a sticky restart comes back with no intent and shows the notification again
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
        controller.destroy();
        Intent restart = null;
        // Keeps the last broadcast addressed to SensorRestarterBroadcastReceiver among all those
        // sent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(SensorRestarterBroadcastReceiver.class.getName())) {
                restart = sent;
            }
        }
        assertTrue(restart != null);
        // The broadcast is delivered by hand, and the receiver must start LocationTracking again.
        new SensorRestarterBroadcastReceiver().onReceive(context(), restart);
        assertEquals(LocationTracking.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onceTheTripIsOverItStopsForGood() throws Exception {
        ServiceController<LocationTracking> controller = Robolectric.buildService(LocationTracking.class).create().startCommand(0, 1);
        // With the update flag false, the next fix must end the trip: the trip key is cleared and
        // destroying sends no restart broadcast.
        prefs.setUpdatePrefs(AppState.updatePrefKey, "false");
        fix(25.08, 55.14);
        assertEquals("", prefs.tripPrefs.getString(AppState.tripKey, ""));
        controller.destroy();
        // Every broadcast sent is checked, and none may target the restart receiver.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.toString(), sent.getComponent() != null
                    && sent.getComponent().getClassName().equals(SensorRestarterBroadcastReceiver.class.getName()));
        }
    }
}
