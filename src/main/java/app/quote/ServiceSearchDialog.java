/*
 * Shows a full-screen picker of service types fetched from a server for the service ID passed in
 * the fragment arguments. The user narrows the list by typing, and the chosen name and ID go to a
 * PairConsumer before the dialog closes. onCreateView builds the views and starts
 * ServiceTypesLoadTask. Its parsed rows go into serviceTypes, which is also the adapter's list
 * until filter() gives the adapter a list of its own. When the server's JSON reports status 401,
 * RefreshTokenTask stores new tokens and starts ServiceTypesRetryTask once; a 400 from the
 * refresh, or a 401 from the retry, clears the stored user ID and restarts at LoginActivity.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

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

import app.callback.PairConsumer;
import app.common.AppState;
import app.common.DialogUtils;
import app.network.NetworkUtils;

/**
 * Meant to be shown as a DialogFragment, because setStyle in onCreate and the resize in onStart
 * act only on the dialog that DialogFragment builds.
 */
public class ServiceSearchDialog extends DialogFragment {

    /**
     * Receives the tapped row's name and ID in that order. It is null after the system recreates
     * the fragment, and the row click handler then only dismisses.
     */
    public PairConsumer listener;

    public ImageView closeButton;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public TextView titleView;
    public EditText searchInput;

    /**
     * Copied from getDialog() in onStart, so it is null until the fragment has started. The close
     * button and row clicks both dismiss through it, and neither can be tapped before onStart has
     * run.
     */
    public Dialog dialog;

    /**
     * Master list of every row parsed from the server, each a map with ID, Name, SortOrder, Active
     * and Description. The load and retry tasks append to it; filter() reads it but never changes
     * it.
     */
    public ArrayList<HashMap<String,String>> serviceTypes = new ArrayList<>();

    /**
     * Built in onCreateView around serviceTypes itself, so rows appended to serviceTypes reach the
     * adapter until filter() assigns it a separate list.
     */
    public ServiceTypeAdapter adapter;

    /**
     * Declared as 0, so the NONE == 0 test in each onPostExecute is true and its body runs every
     * time.
     */
    public static final int NONE = 0x000;

