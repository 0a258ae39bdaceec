/*
 * Loads a ticket's quote list and the ticket itself from the mobile service, and keeps the
 * ticket's fields on the activity for the actions sheet. reload runs QuotesTask and TicketTask
 * side by side through the static fetch helper, and their results are parsed on the main thread
 * into the quotes list and the activity's fields. A broadcast receiver, registered only between
 * onResume and onPause, reloads the quotes when a line is added. A 401 from either task starts a
 * refresh request, which stores new tokens and reruns that load, or sends the user to login when
 * the refresh is refused.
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
import app.list.QuoteAdapter2;
import app.listeners.PeriodClickListener3;
import app.listeners.QuoteClickListener;
import app.network.NetworkUtils;

/**
 * Screen with the quotes of the ticket whose id is in AppState.searchQuery. Each resume loads the
 * quotes and the ticket; once the ticket is read, the action-bar menu icon opens the ticket actions
 * sheet through PeriodClickListener3. The rows open and submit quotes through QuoteAdapter2, and add
 * lines to a Draft quote through QuoteClickListener.
 */
public class TicketQuotes extends AppCompatActivity {
    /**
     * Rows keyed ID, Number, Status, CreatedDateTime, ShowSubmit, TotalQuoteAmount and IconURL,
     * all as strings.
     */
    public ArrayList<HashMap<String, String>> quotes = new ArrayList<>();
    public QuoteAdapter2 adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public ImageView menuButton;
    /**
     * Static, so these fields hold the views of the most recently created instance; onCreate
     * reassigns both.
     */
    public static TextView titleView;
    public static ProgressBar progressBar;
    public PrefStore prefs;

