/*
 * Shows the trips of the ticket held in AppState.searchQuery as a list, fetched from a web service
 * with the stored user id and access token. loadTrips starts a TripsLoadTask; its background step
 * downloads the JSON, and its UI-thread step refills the shared trips list that the TripAdapter
 * displays, or shows an empty-state text. A StatusCode of 401 in the response body hands over to
 * TokenRefreshTask. That task stores fresh tokens and calls loadTrips again, or clears the user id
 * and opens the login screen when the body says 400. Reloads happen on every resume, on an
 * updateTrip broadcast while resumed, and through start() or the TripsRefreshListener given to the
 * adapter. onCreateView must run before any load, since the tasks write to the views and the
 * adapter it sets up.
 */
package app.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.callback.Startable;
import app.common.AppState;
import app.common.DialogUtils;
import app.list.TripAdapter;
import app.network.NetworkUtils;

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

import static android.content.Context.MODE_PRIVATE;

/**
 * Implements Startable so the host can reset and reload the list through start(). The task classes
 * are inner classes, so they reach the fragment's fields, getActivity() and readStream directly.
 */
public class TripsFragment extends Fragment implements Startable {

    /**
     * Row data shared by reference with the TripAdapter. Each map holds the keys ID,
     * StartDateTime, EndDateTime and TicketID as text, and every change to it must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    public ArrayList<HashMap<String, String>> trips = new ArrayList<HashMap<String, String>>();
    public RecyclerView tripsList;
    /**
     * Empty-state text, shown instead of tripsList when a successful response carries zero trips.
     */
    public TextView textView151;
    /**
     * Created in onCreateView. start() and both task callbacks dereference it, so they must not
     * run before the view exists.
     */
    public TripAdapter tripsAdapter;
    /**
     * Static, so every TripsFragment instance shares it. Each onCreateView points it at the
     * progress bar of the latest inflated view, and both tasks toggle it from their UI-thread
     * callbacks.
     */
    public static ProgressBar progressBar;

    /**
     * Empty public constructor, which the fragment framework uses when it recreates the fragment
     * from saved state.
     */
    public TripsFragment() {
    }

