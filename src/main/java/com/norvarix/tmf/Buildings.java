/*
 * Shows a list of buildings fetched from a web service and lets the user pick one from a
 * RecyclerView. onCreate wires the views and calls loadBuildings, which, when the device is
 * connected, shows a non-cancelable wait dialog and runs LoadBuildingsTask. That task keeps the
 * raw reply in a field during its background step, then on the main thread parses it into the
 * shared buildings list that BuildingsAdapter renders. A 401 status in the reply starts
 * RefreshTokenTask, which either saves new tokens and calls loadBuildings again or, on 400, blanks
 * the stored id value and opens LoginActivity in a fresh task. Both tasks read their replies
 * through readStream and skip all UI work once the activity is destroyed.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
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

import app.listeners.BuildingPickListener;
import app.listeners.ImageClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Holds the state that both tasks and the adapter share: the building rows, the wait dialog and
 * the preference wrapper. The tasks change it only in onPostExecute, which runs on the main
 * thread, so all of it is touched from that thread.
 */
public class Buildings extends AppCompatActivity {

    /**
     * Each entry maps "Id", "Name" and "Code" to the string values of the server's "ID", "Name"
     * and "Code" fields. Each successful load replaces the rows already shown.
     */
    public ArrayList<HashMap<String, String>> buildings = new ArrayList<>();

    /**
     * View fields are looked up once in onCreate and are null until setContentView has run there.
     */
    public RecyclerView buildingsList;
    public EditText searchEditText;
    public ImageView backButton;
    public Button refreshButton;

    /**
     * loadBuildings shows it and LoadBuildingsTask dismisses it. RefreshTokenTask never touches
     * it, so no wait dialog is visible while a token refresh runs, until loadBuildings shows it
     * again for the retry.
     */
    public WaitDialog waitDialog;
    /**
     * Used by loadBuildings to read the access token before each request.
     */
    public PrefStore prefs;

