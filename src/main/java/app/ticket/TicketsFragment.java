/*
 * Shows the signed-in user's tickets as a paged list, with a grid of status chips above it that
 * picks which status is listed. Two AsyncTask subclasses fetch JSON over HTTP: TicketTask appends
 * one page of ticket rows to the shared tickets list, and StatusTask rebuilds the statuses list.
 * The adapters read these lists, so each task only needs to call notifyDataSetChanged. onResume,
 * pull-to-refresh, the "ticket" broadcast and a chip tap each reset startIndex, clear tickets and
 * set hasMore back to true before calling loadTickets. select, the IndexCallback given to
 * TicketAdapter, appends the next page instead. All of these paths rely on the views, adapters and
 * preferences that onCreateView binds first.
 */
package app.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketSearchActivity;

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

import app.callback.IndexCallback;
import app.callback.PairEmitter;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.ChipAdapter;
import app.list.TicketAdapter;
import app.network.NetworkUtils;

public class TicketsFragment extends Fragment implements IndexCallback, PairEmitter {
    /**
     * Registered in onResume and unregistered in onPause for broadcasts with action "ticket". On
     * receipt it rebinds the views, reloads the list from the first page and refetches the status
     * chips, the same work as a pull-to-refresh.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startIndex = 0;
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
            ticketList = (RecyclerView) rootView.findViewById(R.id.rv_pending);
            emptyText = (TextView) rootView.findViewById(R.id.textView45);
            loadingLayout = (LinearLayout) rootView.findViewById(R.id.include);
            preferences = new PrefStore(getActivity());
            userId = preferences.getIdPrefs(AppState.idKey);
            accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
            // Clearing and notifying before loadTickets keeps stale rows off the screen while the
            // first page loads. hasMore is reset because an earlier empty page may have set it to
            // false, which would block paging.
            tickets.clear();
            hasMore = true;
            ticketAdapter.notifyDataSetChanged();

            loadTickets();

            loadStatuses(userId,accessToken);
        }
    };
    public RecyclerView ticketList;
    /**
     * The same list object is held by TicketAdapter, so it is cleared and appended in place and
     * never reassigned. Its size also becomes the next startIndex in select.
     */
    public ArrayList<HashMap<String, String>> tickets = new ArrayList<>();
    public TicketAdapter ticketAdapter;
    /**
     * Offset sent as the startIndex query parameter: 0 asks for the first page, and select sets it
     * to the current row count.
     */
    public int startIndex = 0;
    public String userId, accessToken;
    public PrefStore preferences;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    // The ticket request currently running, if any. A new request replaces it.
    private TicketTask ticketTask;
    public TextView emptyText;
    /**
     * TicketTask sets this to false when a page comes back empty, and select then requests no more
     * pages until a reset sets it to true again.
     */
    public Boolean hasMore = true;
    public LinearLayout loadingLayout;
    public View rootView;
    /**
     * Rows filled by StatusTask and read by ChipAdapter, one map per chip.
     */
    public ArrayList<HashMap<String, String>> statuses = new ArrayList<>();
    public ChipAdapter statusAdapter;
    public RecyclerView statusList;
    /**
     * Sent as the status query parameter of every ticket request; emit replaces it with the id of
     * the tapped chip.
     */
    public String statusFilter = "1";
    /**
     * Chip position handed to each new ChipAdapter; emit replaces it with the tapped position.
     */
    public String selectedStatus = "0";
    public FloatingActionButton searchButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are bound once here, and the later reset paths look several of them up again from
        // rootView before reloading.
        rootView = inflater.inflate(R.layout.pending_fragment, container, false);
        FloatingActionButton chatButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
        ticketList = (RecyclerView) rootView.findViewById(R.id.rv_pending);
        emptyText = (TextView) rootView.findViewById(R.id.textView45);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.include);
        statusList = (RecyclerView) rootView.findViewById(R.id.recyclerView3);
        searchButton = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButton2);
        tickets.clear();


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ticketList.setLayoutManager(layoutManager);
        ticketList.setHasFixedSize(true);
        ticketList.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the tickets list itself plus this fragment as its IndexCallback,
        // through which select is called.
        ticketAdapter = new TicketAdapter(getActivity(), tickets,this);
        ticketList.setAdapter(ticketAdapter);

        // Must exist before the refresh listener and the reads just below use it for the user ID
        // and access token.
        preferences = new PrefStore(getActivity());

      swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                startIndex = 0;
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
                ticketList = (RecyclerView) rootView.findViewById(R.id.rv_pending);
                emptyText = (TextView) rootView.findViewById(R.id.textView45);
                loadingLayout = (LinearLayout) rootView.findViewById(R.id.include);

                userId = preferences.getIdPrefs(AppState.idKey);
                accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                tickets.clear();
                hasMore = true;
                ticketAdapter.notifyDataSetChanged();

                loadTickets();

                loadStatuses(userId,accessToken);
            }
        });

        userId = preferences.getIdPrefs(AppState.idKey);
        accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);

        // StatusTask's onPostExecute uses statusAdapter, which is only created below. This still
        // works because AsyncTask delivers onPostExecute on the main thread, which cannot happen
        // until onCreateView has returned.
        loadStatuses(userId,accessToken);

        // Tablets get seven chips per row and phones four; both branches build the adapter the
        // same way.
        if (isTablet()) {
            statusList.setLayoutManager(new GridLayoutManager(getActivity(), 7));
            statusAdapter = new ChipAdapter(getActivity(), statuses,this::emit ,selectedStatus );
        }else {
            statusList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            statusAdapter = new ChipAdapter(getActivity(), statuses, this::emit,selectedStatus);
        }
        statusList.setAdapter(statusAdapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the search screen. Its filters reach the list only through
                // TicketSearchActivity.searchParameters(), which loadTickets appends to the next
                // request, such as the one onResume sends on return.
                Intent search = new Intent(getActivity(),TicketSearchActivity.class);
                startActivity(search);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        return rootView;
    }

    // A smallest screen side of 600dp or more counts as a tablet.
    public boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels are converted to dp by dividing by density. For example, a 1200x1920 screen at
        // density 2.0 gives 600 and counts as a tablet, while 1080x1920 at 3.0 gives 360 and
        // counts as a phone.
        return Math.min(dm.widthPixels, dm.heightPixels) / dm.density >= 600;
    }

    @Override
    public void emit(String id, String position) {
        selectedStatus = position;
        if (isTablet()) {
            statusList.setLayoutManager(new GridLayoutManager(getActivity(), 7));
            statusAdapter = new ChipAdapter(getActivity(), statuses, this::emit,selectedStatus);
        }else{
            statusList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            statusAdapter = new ChipAdapter(getActivity(), statuses, this::emit,selectedStatus);
        }
        statusList.setAdapter(statusAdapter);
        statusAdapter.notifyDataSetChanged();

        startIndex = 0;
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
        ticketList = (RecyclerView) rootView.findViewById(R.id.rv_pending);
        emptyText = (TextView) rootView.findViewById(R.id.textView45);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.include);

        userId = preferences.getIdPrefs(AppState.idKey);
        accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        tickets.clear();
        hasMore = true;
        ticketAdapter.notifyDataSetChanged();

        // Must be set before loadTickets, which reads statusFilter when it builds the URL. The
        // chips themselves are not refetched on a tap.
        statusFilter = id;

        loadTickets();
   }

    // Loads the next page from the current end of the list.
    @Override
    public void select(int index) {
        // The next page starts after the rows already held: with 10 rows loaded, the request asks
        // for startIndex 10.
        startIndex = tickets.size();

        // With fewer than five rows no further page is requested. The task-status check stops a
        // second request from starting while one runs, because loadTickets would cancel the
        // running one.
        if (tickets.size() >= 5 && hasMore
                && (ticketTask == null || ticketTask.getStatus() == AsyncTask.Status.FINISHED)) {
            loadTickets();
        }

    }

    public final void loadStatuses(String userId,String accessToken) {
        // With no network it returns before the progress bar is shown, so nothing is left
        // spinning.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        // Hidden again by StatusTask.onPostExecute.
        progressBar.setVisibility(View.VISIBLE);

        StatusTask statusTask = new StatusTask();
        statusTask.execute(new String[]{"https://api.tickets.example:8017/mobile/GetTicketStatuses?loggedInUserID=" + userId + "&accessToken=" + accessToken});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is registered only while the page
        // is resumed.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including the first one after onCreateView, reloads the list from the first
        // page, which is why onCreateView never calls loadTickets itself. The status chips are not
        // refetched here.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("ticket"));

        startIndex = 0;
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
        ticketList = (RecyclerView) rootView.findViewById(R.id.rv_pending);
        emptyText = (TextView) rootView.findViewById(R.id.textView45);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.include);
        preferences = new PrefStore(getActivity());
        userId = preferences.getIdPrefs(AppState.idKey);
        accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        tickets.clear();
        hasMore = true;
        ticketAdapter.notifyDataSetChanged();

        loadTickets();

        // Resets the shared payment method to empty each time this page becomes visible.
        AppState.paymentMethod = "";
    }

    /**
     * Reads the current fields userId, accessToken, startIndex and statusFilter, so callers must
     * set these first, and the applied search. The loading layout is hidden again only by TicketTask.
     */
    public final void loadTickets() {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            // TicketTask normally stops the pull-to-refresh spinner, but it is not started on this
            // path, so the spinner is stopped here.
            swipeRefresh.setRefreshing(false);
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // Cancelling the previous task means AsyncTask calls onCancelled instead of its
        // onPostExecute, so a page from before a reset is never appended after it.
        if (ticketTask != null)
            ticketTask.cancel(true);
        ticketTask = new TicketTask();
        // The URL carries startIndex and statusFilter, and the search string is appended at the
        // end as returned.
        ticketTask.execute(new String[]{"https://api.tickets.example:8017/mobile/GetUserTickets?loggedInUserID=" + userId + "&accessToken=" + accessToken + "&startIndex=" + startIndex + "&status=" + statusFilter + TicketSearchActivity.searchParameters()});
    }

    /**
     * The response field is written on the worker thread and read in onPostExecute on the main
     * thread. It stays null when the HTTP status is not 200 or the request throws.
     */
    public class TicketTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object[] urls) {
            try {
                URL url = new URL(((String[]) urls)[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 body is read; any other code leaves response null, which
                // onPostExecute reports as service not available.
                if (urlConnection.getResponseCode() == 200) {
                    response = readStream(urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always null, and the body reaches onPostExecute through the response
            // field instead.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Hidden before the detached check so the loading views stop whether or not the reply
            // is used.
            loadingLayout.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // A reply that arrives after the page was detached is ignored.
            if (getActivity() == null) {
                return;
            }
            if (response != null) {

                try {
                    JSONObject jsonobject = new JSONObject(response);
                    String statusMessage = jsonobject.optString("StatusMessage");
                    // optInt returns 0 when StatusCode is absent, which falls to the default
                    // branch and changes nothing.
                    int statusCode = jsonobject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200:
                            JSONArray ticketsArray = jsonobject.getJSONArray("Tickets");
                            // Only an empty page ends paging; a page with any rows leaves hasMore
                            // as it was.
                            if (ticketsArray.length() == 0) {
                                hasMore = false;
                            }
                            for (int i = 0; i < ticketsArray.length(); i++) {

                                // getString throws JSONException when a key is missing, so one
                                // incomplete ticket ends the loop. Rows added before it stay in
                                // tickets, notifyDataSetChanged is skipped, and the error dialog
                                // shows.
                                JSONObject ticket = ticketsArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();
                                // adding each child node to HashMap key => value
                                map.put("ID", ticket.getString("ID"));
                                map.put("Number", ticket.getString("Number"));
                                map.put("Address", ticket.getString("AddressName"));
                                map.put("AssignedTo", ticket.getString("AssignedToName"));
                                map.put("Status", ticket.getString("Status"));
                                map.put("StatusInt", ticket.getString("StatusInt"));
                                map.put("Service", ticket.getString("Services"));
                                map.put("ScheduledDate", ticket.getString("VisitDateTime"));
                                map.put("ShowTracking", ticket.getString("ShowTracking"));
                                map.put("AddressLatitude", ticket.getString("AddressLatitude"));
                                map.put("AddressLongitude", ticket.getString("AddressLongitude"));
                                map.put("StatusColor", ticket.getString("StatusColor"));
                                map.put("StatusCode", ticket.getString("StatusCode"));
                                map.put("QuoteID", ticket.getString("QuoteID"));
                                map.put("TotalQuoteAmount", ticket.getString("TotalQuoteAmount"));
                                map.put("ShowViewQuote", ticket.getString("ShowViewQuote"));
                                map.put("IconURL", ticket.getString("IconURL"));

                                tickets.add(map);
                            }
                            ticketAdapter.notifyDataSetChanged();
                            // The empty message appears only when the list is still empty after
                            // appending, which in practice means the first page returned no
                            // tickets.
                            if (tickets.size() == 0) {
                                ticketList.setVisibility(View.GONE);
                                emptyText.setVisibility(View.VISIBLE);
                            } else {
                                emptyText.setVisibility(View.GONE);
                                ticketList.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 400:
                            // For 400, the server's own StatusMessage is shown to the user.
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }


    /**
     * Uses the same fetch pattern as TicketTask, but replaces the statuses list instead of
     * appending to it.
     */
    public class StatusTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object[] urls) {
            try {
                URL url = new URL(((String[]) urls)[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == 200) {
                    response = readStream(urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the page was detached is ignored.
            if (getActivity() == null) {
                return;
            }

            // Cleared even when the request fails, so the chip list ends up empty on error.
            // statusAdapter is told about the change right away.
            statuses.clear();
            statusAdapter.notifyDataSetChanged();

            if (response != null) {
                try {
                    JSONObject jsonobject = new JSONObject(response);
                    String statusMessage = jsonobject.optString("StatusMessage");
                    int statusCode = jsonobject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200:
                            // Each status becomes one chip row, and the rows are added in the
                            // order the reply lists them.
                            JSONArray alertsArray = jsonobject.getJSONArray("Stauses");

                            for (int i = 0; i < alertsArray.length(); i++) {
                                JSONObject status = alertsArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                // adding each child node to HashMap key => value
                                map.put("Order", status.getString("Order"));
                                map.put("StatusID", status.getString("StatusID"));
                                map.put("StatusName", status.getString("StatusName"));
                                map.put("IconURL", status.getString("IconURL"));
                                map.put("Count", status.getString("Count"));
                                map.put("BadgeColor", status.getString("BadgeColor"));

                                statuses.add(map);
                            }
                            statusAdapter.notifyDataSetChanged();
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Joins the lines without their line breaks, which the JSON parser does not need. On a read
     * error it returns whatever was read so far, and the finally block closes the reader, which
     * also closes the underlying stream.
     */
    public String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuffer responseOut = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                responseOut.append(line);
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
        return responseOut.toString();
    }

}
