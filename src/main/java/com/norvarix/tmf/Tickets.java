/*
 * Shows the signed-in user's tickets as a paged list under a row of status chips that filter it,
 * loading both from a web service. onCreate wires the views and requests the statuses; onResume,
 * pull-to-refresh and a status choice reported through emit each reset the paging state and call
 * fetchTickets, and the ticket adapter's callback into select asks for the next page. Each request
 * runs in its own AsyncTask that keeps the body only on HTTP 200 and acts on the JSON StatusCode
 * on the main thread: 200 fills the rows, 400 shows the server message, and 401 starts a token
 * refresh that saves new tokens and loads again. The fields userId, accessToken, startIndex,
 * statusFilter and hasMore are shared state that must be set before fetchTickets builds its query.
 */
package com.norvarix.tmf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.IndexCallback;
import app.callback.PairEmitter;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.ChipAdapter;
import app.list.TicketAdapter;
import app.network.NetworkUtils;

import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;
import com.norvarix.tmf.activity.TicketSearchActivity;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.common.AppState.*;

/**
 * Implements IndexCallback through select and PairEmitter through emit; both are handed to the
 * adapters as method references, so the ticket list and the chip row report back into this
 * activity.
 */
public class Tickets extends AppCompatActivity implements IndexCallback, PairEmitter {
    /**
     * Activity copies of the stored user id and access token. The reset paths reload them from
     * preferences before calling fetchTickets, which puts them into the query string, and
     * RefreshTokenRetryTask overwrites them with the token it has just saved.
     */
    public String userId, accessToken;
    /**
     * Created in onCreate and again in onResume; the refresh listener, emit, onResume and
     * TicketStatusTask read the id and tokens through it.
     */
    public PrefStore preferences;
    public RecyclerView pendingList;
    /**
     * Built once in onCreate over ticketItems with select as its callback; code that changes
     * ticketItems calls notifyDataSetChanged on it afterwards.
     */
    public TicketAdapter ticketAdapter;
    public LinearLayout loadingLayout;
    public ProgressBar progressBar;
    public TextView emptyMessage;
    /**
     * Rows of the ticket list, one map of strings per ticket, keyed as filled in TicketsTask. The
     * code clears and appends to this one list object and never reassigns it, so the adapter built
     * with it in onCreate is the one that gets notified.
     */
    public ArrayList<HashMap<String, String>> ticketItems = new ArrayList<>();
    public ImageView backButton, searchButton;

    /**
     * Offset sent as startIndex: 0 for the first page, and in select the number of rows already
     * loaded, so with 20 rows on screen the next request asks from 20.
     */
    public int startIndex = 0;
    /**
     * Turned false when a page comes back with no tickets, which stops select from asking for
     * more; every path that restarts from offset 0 sets it back to true.
     */
    public Boolean hasMore = true;
    // The ticket request currently running, if any. A new request replaces it.
    private AsyncTask<String,String,String> ticketsTask;
    public AppCompatButton addButton;
    public SwipeRefreshLayout refreshLayout;

    // Status filter
    public ArrayList<HashMap<String, String>> statusItems = new ArrayList<>();
    /**
     * Replaced by a new ChipAdapter in emit, so the chips are rebuilt with the newly selected
     * status id; TicketStatusTask notifies whichever instance is current when it finishes.
     */
    public ChipAdapter statusAdapter;
    public RecyclerView statusList;
    // Status filter for tickets list
    public String statusFilter = "1", selectedStatusId = "0";

    // Read the whole stream into a single string, without line breaks
    public static String readStream(Tickets tickets, InputStream stream) {
        // Collects the body line by line. readLine drops the line terminators, so lines "{" and
        // "}" come back as "{}"; JSON parsing is unaffected because line breaks between JSON
        // tokens are only whitespace and cannot occur raw inside JSON strings.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            // No charset is passed to InputStreamReader, so the bytes are decoded with the
            // platform default charset.
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException ex) {
            // A read failure is only logged; the text read before it is still returned, so a
            // caller can get a truncated body rather than null.
            ex.printStackTrace();
        } finally {
            // Closing the BufferedReader in finally also closes the wrapped InputStreamReader and
            // the connection's input stream, on success and on failure alike.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Never null: an empty stream gives an empty string, which the tasks then pass to
        // JSONObject and report through the JSONException path.
        return buffer.toString();
    }