    /**
     * Created in onCreate just after the first loadBuildings call. The first task's onPostExecute
     * is posted to the main thread and can only run after onCreate returns, so the adapter exists
     * by the time it calls notifyDataSetChanged.
     */
    public BuildingsAdapter buildingsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buildings);

        getSupportActionBar().hide();

        Window window = Buildings.this.getWindow();
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        buildingsList = findViewById(R.id.list);
        searchEditText = findViewById(R.id.search);
        backButton = findViewById(R.id.imageView7);
        refreshButton = findViewById(R.id.button20);

        waitDialog = new WaitDialog(Buildings.this, "");
        // Made non-cancelable so a back press cannot close it while a request runs; it closes only
        // through LoadBuildingsTask or onDestroy.
        waitDialog.setCancelable(false);

        prefs = new PrefStore(Buildings.this);
        prefs.getServicesPrefs(AppState.servicesKey);
        prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        // Starts the first fetch. The rows arrive later, on the main thread, after onCreate has
        // returned.
        loadBuildings();
        // The adapter receives the same list object that LoadBuildingsTask clears and refills, not
        // a copy.
        buildingsAdapter = new BuildingsAdapter(Buildings.this, buildings);

        // A vertical, non-reversed layout stacks the rows top to bottom in list order.
        buildingsList.setLayoutManager(new LinearLayoutManager(Buildings.this, RecyclerView.VERTICAL, false));
        StringUtils.configureList(buildingsList);
        buildingsList.setAdapter(buildingsAdapter);

        backButton.setOnClickListener(new ImageClickListener(Buildings.this));
        // The refresh button fetches the list again. Its results replace the current rows.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String buildingName = searchEditText.getText().toString();

                // Hides the keyboard, then starts a fresh fetch. Each tap starts its own task.
                // When several succeed, the one that finishes last decides which rows are shown,
                // because each clears and refills the list.
                DialogUtils.hideKeyboard(Buildings.this);
                loadBuildings();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This dismisses the wait dialog so it does not outlive the activity's window. A task
        // still running ignores its reply once the activity is destroyed.
        waitDialog.dismiss();
    }

    /**
     * Dialog shown during a building fetch. Dialog runs onCreate the first time show is called, so
     * the layout is inflated and the progress bar styled once per instance.
     */
    public class WaitDialog extends Dialog {

        public WaitDialog(Context context, String theme) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to run before setContentView, or the window rejects the
            // request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);

            ArchedImageProgressBar progressBar = findViewById(R.id.progressBar9);
            // Puts the app logo, decoded from the activity's resources, inside the arched progress
            // bar.
            progressBar.setProgressImage(BitmapFactory.decodeResource(Buildings.this.getResources(), R.drawable.logo), 18);
            progressBar.setCircleSize(24);
            progressBar.setArchSize(26.75F);
            StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85F, 6);
        }
    }

    /**
     * The token is read again on each call rather than kept in a field, so a retry after a refresh
     * does not reuse a token held from an earlier load. Without a connection the method returns
     * without showing the dialog or starting a task, and the list stays as it was.
     */
    public final void loadBuildings() {
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        boolean connected = NetworkUtils.isConnected(Buildings.this, true);

        if (connected) {
            waitDialog.show();

            // The token and the coordinates held in AppState are appended as query parameters
            // exactly as they are.
            String connectionString = "https://service.example:8017/mobile/GetBuildings?accessToken=" + accessToken + "&latitude=" +
                    AppState.latitude + "&longitude=" + AppState.longitude;

            // The URL is the task's only parameter and is read back as objects[0] in
            // doInBackground.
            new LoadBuildingsTask().execute(connectionString);
        }
    }

    /**
     * Raw AsyncTask whose background step returns null and keeps the body in responseString
     * instead. onPostExecute reads that field. AsyncTask makes writes from doInBackground visible
     * to the main thread before onPostExecute runs.
     */
    public class LoadBuildingsTask extends AsyncTask {

        /**
         * Stays null when the URL is bad, the connection fails or the HTTP status is not 200.
         * onPostExecute treats null as the service being unavailable.
         */
        public String responseString;

        @Override
        public Object doInBackground(Object[] objects) {
            URL url = null;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL((String) objects[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request. Only bodies with HTTP 200 are read, so the
                // 401 handled below must come as a StatusCode inside a 200 body; an HTTP-level 401
                // leaves responseString null.
                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    responseString = readStream(urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onPostExecute(Object result) {
            // result is always null because doInBackground returns null, so this cast cannot fail.
            super.onPostExecute((String) result);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            // Dismissed before parsing, so every outcome below, the error dialog included, leaves
            // it closed.
            waitDialog.dismiss();

            if (responseString != null) {
                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    // optString and optInt do not throw when a field is missing; a missing
                    // StatusCode reads as 0.
                    String statusMessage = responseObject.optString("StatusMessage");
                    int statusCode = responseObject.optInt("StatusCode");

                    // Status codes other than 200, 400 and 401, including a missing one read as 0,
                    // fall to the return below and show nothing.
                    switch (statusCode) {
                        case 200:
                            // getJSONArray and the getString calls throw JSONException when a
                            // field is missing, which sends control to the catch and then to the
                            // service-unavailable dialog. getString turns numbers into text, so
                            // {"ID":7,"Name":"A","Code":"B"} becomes the row Id="7", Name="A",
                            // Code="B".
                            JSONArray buildingsArray = responseObject.getJSONArray("Buildings");
                            // A new load replaces the rows shown.
                            buildings.clear();
                            for (int i = 0; i < buildingsArray.length(); i++) {
                                HashMap<String, String> buildingItem = new HashMap<>();
                                JSONObject buildingObject = buildingsArray.getJSONObject(i);

                                buildingItem.put("Id", buildingObject.getString("ID"));
                                buildingItem.put("Name", buildingObject.getString("Name"));
                                buildingItem.put("Code", buildingObject.getString("Code"));

                                buildings.add(buildingItem);
                            }

                            // A full rebind is used because the rows are replaced and none are
                            // tracked individually.
                            buildingsAdapter.notifyDataSetChanged();
                            break;
                        case 400:
                            // The server's StatusMessage is shown as is, and the rows stay
                            // unchanged.
                            DialogUtils.showDialog(Buildings.this, statusMessage, "OK");
                            break;
                        case 401: // token expired
                            // Without a connection nothing is shown and no refresh starts.
                            boolean connected = NetworkUtils.isConnected(Buildings.this, true);

                            if (connected) {
                                String accessToken = "";
                                String refreshToken = "";

                                // opens every preference file of the app before reading the tokens
                                SharedPreferences locationPrefs = getSharedPreferences("Location", MODE_PRIVATE);
                                SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                                SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                                SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                                SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                                SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                                SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                                SharedPreferences defaultPrefs = getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                                SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                                SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                                SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                                SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                                SharedPreferences addressPrefs = getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                                SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                                SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                                SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                                SharedPreferences unitTypePrefs = getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                                SharedPreferences colorsPrefs = getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                                SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                                SharedPreferences declinePrefs = getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                                SharedPreferences showJobsPrefs = getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                                SharedPreferences updatePrefs = getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                                SharedPreferences imagePrefs = getSharedPreferences("ProImagePref", MODE_PRIVATE);
                                SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                                SharedPreferences showMessgPrefs = getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                                SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                                SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                                SharedPreferences tripPrefs = getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                                SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                                SharedPreferences showServicesPrefs = getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                                SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                                SharedPreferences changepwPrefs = getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                                SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                                SharedPreferences passwordPref = getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                                SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                                SharedPreferences langPrefs = getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                                SharedPreferences telePhonePrefs = getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                                SharedPreferences emailPrefs2 = getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                                SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                                SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                                SharedPreferences invoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                                SharedPreferences fileSizePrefs = getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                                // getString falls back to an empty string when a token was never
                                // stored, so the refresh request still goes out, with an empty
                                // value.
                                if (accessTokenPrefs != null) {
                                    accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                                }
                                if (refreshTokenPrefs != null) {
                                    refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                                }

                                String connectionString = "https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;

                                // The wait dialog was already dismissed above, so nothing is on
                                // screen while the refresh runs.
                                new RefreshTokenTask().execute(connectionString);
                            }
                            break;
                    }
                    // Every reply that parses ends here, so the fallback dialog is reached only
                    // for a null body or a JSON error.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown when no body was read or the JSON could not be parsed.
            DialogUtils.showDialog(Buildings.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Same fetch pattern as LoadBuildingsTask. Its reply either stores new tokens and retries the
     * building load, or sends the user back to the login screen.
     */
    public class RefreshTokenTask extends AsyncTask {

        /**
         * Null unless the HTTP status was 200 and the body was read; null leads to the simple
         * service-unavailable dialog.
         */
        public String responseString;

        @Override
        public Object doInBackground(Object[] objects) {
            URL url = null;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL((String) objects[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    responseString = readStream(urlConnection.getInputStream());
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
            // result is always null, as doInBackground returns null.
            super.onPostExecute((String) result);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            if (responseString != null) {
                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    String statusMessage = responseObject.optString("StatusMessage");
                    int statusCode = responseObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200:
                            // Both tokens are read before anything is written, so a reply missing
                            // either field stores neither and goes to the catch.
                            String newAccessToken = responseObject.getString("AccessToken");
                            String newRefreshToken = responseObject.getString("RefreshToken");

                            SharedPreferences locationPrefs = getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPrefs = getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPrefs = getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitTypePrefs = getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPrefs = getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePrefs = getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences showJobsPrefs = getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs = getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePrefs = getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessgPrefs = getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPrefs = getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPrefs = getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changepwPrefs = getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences langPrefs = getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telePhonePrefs = getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences emailPrefs2 = getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences fileSizePrefs = getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            String key1 = AppState.accessTokenKey;
                            SharedPreferences.Editor editor1 = accessTokenPrefs.edit();
                            editor1.putString(key1, newAccessToken);
                            // commit writes synchronously, so the access token is stored before
                            // the refresh token is written and before loadBuildings runs below.
                            editor1.commit();

                            String key2 = AppState.refreshTokenKey;
                            SharedPreferences.Editor editor2 = refreshTokenPrefs.edit();
                            editor2.putString(key2, newRefreshToken);
                            editor2.commit();

                            // Retries the original request. The retry reads the token again
                            // through prefs, and each further 401 goes through this same refresh
                            // path.
                            loadBuildings();
                            break;
                        case 400:
                            SharedPreferences locationPrefs1 = getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPrefs1 = getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePrefs1 = getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPrefs1 = getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs1 = getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePrefs1 = getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePrefs1 = getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPrefs1 = getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPrefs1 = getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPrefs1 = getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPrefs1 = getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPrefs1 = getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPrefs1 = getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelTicketPrefs1 = getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusTicketPrefs1 = getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPrefs1 = getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitTypePrefs1 = getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPrefs1 = getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPrefs1 = getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePrefs1 = getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences showJobsPrefs1 = getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs1 = getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePrefs1 = getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPrefs1 = getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessgPrefs1 = getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackingPrefs1 = getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPrefs1 = getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPrefs1 = getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPrefs1 = getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPrefs1 = getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPrefs1 = getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changepwPrefs1 = getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPrefs1 = getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref1 = getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPrefs1 = getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences langPrefs1 = getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telePhonePrefs1 = getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences emailPrefs21 = getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePrefs1 = getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentsPrefs1 = getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPrefs1 = getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences fileSizePrefs1 = getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            String key = AppState.idKey;
                            SharedPreferences.Editor editor = idPrefs1.edit();
                            // Only the value stored under the id key is blanked; the tokens and
                            // every other preference keep their values.
                            editor.putString(key, "");
                            editor.commit();

                            Intent loginIntent = new Intent(Buildings.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK finishes every activity in the
                            // current task, this one included, so going back from the login screen
                            // does not return here.
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(loginIntent);
                            break;
                    }
                    // Replies that parse end here; codes other than 200 and 400 show nothing.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only for a null body or a JSON error.
            DialogUtils.showSimpleDialog(Buildings.this, getString(R.string.service_not_available));
        }
    }

    /**
     * Reads the stream to its end and joins the lines with their line breaks removed, which JSON
     * parsing does not need. The lines "{", " \"a\":1" and "}" become "{ \"a\":1}". Bytes are
     * decoded with the platform default charset. On an IOException it returns the text read so
     * far, possibly empty, never null.
     */
    public String readStream(InputStream in){
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the connection's input stream it wraps.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }

    /**
     * Adapter over the activity's shared building list. It holds the same list object, so
     * filling buildings and calling notifyDataSetChanged updates the rows.
     */
    public class BuildingsAdapter extends RecyclerView.Adapter<BuildingsAdapter.ItemViewHolder> {
        public final Buildings outer = Buildings.this;

        public ArrayList<HashMap<String, String>> items = new ArrayList<>();
        public Context context;

        @NonNull
        @Override
        public BuildingsAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout parameters but not attached, because
            // RecyclerView adds the row itself.
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_search, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Each row shows only the Name value; Id and Code are not displayed.
            holder.nameText.setText(items.get(position).get("Name"));
            // The position is captured when the row is bound. Because a full notify rebinds every
            // row, the captured index still matches that row's entry.
            holder.itemLayout.setOnClickListener(new BuildingPickListener(
                    BuildingsAdapter.this,
                    position
            ));
        }

        /**
         * Keeps the caller's list itself, so rows change when the caller changes that list and
         * notifies. The context is used only to inflate rows.
         */
        public BuildingsAdapter (Context _context, ArrayList<HashMap<String, String>> _items) {
            context = _context;
            items = _items;
        }

        @Override
        public int getItemCount() {
            // Reads the shared list's current size, so the count reflects the latest load once
            // notifyDataSetChanged runs.
            return items.size();
        }

        /**
         * Finds its two views once per inflated row, so binding only sets the text and the click
         * listener.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView nameText;
            public ConstraintLayout itemLayout;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.textView72);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }
    }
}
