/*
 * Loads a ticket's attachment list and the ticket itself from the mobile service, and keeps the
 * ticket's fields on the activity for the actions sheet. reload starts AttachmentsTask and
 * TicketDetailTask side by side. Both use the static fetch helper off the main thread and parse
 * their answers on the main thread. A 401 from either goes through refreshToken, which queues the
 * rerun in pendingRetries so both can wait on one refresh request. The menu icon gets a listener
 * only after a ticket response has been parsed, and AppState.searchQuery must hold the ticket id
 * before this screen resumes.
 */
package com.norvarix.tmf;

import android.content.Intent;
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
import app.list.AttachmentAdapter;
import app.listeners.TicketAttachmentFragmentListener;
import app.ticket.TicketAttachmentFragment;
import app.network.NetworkUtils;

/**
 * Screen with the attachments of the ticket whose id is in AppState.searchQuery. Each resume loads
 * the attachments and the ticket; once the ticket is read, the action-bar menu icon opens the ticket
 * actions sheet (add attachment among its actions) through TicketAttachmentFragmentListener. The
 * adapter views, downloads and deletes the files and calls reload after a delete.
 */
public class TicketAttachment extends AppCompatActivity {
    /**
     * Rows keyed GUID, FileName, CreatedOn, IsDocument and ShowDeleteAttachment, all held as
     * strings; the two booleans are stored as "true" or "false".
     */
    public ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    public AttachmentAdapter adapter;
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
     * Filled from the ticket response by TicketDetailTask, and null until the first successful
     * parse.
     */
    public String ticketId, ticketNumber, priceRating, serviceRating, responseRating, materialRating;
    /**
     * Per-action flags, kept as the string values the ticket sends.
     */
    public String showFeedback, showClose, showCancel, showMessageUs, showCallUs, showNewQuote, showStartTrip,
            showNewJob, showTransfer, showSubmitReview, showReschedule, showAddAttachment;
    public String showSendReceipt;
    /**
     * Read from the response root, not the Ticket object; zero until a ticket is loaded.
     */
    public int openTripId;
    public String callDestination, periodName, scheduledDate, callOutCharge;
    public String addressLatitude = "", addressLongitude = "";
    /**
     * JSON array text; quoteItemsJson keeps its previous value when the ticket has no QuoteItems.
     */
    public String quoteItemsJson = "", paymentMethodsJson = "", quoteServiceTypesJson = "";
    /**
     * Reruns waiting on the one refresh request in flight; the list is non-empty only while a
     * refresh started here has not finished.
     */
    private final ArrayList<Runnable> pendingRetries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_attachment);
        // 16 is ActionBar.DISPLAY_SHOW_CUSTOM; setDisplayOptions replaces all options with it, and
        // the next calls turn the custom view and the up arrow on, the arrow arriving in
        // onOptionsItemSelected as home.
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);
        // imageView99 in the custom bar is the icon that TicketDetailTask arms once the ticket is
        // read.
        menuButton = getSupportActionBar().getCustomView().findViewById(R.id.imageView99);
        titleView = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.attachments);

        progressBar = findViewById(R.id.progressBar19);
        emptyView = findViewById(R.id.textView151);
        // AttachmentAdapter shows its delete progress on TicketAttachmentFragment's bar.
        TicketAttachmentFragment.progressBar = progressBar;
        recyclerView = findViewById(R.id.recyclerView);
        prefs = new PrefStore(getApplicationContext());

        // reload is passed as a method reference, so the adapter's callback reloads the ticket as
        // well as the attachment list.
        adapter = new AttachmentAdapter(this, attachments, this::reload);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on each resume covers the first display and any return from a screen opened from
        // here.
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

    /** Loads the attachments and the ticket with the stored credentials. */
    public final void reload() {
        // The two requests run independently, either may finish first, and each handles its own
        // 401.
        loadAttachments();
        loadTicket();
    }

    public final void loadAttachments() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Only the attachments request shows the bar; AttachmentsTask hides it on every outcome.
        progressBar.setVisibility(View.VISIBLE);
        new AttachmentsTask().execute("https://api.example:8017/mobile/GetTicketAttachments?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&ticketID=" + AppState.searchQuery);
    }

    public final void loadTicket() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new TicketDetailTask().execute("https://api.example:8017/mobile/GetTicketByID?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&ticketID=" + AppState.searchQuery);
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Queued before the size check so a later caller's rerun isn't lost: when both loads get
        // 401, the first call starts the refresh, the second only adds its rerun, and both run
        // after one success.
        pendingRetries.add(retry);
        if (pendingRetries.size() > 1) {
            return;
        }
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

    public class AttachmentsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Hidden before any check, so the bar goes away on every outcome.
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(TicketAttachment.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Cleared only on a 200 answer, so an error keeps the last list on screen.
                        attachments.clear();
                        JSONArray array = json.getJSONArray("Attachments");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject file = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("GUID", file.getString("GUID"));
                            map.put("FileName", file.getString("FileName"));
                            map.put("CreatedOn", file.optString("CreatedOn"));
                            // optBoolean gives false for an absent key, so a missing IsDocument is
                            // stored as "false".
                            map.put("IsDocument", String.valueOf(file.optBoolean("IsDocument")));
                            map.put("ShowDeleteAttachment", String.valueOf(file.optBoolean("ShowDeleteAttachment")));
                            attachments.add(map);
                        }
                        emptyView.setVisibility(attachments.isEmpty() ? View.VISIBLE : View.GONE);
                        // The list and the empty text are swapped so that only one of them shows.
                        recyclerView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketAttachment.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // Only the attachments load reruns after this refresh; the ticket load has
                        // its own 401 path.
                        refreshToken(TicketAttachment.this::loadAttachments);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketAttachment.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** Reads the ticket into the activity's fields and arms the menu icon. */
    public class TicketDetailTask extends AsyncTask<String, Void, String> {
        /**
         * Holders of the task reach the activity through this field, among them the menu listener
         * built below, which receives the task itself.
         */
        public final TicketAttachment outer = TicketAttachment.this;

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (response == null) {
                DialogUtils.showDialog(TicketAttachment.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONObject ticket = json.getJSONObject("Ticket");
                        JSONArray quoteItems = ticket.optJSONArray("QuoteItems");
                        // An empty or missing QuoteItems leaves quoteItemsJson as it was, ""
                        // before any quotes are read.
                        if (quoteItems != null && quoteItems.length() > 0) {
                            quoteItemsJson = quoteItems.toString();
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
                        showClose = ticket.getString("ShowClose");
                        showCancel = ticket.getString("ShowCancel");
                        showMessageUs = ticket.getString("ShowMessageUs");
                        showCallUs = ticket.getString("ShowCallUs");
                        showNewQuote = ticket.getString("ShowNewQuote");
                        showStartTrip = ticket.getString("ShowStartTrip");
                        showNewJob = ticket.getString("ShowNewJob");
                        showSubmitReview = ticket.getString("ShowSubmitReview");
                        showSendReceipt = ticket.getString("ShowSendReceipt");
                        showTransfer = ticket.getString("ShowTransfer");
                        showReschedule = ticket.getString("ShowReSchedule");
                        showAddAttachment = ticket.getString("ShowAddAttachment");
                        addressLatitude = ticket.getString("AddressLatitude");
                        addressLongitude = ticket.getString("AddressLongitude");
                        String periodId = ticket.getString("PeriodID");
                        periodName = ticket.getString("PeriodName");
                        scheduledDate = ticket.getString("ScheduledDate");
                        callOutCharge = ticket.getString("CallOutCharge");
                        // OpenTripID, CallDestination, PaymentMethods and QuoteServiceTypes come
                        // from the response root, outside the Ticket object.
                        openTripId = json.getInt("OpenTripID");
                        callDestination = json.getString("CallDestination");
                        paymentMethodsJson = json.getJSONArray("PaymentMethods").toString();
                        quoteServiceTypesJson = json.getJSONArray("QuoteServiceTypes").toString();
                        // A new listener replaces the previous one on each load, so the sheet
                        // opens with the latest periodId and fields.
                        menuButton.setOnClickListener(new TicketAttachmentFragmentListener(this, periodId));
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketAttachment.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(TicketAttachment.this::loadTicket);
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
            // The queue is copied and emptied before the response is checked, so a failed refresh
            // drops the waiting reruns and the next 401 can start a new request instead of waiting
            // on a finished one.
            ArrayList<Runnable> retries = new ArrayList<>(pendingRetries);
            pendingRetries.clear();
            if (response == null) {
                DialogUtils.showDialog(TicketAttachment.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Tokens are stored before the reruns, because each rerun reads the access
                        // token from prefs when it builds its URL.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        // Reruns run in the order their 401s arrived.
                        for (Runnable r : retries) {
                            r.run();
                        }
                        break;
                    case 400:
                        // A refused refresh clears the stored id and opens login with NEW_TASK and
                        // CLEAR_TASK, which empties the back stack; the queued reruns are dropped.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(TicketAttachment.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketAttachment.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