    /**
     * Sets up the views, both adapters and the button listeners, and requests the status chips;
     * the first ticket load is left to onResume, which always runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        // Hide the action bar
        getSupportActionBar().hide();

        // Set status bar color
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Progress circle
        progressBar = (ProgressBar) findViewById(R.id.progressBar5);
        // Pending tickets list
        pendingList = (RecyclerView) findViewById(R.id.rv_pending);
        // Empty message
        emptyMessage = (TextView) findViewById(R.id.textView45);
        // Loading layout
        loadingLayout = (LinearLayout) findViewById(R.id.include);
        // Status chip list
        statusList = findViewById(R.id.recyclerView3);
        // Back button
        backButton = (ImageView) findViewById(R.id.imageView10);
        // Search button
        searchButton = (ImageView) findViewById(R.id.floatingActionButton);
        // New button
        addButton = (AppCompatButton) findViewById(R.id.add);

        // Tickets
        ticketItems.clear();
        // Tickets are laid out in a single vertical column.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        pendingList.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change the list view's own size, so it
        // can skip relayout of its parent when rows change.
        pendingList.setHasFixedSize(true);
        pendingList.setItemAnimator(new DefaultItemAnimator());
        // select is given to the adapter as its index callback; select ignores the index and
        // treats each call as a request for the next page.
        ticketAdapter = new TicketAdapter(this, ticketItems, this::select);
        pendingList.setAdapter(ticketAdapter);

        // Preferences
        preferences = new PrefStore(this);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Pull to refresh reloads both the tickets and the status chips from the first page. The
        // spinner is turned off in TicketsTask.onPostExecute, or in fetchTickets when offline.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Resetting the offset, clearing the rows and setting hasMore to true together
                // restart paging from the first page; without the clear, the first page would be
                // appended below the rows already shown.
                startIndex = 0;
                // The views are looked up again before reloading; the content view is set once in
                // onCreate, so these lookups find the same views as before.
                progressBar = (ProgressBar) findViewById(R.id.progressBar5);
                pendingList = (RecyclerView) findViewById(R.id.rv_pending);
                emptyMessage = (TextView) findViewById(R.id.textView45);
                loadingLayout = (LinearLayout) findViewById(R.id.include);

                // Id and token are reloaded here because RefreshTokenTask can store a new token in
                // preferences without touching these fields.
                userId = preferences.getIdPrefs(idKey);
                accessToken = preferences.getAccessTokenPrefs(accessTokenKey);

                // Tickets
                ticketItems.clear();
                // Back to true so that paging works again after an earlier empty page stopped it.
                hasMore = true;
                ticketAdapter.notifyDataSetChanged();

                fetchTickets();
                // Unlike onResume, a pull also refreshes the status chips, with the id and token
                // just read passed as arguments.
                fetchTicketStatuses(userId, accessToken);
            }
        });

        // Items
        userId = preferences.getIdPrefs(idKey);
        accessToken = preferences.getAccessTokenPrefs(accessTokenKey);

        // Started before statusAdapter is created below; this works because the task's
        // onPostExecute, which uses the adapter, runs on the main thread only after onCreate has
        // returned.
        fetchTicketStatuses(userId, accessToken);

        // Status list
        if ( isTablet() == true ) {
            // Seven chip columns when isTablet reports a large screen, four otherwise; both
            // branches build the adapter with the same arguments.
            statusList.setLayoutManager(new GridLayoutManager(this,7));
            // The ChipAdapter gets statusItems, emit as its callback and the current
            // selectedStatusId, which is still "0" at this point.
            statusAdapter = new ChipAdapter(this, statusItems, this::emit, selectedStatusId);
        } else {
            statusList.setLayoutManager(new GridLayoutManager(this,4));
            statusAdapter = new ChipAdapter(this, statusItems, this::emit, selectedStatusId);
        }

        // The same statusItems list is shared with the adapter, so TicketStatusTask can fill it
        // later and only needs to notify.
        statusList.setAdapter(statusAdapter);

        // Go back to main activity
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back starts MainActivity and finishes this screen instead of simply returning to
                // whatever was below it.
                Intent mainIntent = new Intent(Tickets.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        // Add new ticket
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Services opens on top without finishing this screen; coming back runs onResume,
                // which reloads the ticket list from the first page.
                Intent servicesIntent = new Intent(Tickets.this, Services.class);
                startActivity(servicesIntent);
            }
        });

        // Search tickets
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search also opens on top; whatever TicketSearchActivity.searchParameters returns
                // is appended to each tickets request made afterwards, including the reload in
                // onResume on return.
                Intent searchIntent = new Intent(Tickets.this, TicketSearchActivity.class);
                startActivity(searchIntent);
            }
        });
    }

    /**
     * Chooses the chip column count from the shorter side of the screen measured in
     * density-independent pixels.
     */
    public boolean isTablet()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by density give dp: a 1080 by 2340 screen at density 2.75 gives 1080 /
        // 2.75 ≈ 392.7, and a 1600 by 2560 screen at density 2.0 gives 800.
        float screenSizeInches = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
        // With a threshold of 600, the first example above gets 4 chip columns and the second gets
        // 7.
        return screenSizeInches >= 600;
    }

    /**
     * Handles a status choice reported through the callback given to ChipAdapter: stores it,
     * rebuilds the chip row and reloads the tickets from the first page with the new filter.
     */
    @Override
    public void emit(String status, String statusID) {
        // Saved before the adapter is rebuilt so the new ChipAdapter is created with the chosen
        // id.
        selectedStatusId = statusID;

        // A new layout manager and adapter replace the old ones rather than being updated;
        // statusItems itself is kept, so the chips are redrawn from the same data without another
        // request.
        if ( isTablet() == true ) {
            statusList.setLayoutManager(new GridLayoutManager(this,7));
            statusAdapter = new ChipAdapter(this, statusItems, this::emit, selectedStatusId);
        } else {
            statusList.setLayoutManager(new GridLayoutManager(this,4));
            statusAdapter = new ChipAdapter(this, statusItems, this::emit, selectedStatusId);
        }

        statusList.setAdapter(statusAdapter);
        statusAdapter.notifyDataSetChanged();

        // Same reset as pull-to-refresh: offset 0, cleared rows and hasMore true, so the filtered
        // list starts at its first page.
        startIndex = 0;
        progressBar = (ProgressBar) findViewById(R.id.progressBar5);
        pendingList = (RecyclerView) findViewById(R.id.rv_pending);
        emptyMessage = (TextView) findViewById(R.id.textView45);
        loadingLayout = (LinearLayout) findViewById(R.id.include);

        userId = preferences.getIdPrefs(idKey);
        accessToken = preferences.getAccessTokenPrefs(accessTokenKey);

        // Tickets
        ticketItems.clear();
        hasMore = true;
        ticketAdapter.notifyDataSetChanged();

        // The status string, not the id, goes into the query as status=; it must be assigned
        // before fetchTickets builds the URL.
        statusFilter = status;
        // fetchTickets cancels any tickets request still running, so a late page for the previous
        // filter is not appended to the new list.
        fetchTickets();
    }

    // Load the next page of tickets
    @Override
    public void select(int i) {
        // The offset is taken from the loaded rows even when the guard below stops the request;
        // onResume, the refresh listener, emit and RefreshTokenRetryTask each set it back to 0
        // before their own load.
        startIndex = ticketItems.size();
        // A page is requested only with at least 5 rows loaded, more expected and no tickets task
        // running; a call while one is in flight is dropped rather than cancelling it. Example: 12
        // rows, hasMore true and a FINISHED task give a request with startIndex=12, while 3 rows
        // give no request.
        if(ticketItems.size() >= 5 && hasMore
                && (ticketsTask == null || ticketsTask.getStatus() == AsyncTask.Status.FINISHED)){
            fetchTickets();
        }
    }

    /**
     * Runs after onCreate and on each return to this screen, so the ticket list is rebuilt from
     * the first page every time, with the current search parameters and stored token.
     */
    @Override
    public void onResume() {
        super.onResume();

        startIndex = 0;

        progressBar = (ProgressBar) findViewById(R.id.progressBar5);
        pendingList = (RecyclerView) findViewById(R.id.rv_pending);
        emptyMessage = (TextView) findViewById(R.id.textView45);
        loadingLayout = (LinearLayout) findViewById(R.id.include);

        // A new PrefStore is made before the id and token are read, so the values come from what
        // is stored at this moment.
        preferences = new PrefStore(this);

        userId = preferences.getIdPrefs(idKey);
        accessToken = preferences.getAccessTokenPrefs(accessTokenKey);

        // Tickets
        ticketItems.clear();
        hasMore = true;
        ticketAdapter.notifyDataSetChanged();

        // Only the tickets are reloaded here; the status chips are loaded in onCreate, on
        // pull-to-refresh and after a successful RefreshTokenTask.
        fetchTickets();

        // The shared AppState.paymentMethod is reset to an empty string whenever this screen comes
        // to the front.
        AppState.paymentMethod = "";
    }

    /**
     * Starts one TicketStatusTask for the given id and token. They are passed in rather than read
     * from the fields so that RefreshTokenTask can supply the token it has just saved.
     */
    public final void fetchTicketStatuses(String userId, String accessToken) {
        // Offline, it returns before the progress bar is shown, so nothing is left spinning.
        if (!NetworkUtils.isOnline(this, true))
            return;

        // Hidden again at the start of TicketStatusTask.onPostExecute, whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);

        AsyncTask<String,String,String> task = new TicketStatusTask();
        // The id and token are concatenated into the query exactly as stored.
        task.execute("https://service.example:8017/mobile/GetTicketStatuses?loggedInUserID=" + userId + "&accessToken=" + accessToken);
    }

    /**
     * Fetches the status list off the main thread and fills statusItems on it. The body travels in
     * the responseBody field rather than the task's result, which doInBackground always returns as
     * null.
     */
    public class TicketStatusTask extends AsyncTask<String, String, String> {
        /**
         * Set only when the server answered HTTP 200; left null for any other code or on an
         * exception, which onPostExecute reports as the service being unavailable.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            String uri = params[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uri);
                // openConnection sends nothing yet; getResponseCode below sends the default GET
                // request and waits for the status line.
                connection = (HttpURLConnection) url.openConnection();

                int responseStatue = connection.getResponseCode();
                // Bodies of non-200 responses are never read, so only the generic dialog is shown
                // for them.
                if(responseStatue == HttpURLConnection.HTTP_OK){
                    responseBody = readStream(Tickets.this, connection.getInputStream());
                }
            }catch(MalformedURLException ex){
                // Errors are only logged; responseBody stays null and onPostExecute takes the
                // unavailable branch.
                ex.printStackTrace();
            }catch(IOException ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String value){
            super.onPostExecute(value);

            // Hides the bar shown by fetchTicketStatuses or refreshToken before the body is
            // examined, so it goes away on every outcome.
            progressBar.setVisibility(View.GONE);

            // Cleared before the body is checked, so a failed load leaves the chip row empty. The
            // adapter is told about the change right away.
            statusItems.clear();
            statusAdapter.notifyDataSetChanged();

            if(responseBody != null){
                try {
                    // A body that is not a JSON object, including an empty string, throws
                    // JSONException and ends in the generic dialog.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String statusMessage = jsonObject.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is missing or not a number; 0 matches no
                    // case, so no dialog appears and the chip row stays empty.
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200:
                            // The array is read under the key exactly as written; if it is
                            // missing, getJSONArray throws JSONException and the generic dialog is
                            // shown.
                            JSONArray jsonArray = jsonObject.getJSONArray("Stauses");

                            // Each element becomes one chip row of six string fields; getString
                            // throws when any field is missing, which ends the loop and shows the
                            // generic dialog.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonResponse = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();

                                map.put("Order", jsonResponse.getString("Order"));
                                map.put("StatusID", jsonResponse.getString("StatusID"));
                                map.put("StatusName", jsonResponse.getString("StatusName"));
                                map.put("IconURL", jsonResponse.getString("IconURL"));
                                map.put("Count", jsonResponse.getString("Count"));
                                map.put("BadgeColor", jsonResponse.getString("BadgeColor"));

                                // Rows keep the order the server sent; the Order value is stored
                                // but nothing here sorts by it.
                                statusItems.add(map);
                            }

                            // One notification after the whole list is added, rather than one per
                            // chip.
                            statusAdapter.notifyDataSetChanged();
                            break;
                        // Expired token: the stored tokens are handed to refreshToken, whose
                        // RefreshTokenTask saves new ones and requests the statuses again on
                        // success.
                        case 401:
                            // Refresh the expired tokens
                            String accessToken = preferences.getAccessTokenPrefs(accessTokenKey);
                            String refreshToken = preferences.getRefreshTokenPrefs(refreshTokenKey);

                            refreshToken(Tickets.this, accessToken, refreshToken);

                            break;
                        // The server's StatusMessage is shown as sent; any StatusCode other than
                        // 200, 401 and 400 falls through silently.
                        case 400:
                            // Show dialog
                            DialogUtils.showSimpleDialog(Tickets.this, statusMessage);

                            break;
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    // Also reached when a status entry lacks one of its fields; entries added
                    // before the failing one remain in statusItems.
                    DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
                }
            }
            else{
                // The HTTP status was not 200 or the connection failed.
                DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Builds a tickets request from userId, accessToken, startIndex and statusFilter plus the
     * search parameters, so callers set those fields first. At most one tickets request is kept in
     * ticketsTask.
     */
    public final void fetchTickets() {
        if (!NetworkUtils.isOnline(this, true)) {
            // Stops the pull-to-refresh spinner, which would otherwise stay on because no task
            // will run to turn it off.
            refreshLayout.setRefreshing(false);
            return;
        }

        // Hidden again by TicketsTask.onPostExecute, and also by
        // RefreshTokenRetryTask.onPostExecute.
        loadingLayout.setVisibility(View.VISIBLE);

        // Cancelling the previous request makes AsyncTask call onCancelled instead of its
        // onPostExecute, so rows of an old filter or page cannot be appended after the list has
        // been cleared.
        if (ticketsTask != null)
            ticketsTask.cancel(true);
        AsyncTask<String,String,String> task = new TicketsTask();
        // Stored before execute so that select sees a task that is not FINISHED and holds off
        // paging.
        ticketsTask = task;
        // Example: with 20 rows loaded under status "1" the query ends with
        // &startIndex=20&status=1, followed by whatever searchParameters returns at this moment.
        task.execute("https://service.example:8017/mobile/GetUserTickets?" +
                "loggedInUserID=" + userId + "&accessToken=" + accessToken +
                "&startIndex=" + startIndex + "&status=" + statusFilter + TicketSearchActivity.searchParameters());
    }

    /**
     * Same transport as TicketStatusTask; its onPostExecute appends one page of tickets to
     * ticketItems and switches between the list and the empty message.
     */
    public class TicketsTask extends AsyncTask<String, String, String> {
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            String uri = params[0];
            HttpURLConnection connection = null;

            try {
                URL url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();

                // getResponseCode performs the request; a non-200 status leaves responseBody null.
                int responseStatue = connection.getResponseCode();
                if(responseStatue == HttpURLConnection.HTTP_OK){
                    responseBody = readStream(Tickets.this, connection.getInputStream());
                }
            }catch(MalformedURLException ex){
                ex.printStackTrace();
            }catch(IOException ex){
                ex.printStackTrace();
            }
            // Always null; onPostExecute works from the responseBody field instead.
            return null;
        }

        @Override
        public void onPostExecute(String value){
            super.onPostExecute(value);

            // Both loading indicators are cleared first, so they disappear whatever the response
            // turns out to be.
            loadingLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            if( responseBody != null ){
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String statusMessage = jsonObject.optString("StatusMessage");
                    // A missing StatusCode gives 0, which matches no case: no rows are added and
                    // no dialog is shown.
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200:
                            JSONArray jsonArray = jsonObject.getJSONArray("Tickets");

                            // An empty page is the only place hasMore becomes false; a short but
                            // non-empty page still leaves it true, so one more request is needed
                            // to learn that paging is over.
                            if(jsonArray.length() == 0){
                                hasMore = false;
                            }

                            // Rows are appended, not replaced; the paths that start from offset 0
                            // clear ticketItems before fetching, so later pages build on earlier
                            // ones.
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonResponse = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();

                                // Some keys are renamed on the way in, e.g. AddressName is stored
                                // as Address and VisitDateTime as ScheduledDate; code reading
                                // these maps must use the stored keys. A missing field throws
                                // JSONException and skips the rest of the page.
                                map.put("ID", jsonResponse.getString("ID"));
                                map.put("Number", jsonResponse.getString("Number"));
                                map.put("Address", jsonResponse.getString("AddressName"));
                                map.put("AssignedTo", jsonResponse.getString("AssignedToName"));
                                map.put("Status", jsonResponse.getString("Status"));
                                map.put("StatusInt", jsonResponse.getString("StatusInt"));
                                map.put("Service", jsonResponse.getString("Services"));
                                map.put("ScheduledDate", jsonResponse.getString("VisitDateTime"));
                                map.put("ShowTracking", jsonResponse.getString("ShowTracking"));
                                map.put("AddressLatitude", jsonResponse.getString("AddressLatitude"));
                                map.put("AddressLongitude", jsonResponse.getString("AddressLongitude"));
                                map.put("StatusColor", jsonResponse.getString("StatusColor"));
                                map.put("StatusCode", jsonResponse.getString("StatusCode"));
                                map.put("QuoteID", jsonResponse.getString("QuoteID"));
                                map.put("TotalQuoteAmount", jsonResponse.getString("TotalQuoteAmount"));
                                map.put("ShowViewQuote", jsonResponse.getString("ShowViewQuote"));
                                map.put("IconURL", jsonResponse.getString("IconURL"));

                                ticketItems.add(map);
                            }

                            // One notification after the whole page is appended.
                            ticketAdapter.notifyDataSetChanged();

                            // The empty message shows only when no rows exist at all, so an empty
                            // later page keeps the rows already loaded on screen.
                            if(ticketItems.size() == 0){
                                pendingList.setVisibility(View.GONE);
                                emptyMessage.setVisibility(View.VISIBLE);
                            }
                            else{
                                emptyMessage.setVisibility(View.GONE);
                                pendingList.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Expired token: a refresh is tried with the stored tokens, and
                        // RefreshTokenRetryTask reloads the list from the first page if it
                        // succeeds.
                        case 401:
                            Context context = Tickets.this;
                            // Connectivity is checked again; when offline the 401 is dropped
                            // without any message.
                            boolean isOnline = NetworkUtils.isOnline(context, true);

                            // Check network connectivity
                            if (isOnline) {
                                SharedPreferences settings,
                                        iDPrefsx, typePrefs, acPrefs, refPrefs, namPrefs,
                                        mobPrefs, defPrefs, emPrefs, verPrefs, couPrefs,
                                        serPrefs, addPrefs, ctPrefs, stPrefs, usPrefs,
                                        uniPrefs, colPrefs, carPrefs, decPrefs, shPrefs,
                                        upPrefs, imPrefs, timPrefs, shMPrefs, shTPrefs,
                                        shipPrefs, triPrefs, tkPrefs, shSPrefs, ofPrefs,
                                        chPrefs, rePrefs, passPrefs, logPrefs, langPrefs,
                                        cnPrefs, cePrefs, cwPrefs, pePrefs, siPrefs, ma;

                                settings = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                iDPrefsx = context.getSharedPreferences(idKey, Context.MODE_PRIVATE);
                                typePrefs = context.getSharedPreferences(typeKey, Context.MODE_PRIVATE);
                                // The access token is read from the preferences file named by
                                // accessTokenKey under that same key, and the refresh token
                                // likewise with refreshTokenKey; an absent value reads as an empty
                                // string.
                                acPrefs = context.getSharedPreferences(accessTokenKey, Context.MODE_PRIVATE);
                                refPrefs = context.getSharedPreferences(refreshTokenKey, Context.MODE_PRIVATE);
                                namPrefs = context.getSharedPreferences(nameKey, Context.MODE_PRIVATE);
                                mobPrefs = context.getSharedPreferences(mobileKey, Context.MODE_PRIVATE);
                                defPrefs = context.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
                                emPrefs = context.getSharedPreferences(emailKey, Context.MODE_PRIVATE);
                                verPrefs = context.getSharedPreferences(verifiedKey, Context.MODE_PRIVATE);
                                couPrefs = context.getSharedPreferences(countryKey, Context.MODE_PRIVATE);
                                serPrefs = context.getSharedPreferences(servicesKey, Context.MODE_PRIVATE);
                                addPrefs = context.getSharedPreferences(addressesKey, Context.MODE_PRIVATE);
                                ctPrefs = context.getSharedPreferences(cancelTicketKey, Context.MODE_PRIVATE);
                                stPrefs = context.getSharedPreferences(statusTicketKey, Context.MODE_PRIVATE);
                                usPrefs = context.getSharedPreferences(usersKey, Context.MODE_PRIVATE);
                                uniPrefs = context.getSharedPreferences(unitTypeKey, Context.MODE_PRIVATE);
                                colPrefs = context.getSharedPreferences(colorsKey, Context.MODE_PRIVATE);
                                carPrefs = context.getSharedPreferences(carTypesKey, Context.MODE_PRIVATE);
                                decPrefs = context.getSharedPreferences(declineReasonKey, Context.MODE_PRIVATE);
                                shPrefs = context.getSharedPreferences(showJobsKey, Context.MODE_PRIVATE);
                                upPrefs = context.getSharedPreferences(updatePrefKey, Context.MODE_PRIVATE);
                                imPrefs = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                timPrefs = context.getSharedPreferences(ticketIdKey, Context.MODE_PRIVATE);
                                shMPrefs = context.getSharedPreferences(showMessageKey, Context.MODE_PRIVATE);
                                shTPrefs = context.getSharedPreferences(showTrackingKey, Context.MODE_PRIVATE);
                                shipPrefs = context.getSharedPreferences(showTripKey, Context.MODE_PRIVATE);
                                triPrefs = context.getSharedPreferences(tripKey, Context.MODE_PRIVATE);
                                tkPrefs = context.getSharedPreferences(howKey, Context.MODE_PRIVATE);
                                shSPrefs = context.getSharedPreferences(showServicesKey, Context.MODE_PRIVATE);
                                ofPrefs = context.getSharedPreferences(offDaysKey, Context.MODE_PRIVATE);
                                chPrefs = context.getSharedPreferences(changePasswordKey, Context.MODE_PRIVATE);
                                rePrefs = context.getSharedPreferences(rememberKey, Context.MODE_PRIVATE);
                                passPrefs = context.getSharedPreferences(passwordKey, Context.MODE_PRIVATE);
                                logPrefs = context.getSharedPreferences(logNumKey, Context.MODE_PRIVATE);
                                langPrefs = context.getSharedPreferences(appLanguageKey, Context.MODE_PRIVATE);
                                cnPrefs = context.getSharedPreferences(contactTelephoneKey, Context.MODE_PRIVATE);
                                cePrefs = context.getSharedPreferences(contactEmailKey, Context.MODE_PRIVATE);
                                cwPrefs = context.getSharedPreferences(contactWebsiteKey, Context.MODE_PRIVATE);
                                pePrefs = context.getSharedPreferences(paymentsKey, Context.MODE_PRIVATE);
                                siPrefs = context.getSharedPreferences(showInvoicesKey, Context.MODE_PRIVATE);
                                ma = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                String refreshToken = "";
                                String accessToken = "";

                                // Get old access and refresh tokens
                                if (acPrefs != null)
                                    accessToken = acPrefs.getString(accessTokenKey, "");
                                if (refPrefs != null)
                                    refreshToken = refPrefs.getString(refreshTokenKey, "");

                                // RefreshTokenRetryTask is used here instead of refreshToken, so
                                // that success reloads the tickets rather than the statuses.
                                AsyncTask<String,String,String> task = new RefreshTokenRetryTask();
                                task.execute("https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken);
                            }

                            break;
                        // The server's StatusMessage is shown; any other StatusCode falls through
                        // with no rows added and no dialog.
                        case 400:
                            // Show dialog
                            DialogUtils.showSimpleDialog(Tickets.this, statusMessage);

                            break;
                    }

                }catch (JSONException e){
                    e.printStackTrace();

                    // Also reached when a ticket lacks one of the fields read above; rows appended
                    // before it stay in ticketItems.
                    DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
                }
            }
            else{
                // The HTTP status was not 200 or the request failed; the rows already shown are
                // kept.
                DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Static entry point that takes the activity explicitly; tickets.new is needed because
     * RefreshTokenTask is an inner class and must be created with an enclosing Tickets instance.
     */
    public static void refreshToken(Tickets tickets, String accessToken, String refreshToken) {
        // Offline, no refresh is attempted and the 401 that led here gets no further handling.
        boolean isOnline = NetworkUtils.isOnline(tickets, true);
        if(isOnline) {
            // On success the status request started by RefreshTokenTask shows the bar again and
            // TicketStatusTask.onPostExecute hides it.
            tickets.progressBar.setVisibility(View.VISIBLE);
            AsyncTask<String,String,String> task = tickets.new RefreshTokenTask();
            // Both current tokens go in the query string as stored.
            task.execute("https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken);
        }
    }

    /**
     * Exchanges the stored tokens for new ones after a status request got 401; on 200 it saves
     * them and requests the statuses again, and on 400 it signs the user out.
     */
    public class RefreshTokenTask extends AsyncTask<String, String, String> {
        /**
         * Same contract as the other tasks: set only for an HTTP 200 response, otherwise null.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            String uri = params[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();
                int responseStatue = connection.getResponseCode();
                if(responseStatue == HttpURLConnection.HTTP_OK){
                    responseBody = readStream(Tickets.this, connection.getInputStream());
                }
            }catch(MalformedURLException ex){
                ex.printStackTrace();
            }catch(IOException ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String value){
            super.onPostExecute(value);

            if(responseBody != null){
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    jsonObject.optString("StatusMessage");
                    // As in the other tasks, a missing StatusCode gives 0 and no branch runs.
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // Both tokens must be present; a missing one throws JSONException
                            // before anything is saved, so the old tokens stay in place and the
                            // generic dialog appears.
                            String access = jsonObject.getString("AccessToken");
                            String refresh = jsonObject.getString("RefreshToken");

                            // Save updated tokens in shared preferences
                            Context context = Tickets.this;
                            SharedPreferences settings,
                                    iDPrefsx, typePrefs, acPrefs, refPrefs, namPrefs,
                                    mobPrefs, defPrefs, emPrefs, verPrefs, couPrefs,
                                    serPrefs, addPrefs, ctPrefs, stPrefs, usPrefs,
                                    uniPrefs, colPrefs, carPrefs, decPrefs, shPrefs,
                                    upPrefs, imPrefs, timPrefs, shMPrefs, shTPrefs,
                                    shipPrefs, triPrefs, tkPrefs, shSPrefs, ofPrefs,
                                    chPrefs, rePrefs, passPrefs, logPrefs, langPrefs,
                                    cnPrefs, cePrefs, cwPrefs, pePrefs, siPrefs, ma;

                            settings = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            iDPrefsx = context.getSharedPreferences(idKey, Context.MODE_PRIVATE);
                            typePrefs = context.getSharedPreferences(typeKey, Context.MODE_PRIVATE);
                            acPrefs = context.getSharedPreferences(accessTokenKey, Context.MODE_PRIVATE);
                            refPrefs = context.getSharedPreferences(refreshTokenKey, Context.MODE_PRIVATE);
                            namPrefs = context.getSharedPreferences(nameKey, Context.MODE_PRIVATE);
                            mobPrefs = context.getSharedPreferences(mobileKey, Context.MODE_PRIVATE);
                            defPrefs = context.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
                            emPrefs = context.getSharedPreferences(emailKey, Context.MODE_PRIVATE);
                            verPrefs = context.getSharedPreferences(verifiedKey, Context.MODE_PRIVATE);
                            couPrefs = context.getSharedPreferences(countryKey, Context.MODE_PRIVATE);
                            serPrefs = context.getSharedPreferences(servicesKey, Context.MODE_PRIVATE);
                            addPrefs = context.getSharedPreferences(addressesKey, Context.MODE_PRIVATE);
                            ctPrefs = context.getSharedPreferences(cancelTicketKey, Context.MODE_PRIVATE);
                            stPrefs = context.getSharedPreferences(statusTicketKey, Context.MODE_PRIVATE);
                            usPrefs = context.getSharedPreferences(usersKey, Context.MODE_PRIVATE);
                            uniPrefs = context.getSharedPreferences(unitTypeKey, Context.MODE_PRIVATE);
                            colPrefs = context.getSharedPreferences(colorsKey, Context.MODE_PRIVATE);
                            carPrefs = context.getSharedPreferences(carTypesKey, Context.MODE_PRIVATE);
                            decPrefs = context.getSharedPreferences(declineReasonKey, Context.MODE_PRIVATE);
                            shPrefs = context.getSharedPreferences(showJobsKey, Context.MODE_PRIVATE);
                            upPrefs = context.getSharedPreferences(updatePrefKey, Context.MODE_PRIVATE);
                            imPrefs = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            timPrefs = context.getSharedPreferences(ticketIdKey, Context.MODE_PRIVATE);
                            shMPrefs = context.getSharedPreferences(showMessageKey, Context.MODE_PRIVATE);
                            shTPrefs = context.getSharedPreferences(showTrackingKey, Context.MODE_PRIVATE);
                            shipPrefs = context.getSharedPreferences(showTripKey, Context.MODE_PRIVATE);
                            triPrefs = context.getSharedPreferences(tripKey, Context.MODE_PRIVATE);
                            tkPrefs = context.getSharedPreferences(howKey, Context.MODE_PRIVATE);
                            shSPrefs = context.getSharedPreferences(showServicesKey, Context.MODE_PRIVATE);
                            ofPrefs = context.getSharedPreferences(offDaysKey, Context.MODE_PRIVATE);
                            chPrefs = context.getSharedPreferences(changePasswordKey, Context.MODE_PRIVATE);
                            rePrefs = context.getSharedPreferences(rememberKey, Context.MODE_PRIVATE);
                            passPrefs = context.getSharedPreferences(passwordKey, Context.MODE_PRIVATE);
                            logPrefs = context.getSharedPreferences(logNumKey, Context.MODE_PRIVATE);
                            langPrefs = context.getSharedPreferences(appLanguageKey, Context.MODE_PRIVATE);
                            cnPrefs = context.getSharedPreferences(contactTelephoneKey, Context.MODE_PRIVATE);
                            cePrefs = context.getSharedPreferences(contactEmailKey, Context.MODE_PRIVATE);
                            cwPrefs = context.getSharedPreferences(contactWebsiteKey, Context.MODE_PRIVATE);
                            pePrefs = context.getSharedPreferences(paymentsKey, Context.MODE_PRIVATE);
                            siPrefs = context.getSharedPreferences(showInvoicesKey, Context.MODE_PRIVATE);
                            ma = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // These locals shadow the activity fields userId and accessToken, so
                            // the fields are left unchanged here; only the status request below
                            // uses the values read back.
                            String userId = "", accessToken = "";

                            SharedPreferences.Editor acPrefsEditor = acPrefs.edit();
                            SharedPreferences.Editor refPrefsEditor = refPrefs.edit();

                            acPrefsEditor.putString(accessTokenKey, access);
                            // commit applies the change before it returns, so the reads below
                            // already see the new token.
                            acPrefsEditor.commit();

                            refPrefsEditor.putString(refreshTokenKey, refresh);
                            refPrefsEditor.commit();

                            // Get saved preferences
                            if (iDPrefsx != null)
                                userId = iDPrefsx.getString(idKey, "");
                            // Read back from the preferences just written, so accessToken here
                            // equals the AccessToken value from the response.
                            if (acPrefs != null)
                                accessToken = acPrefs.getString(accessTokenKey, "");

                            // Only the statuses are requested again on this path; the ticket list
                            // is not reloaded.
                            fetchTicketStatuses(userId, accessToken);

                            break;
                        // A refused refresh is treated as an ended session: the stored id is
                        // blanked and the login screen opens.
                        case 400:
                            // Log out and go to the login screen
                            try {
                                Context contxt = Tickets.this;
                                SharedPreferences set1, iDf, type, accT, refT, nF,
                                        moPr, defF, emPr, veP, cuR, seR, aDR, caR, sRTP, usR, unR, cLN,
                                        cAR, dRS, shRJ, upGR, prOg, tiID, shMG, shTR, shDL, triIP, tRIG,
                                        shSR, ofTR, chPS, reME, pwD, logG, apLG, coNC, coNE, webC,
                                        paG, shIN, mAX;

                                set1 = contxt.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                iDf = contxt.getSharedPreferences(idKey, Context.MODE_PRIVATE);
                                type = contxt.getSharedPreferences(typeKey, Context.MODE_PRIVATE);
                                accT = contxt.getSharedPreferences(accessTokenKey, Context.MODE_PRIVATE);
                                refT = contxt.getSharedPreferences(refreshTokenKey, Context.MODE_PRIVATE);
                                nF = contxt.getSharedPreferences(nameKey, Context.MODE_PRIVATE);
                                moPr = contxt.getSharedPreferences(mobileKey, Context.MODE_PRIVATE);
                                defF = contxt.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
                                emPr = contxt.getSharedPreferences(emailKey, Context.MODE_PRIVATE);
                                veP = contxt.getSharedPreferences(verifiedKey, Context.MODE_PRIVATE);
                                cuR = contxt.getSharedPreferences(countryKey, Context.MODE_PRIVATE);
                                seR = contxt.getSharedPreferences(servicesKey, Context.MODE_PRIVATE);
                                aDR = contxt.getSharedPreferences(addressesKey, Context.MODE_PRIVATE);
                                caR = contxt.getSharedPreferences(cancelTicketKey, Context.MODE_PRIVATE);
                                sRTP = contxt.getSharedPreferences(statusTicketKey, Context.MODE_PRIVATE);
                                usR = contxt.getSharedPreferences(usersKey, Context.MODE_PRIVATE);
                                unR = contxt.getSharedPreferences(unitTypeKey, Context.MODE_PRIVATE);
                                cLN = contxt.getSharedPreferences(colorsKey, Context.MODE_PRIVATE);
                                cAR = contxt.getSharedPreferences(carTypesKey, Context.MODE_PRIVATE);
                                dRS = contxt.getSharedPreferences(declineReasonKey, Context.MODE_PRIVATE);
                                shRJ = contxt.getSharedPreferences(showJobsKey, Context.MODE_PRIVATE);
                                upGR = contxt.getSharedPreferences(updatePrefKey, Context.MODE_PRIVATE);
                                prOg = contxt.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                tiID = contxt.getSharedPreferences(ticketIdKey, Context.MODE_PRIVATE);
                                shMG = contxt.getSharedPreferences(showMessageKey, Context.MODE_PRIVATE);
                                shTR = contxt.getSharedPreferences(showTrackingKey, Context.MODE_PRIVATE);
                                shDL = contxt.getSharedPreferences(showTripKey, Context.MODE_PRIVATE);
                                triIP = contxt.getSharedPreferences(tripKey, Context.MODE_PRIVATE);
                                tRIG = contxt.getSharedPreferences(howKey, Context.MODE_PRIVATE);
                                shSR = contxt.getSharedPreferences(showServicesKey, Context.MODE_PRIVATE);
                                ofTR = contxt.getSharedPreferences(offDaysKey, Context.MODE_PRIVATE);
                                chPS = contxt.getSharedPreferences(changePasswordKey, Context.MODE_PRIVATE);
                                reME = contxt.getSharedPreferences(rememberKey, Context.MODE_PRIVATE);
                                pwD = contxt.getSharedPreferences(passwordKey, Context.MODE_PRIVATE);
                                logG = contxt.getSharedPreferences(logNumKey, Context.MODE_PRIVATE);
                                apLG = contxt.getSharedPreferences(appLanguageKey, Context.MODE_PRIVATE);
                                coNC = contxt.getSharedPreferences(contactTelephoneKey, Context.MODE_PRIVATE);
                                coNE = contxt.getSharedPreferences(contactEmailKey, Context.MODE_PRIVATE);
                                webC = contxt.getSharedPreferences(contactWebsiteKey, Context.MODE_PRIVATE);
                                paG = contxt.getSharedPreferences(paymentsKey, Context.MODE_PRIVATE);
                                shIN = contxt.getSharedPreferences(showInvoicesKey, Context.MODE_PRIVATE);
                                mAX = contxt.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = iDf.edit();
                                // Only the stored user id is blanked; the token entries are left
                                // as they are.
                                editor.putString(idKey, "");
                                editor.commit();

                                Intent mainIntent = new Intent(Tickets.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK starts LoginActivity as the
                                // root of a fresh task, removing this activity and everything else
                                // in its task from the back stack.
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // If anything here throws, the exception is discarded without
                                // logging or a dialog and the user stays on this screen.
                                startActivity(mainIntent);
                            } catch ( Exception e ) {}

                            break;
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
                }
            }
            else{
                // When the refresh request itself fails, only the generic dialog is shown; the
                // chip row stays as TicketStatusTask left it, cleared.
                DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Same exchange as RefreshTokenTask, but started after a tickets request got 401; on success
     * it updates the activity fields and reloads the ticket list from the first page.
     */
    public class RefreshTokenRetryTask extends AsyncTask<String, String, String> {
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            String uri = params[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();
                int responseStatue = connection.getResponseCode();
                if(responseStatue == HttpURLConnection.HTTP_OK){
                    responseBody = readStream(Tickets.this, connection.getInputStream());
                }
            }catch(MalformedURLException ex){
                ex.printStackTrace();
            }catch(IOException ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String value){
            super.onPostExecute(value);

            // Hides the tickets loading view before the outcome is known; on success fetchTickets
            // shows it again.
            loadingLayout.setVisibility(View.GONE);

            if(responseBody != null){
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // A missing token throws before anything is saved, leaving the old
                            // tokens and the current rows in place and showing the generic dialog.
                            String access = jsonObject.getString("AccessToken");
                            String refresh = jsonObject.getString("RefreshToken");

                            // Save updated tokens in shared preferences
                            Context context = Tickets.this;
                            SharedPreferences settings,
                                    iDPrefsx, typePrefs, acPrefs, refPrefs, namPrefs,
                                    mobPrefs, defPrefs, emPrefs, verPrefs, couPrefs,
                                    serPrefs, addPrefs, ctPrefs, stPrefs, usPrefs,
                                    uniPrefs, colPrefs, carPrefs, decPrefs, shPrefs,
                                    upPrefs, imPrefs, timPrefs, shMPrefs, shTPrefs,
                                    shipPrefs, triPrefs, tkPrefs, shSPrefs, ofPrefs,
                                    chPrefs, rePrefs, passPrefs, logPrefs, langPrefs,
                                    cnPrefs, cePrefs, cwPrefs, pePrefs, siPrefs, ma;

                            settings = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            iDPrefsx = context.getSharedPreferences(idKey, Context.MODE_PRIVATE);
                            typePrefs = context.getSharedPreferences(typeKey, Context.MODE_PRIVATE);
                            acPrefs = context.getSharedPreferences(accessTokenKey, Context.MODE_PRIVATE);
                            refPrefs = context.getSharedPreferences(refreshTokenKey, Context.MODE_PRIVATE);
                            namPrefs = context.getSharedPreferences(nameKey, Context.MODE_PRIVATE);
                            mobPrefs = context.getSharedPreferences(mobileKey, Context.MODE_PRIVATE);
                            defPrefs = context.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
                            emPrefs = context.getSharedPreferences(emailKey, Context.MODE_PRIVATE);
                            verPrefs = context.getSharedPreferences(verifiedKey, Context.MODE_PRIVATE);
                            couPrefs = context.getSharedPreferences(countryKey, Context.MODE_PRIVATE);
                            serPrefs = context.getSharedPreferences(servicesKey, Context.MODE_PRIVATE);
                            addPrefs = context.getSharedPreferences(addressesKey, Context.MODE_PRIVATE);
                            ctPrefs = context.getSharedPreferences(cancelTicketKey, Context.MODE_PRIVATE);
                            stPrefs = context.getSharedPreferences(statusTicketKey, Context.MODE_PRIVATE);
                            usPrefs = context.getSharedPreferences(usersKey, Context.MODE_PRIVATE);
                            uniPrefs = context.getSharedPreferences(unitTypeKey, Context.MODE_PRIVATE);
                            colPrefs = context.getSharedPreferences(colorsKey, Context.MODE_PRIVATE);
                            carPrefs = context.getSharedPreferences(carTypesKey, Context.MODE_PRIVATE);
                            decPrefs = context.getSharedPreferences(declineReasonKey, Context.MODE_PRIVATE);
                            shPrefs = context.getSharedPreferences(showJobsKey, Context.MODE_PRIVATE);
                            upPrefs = context.getSharedPreferences(updatePrefKey, Context.MODE_PRIVATE);
                            imPrefs = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            timPrefs = context.getSharedPreferences(ticketIdKey, Context.MODE_PRIVATE);
                            shMPrefs = context.getSharedPreferences(showMessageKey, Context.MODE_PRIVATE);
                            shTPrefs = context.getSharedPreferences(showTrackingKey, Context.MODE_PRIVATE);
                            shipPrefs = context.getSharedPreferences(showTripKey, Context.MODE_PRIVATE);
                            triPrefs = context.getSharedPreferences(tripKey, Context.MODE_PRIVATE);
                            tkPrefs = context.getSharedPreferences(howKey, Context.MODE_PRIVATE);
                            shSPrefs = context.getSharedPreferences(showServicesKey, Context.MODE_PRIVATE);
                            ofPrefs = context.getSharedPreferences(offDaysKey, Context.MODE_PRIVATE);
                            chPrefs = context.getSharedPreferences(changePasswordKey, Context.MODE_PRIVATE);
                            rePrefs = context.getSharedPreferences(rememberKey, Context.MODE_PRIVATE);
                            passPrefs = context.getSharedPreferences(passwordKey, Context.MODE_PRIVATE);
                            logPrefs = context.getSharedPreferences(logNumKey, Context.MODE_PRIVATE);
                            langPrefs = context.getSharedPreferences(appLanguageKey, Context.MODE_PRIVATE);
                            cnPrefs = context.getSharedPreferences(contactTelephoneKey, Context.MODE_PRIVATE);
                            cePrefs = context.getSharedPreferences(contactEmailKey, Context.MODE_PRIVATE);
                            cwPrefs = context.getSharedPreferences(contactWebsiteKey, Context.MODE_PRIVATE);
                            pePrefs = context.getSharedPreferences(paymentsKey, Context.MODE_PRIVATE);
                            siPrefs = context.getSharedPreferences(showInvoicesKey, Context.MODE_PRIVATE);
                            ma = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Unlike RefreshTokenTask, no locals are declared here: these
                            // assignments set the activity's own fields.
                            userId = "";
                            accessToken = "";

                            SharedPreferences.Editor acPrefsEditor = acPrefs.edit();
                            SharedPreferences.Editor refPrefsEditor = refPrefs.edit();

                            acPrefsEditor.putString(accessTokenKey, access);
                            acPrefsEditor.commit();

                            refPrefsEditor.putString(refreshTokenKey, refresh);
                            refPrefsEditor.commit();

                            // Get saved preferences
                            if (iDPrefsx != null)
                                userId = iDPrefsx.getString(idKey, "");
                            if (acPrefs != null)
                                accessToken = acPrefs.getString(accessTokenKey, "");

                            // Reset items
                            startIndex = 0;

                            progressBar = (ProgressBar) findViewById(R.id.progressBar5);
                            pendingList = (RecyclerView) findViewById(R.id.rv_pending);
                            emptyMessage = (TextView) findViewById(R.id.textView45);
                            loadingLayout = (LinearLayout) findViewById(R.id.include);

                            // Clearing before the reload keeps the first page from being appended
                            // to the rows already shown, and hasMore goes back to true so paging
                            // can resume.
                            ticketItems.clear();
                            hasMore = true;
                            ticketAdapter.notifyDataSetChanged();

                            // fetchTickets reads the userId and accessToken fields, set above to
                            // the token just saved.
                            fetchTickets();
                            break;
                        // A refused refresh signs the user out the same way as in
                        // RefreshTokenTask, blanking only the id and clearing the task.
                        case 400:
                            // Log out and go to the login screen
                            try {
                                Context contxt = Tickets.this;
                                SharedPreferences set1, iDf, type, accT, refT, nF,
                                        moPr, defF, emPr, veP, cuR, seR, aDR, caR, sRTP, usR, unR, cLN,
                                        cAR, dRS, shRJ, upGR, prOg, tiID, shMG, shTR, shDL, triIP, tRIG,
                                        shSR, ofTR, chPS, reME, pwD, logG, apLG, coNC, coNE, webC,
                                        paG, shIN, mAX;

                                set1 = contxt.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                iDf = contxt.getSharedPreferences(idKey, Context.MODE_PRIVATE);
                                type = contxt.getSharedPreferences(typeKey, Context.MODE_PRIVATE);
                                accT = contxt.getSharedPreferences(accessTokenKey, Context.MODE_PRIVATE);
                                refT = contxt.getSharedPreferences(refreshTokenKey, Context.MODE_PRIVATE);
                                nF = contxt.getSharedPreferences(nameKey, Context.MODE_PRIVATE);
                                moPr = contxt.getSharedPreferences(mobileKey, Context.MODE_PRIVATE);
                                defF = contxt.getSharedPreferences(defaultKey, Context.MODE_PRIVATE);
                                emPr = contxt.getSharedPreferences(emailKey, Context.MODE_PRIVATE);
                                veP = contxt.getSharedPreferences(verifiedKey, Context.MODE_PRIVATE);
                                cuR = contxt.getSharedPreferences(countryKey, Context.MODE_PRIVATE);
                                seR = contxt.getSharedPreferences(servicesKey, Context.MODE_PRIVATE);
                                aDR = contxt.getSharedPreferences(addressesKey, Context.MODE_PRIVATE);
                                caR = contxt.getSharedPreferences(cancelTicketKey, Context.MODE_PRIVATE);
                                sRTP = contxt.getSharedPreferences(statusTicketKey, Context.MODE_PRIVATE);
                                usR = contxt.getSharedPreferences(usersKey, Context.MODE_PRIVATE);
                                unR = contxt.getSharedPreferences(unitTypeKey, Context.MODE_PRIVATE);
                                cLN = contxt.getSharedPreferences(colorsKey, Context.MODE_PRIVATE);
                                cAR = contxt.getSharedPreferences(carTypesKey, Context.MODE_PRIVATE);
                                dRS = contxt.getSharedPreferences(declineReasonKey, Context.MODE_PRIVATE);
                                shRJ = contxt.getSharedPreferences(showJobsKey, Context.MODE_PRIVATE);
                                upGR = contxt.getSharedPreferences(updatePrefKey, Context.MODE_PRIVATE);
                                prOg = contxt.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                tiID = contxt.getSharedPreferences(ticketIdKey, Context.MODE_PRIVATE);
                                shMG = contxt.getSharedPreferences(showMessageKey, Context.MODE_PRIVATE);
                                shTR = contxt.getSharedPreferences(showTrackingKey, Context.MODE_PRIVATE);
                                shDL = contxt.getSharedPreferences(showTripKey, Context.MODE_PRIVATE);
                                triIP = contxt.getSharedPreferences(tripKey, Context.MODE_PRIVATE);
                                tRIG = contxt.getSharedPreferences(howKey, Context.MODE_PRIVATE);
                                shSR = contxt.getSharedPreferences(showServicesKey, Context.MODE_PRIVATE);
                                ofTR = contxt.getSharedPreferences(offDaysKey, Context.MODE_PRIVATE);
                                chPS = contxt.getSharedPreferences(changePasswordKey, Context.MODE_PRIVATE);
                                reME = contxt.getSharedPreferences(rememberKey, Context.MODE_PRIVATE);
                                pwD = contxt.getSharedPreferences(passwordKey, Context.MODE_PRIVATE);
                                logG = contxt.getSharedPreferences(logNumKey, Context.MODE_PRIVATE);
                                apLG = contxt.getSharedPreferences(appLanguageKey, Context.MODE_PRIVATE);
                                coNC = contxt.getSharedPreferences(contactTelephoneKey, Context.MODE_PRIVATE);
                                coNE = contxt.getSharedPreferences(contactEmailKey, Context.MODE_PRIVATE);
                                webC = contxt.getSharedPreferences(contactWebsiteKey, Context.MODE_PRIVATE);
                                paG = contxt.getSharedPreferences(paymentsKey, Context.MODE_PRIVATE);
                                shIN = contxt.getSharedPreferences(showInvoicesKey, Context.MODE_PRIVATE);
                                mAX = contxt.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = iDf.edit();
                                editor.putString(idKey, "");
                                editor.commit();

                                Intent mainIntent = new Intent(Tickets.this, LoginActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            } catch ( Exception e ) {}

                            break;
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
                }
            }
            else{
                // The refresh request failed outright; the list keeps whatever rows it had and no
                // retry is made.
                DialogUtils.showDialog(Tickets.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

}