    /**
     * Set by TicketTask from the ticket response, and null until the first successful parse.
     */
    public String ticketId, ticketNumber, priceRating, serviceRating, responseRating, materialRating;
    /**
     * Some take differently named keys: showMakeItComplete holds ShowClose, showRequestQuote holds
     * ShowNewQuote and showStartWorking holds ShowNewJob.
     */
    public String showFeedback, showMakeItComplete, showCancel, showMessageUs, showCallUs, showRequestQuote, showStartTrip,
            showStartWorking, showTransfer, showSubmitReview, showReschedule, showAddAttachment, showSendReceipt;
    /** OpenTripID of the ticket response. */
    public int hasOpenTrips;
    /**
     * destNumber holds CallDestination and visitDateTime holds ScheduledDate.
     */
    public String destNumber, periodName, visitDateTime, callOutCharge;
    /**
     * AddressLatitude and AddressLongitude as text, empty until the ticket is loaded.
     */
    public String latitude = "", longitude = "";
    /** JSON text of the ticket's QuoteItems, PaymentMethods and QuoteServiceTypes arrays. */
    public String serviceList = "", payment = "", quoteString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_quotes);
        // 16 is ActionBar.DISPLAY_SHOW_CUSTOM; setDisplayOptions replaces all options with it, and
        // the next calls turn the custom view and the up arrow on, the arrow arriving in
        // onOptionsItemSelected as home.
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);
        // imageView99 in the custom bar is the icon that TicketTask arms once the ticket is read.
        menuButton = getSupportActionBar().getCustomView().findViewById(R.id.imageView99);
        titleView = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.quotes);

        progressBar = findViewById(R.id.progressBar19);
        emptyView = findViewById(R.id.textView151);
        recyclerView = findViewById(R.id.recyclerView);
        prefs = new PrefStore(getApplicationContext());

        adapter = new QuoteAdapter2(this, quotes, new QuoteClickListener(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /** AddQuoteItemFragment announces an added line with "newQuote"; the quotes reload. */
    public BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadQuotes();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Each pause unregisters to match the register in onResume; unregistering a receiver that
        // isn't registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(quoteReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; "newQuote" triggers a reload
        // only while the screen is in front, and the reload below covers anything sent while
        // paused.
        registerReceiver(quoteReceiver, new IntentFilter("newQuote"), Context.RECEIVER_NOT_EXPORTED);
        reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Loads the quotes and the ticket with the stored credentials. */
    public final void reload() {
        // Both requests run at once and either may finish first; each handles its own 401.
        loadQuotes();
        loadTicket();
    }

    public final void loadQuotes() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Only the quotes request shows the bar; QuotesTask hides it on every outcome.
        progressBar.setVisibility(View.VISIBLE);
        new QuotesTask().execute("https://api.example:8017/mobile/GetQuotesForTicket?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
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
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Each call starts its own refresh request, so two 401s at once send two refreshes, each
        // rerunning only its own load.
        new RefreshTokenTask(retry).execute("https://api.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    /**
     * Joins lines with no separators, since readLine drops line endings; an IOException mid-read
     * returns whatever was read before it.
     */
    public static String readStream(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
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
            // Any other HTTP status gives null, like the IOException path, and each task shows
            // null as service not available.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class QuotesTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Hidden before any check, so the bar goes away on every outcome.
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(TicketQuotes.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Cleared only on a 200 answer, so an error leaves the previous quotes on
                        // screen.
                        quotes.clear();
                        JSONArray array = json.getJSONArray("Quotes");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject quote = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", quote.getString("ID"));
                            map.put("Number", quote.getString("Number"));
                            map.put("Status", quote.getString("Status"));
                            map.put("CreatedDateTime", quote.getString("CreatedDateTime"));
                            map.put("ShowSubmit", quote.getString("ShowSubmit"));
                            // Stored under TotalQuoteAmount although the response key is
                            // TotalAmount.
                            map.put("TotalQuoteAmount", quote.getString("TotalAmount"));
                            map.put("IconURL", quote.getString("IconURL"));
                            quotes.add(map);
                        }
                        // The users a quote can be submitted to, read by the submit dialog.
                        AppState.dropTime = json.getJSONArray("SubmitToUsers").toString();
                        // The list and the empty text are swapped so that only one of them shows.
                        emptyView.setVisibility(quotes.isEmpty() ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(quotes.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketQuotes.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // Only the quotes load reruns after this refresh, with the same ticket id
                        // from AppState.searchQuery.
                        refreshToken(TicketQuotes.this::loadQuotes);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketQuotes.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** Reads the ticket into the activity's fields and arms the menu icon. */
    public class TicketTask extends AsyncTask<String, Void, String> {
        /**
         * Holders of the task reach the activity through this field, among them the menu listener
         * built below, which receives the task itself.
         */
        public final TicketQuotes ticketQuotes = TicketQuotes.this;

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (response == null) {
                DialogUtils.showDialog(TicketQuotes.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONObject ticket = json.getJSONObject("Ticket");
                        JSONArray quoteItems = ticket.optJSONArray("QuoteItems");
                        // An empty or missing QuoteItems leaves serviceList as it was, "" before
                        // any quotes are read.
                        if (quoteItems != null && quoteItems.length() > 0) {
                            serviceList = quoteItems.toString();
                        }
                        // Each getString throws when its key is missing, so fields before that key
                        // are updated, the rest keep their old values, and the menu listener isn't
                        // replaced.
                        ticketId = ticket.getString("ID");
                        ticketNumber = ticket.getString("Number");
                        priceRating = ticket.getString("PriceRating");
                        serviceRating = ticket.getString("ServiceRating");
                        responseRating = ticket.getString("ResponseRating");
                        materialRating = ticket.getString("MaterialRating");
                        showFeedback = ticket.getString("ShowFeedback");
                        showMakeItComplete = ticket.getString("ShowClose");
                        showCancel = ticket.getString("ShowCancel");
                        showMessageUs = ticket.getString("ShowMessageUs");
                        showCallUs = ticket.getString("ShowCallUs");
                        showRequestQuote = ticket.getString("ShowNewQuote");
                        showStartTrip = ticket.getString("ShowStartTrip");
                        showStartWorking = ticket.getString("ShowNewJob");
                        showSubmitReview = ticket.getString("ShowSubmitReview");
                        showSendReceipt = ticket.getString("ShowSendReceipt");
                        showTransfer = ticket.getString("ShowTransfer");
                        showReschedule = ticket.getString("ShowReSchedule");
                        showAddAttachment = ticket.getString("ShowAddAttachment");
                        latitude = ticket.getString("AddressLatitude");
                        longitude = ticket.getString("AddressLongitude");
                        String periodId = ticket.getString("PeriodID");
                        periodName = ticket.getString("PeriodName");
                        visitDateTime = ticket.getString("ScheduledDate");
                        callOutCharge = ticket.getString("CallOutCharge");
                        // These four come from the response root, outside Ticket; getInt also
                        // accepts a numeric string.
                        hasOpenTrips = json.getInt("OpenTripID");
                        destNumber = json.getString("CallDestination");
                        payment = json.getJSONArray("PaymentMethods").toString();
                        quoteString = json.getJSONArray("QuoteServiceTypes").toString();
                        // A new listener replaces the previous one on each load, so the sheet
                        // opens with the latest periodId and fields.
                        menuButton.setOnClickListener(new PeriodClickListener3(this, periodId));
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketQuotes.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(TicketQuotes.this::loadTicket);
                        break;
                }
            } catch (JSONException e) {
                // A parse failure here is only logged, with no dialog.
                e.printStackTrace();
            }
        }
    }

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
            // On a failed refresh the rerun is dropped; the load runs again only on the next
            // resume or broadcast.
            if (response == null) {
                DialogUtils.showDialog(TicketQuotes.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Both tokens are stored before retry runs, because the retried load reads
                        // the access token from prefs when it builds its URL.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        // A refused refresh clears the stored id and opens login with NEW_TASK and
                        // CLEAR_TASK, which removes this screen and the rest of the task from the
                        // back stack.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(TicketQuotes.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketQuotes.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