    /**
     * Read from the fragment argument "ID" and sent as the serviceID query parameter of both
     * service-type requests.
     */
    public String serviceId;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.dialog_search, container, false);
        closeButton = rootView.findViewById(R.id.imageView10);
        progressBar = rootView.findViewById(R.id.progressBar6);
        titleView = rootView.findViewById(R.id.textView11);
        titleView.setText(getString(R.string.select_service));
        // getArguments() returns null when the dialog was created without a Bundle. The resulting
        // exception is swallowed, serviceId stays null, and string concatenation then writes the
        // text null into the request URL.
        try {
            serviceId = getArguments().getString("ID");
        } catch (Exception ignored) {
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is filled in onStart, which runs before the view can receive a
                // tap.
                dialog.dismiss();
            }
        });

        recyclerView = rootView.findViewById(R.id.list);
        searchInput = rootView.findViewById(R.id.search);

        // A vertical LinearLayoutManager plus a vertical divider gives one row per service type,
        // separated by lines.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);
        // The adapter receives serviceTypes by reference, not a copy. The load tasks fill that
        // same list later and only need to call notifyDataSetChanged.
        adapter = new ServiceTypeAdapter(getActivity(), serviceTypes);
        recyclerView.setAdapter(adapter);

        // Filtering runs on every keystroke through onTextChanged; the other two callbacks are
        // required by TextWatcher and do nothing.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                filter(cs.toString());
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // The fragment is attached while onCreateView runs, so getActivity() gives the host
        // activity here. Of the preference files opened below, only the user ID and access token
        // files feed the request.
        Context context = getActivity();
        SharedPreferences prefsLocation = context.getSharedPreferences("Location",context.MODE_PRIVATE);
        SharedPreferences prefsID = context.getSharedPreferences(AppState.idKey,context.MODE_PRIVATE);
        SharedPreferences prefsType = context.getSharedPreferences(AppState.typeKey,context.MODE_PRIVATE);
        SharedPreferences prefsAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
        SharedPreferences prefsRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
        SharedPreferences prefsName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
        SharedPreferences prefsMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
        SharedPreferences prefsDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);
        SharedPreferences prefsEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
        SharedPreferences prefsVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
        SharedPreferences prefsCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
        SharedPreferences prefsServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
        SharedPreferences prefsAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
        SharedPreferences prefsCancel = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
        SharedPreferences prefsStatus = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
        SharedPreferences prefsUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
        SharedPreferences prefsUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
        SharedPreferences prefsColors = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
        SharedPreferences prefsCarTypes = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
        SharedPreferences prefsDecline = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
        SharedPreferences prefsShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
        SharedPreferences prefsUpdate = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
        SharedPreferences prefsImage = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
        SharedPreferences prefsTicket = context.getSharedPreferences(AppState.ticketIdKey, context.MODE_PRIVATE);
        SharedPreferences prefsMessage = context.getSharedPreferences(AppState.showMessageKey, context.MODE_PRIVATE);
        SharedPreferences prefsShowTracking = context.getSharedPreferences(AppState.showTrackingKey, context.MODE_PRIVATE);
        SharedPreferences prefsShowTrip = context.getSharedPreferences(AppState.showTripKey, context.MODE_PRIVATE);
        SharedPreferences prefsTrip = context.getSharedPreferences(AppState.tripKey, context.MODE_PRIVATE);
        SharedPreferences prefsHow = context.getSharedPreferences(AppState.howKey, context.MODE_PRIVATE);
        SharedPreferences prefsShowServices = context.getSharedPreferences(AppState.showServicesKey, context.MODE_PRIVATE);
        SharedPreferences prefsOffDays = context.getSharedPreferences(AppState.offDaysKey, context.MODE_PRIVATE);
        SharedPreferences prefsChangePassword = context.getSharedPreferences(AppState.changePasswordKey, context.MODE_PRIVATE);
        SharedPreferences prefsRemember = context.getSharedPreferences(AppState.rememberKey, context.MODE_PRIVATE);
        SharedPreferences prefsPassword = context.getSharedPreferences(AppState.passwordKey, context.MODE_PRIVATE);
        SharedPreferences prefsLogNum = context.getSharedPreferences(AppState.logNumKey, context.MODE_PRIVATE);
        SharedPreferences prefsLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
        SharedPreferences prefsContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
        SharedPreferences prefsContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
        SharedPreferences prefsContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
        SharedPreferences prefsPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
        SharedPreferences prefsShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
        SharedPreferences prefsMaxFileSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);

        // Each value falls back to an empty string when nothing is stored, so a URL is still
        // built, with an empty userID or accessToken parameter.
        String userID = "";
        if(prefsID != null){
            userID = prefsID.getString(AppState.idKey, "");
        }
        String accessToken = "";
        if(prefsAccessToken != null){
            accessToken = prefsAccessToken.getString(AppState.accessTokenKey, "");
        }
        // When no network is reported, no request starts and the list stays empty. The progress
        // bar is visible only while a task is running, and each task's onPostExecute hides it.
        if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            progressBar.setVisibility(View.VISIBLE);
            // The query carries the user ID, the current access token and serviceId, and
            // doInBackground reads it back as urls[0].
            String uri = "https://api.service.example:8017/mobile/GetServiceTypes?loggedInUserID="+userID+"&accessToken="+accessToken+"&serviceID="+serviceId;
            // AsyncTask runs doInBackground on a worker thread and onPostExecute back on the main
            // thread, which is why the parsed rows can update the adapter and views there.
            new ServiceTypesLoadTask().execute(uri);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before DialogFragment creates its dialog, which happens after
        // onCreate. The full-screen style and the resize in onStart together make the dialog cover
        // the screen.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog has been created, so the size is set here rather
        // than in onCreateView. getDialog() is null when the fragment is used as a plain embedded
        // fragment, hence the check.
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            //noinspection ConstantConditions
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * First request for the list. Its result travels through the responseBody field rather than
     * the AsyncTask result, because doInBackground always returns null.
     */
    public class ServiceTypesLoadTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders those two calls,
         * so a value set on the worker thread is visible on the main thread. It stays null for any
         * HTTP status other than 200, and after an I/O error.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... urls) {

            URL url = null;
            try {
                // A URL that fails to parse lands in the MalformedURLException branch, and
                // openConnection is never reached.
                url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // getResponseCode() sends the request and waits for the status. A non-200 HTTP
                // status leaves responseBody null without reading any error body, so the JSON
                // status handling later never runs.
                int statusCode = connection.getResponseCode();
                if(statusCode == 200) {
                    // The body is read only for HTTP 200. readStream joins its lines and closes
                    // the stream.
                    final InputStream responseStream = connection.getInputStream();
                    //Read the response
                    responseBody = readStream(responseStream);
                }

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // onPostExecute reads responseBody instead of this value, so its temp parameter is
            // always null.
            return null;
        }

        @Override
        public void onPostExecute(String temp) {

            super.onPostExecute(temp);

            // The spinner is hidden first, whether or not the fragment is still attached.
            progressBar.setVisibility(View.GONE);
            // If the dialog was closed while the request ran, the fragment is detached and
            // getActivity() is null. Returning here avoids getString and dialogs, which both need
            // an attached Context.
            if (getActivity() == null) return;

            if (NONE == 0) {
                if (responseBody != null) {
                    try {
                        // The JSON carries its own StatusCode next to the HTTP status. The switch
                        // acts only on 200, 400 and 401. Any other value, including a missing one
                        // that optInt turns into 0, leaves the screen as it is.
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String message = jsonObject.optString("StatusMessage");
                        int statusCode = jsonObject.optInt("StatusCode");
                        switch (statusCode) {
                            case 200:
                                // getJSONArray and each getString throw JSONException when a key
                                // is missing, which jumps to the catch below and shows the
                                // service-unavailable message. Maps added before the failing entry
                                // stay in serviceTypes.
                                JSONArray jsonArray = jsonObject.getJSONArray("Types");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // jsonObject is reused for each entry. message was already
                                    // taken from the outer object, so nothing after this needs the
                                    // outer one.
                                    jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("ID", jsonObject.getString("ID"));
                                    map.put("Name", jsonObject.getString("Name"));
                                    map.put("SortOrder", jsonObject.getString("SortOrder"));
                                    map.put("Active", jsonObject.getString("Active"));
                                    map.put("Description", jsonObject.getString("Description"));
                                    // Rows are appended in server order. SortOrder is kept in the
                                    // map but plays no part in the order shown.
                                    serviceTypes.add(map);
                                }
                                // A single notify after the loop redraws the list. Until filter()
                                // runs, the adapter's items is this same serviceTypes list, so the
                                // new rows appear.
                                adapter.notifyDataSetChanged();
                                break;
                            case 400:
                                // On 400 the server's StatusMessage is shown as is; optString
                                // gives an empty string when it is absent.
                                DialogUtils.showSimpleDialog(getActivity(), message);
                                break;
                            // 401 means the access token was refused. The stored tokens are read
                            // and sent to the RefreshToken endpoint, and that task retries the
                            // list request on success.
                            case 401:
                                Context context = getActivity();
                                if (context == null) break;
                                SharedPreferences prefsLocation = context.getSharedPreferences("Location",context.MODE_PRIVATE);
                                SharedPreferences prefsID = context.getSharedPreferences(AppState.idKey,context.MODE_PRIVATE);
                                SharedPreferences prefsType = context.getSharedPreferences(AppState.typeKey,context.MODE_PRIVATE);
                                SharedPreferences prefsAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);
                                SharedPreferences prefsEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
                                SharedPreferences prefsServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCancel = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsStatus = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
                                SharedPreferences prefsColors = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCarTypes = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDecline = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUpdate = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
                                SharedPreferences prefsImage = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                                SharedPreferences prefsTicket = context.getSharedPreferences(AppState.ticketIdKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMessage = context.getSharedPreferences(AppState.showMessageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTracking = context.getSharedPreferences(AppState.showTrackingKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTrip = context.getSharedPreferences(AppState.showTripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsTrip = context.getSharedPreferences(AppState.tripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsHow = context.getSharedPreferences(AppState.howKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowServices = context.getSharedPreferences(AppState.showServicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsOffDays = context.getSharedPreferences(AppState.offDaysKey, context.MODE_PRIVATE);
                                SharedPreferences prefsChangePassword = context.getSharedPreferences(AppState.changePasswordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRemember = context.getSharedPreferences(AppState.rememberKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPassword = context.getSharedPreferences(AppState.passwordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLogNum = context.getSharedPreferences(AppState.logNumKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMaxFileSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);

                                String accessToken = "";
                                if(prefsAccessToken != null){
                                    accessToken = prefsAccessToken.getString(AppState.accessTokenKey, "");
                                }
                                String refreshToken = "";
                                if(prefsRefreshToken != null){
                                    refreshToken = prefsRefreshToken.getString(AppState.refreshTokenKey, "");
                                }
                                // Without a network the refresh never starts, and the list stays
                                // empty with the spinner already hidden.
                                if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    // Both the old access token and the refresh token go in the
                                    // query. RefreshTokenTask takes over from here, and this task
                                    // ends.
                                    String uri = "https://api.service.example:8017/mobile/RefreshToken?accessToken="+accessToken+"&refreshToken="+refreshToken;
                                    new RefreshTokenTask().execute(uri);
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        // A malformed JSON body ends up here, with the same generic message as a
                        // missing body.
                        e.printStackTrace();
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                    }
                } else {
                    // Reached when the HTTP status was not 200 or the read failed, since
                    // responseBody is null in both cases.
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                }
            }
        }
    }

    /**
     * Trades the stored tokens for a new pair. It is started only from the 401 branch of
     * ServiceTypesLoadTask. On success it stores the pair and starts ServiceTypesRetryTask; on a
     * 400 answer it sends the user to login.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Same role as in ServiceTypesLoadTask: set from an HTTP 200 body, otherwise null.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... urls) {

            URL url = null;
            try {
                url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Same request pattern as the list task: only an HTTP 200 status reads the body.
                int statusCode = connection.getResponseCode();
                if(statusCode == 200) {
                    final InputStream responseStream = connection.getInputStream();
                    //Read the response
                    responseBody = readStream(responseStream);
                }

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String temp) {

            super.onPostExecute(temp);

            progressBar.setVisibility(View.GONE);
            // If the dialog was closed meanwhile, the new tokens are not stored and no retry
            // starts.
            if (getActivity() == null) return;

            if (NONE == 0) {
                if (responseBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        jsonObject.optString("StatusMessage");
                        int statusCode = jsonObject.optInt("StatusCode");
                        // Statuses other than 200 and 400 pass through the switch with no message,
                        // no retry and no logout.
                        switch (statusCode) {
                            case 200: {
                                // Both fields are required. If either is missing, the
                                // JSONException path shows the service-unavailable message and
                                // neither token is stored.
                                String newAccessToken = jsonObject.getString("AccessToken");
                                String newRefreshToken = jsonObject.getString("RefreshToken");
                                // getActivity() was checked for null above in this same
                                // main-thread callback, so context can be used here.
                                Context context = getActivity();
                                SharedPreferences prefsLocation = context.getSharedPreferences("Location",context.MODE_PRIVATE);
                                SharedPreferences prefsID = context.getSharedPreferences(AppState.idKey,context.MODE_PRIVATE);
                                SharedPreferences prefsType = context.getSharedPreferences(AppState.typeKey,context.MODE_PRIVATE);
                                SharedPreferences prefsAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);
                                SharedPreferences prefsEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
                                SharedPreferences prefsServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCancel = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsStatus = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
                                SharedPreferences prefsColors = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCarTypes = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDecline = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUpdate = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
                                SharedPreferences prefsImage = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                                SharedPreferences prefsTicket = context.getSharedPreferences(AppState.ticketIdKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMessage = context.getSharedPreferences(AppState.showMessageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTracking = context.getSharedPreferences(AppState.showTrackingKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTrip = context.getSharedPreferences(AppState.showTripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsTrip = context.getSharedPreferences(AppState.tripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsHow = context.getSharedPreferences(AppState.howKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowServices = context.getSharedPreferences(AppState.showServicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsOffDays = context.getSharedPreferences(AppState.offDaysKey, context.MODE_PRIVATE);
                                SharedPreferences prefsChangePassword = context.getSharedPreferences(AppState.changePasswordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRemember = context.getSharedPreferences(AppState.rememberKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPassword = context.getSharedPreferences(AppState.passwordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLogNum = context.getSharedPreferences(AppState.logNumKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMaxFileSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);


                                // The new access token is stored before it is read back a few
                                // lines down, so the retry request is built with the new token and
                                // not with the one that got the 401.
                                SharedPreferences.Editor accessTokenEditor = prefsAccessToken.edit();
                                accessTokenEditor.putString(AppState.accessTokenKey, newAccessToken);
                                accessTokenEditor.commit();
                                // The refresh token is replaced as well, so the next refresh sends
                                // the pair returned now.
                                SharedPreferences.Editor refreshTokenEditor = prefsRefreshToken.edit();
                                refreshTokenEditor.putString(AppState.refreshTokenKey, newRefreshToken);
                                refreshTokenEditor.commit();
                                String userID = "";
                                if(prefsID != null){
                                    userID = prefsID.getString(AppState.idKey, "");
                                }
                                String accessToken = "";
                                if(prefsAccessToken != null){
                                    accessToken = prefsAccessToken.getString(AppState.accessTokenKey, "");
                                }
                                if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    String uri = "https://api.service.example:8017/mobile/GetServiceTypes?loggedInUserID="+userID+"&accessToken="+accessToken+"&serviceID="+serviceId;
                                    // The retry goes to ServiceTypesRetryTask, whose 401 branch
                                    // logs out instead of refreshing again, so one load never
                                    // triggers more than one refresh.
                                    new ServiceTypesRetryTask().execute(uri);
                                }
                                break;
                            }
                            case 400: {
                                // Refresh was rejected: clear the user and go back to login
                                Context context = getActivity();
                                SharedPreferences prefsLocation = context.getSharedPreferences("Location",context.MODE_PRIVATE);
                                SharedPreferences prefsID = context.getSharedPreferences(AppState.idKey,context.MODE_PRIVATE);
                                SharedPreferences prefsType = context.getSharedPreferences(AppState.typeKey,context.MODE_PRIVATE);
                                SharedPreferences prefsAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);
                                SharedPreferences prefsEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
                                SharedPreferences prefsServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCancel = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsStatus = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
                                SharedPreferences prefsColors = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCarTypes = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDecline = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUpdate = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
                                SharedPreferences prefsImage = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                                SharedPreferences prefsTicket = context.getSharedPreferences(AppState.ticketIdKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMessage = context.getSharedPreferences(AppState.showMessageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTracking = context.getSharedPreferences(AppState.showTrackingKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTrip = context.getSharedPreferences(AppState.showTripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsTrip = context.getSharedPreferences(AppState.tripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsHow = context.getSharedPreferences(AppState.howKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowServices = context.getSharedPreferences(AppState.showServicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsOffDays = context.getSharedPreferences(AppState.offDaysKey, context.MODE_PRIVATE);
                                SharedPreferences prefsChangePassword = context.getSharedPreferences(AppState.changePasswordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRemember = context.getSharedPreferences(AppState.rememberKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPassword = context.getSharedPreferences(AppState.passwordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLogNum = context.getSharedPreferences(AppState.logNumKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMaxFileSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);

                                // Only the stored user ID is blanked; the tokens and the other
                                // preference files keep their values.
                                SharedPreferences.Editor editor = prefsID.edit();
                                editor.putString(AppState.idKey, "");
                                editor.commit();
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                // CLEAR_TASK together with NEW_TASK empties the current task
                                // before LoginActivity starts, so Back cannot return to this
                                // dialog or to the screen under it.
                                loginIntent.setFlags(loginIntent.FLAG_ACTIVITY_CLEAR_TASK | loginIntent.FLAG_ACTIVITY_NEW_TASK);
                                // startActivity goes through the fragment and needs it attached,
                                // which the getActivity() check at the top of this method ensures.
                                startActivity(loginIntent);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                    }
                } else {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                }
            }
        }
    }

    /**
     * Second and last attempt at the list, made with the refreshed token. It parses the response
     * the same way as ServiceTypesLoadTask, but a 401 here signs the user out instead of
     * refreshing again.
     */
    public class ServiceTypesRetryTask extends AsyncTask<String, Void, String> {

        /**
         * Set from an HTTP 200 body, otherwise null, as in the other two tasks.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... urls) {

            URL url = null;
            try {
                url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                int statusCode = connection.getResponseCode();
                if(statusCode == 200) {
                    final InputStream responseStream = connection.getInputStream();
                    //Read the response
                    responseBody = readStream(responseStream);
                }

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String temp) {

            super.onPostExecute(temp);

            progressBar.setVisibility(View.GONE);
            // If the dialog was closed while the retry ran, nothing below runs.
            if (getActivity() == null) return;

            if (NONE == 0) {
                if (responseBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String message = jsonObject.optString("StatusMessage");
                        int statusCode = jsonObject.optInt("StatusCode");
                        switch (statusCode) {
                            case 200:
                                JSONArray jsonArray = jsonObject.getJSONArray("Types");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("ID", jsonObject.getString("ID"));
                                    map.put("Name", jsonObject.getString("Name"));
                                    map.put("SortOrder", jsonObject.getString("SortOrder"));
                                    map.put("Active", jsonObject.getString("Active"));
                                    map.put("Description", jsonObject.getString("Description"));
                                    // Rows are appended to serviceTypes. If filter() has already
                                    // given the adapter its own list, these rows appear only after
                                    // the next keystroke rebuilds that list.
                                    serviceTypes.add(map);
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            case 400:
                                DialogUtils.showSimpleDialog(getActivity(), message);
                                break;
                            // A second 401 right after a successful refresh ends the session. The
                            // user ID is cleared and login starts with the task cleared, the same
                            // steps as the refresh task's 400 branch.
                            case 401:
                                Context context = getActivity();
                                SharedPreferences prefsLocation = context.getSharedPreferences("Location",context.MODE_PRIVATE);
                                SharedPreferences prefsID = context.getSharedPreferences(AppState.idKey,context.MODE_PRIVATE);
                                SharedPreferences prefsType = context.getSharedPreferences(AppState.typeKey,context.MODE_PRIVATE);
                                SharedPreferences prefsAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
                                SharedPreferences prefsName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);
                                SharedPreferences prefsEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
                                SharedPreferences prefsServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCancel = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsStatus = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
                                SharedPreferences prefsColors = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsCarTypes = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsDecline = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsUpdate = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
                                SharedPreferences prefsImage = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                                SharedPreferences prefsTicket = context.getSharedPreferences(AppState.ticketIdKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMessage = context.getSharedPreferences(AppState.showMessageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTracking = context.getSharedPreferences(AppState.showTrackingKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowTrip = context.getSharedPreferences(AppState.showTripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsTrip = context.getSharedPreferences(AppState.tripKey, context.MODE_PRIVATE);
                                SharedPreferences prefsHow = context.getSharedPreferences(AppState.howKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowServices = context.getSharedPreferences(AppState.showServicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsOffDays = context.getSharedPreferences(AppState.offDaysKey, context.MODE_PRIVATE);
                                SharedPreferences prefsChangePassword = context.getSharedPreferences(AppState.changePasswordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsRemember = context.getSharedPreferences(AppState.rememberKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPassword = context.getSharedPreferences(AppState.passwordKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLogNum = context.getSharedPreferences(AppState.logNumKey, context.MODE_PRIVATE);
                                SharedPreferences prefsLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
                                SharedPreferences prefsContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
                                SharedPreferences prefsPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
                                SharedPreferences prefsShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
                                SharedPreferences prefsMaxFileSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = prefsID.edit();
                                editor.putString(AppState.idKey, "");
                                editor.commit();
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                loginIntent.setFlags(loginIntent.FLAG_ACTIVITY_CLEAR_TASK | loginIntent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(loginIntent);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                    }
                } else {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                }
            }
        }
    }

    /**
     * Shows one row per map in items and reports a tapped row through the dialog's listener. items
     * starts as the dialog's serviceTypes list, and filter() replaces it.
     */
    public class ServiceTypeAdapter extends RecyclerView.Adapter {

        public Context context;
        public final ServiceSearchDialog searchDialog = ServiceSearchDialog.this;
        /**
         * This initial empty list is replaced in the constructor, and filter() later assigns the
         * field directly.
         */
        public ArrayList<HashMap<String,String>> items = new ArrayList<>();

        public ServiceTypeAdapter(Context context, ArrayList<HashMap<String,String>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Rows are inflated with the context passed at construction, which is the host
            // activity.
            View v = LayoutInflater.from(context).inflate(R.layout.item_search, viewGroup, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
            ItemViewHolder holder = (ItemViewHolder)viewHolder;
            // Only Name is displayed. Every map has it, whether it comes from the master list or
            // from a filtered copy.
            holder.titleText.setText(items.get(position).get("Name"));
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup happens at click time, so it reads whatever list items holds at
                    // that moment. After filter() has run, those maps carry "Name" and "ID" copied
                    // from the master list.
                    if (listener != null) {
                        listener.consume(items.get(position).get("Name"), items.get(position).get("ID"));
                    }
                    // The dialog closes after every tap, whether or not a listener is set.
                    dialog.dismiss();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts whichever list filter() last assigned, or serviceTypes if filter() has not
            // run yet.
            return items.size();
        }

        /**
         * Holds the title view and the row's root layout, which takes the click.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public ConstraintLayout rootLayout;
            public ItemViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.textView72);
                rootLayout = itemView.findViewById(R.id.layout);
            }
        }
    }

    /**
     * Rebuilds the visible list from serviceTypes with a case-insensitive substring match, keeping
     * server order. Example: with Name values "Oil Change" and "Tyres", typing "OIL" becomes
     * "oil", matches "oil change" and keeps only the first row. An empty text matches every row,
     * so clearing the box shows all rows again, as copies.
     */
    private void filter(String text) {

        ArrayList<HashMap<String,String>> temp = new ArrayList();

        for(int i=0; i<serviceTypes.size(); i++)
        {
            if(serviceTypes.get(i).get("Name").toLowerCase().contains(text.toLowerCase())){
                // Each match is copied into a new map holding "Name" and "ID".
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("Name", serviceTypes.get(i).get("Name"));
                map.put("ID", serviceTypes.get(i).get("ID"));
                temp.add(map);
            }
        }
        // Assigning a new list detaches the adapter from serviceTypes. Rows appended to
        // serviceTypes afterwards do not reach the adapter until filter() runs again.
        adapter.items = temp;
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, since readLine drops
     * line endings. For example, the lines {"StatusCode": and 200} become {"StatusCode":200}. JSON
     * still parses, because line breaks between tokens are only whitespace. On an I/O error, the
     * text read so far is returned.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {

            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the connection's input stream beneath it.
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
     * The listener can only be given here. The no-argument constructor below is used when the
     * system recreates the fragment, and leaves the listener unset.
     */
    public ServiceSearchDialog(PairConsumer listener) {
        // A null listener is accepted; row clicks then only dismiss the dialog.
        this.listener = listener;
    }

    public ServiceSearchDialog() {
    }
}
