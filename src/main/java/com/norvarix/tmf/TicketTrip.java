/*
 * Lists a ticket's trips and keeps the ticket's details in public fields, loading both with two
 * GET requests on every resume. TripsTask refills the shared trips list that TripAdapter renders
 * and switches between the list and the empty view. TicketTask copies the ticket's values into the
 * activity's fields and attaches TicketTripFragmentListener to the menu icon. When either task
 * gets StatusCode 401 it calls refreshToken. The refreshing flag and waitingRetries make a 401
 * that arrives during a running refresh queue its retry instead of starting another refresh.
 * tripsReceiver is registered in onResume and unregistered in onPause, so broadcasts only reload
 * the trips while the screen is resumed.
 */
package com.norvarix.tmf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.TripAdapter;
import app.listeners.TicketTripFragmentListener;
import app.network.NetworkUtils;

/**
 * Screen with the trips of the ticket whose id is in AppState.searchQuery (TicketActionsSheet opens
 * it when a trip starts). Each resume loads the trips and the ticket; once the ticket is read, the
 * action-bar menu icon opens the ticket actions sheet through TicketTripFragmentListener. An
 * "updateTrip" broadcast reloads the trips.
 */
public class TicketTrip extends AppCompatActivity {
    /**
     * The list handed to TripAdapter; TripsTask clears and refills this same object and then
     * notifies the adapter, rather than assigning a new list.
     */
    public ArrayList<HashMap<String, String>> trips = new ArrayList<>();
    public TripAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public ImageView menuButton;
    /**
     * Static, so each holds the view of the most recently created instance.
     */
    public static TextView titleView;
    public static ProgressBar progressBar;
    public PrefStore prefs;

