/*
 * Shows a full-screen dialog that lists the cities of one country, fetched from a web service, and
 * narrows the list as the user types. onCreateView wires the views, reads the country id from the
 * fragment arguments and calls loadCities, which builds the request from the stored user id and
 * access token and runs CitiesFetchTask off the main thread. When the reply body reports status
 * 401, TokenRefreshTask trades the stored tokens for new ones, saves them and calls loadCities
 * again. When the refresh is rejected with 400, the stored user id is cleared and the login screen
 * replaces the task. The full list lives in the dialog's cities field, while CityAdapter shows
 * either that same list or a filtered list built from it.
 */
package app.quote;

import static android.content.Context.MODE_PRIVATE;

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

import app.callback.BuildingPickListener;
import app.common.AppState;
import app.common.DialogUtils;
import app.network.NetworkUtils;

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

/**
 * A DialogFragment that owns the city list, the search box and both network tasks; the inner
 * classes are non-static, so they reach these fields directly.
 */
public class CitySearchDialog
        extends DialogFragment {

    /**
     * Shown just before a request starts and hidden at the start of each task's onPostExecute,
     * whatever the outcome.
     */
    public ProgressBar progressBar;
    public ImageView closeButton;
    public TextView titleView;

    /**
     * Set by the one-argument constructor; when the framework recreates the fragment through the
     * empty constructor, this field stays null.
     */
    public BuildingPickListener listener;
    public RecyclerView cityList;
    /**
     * Read from the "ID" argument in onCreateView and sent as the countryID query parameter of
     * every cities request.
     */
    public String countryId;
    /**
     * The full, unfiltered city list. Each entry maps "Id" and "Name" to the server's values, and
     * entries are appended by CitiesFetchTask on a 200 reply. The adapter starts with this same
     * list object, so appended entries appear after notifyDataSetChanged for as long as the
     * adapter has not been given a filtered list.
     */
    public ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
    public CityAdapter adapter;
    public EditText searchField;

    /**
     * Assigned in onStart; the close button dismisses the dialog through this field.
     */
    public Dialog dialog;

    public static final int NO_FLAGS = 0;

    /**
     * Android recreates fragments through a public empty constructor, so this one must stay even
     * though it sets nothing.
     */
    public CitySearchDialog() {
    }

    /**
     * Keeps the pick callback given by the caller that opens the dialog.
     */
    public CitySearchDialog(BuildingPickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is built, and onCreate runs before
        // onCreateDialog, so the full-screen theme takes effect here.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not being shown as a dialog, and then the
        // size step is skipped.
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window is sized once the dialog and its window exist; MATCH_PARENT in both
            // directions makes the dialog fill the screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The base result is discarded; the view returned below is inflated from the search
        // layout.
        super.onCreateView(inflater, parent, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the dialog
        // itself.
        View view = inflater.inflate(R.layout.dialog_search, parent, false);

        closeButton = (ImageView) view.findViewById(R.id.imageView10);
        titleView = (TextView) view.findViewById(R.id.textView11);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar6);

        titleView.setText(R.string.select_city);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the dialog field from onStart, which runs before the view can take a click.
                dialog.dismiss();
            }
        });

        cityList = view.findViewById(R.id.list);
        searchField = view.findViewById(R.id.search);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cityList.setLayoutManager(layoutManager);
        // Draws a divider line between the vertically stacked rows.
        cityList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter receives the dialog's cities list itself, not a copy, so both start out
        // sharing one list.
        adapter = new CityAdapter(getActivity(), cities);
        cityList.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is a case-insensitive substring match over the full list. With cities
                // Paris, Parma and Oslo, typing "PAR" becomes "par" and keeps Paris and Parma. An
                // empty field matches every name because every string contains "", so clearing the
                // search shows all cities again.
                String text = s.toString();
                ArrayList<HashMap<String, String>> searchedCities = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < cities.size(); i++) {
                    if (cities.get(i).get("Name").toLowerCase().contains(text.toLowerCase())) {
                        searchedCities.add(cities.get(i));
                    }
                }
                // Only the adapter's list is replaced; the dialog's cities field keeps every
                // entry, so each new keystroke filters from the full list rather than from the
                // previous result.
                adapter.cities = searchedCities;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The caller must supply an arguments bundle holding "ID"; without a bundle getArguments
        // returns null and the next line throws.
        Bundle arguments = getArguments();
        countryId = arguments.getString("ID");

        // The load starts last because the task's callbacks use progressBar and adapter, which are
        // set up above.
        loadCities();

        return view;
    }

    /**
     * Starts one cities request. Besides onCreateView, TokenRefreshTask calls it again after
     * saving fresh tokens, so each call reads the tokens from preferences anew instead of using
     * cached values.
     */
    public final void loadCities() {
        // Opens every app preference file; only the user id and access token are read here.
        SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
        SharedPreferences userPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
        SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
        SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
        SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
        SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
        SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
        SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
        SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
        SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
        SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
        SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
        SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
        SharedPreferences cancPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
        SharedPreferences statusPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
        SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
        SharedPreferences unitPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
        SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
        SharedPreferences carPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
        SharedPreferences declinePref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
        SharedPreferences jobPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
        SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
        SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
        SharedPreferences ticketPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
        SharedPreferences messagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
        SharedPreferences trackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
        SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
        SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
        SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
        SharedPreferences servicePref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
        SharedPreferences offPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
        SharedPreferences changePref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
        SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
        SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
        SharedPreferences logPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
        SharedPreferences languagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
        SharedPreferences telPref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
        SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
        SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
        SharedPreferences paymentPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
        SharedPreferences invoicePref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
        SharedPreferences filePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);
        // A missing user id or access token becomes an empty string and is still sent in the
        // query.
        String userId = "";
        if (userPref != null) {
            userId = userPref.getString(AppState.idKey, "");
        }
        String accessToken = "";
        if (accessTokenPref != null) {
            accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
        }
        // With no network the method returns before the progress bar is shown, so no request is
        // made and the list stays unchanged.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        // The query joins the three values as they are. For example, user id 12, token abc and
        // country 5 give "...GetCities?loggedInUserID=12&accessToken=abc&countryID=5".
        String citiesUrl = "https://api.service.example:8017/mobile/GetCities?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&countryID=" + countryId;
        // An AsyncTask instance can run only once, so every call creates a new task.
        CitiesFetchTask citiesFetchTask = new CitiesFetchTask();
        // The bar becomes visible before execute, and onPostExecute on the main thread hides it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        citiesFetchTask.execute(citiesUrl);
    }

    /**
     * Fetches the city list on a worker thread and handles the server's status code on the main
     * thread.
     */
    public class CitiesFetchTask
            extends AsyncTask<String, Void, String> {

        /**
         * Raw body of a successful reply. It stays null when the HTTP code is not 200 or the
         * request throws, and onPostExecute treats null as a service failure.
         */
        public String response;

        /**
         * Runs on a worker thread and uses only the first URL passed to execute; the connection
         * uses the default GET method.
         */
        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the status line before any body
                // is read.
                int responseCode = connection.getResponseCode();

                // Any HTTP code other than 200 leaves response null without reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(CitySearchDialog.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body reaches onPostExecute through the response field, not through this return
            // value.
            return null;
        }


        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }

            // A null field means the request failed or the HTTP code was not 200, and the else
            // branch then shows the service error dialog.
            if (CitiesFetchTask.this.response != null) {
                try {
                    JSONObject responseObject = new JSONObject(CitiesFetchTask.this.response);
                    // The status in the JSON body is separate from the HTTP code, which was
                    // already 200 here. optString gives "" and optInt gives 0 when a key is
                    // absent; 0 matches no case, so nothing beyond hiding the progress bar
                    // happens.
                    String statusMessage = responseObject.optString("StatusMessage");
                    int statusCode = responseObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // getJSONArray throws JSONException when "Cities" is absent, and the
                            // catch below then shows the service error.
                            JSONArray citiesArray = responseObject.getJSONArray("Cities");
                            for (int i = 0; i < citiesArray.length(); i++) {
                                JSONObject cityObject = citiesArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();
                                // The server key "ID" is stored as "Id". For example,
                                // {"ID":"7","Name":"Lyon"} becomes a map with Id=7 and Name=Lyon.
                                // If a later entry lacks a key, getString throws, and the entries
                                // added before it stay in cities without notifyDataSetChanged
                                // being called.
                                map.put("Id", cityObject.getString("ID"));
                                map.put("Name", cityObject.getString("Name"));
                                cities.add(map);
                            }
                            // The new rows show up only while the adapter still holds the dialog's
                            // own list; once a search has run, the adapter holds the filtered list
                            // instead.
                            adapter.notifyDataSetChanged();
                            break;
                        case 401:
                            // Access token rejected: request a new one with the stored refresh token.
                            SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences userPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences jobPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences messagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences trackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences servicePref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences languagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telPref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicePref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences filePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);
                            // Both tokens default to an empty string when nothing is stored, and
                            // both go into the refresh request.
                            String accessToken = "";
                            if (accessTokenPref != null) {
                                accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
                            }
                            String refreshToken = "";
                            if (refreshTokenPref != null) {
                                refreshToken = refreshTokenPref.getString(AppState.refreshTokenKey, "");
                            }
                            // For example, access token abc and refresh token xyz give
                            // "...RefreshToken?accessToken=abc&refreshToken=xyz".
                            String refreshUrl = "https://api.service.example:8017/mobile/RefreshToken?accessToken=" + accessToken
                                    + "&refreshToken=" + refreshToken;
                            TokenRefreshTask tokenRefreshTask = new TokenRefreshTask();
                            // The progress bar was hidden at the start of this method, so without
                            // a network the dialog is left idle with no list and no message.
                            if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                return;
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            // The refresh runs in its own task, and its onPostExecute decides
                            // whether the cities are loaded again.
                            tokenRefreshTask.execute(refreshUrl);
                            break;
                        case 400:
                            // Shows the server's StatusMessage text, or an empty message when the
                            // body has none.
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                    }
                } catch (JSONException e) {
                    // Parsing errors are logged and reported to the user with the same dialog as a
                    // failed request.
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(),
                            getString(R.string.service_not_available),
                            "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(),
                        getString(R.string.service_not_available),
                        "OK");
            }
        }
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones. On success it saves them and
     * restarts the cities load; on a 400 reply it sends the user to the login screen.
     */
    public class TokenRefreshTask
            extends AsyncTask<String, Void, String> {

        /**
         * Raw body of a successful refresh reply; null when the HTTP code is not 200 or the
         * request throws.
         */
        public String response;

        /**
         * Same request pattern as CitiesFetchTask: one GET on a worker thread, with the body kept
         * only for HTTP 200.
         */
        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(CitySearchDialog.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body reaches onPostExecute through the response field, not through this return
            // value.
            return null;
        }


        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }
            // Null means the refresh request failed or did not return HTTP 200, and the service
            // error dialog is shown.
            if (TokenRefreshTask.this.response != null) {
                try {
                    JSONObject responseObject = new JSONObject(TokenRefreshTask.this.response);
                    String statusMessage = responseObject.optString("StatusMessage");
                    int statusCode = responseObject.optInt("StatusCode");
                    // Status codes other than 200 and 400, including a missing StatusCode that
                    // reads as 0, match no case and leave the dialog as it is.
                    switch (statusCode) {
                        case 200:
                            // Store the new tokens and load the cities again.
                            String newAccessToken = responseObject.getString("AccessToken");
                            // Both tokens are read before anything is written, so a body missing
                            // either one throws into the catch and the stored tokens stay
                            // unchanged.
                            String newRefreshToken = responseObject.getString("RefreshToken");

                            SharedPreferences locationPref = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences userPref = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carPref = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePref = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences jobPref = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketPref = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences messagePref = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences trackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences servicePref = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offPref = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePref = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logPref = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences languagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telPref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentPref = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicePref = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences filePref = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // commit writes synchronously, so the new access token is on disk
                            // before loadCities below reads it back from the same preference file.
                            SharedPreferences.Editor accessTokenEditor = accessTokenPref.edit();
                            accessTokenEditor.putString(AppState.accessTokenKey, newAccessToken);
                            accessTokenEditor.commit();
                            // The refresh token has its own preference file and editor, and it is
                            // written in a separate commit.
                            SharedPreferences.Editor refreshTokenEditor = refreshTokenPref.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, newRefreshToken);
                            refreshTokenEditor.commit();

                            // Repeats the cities request with the access token saved just above.
                            loadCities();
                            break;
                        case 400:
                            // Refresh rejected: clear the stored user id and return to the login screen.
                            SharedPreferences locationPref1 = getActivity().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences userPref1 = getActivity().getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref1 = getActivity().getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref1 = getActivity().getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref1 = getActivity().getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref1 = getActivity().getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref1 = getActivity().getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref1 = getActivity().getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref1 = getActivity().getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref1 = getActivity().getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref1 = getActivity().getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref1 = getActivity().getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref1 = getActivity().getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancPref1 = getActivity().getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref1 = getActivity().getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref1 = getActivity().getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref1 = getActivity().getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorPref1 = getActivity().getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carPref1 = getActivity().getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePref1 = getActivity().getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences jobPref1 = getActivity().getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref1 = getActivity().getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref1 = getActivity().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketPref1 = getActivity().getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences messagePref1 = getActivity().getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences trackingPref1 = getActivity().getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref1 = getActivity().getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref1 = getActivity().getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref1 = getActivity().getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences servicePref1 = getActivity().getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offPref1 = getActivity().getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePref1 = getActivity().getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref1 = getActivity().getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref1 = getActivity().getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logPref1 = getActivity().getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences languagePref1 = getActivity().getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telPref1 = getActivity().getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref1 = getActivity().getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences contactWebsitePref1 = getActivity().getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentPref1 = getActivity().getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicePref1 = getActivity().getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences filePref1 = getActivity().getSharedPreferences("MaxFileSize", MODE_PRIVATE);
                            // Only the stored user id is blanked; the token files keep their
                            // current values.
                            SharedPreferences.Editor editor = userPref1.edit();
                            editor.putString(AppState.idKey, "");
                            editor.commit();
                            Intent logoutIntent = new Intent(getActivity(), LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK finishes every activity in the
                            // current task before the login screen starts, so the back button
                            // cannot return to this dialog.
                            logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(logoutIntent);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(),
                            getString(R.string.service_not_available),
                            "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(),
                        getString(R.string.service_not_available),
                        "OK");
            }
        }
    }

    /**
     * Reads the whole stream as text and joins the lines with no separator, because readLine
     * strips line endings. A body of "{" and "\"a\":1}" on two lines comes back as "{\"a\":1}",
     * which is still valid JSON. An IOException partway through returns the text read up to that
     * point.
     */
    public static String readStream(CitySearchDialog dialog, InputStream inputStream) {
        StringBuffer responseBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                responseBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped input stream, and a failure to close is
            // only logged.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return responseBuffer.toString();
    }

    /**
     * Binds the city maps to rows. Its list starts as the dialog's cities list and is replaced by
     * the search filter with a new list of matching entries.
     */
    public class CityAdapter
            extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {

        /**
         * Explicit reference to the enclosing dialog instance.
         */
        final CitySearchDialog outer = CitySearchDialog.this;

        public Context context;
        /**
         * The list currently on screen. The constructor replaces the empty initial list, and
         * getItemCount and onBindViewHolder both index into whatever list is held here.
         */
        public ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();

        public CityAdapter(Context context, ArrayList<HashMap<String, String>> cities) {
            this.context = context;
            this.cities = cities;
        }

        @Override
        public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the item layout with attachToRoot false, because
            // RecyclerView attaches rows itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
            return new CityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CityViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Shows the "Name" value of the entry at this position in the current list, which may
            // be the filtered one.
            holder.nameView.setText(cities.get(position).get("Name"));
            // The click listener receives this adapter and the position at bind time, and that
            // position indexes the adapter's current list. The SuppressLint annotation silences
            // the lint warning about keeping the position argument for later use.
            holder.layoutView.setOnClickListener(new CityClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            // Counts the rows of the displayed list, so after a search it is the number of
            // matches, not the number of loaded cities.
            return cities.size();
        }

        /**
         * Holds the row's name text and clickable container, looked up once per row view and
         * reused on each rebind.
         */
        public class CityViewHolder
                extends RecyclerView.ViewHolder {

            public TextView nameView;
            public ConstraintLayout layoutView;

            public CityViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.textView72);
                layoutView = (ConstraintLayout) itemView.findViewById(R.id.layout);
            }
        }
    }
}