    // Reads the whole stream line by line into one string, dropping line breaks.
    String readStream(InputStream in) {
        // Called from the background step of both tasks. Because the result has no newline
        // characters, a JSON body split over several lines arrives as one line, which JSONObject
        // still parses.
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            // No charset is given, so bytes are decoded with the platform default charset, which
            // is UTF-8 on Android.
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine strips each line's terminator, so lines are joined with nothing between
            // them.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            // A read failure is only printed. The method still returns the text gathered before
            // it, possibly an empty string, which then fails JSON parsing in the caller and leads
            // to the service dialog.
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped InputStreamReader and the connection's
            // input stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Inflates the layout, binds the views and wires the adapter to the shared trips list. No data
     * is loaded here, because onResume, which follows, calls loadTrips.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticketdetail_trips_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar19);
        tripsList = (RecyclerView) view.findViewById(R.id.recyclerView);
        textView151 = (TextView) view.findViewById(R.id.textView151);
        // The listener lets the adapter trigger the same clear-and-reload that start() performs.
        tripsAdapter = new TripAdapter(getActivity(), trips, new TripsRefreshListener(TripsFragment.this));
        // A LinearLayoutManager in its default vertical orientation lays the rows out one under
        // another.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        tripsList.setLayoutManager(layoutManager);
        tripsList.setAdapter(tripsAdapter);
        return view;
    }

    /**
     * Starts one asynchronous fetch of the trips for AppState.searchQuery and needs an attached
     * activity and an inflated view. Each call starts a new task, so two calls close together,
     * such as onResume followed by an updateTrip broadcast, run two tasks. Whichever finishes last
     * decides the list contents.
     */
    public final void loadTrips() {

        SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
        SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
        SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
        SharedPreferences tokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
        SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
        SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
        SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
        SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
        SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
        SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
        SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
        SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
        SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
        SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
        SharedPreferences statusTicketPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
        SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
        SharedPreferences typesPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
        SharedPreferences colorsPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
        SharedPreferences carTypesPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
        SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
        SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
        SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
        SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
        SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
        SharedPreferences showMessagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
        SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
        SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
        SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
        SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
        SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
        SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
        SharedPreferences changePasswordPref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
        SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
        SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
        SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
        SharedPreferences appLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
        SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
        SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
        SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
        SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
        SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
        SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

        // Each value lives in its own preference file under a key of the same name. An absent id
        // or token becomes an empty string, and the request is still sent with it.
        String loggedInUserID = idPref != null ? idPref.getString(AppState.idKey, "") : "";
        String accessToken = tokenPref != null ? tokenPref.getString(AppState.accessTokenKey, "") : "";

        // Checked before the progress bar is shown, so a call made without a connection leaves the
        // list as it was and shows no spinner.
        if (!NetworkUtils.checkConnection(getActivity(), true)) {
            return;
        }

        // Hidden again at the start of the task's onPostExecute, whichever branch that method then
        // takes.
        progressBar.setVisibility(View.VISIBLE);
        // Query values are appended as they stand, in the order user id, access token, ticket id.
        // AppState.searchQuery supplies the ticket id.
        String url = "https://api.example:8017/mobile/GetTrips?loggedInUserID=" + loggedInUserID + "&accessToken=" + accessToken + "&ticketID=" + AppState.searchQuery;
        // AsyncTask.execute runs tasks one at a time on a shared background thread by default, so
        // this request can wait behind other AsyncTasks in the app.
        new TripsLoadTask().execute(url);
    }

    /**
     * Adds nothing to the default creation. Views are built in onCreateView, and loading starts in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registered only between onResume and onPause, so broadcasts with action updateTrip reload
     * the trips only while the fragment is resumed.
     */
    public BroadcastReceiver tripsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive of a receiver registered this way runs on the main thread, so loadTrips
            // can touch the progress bar directly.
            loadTrips();
        }
    };

    /**
     * Must pair with the registration in onResume. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, so moving either call to another lifecycle method means
     * moving the other too.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(tripsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver,
        // so updateTrip has to come from inside this app.
        getActivity().registerReceiver(tripsReceiver, new IntentFilter("updateTrip"), Context.RECEIVER_NOT_EXPORTED);
        // Refetches on every resume, so returning to this screen shows current data without
        // waiting for a broadcast.
        loadTrips();
    }

    /**
     * Clears the visible rows before fetching, so stale trips vanish while the request runs. Same
     * effect as TripsRefreshListener.start, and onCreateView must already have run.
     */
    @Override
    public void start() {
        trips.clear();
        tripsAdapter.notifyDataSetChanged();
        loadTrips();
    }

    /**
     * Fetches the trip list for one URL. doInBackground stores the body of an HTTP 200 reply in
     * response, and onPostExecute parses it on the UI thread and fills trips. With raw AsyncTask
     * typing the parameters arrive as Object, so the URL must be passed as the first argument and
     * must be a String.
     */
    public class TripsLoadTask extends AsyncTask {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished. It stays null when the HTTP code is not 200 or the request
         * throws.
         */
        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                // MalformedURLException is caught below, so a bad URL leaves response null and
                // ends in the service-unavailable dialog.
                URL url = new URL((String) objects[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the reply. Any HTTP code other
                // than 200, such as 401 or 500, leaves response null, so the status handling below
                // relies on the StatusCode inside a 200 body.
                if (connection.getResponseCode() == 200)
                    response = readStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Always returns null; the result travels through the response field instead.
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // o is always null because doInBackground returns null, so the cast to String
            // succeeds.
            super.onPostExecute((String) o);
            // Hidden before the attachment check, so the spinner stops even when the fragment has
            // left its activity.
            progressBar.setVisibility(View.GONE);
            // A fragment detached while the request ran has no activity to build dialogs or read
            // preferences from, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            // A null response means no usable reply; parsing is skipped, and control falls through
            // to the dialog at the end.
            if (response != null) {
                // Old rows are removed before parsing, so a reply that fails to parse leaves no
                // stale trips on screen.
                trips.clear();
                tripsAdapter.notifyDataSetChanged();
                try {
                    // A body that is not a JSON object, such as an empty string, throws
                    // JSONException and ends in the dialog.
                    JSONObject jsonObject = new JSONObject(response);
                    String statusMessage = jsonObject.optString("StatusMessage");
                    // optInt returns 0 when StatusCode is missing or not numeric. That matches no
                    // case, so the method ends silently at the return after the switch.
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // getJSONArray throws when Trips is missing or is not an array, which
                            // leads to the dialog.
                            JSONArray jsonArray = jsonObject.getJSONArray("Trips");
                            // getString throws JSONException when any of the four fields is
                            // missing and turns numeric values into text, so an ID of 42 is stored
                            // as "42".
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                JSONObject tempObject = jsonArray.getJSONObject(i);
                                hashMap.put("ID", tempObject.getString("ID"));
                                hashMap.put("StartDateTime", tempObject.getString("StartDateTime"));
                                hashMap.put("EndDateTime", tempObject.getString("EndDateTime"));
                                hashMap.put("TicketID", tempObject.getString("TicketID"));
                                trips.add(hashMap);
                            }
                            // With three trips the list is shown and the empty text hidden. With
                            // zero trips it is the reverse, so the user sees the empty-state
                            // message.
                            if (trips.size() > 0) {
                                textView151.setVisibility(View.GONE);
                                tripsList.setVisibility(View.VISIBLE);
                            } else {
                                textView151.setVisibility(View.VISIBLE);
                                tripsList.setVisibility(View.GONE);
                            }
                            // One notification after the loop redraws all added rows at once.
                            tripsAdapter.notifyDataSetChanged();
                            // Returns so the success path skips the dialog at the end of the
                            // method.
                            return;
                        case 401:
                            // Access token expired: refresh it, the refresh task reloads the trips
                            if (NetworkUtils.checkConnection(getActivity(), true)) {
                                SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
                                SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                                SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                                SharedPreferences tokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                                SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                                SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                                SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                                SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                                SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                                SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                                SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                                SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                                SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                                SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                                SharedPreferences statusTicketPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                                SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                                SharedPreferences typesPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                                SharedPreferences colorsPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                                SharedPreferences carTypesPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                                SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                                SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                                SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                                SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                                SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                                SharedPreferences showMessagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                                SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                                SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                                SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                                SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                                SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                                SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                                SharedPreferences changePasswordPref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                                SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                                SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                                SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                                SharedPreferences appLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                                SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                                SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                                SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                                SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                                SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                                SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                                // Both tokens go to the refresh request; either is an empty string
                                // if it was never stored.
                                String accessToken = tokenPref != null ? tokenPref.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken = refreshTokenPref != null ? refreshTokenPref.getString(AppState.refreshTokenKey, "") : "";
                                // Shown again because onPostExecute hid it at its start;
                                // TokenRefreshTask hides it when it finishes.
                                progressBar.setVisibility(View.VISIBLE);
                                // Values are appended as they stand: access token first, then
                                // refresh token.
                                String url = "https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                                // After a successful refresh the new task calls loadTrips, so a
                                // second TripsLoadTask refills the list, not this one.
                                new TokenRefreshTask().execute(url);
                            }
                            // Also reached when offline. No refresh starts then, and no dialog
                            // appears, leaving the list cleared.
                            break;
                    }
                    // Any StatusCode other than 200 or 401 lands here and ends without a dialog,
                    // leaving the list cleared.
                    return;
                } catch (JSONException e) {
                    // A parsing failure only prints the trace and continues to the dialog below.
                    e.printStackTrace();
                }
            }
            // Reached when there was no HTTP 200 reply or its body failed to parse.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones. Its background step works like
     * TripsLoadTask's. Its UI step either saves the new pair and reloads the trips or, on
     * StatusCode 400, signs the user out.
     */
    public class TokenRefreshTask extends AsyncTask {

        /**
         * Null unless the refresh request got an HTTP 200 reply.
         */
        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            try {
                URL url = new URL((String) objects[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // As in TripsLoadTask, only an HTTP 200 reply yields a body, so a refusal has to
                // come back as a StatusCode inside that body.
                if (connection.getResponseCode() == 200)
                    response = readStream(connection.getInputStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // Hidden first, as in TripsLoadTask; the reload started below shows it again.
            progressBar.setVisibility(View.GONE);
            // When the fragment is detached the result is dropped, so the new tokens are not
            // stored in that case.
            if (getActivity() == null) {
                return;
            }
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String statusMessage = jsonObject.optString("StatusMessage");
                    // A missing or non-numeric StatusCode reads as 0 and ends silently at the
                    // return after the switch.
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200: {
                            // Both tokens are read before anything is written. A reply lacking
                            // RefreshToken therefore throws before the stored access token changes
                            // and ends in the dialog.
                            String newAccessToken = jsonObject.getString("AccessToken");
                            String newRefreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences tokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusTicketPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePasswordPref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // Each token is written to its own preference file under a key of the
                            // same name, matching how loadTrips and TripsLoadTask read them.
                            SharedPreferences.Editor tokenEditor = tokenPref.edit();
                            tokenEditor.putString(AppState.accessTokenKey, newAccessToken);
                            // commit writes synchronously, so the new access token is stored
                            // before loadTrips reads it below.
                            tokenEditor.commit();

                            SharedPreferences.Editor refreshEditor = refreshTokenPref.edit();
                            refreshEditor.putString(AppState.refreshTokenKey, newRefreshToken);
                            // Saved before the reload, so a later 401 refreshes with this newer
                            // refresh token.
                            refreshEditor.commit();

                            // Must come after both commits, because loadTrips reads the access
                            // token from its preference file to build the URL.
                            loadTrips();
                            return;
                        }
                        case 400: {
                            // Refresh rejected: clear the stored user id and go back to login
                            SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences tokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusTicketPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePasswordPref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // Only the user id is blanked here; both tokens keep their stored
                            // values.
                            SharedPreferences.Editor idEditor = idPref.edit();
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();

                            // startActivity on a fragment needs it attached, which the
                            // getActivity() check above ensures.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK finishes every activity in the
                            // current task, so Back from the login screen cannot return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }
                    }
                    // StatusCodes other than 200 and 400 end here without a dialog and without a
                    // reload.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the refresh request failed or its body did not parse. The trips list
            // stays as it is, which after the 401 path is empty.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

}