    /**
     * Copied as text from the ticket by TicketTask; they stay null until the first successful
     * load.
     */
    public String ticketId, ticketNumber, priceRating, serviceRating, responseRating, materialRating;
    public String showFeedback, showClose, showCancel, showMessageUs, showCallUs, showNewQuote, showStartTrip,
            showNewJob, showTransfer, showSubmitReview, showReschedule, showAddAttachment;
    /** Value of the ticket's ShowSendReceipt flag. */
    public String sendReceiptFlag;
    /**
     * Read from the top level of the reply, not from the Ticket object; it is 0 until the first
     * successful load.
     */
    public int openTripId;
    /**
     * callDestination comes from the reply's top level, and the other three from the Ticket
     * object.
     */
    public String callDestination, periodName, scheduledDate, callOutCharge;
    /**
     * Empty until TicketTask stores the ticket's coordinates.
     */
    public String addressLatitude = "", addressLongitude = "";
    /**
     * JSON arrays kept as text. quoteItemsJson is only overwritten by a non-empty QuoteItems
     * array, so a reload whose ticket has none keeps the earlier value; the other two are replaced
     * on every successful load.
     */
    public String quoteItemsJson = "", paymentMethodsJson = "", quoteServiceTypesJson = "";
    /**
     * Retries from 401 replies that arrived while a refresh was already running. RefreshTokenTask
     * runs them after its own retry when the refresh succeeds and drops them otherwise. In this
     * class they are only touched on the main thread, so no locking is used.
     */
    private final ArrayList<Runnable> waitingRetries = new ArrayList<>();
    /**
     * True from the start of a RefreshTokenTask until its onPostExecute, which resets it before
     * anything else.
     */
    private boolean refreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_trip);
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);
        // The same icon TicketRating hides; here TicketTask attaches the listener that opens the
        // ticket actions sheet.
        menuButton = getSupportActionBar().getCustomView().findViewById(R.id.imageView99);
        titleView = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.trips);

        progressBar = findViewById(R.id.progressBar19);
        emptyView = findViewById(R.id.textView151);
        recyclerView = findViewById(R.id.recyclerView);
        prefs = new PrefStore(getApplicationContext());

        // The adapter is given reload as a callback, which refetches both the trips and the
        // ticket.
        adapter = new TripAdapter(this, trips, this::reload);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching the receiver.
        // The reload that follows fetches the trips and the ticket on every return to the screen.
        registerReceiver(tripsReceiver, new IntentFilter("updateTrip"), Context.RECEIVER_NOT_EXPORTED);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that isn't registered throws IllegalArgumentException.
        unregisterReceiver(tripsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public BroadcastReceiver tripsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the trips are fetched again; the ticket fields and the menu listener stay as
            // they were.
            loadTrips();
        }
    };

    /** Loads the trips and the ticket with the stored credentials. */
    public final void reload() {
        loadTrips();
        loadTicket();
    }

    public final void loadTrips() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Only the trip load shows the progress bar, and only TripsTask hides it; the ticket load
        // runs without it.
        progressBar.setVisibility(View.VISIBLE);
        new TripsTask().execute("https://api.example:8017/mobile/GetTrips?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&ticketID=" + AppState.searchQuery);
    }

    public final void loadTicket() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new TicketTask().execute("https://api.example:8017/mobile/GetTicketByID?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&ticketID=" + AppState.searchQuery);
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        // While a refresh is running, the retry is queued instead of sending a second refresh with
        // the same tokens. Example: TripsTask and TicketTask both get 401. The first starts
        // RefreshTokenTask with loadTrips, the second queues loadTicket, and on success loadTrips
        // runs, then loadTicket.
        if (refreshing) {
            waitingRetries.add(retry);
            return;
        }
        // Without a connection the flag stays false and this retry is dropped.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Set before the task starts, so any 401 handled before it finishes is queued.
        refreshing = true;
        new RefreshTokenTask(retry).execute("https://api.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    /**
     * Concatenates the lines without their breaks; an I/O error is printed and the text read so
     * far is returned, and the reader is closed either way.
     */
    public static String readStream(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /** The body of a GET when the HTTP status is 200, else null. */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            // A failed connection or read is printed and falls through to null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the trips with the reply's Trips array, each trip becoming a map of its ID,
     * StartDateTime, EndDateTime and TicketID strings.
     */
    public class TripsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(TicketTrip.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Cleared before parsing so that a reload replaces the trips instead of
                        // appending to them; an empty array shows the empty view and hides the
                        // list.
                        trips.clear();
                        JSONArray array = json.getJSONArray("Trips");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject trip = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", trip.getString("ID"));
                            map.put("StartDateTime", trip.getString("StartDateTime"));
                            map.put("EndDateTime", trip.getString("EndDateTime"));
                            map.put("TicketID", trip.getString("TicketID"));
                            trips.add(map);
                        }
                        emptyView.setVisibility(trips.isEmpty() ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(trips.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketTrip.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // Repeats only the trips load after the refresh; the method reads the
                        // credentials again when it runs.
                        refreshToken(TicketTrip.this::loadTrips);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketTrip.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** Reads the ticket into the activity's fields and arms the menu icon. */
    public class TicketTask extends AsyncTask<String, Void, String> {
        /**
         * Enclosing activity, reachable through the task object that TicketTripFragmentListener
         * receives.
         */
        public final TicketTrip outer = TicketTrip.this;

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (response == null) {
                DialogUtils.showDialog(TicketTrip.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONObject ticket = json.getJSONObject("Ticket");
                        // optJSONArray gives null when the key is missing or not an array, and
                        // that leaves quoteItemsJson unchanged.
                        JSONArray quoteItems = ticket.optJSONArray("QuoteItems");
                        if (quoteItems != null && quoteItems.length() > 0) {
                            quoteItemsJson = quoteItems.toString();
                        }
                        // getString throws when any key is missing and the case ends in the catch;
                        // fields read before that keep their new values and the rest keep their
                        // old ones.
                        ticketId = ticket.getString("ID");
                        ticketNumber = ticket.getString("Number");
                        priceRating = ticket.getString("PriceRating");
                        serviceRating = ticket.getString("ServiceRating");
                        responseRating = ticket.getString("ResponseRating");
                        materialRating = ticket.getString("MaterialRating");
                        showFeedback = ticket.getString("ShowFeedback");
                        showClose = ticket.getString("ShowClose");
                        showCancel = ticket.getString("ShowCancel");
                        showMessageUs = ticket.getString("ShowMessageUs");
                        showCallUs = ticket.getString("ShowCallUs");
                        showNewQuote = ticket.getString("ShowNewQuote");
                        showStartTrip = ticket.getString("ShowStartTrip");
                        showNewJob = ticket.getString("ShowNewJob");
                        showSubmitReview = ticket.getString("ShowSubmitReview");
                        sendReceiptFlag = ticket.getString("ShowSendReceipt");
                        showTransfer = ticket.getString("ShowTransfer");
                        showReschedule = ticket.getString("ShowReSchedule");
                        showAddAttachment = ticket.getString("ShowAddAttachment");
                        addressLatitude = ticket.getString("AddressLatitude");
                        addressLongitude = ticket.getString("AddressLongitude");
                        String periodId = ticket.getString("PeriodID");
                        periodName = ticket.getString("PeriodName");
                        scheduledDate = ticket.getString("ScheduledDate");
                        callOutCharge = ticket.getString("CallOutCharge");
                        // OpenTripID, CallDestination, PaymentMethods and QuoteServiceTypes are
                        // read from the top level of the reply, not from Ticket; getInt accepts a
                        // number or a numeric string.
                        openTripId = json.getInt("OpenTripID");
                        callDestination = json.getString("CallDestination");
                        paymentMethodsJson = json.getJSONArray("PaymentMethods").toString();
                        quoteServiceTypesJson = json.getJSONArray("QuoteServiceTypes").toString();
                        // Attached last, so the menu icon is (re)armed only when every read above
                        // succeeded; the listener gets this task and the ticket's PeriodID, which
                        // is not kept in a field.
                        menuButton.setOnClickListener(new TicketTripFragmentListener(this, periodId));
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketTrip.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(TicketTrip.this::loadTicket);
                        break;
                }
            } catch (JSONException e) {
                // A parse error here is printed only, with no dialog.
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the refresh round started by refreshToken and, when the refresh succeeds, runs the
     * queued retries.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // The flag is reset and the queue is taken before any early return, so a null or
            // failed reply does not leave refreshing true, which would make every later retry wait
            // in the queue. Queued retries run only when the refresh succeeds.
            refreshing = false;
            // Copied and emptied before anything runs, so a 401 handled after this point starts a
            // new round with its own queue.
            ArrayList<Runnable> waiting = new ArrayList<>(waitingRetries);
            waitingRetries.clear();
            if (response == null) {
                DialogUtils.showDialog(TicketTrip.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        // The retry that started the refresh runs first, then the queued ones in
                        // arrival order; each reads the new tokens from prefs.
                        retry.run();
                        for (Runnable waitingRetry : waiting) {
                            waitingRetry.run();
                        }
                        break;
                    case 400:
                        // Sign-out: the stored user id is cleared and LoginActivity replaces the
                        // whole task; the queued retries taken above never run.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(TicketTrip.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketTrip.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
