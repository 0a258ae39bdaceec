/*
 * Shows a paged, searchable list of the user's quotes fetched from a web service, and recovers
 * from an expired session by refreshing the stored tokens. onCreate wires the views and calls
 * loadQuotes, which builds a request from the stored access token, the current startIndex and the
 * URL-encoded search text, then runs LoadQuotesTask. That task reads the body with readStream,
 * parses the JSON into the shared items list and notifies the adapter. A 401 status starts
 * RefreshTokenTask, which either saves new tokens and calls loadQuotes again or clears the stored
 * id and opens LoginActivity. The fields items, startIndex and hasMore carry the paging state
 * between the search button, the adapter's onSelected callback and each response.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import app.util.StringUtils;
import app.listeners.PendingQuotesClickListener;
import app.listeners.PendingQuotesNavListener;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.list.RequestAdapter;

import app.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also acts as the adapter's OnSelectionListener, so the list can ask it for the
 * next page through onSelected.
 */
public class Quotes extends AppCompatActivity implements OnSelectionListener {

    /**
     * Used in this class only as the array index that picks the single URL out of an AsyncTask's
     * params, not as a paging offset.
     */
    public static final int DEFAULT_START_INDEX = 0;
    /**
     * Shown by loadQuotes before each request, and dismissed by LoadQuotesTask.onPostExecute and
     * by onDestroy.
     */
    public PleaseWaitDialog progressDialog;
    public RecyclerView recyclerView;
    public ImageView bellIcon;
    public AppCompatButton pendingButton;
    /**
     * Backing list that the adapter receives in onCreate, so adding to it and then calling
     * notifyDataSetChanged is how rows appear. Each map holds the ten string fields copied from
     * one JSON record. Pages are appended to it, and a search clears it.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    public EditText searchInput;
    public Button searchButton;
    public AppCompatButton addButton;
    public ImageView backButton;
    public RequestAdapter adapter;
    public PrefStore preferences;
    /**
     * language is read once in onCreate, and applyLanguage acts only on "Arabic" or "English".
     * pendingCount holds the PendingCount text of the last successful response, and "0" hides the
     * badge.
     */
    public String language="",pendingCount="";
    /**
     * Offset sent as startIndex in the request. A search resets it to 0, and onSelected sets it to
     * items.size(). For example, with 40 records loaded the next request asks for startIndex=40.
     */
    public int startIndex=0;
    /**
     * Set to false only when a response's Data array is empty, so the end of the list is known
     * only after a request returns no records. A search sets it back to true.
     */
    public Boolean hasMore=true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes);

        getSupportActionBar().hide();
        Window window = getWindow();
        // The status bar color set on the next line takes effect only when the window draws the
        // system bar backgrounds, which this flag requests.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));


        recyclerView = findViewById(R.id.list);

        searchInput = findViewById(R.id.search);
        backButton = findViewById(R.id.imageView7);
        searchButton = findViewById(R.id.button20);
        addButton = findViewById(R.id.add);
        bellIcon = findViewById(R.id.bell);
        pendingButton = findViewById(R.id.pending);
        // Not cancelable, so the user cannot dismiss the wait dialog while a request runs. The
        // PleaseWaitDialog constructor below does not use the message argument.
        progressDialog = new PleaseWaitDialog(Quotes.this, "");
        progressDialog.setCancelable(false);
        preferences = new PrefStore(Quotes.this);
        language = preferences.getAppLanguagePrefs(AppState.appLanguageKey);
        String accesstoken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        // The first page is requested before the adapter exists. This works because onPostExecute
        // runs on the main thread, which cannot happen until onCreate has returned and the adapter
        // is set.
        loadQuotes();

        // Applies the stored locale to the resources before the activity closes, the same step
        // that onBackPressed takes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLanguage();
                finish();
            }
        });
        // An orientation value of 1 is LinearLayoutManager.VERTICAL, and false keeps the layout in
        // normal order rather than reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(this,1, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter shares the same items list, and this::onSelected is the callback it uses to
        // ask for more records.
        adapter = new RequestAdapter(Quotes.this, items,this::onSelected,"QUOTES");
        recyclerView.setAdapter(adapter);
        // A search starts the paging over: it empties the list, tells the adapter, resets
        // startIndex and hasMore, and then reloads. loadQuotes reads the search text from
        // searchInput itself. Resetting startIndex before loadQuotes matters, because otherwise
        // the filtered query would skip its first records.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = searchInput.getText().toString();
                DialogUtils.hideKeyboard(Quotes.this);
                items.clear();
                adapter.notifyDataSetChanged();
                startIndex = 0;
                hasMore = true;
                loadQuotes();

            }
        });
        // Opens the NewSubscription screen and leaves this list in the back stack.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Quotes.this, NewSubscription.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onSelected(int position) {
        startIndex = items.size();
        if (hasMore) {
            loadQuotes();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyLanguage();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * Returns without showing the dialog when isNetworkAvailable reports no connection. Otherwise
     * it shows the dialog and starts one LoadQuotesTask for the current startIndex and search
     * text.
     */
    public final void loadQuotes() {
        String accesstoken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }

        progressDialog.show();
        String key = searchInput.getText().toString();
        try {
            // Encoding keeps spaces and symbols in the search text from breaking the query string,
            // so "a b&c" is sent as "a+b%26c". If the exception were thrown, the raw text would be
            // sent instead.
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The status parameter is sent empty, and each call creates a new task because an
        // AsyncTask instance can be executed only once.
        new Quotes.LoadQuotesTask ().execute(new String[]{"https://portal.service.example:8017/mobile/GetUserQuotes?accessToken="+accesstoken+"&status=&startIndex="+startIndex+"&key="+key});
    }
    /**
     * Raw AsyncTask. doInBackground runs on a worker thread and stores the response body in the
     * data field, then returns null. onPostExecute runs on the main thread and reads data rather
     * than its argument.
     */
    public class LoadQuotesTask extends AsyncTask {
        public final Quotes outer = Quotes.this;
        public String data;
        @Override
        public Object doInBackground(Object[] params) {
            // execute was passed a String[], which the raw Object... parameter receives as the
            // array itself, so this cast succeeds and element 0 is the URL.
            String url=((String[])params)[DEFAULT_START_INDEX];
            HttpURLConnection connection;
            try {

                connection = (HttpURLConnection) new URL(url).openConnection();
                // The body is read only for an HTTP 200 status. Any other status, or an
                // IOException, leaves data null, and onPostExecute then shows the
                // service-unavailable dialog.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();


                    data = readStream(Quotes.this,in);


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
        public void onPostExecute(Object response) {

            // The response is always null here, so the cast passes null to the superclass.
            super.onPostExecute((String) response);
            // The dialog is dismissed before any branch, so every outcome, including an early
            // return, leaves it closed.
            progressDialog.dismiss();
            if (data != null) {
                try {
                    // The body's own StatusCode field chooses the branch. Its values are compared
                    // with the HTTP constants 200, 400 and 401, but they are separate from the
                    // transport status already checked in doInBackground.
                    JSONObject parent = new JSONObject(data);
                    String message = parent.optString("StatusMessage");
                    int code = parent.optInt("StatusCode");
                    // A StatusCode that matches no case falls out of the switch to the return
                    // below, so no dialog is shown for it.
                    switch (code) {
                        case HttpURLConnection.HTTP_OK:
                            // getString throws JSONException when PendingCount is missing, and the
                            // catch then leads to the service-unavailable dialog.
                            pendingCount = parent.getString("PendingCount");
                            // A count of exactly "0" hides both the bell and the count button. Any
                            // other value shows the count as text and attaches listeners that are
                            // given this task.
                            if(pendingCount.equals("0")) {
                                bellIcon.setVisibility(View.GONE);
                                pendingButton.setVisibility(View.GONE);
                            }
                            else{
                                bellIcon.setVisibility(View.VISIBLE);
                                pendingButton.setVisibility(View.VISIBLE);
                                pendingButton.setText(pendingCount);
                                pendingButton.setOnClickListener(new PendingQuotesClickListener(this));
                                bellIcon.setOnClickListener(new PendingQuotesNavListener(this));
                            }
                            JSONArray tickets = parent.getJSONArray("Data");
                            // An empty page is the only signal that ends paging, and it makes
                            // onSelected stop fetching.
                            if (tickets.length() == 0) {
                                hasMore = false;
                            }

                            // Each record must have all ten keys. A missing key makes getString
                            // throw, which leaves the loop before notifyDataSetChanged is called
                            // and shows the service-unavailable dialog.
                            for (int i = 0; i < tickets.length(); i++) {
                                HashMap<String, String> direction = new HashMap<String, String>();
                                JSONObject child = tickets.getJSONObject(i);
                                direction.put("ID", child.getString("ID"));
                                direction.put("Name", child.getString("Name"));
                                direction.put("StatusName", child.getString("StatusName"));
                                direction.put("StatusColor", child.getString("StatusColor"));
                                direction.put("Description", child.getString("Description"));
                                direction.put("ValueColor", child.getString("ValueColor"));
                                direction.put("ImageURL", child.getString("ImageURL"));
                                direction.put("ImageText", child.getString("ImageText"));
                                direction.put("ImageColor", child.getString("ImageColor"));
                                direction.put("Date", child.getString("Date"));
                                items.add(direction);
                            }
                            // Refreshes the whole list instead of only the inserted range, which
                            // is why the NotifyDataSetChanged lint warning is suppressed.
                            adapter.notifyDataSetChanged();
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            // The 400 branch shows the server's StatusMessage and leaves the list
                            // and paging state unchanged.
                            DialogUtils.showDialog(Quotes.this, message, "OK");

                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // Session expired: refresh the access token, then reload
                            if (!NetworkUtils.isNetworkAvailable(Quotes.this, true)) {
                                return;
                            }
                            String accessToken = "", refreshToken = "";
                            Quotes.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            // Each token is stored in a preferences file named after its own key,
                            // which is the same file and key that RefreshTokenTask writes the new
                            // values to.
                            SharedPreferences accessTokenPrefs = Quotes.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = Quotes.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            Quotes.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // When a key is missing, the token is sent as an empty string.
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }
                            String url = "https://portal.service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                            // The failed page is not retried here. RefreshTokenTask calls
                            // loadQuotes only after it has saved new tokens.
                            new RefreshTokenTask().execute(new String[]{url});
                            break;
                    }
                    // Every parsed response ends here, so the fallback dialog below is reached
                    // only when data is null or the JSON could not be parsed.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(Quotes.this, getString(R.string.service_not_available), "OK");

        }
    }
    /**
     * Exchanges the stored access and refresh tokens for new ones. It fetches in the same way as
     * LoadQuotesTask and leaves the result in data. On StatusCode 200 it saves both tokens and
     * reloads the list. On StatusCode 400 it clears the stored id and opens the login screen.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String data;
        @Override
        public Object doInBackground(Object[] params) {
            String url=((String[])params)[DEFAULT_START_INDEX];
            HttpURLConnection connection;
            try {

                connection = (HttpURLConnection) new URL(url).openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();


                    data = readStream(Quotes.this,in);


                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object response) {

            // No wait dialog is handled here, because LoadQuotesTask has already dismissed it and
            // loadQuotes shows it again on a retry.
            super.onPostExecute((String) response);



            if (data != null) {
                try {
                    JSONObject parent = new JSONObject(data);
                    String message = parent.optString("StatusMessage");
                    // As in LoadQuotesTask, a StatusCode other than 200 or 400 ends at the return
                    // with no message shown.
                    int code = parent.optInt("StatusCode");
                    switch (code) {
                        case HttpURLConnection.HTTP_OK:
                            // getString throws JSONException if either token is missing, and
                            // nothing is saved in that case.
                            String accessToken = parent.getString("AccessToken");
                            String refreshToken = parent.getString("RefreshToken");
                            SharedPreferences locationPrefs = Quotes.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPrefs = Quotes.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePrefs = Quotes.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPrefs = Quotes.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = Quotes.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePrefs = Quotes.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePrefs = Quotes.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultPrefs = Quotes.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPrefs = Quotes.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPrefs = Quotes.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPrefs = Quotes.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicePrefs = Quotes.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesPrefs = Quotes.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketsPrefs = Quotes.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusTicketsPrefs = Quotes.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPrefs = Quotes.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitsPrefs = Quotes.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsPrefs = Quotes.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePrefs = Quotes.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelReasonPrefs = Quotes.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPrefs = Quotes.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePrefs = Quotes.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePrefs = Quotes.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPrefs = Quotes.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePrefs = Quotes.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPrefs = Quotes.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPrefs = Quotes.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPrefs = Quotes.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPrefs = Quotes.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPrefs = Quotes.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPrefs = Quotes.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPrefs = Quotes.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPrefs = Quotes.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPrefs = Quotes.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences phoneNumberPrefs = Quotes.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguagePrefs = Quotes.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences telephoneNumberPrefs = Quotes.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPrefs = Quotes.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences websitePrefs = Quotes.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentPrefs = Quotes.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicePrefs = Quotes.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = Quotes.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                            // commit writes synchronously, so both new tokens are stored before
                            // loadQuotes runs below.
                            SharedPreferences.Editor editor23 = accessTokenPrefs.edit();
                            editor23.putString(AppState.accessTokenKey, accessToken);
                            editor23.commit();

                            SharedPreferences.Editor editor24 = refreshTokenPrefs.edit();
                            editor24.putString(AppState.refreshTokenKey, refreshToken);
                            editor24.commit();
                            // startIndex is not changed, so the page that got the 401 is requested
                            // again.
                            loadQuotes();
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            locationPrefs = Quotes.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            idPrefs = Quotes.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            typePrefs = Quotes.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            accessTokenPrefs = Quotes.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            refreshTokenPrefs = Quotes.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            namePrefs = Quotes.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            mobilePrefs = Quotes.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            defaultPrefs = Quotes.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            emailPrefs = Quotes.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            verifiedPrefs = Quotes.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            countryPrefs = Quotes.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            servicePrefs = Quotes.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            addressesPrefs = Quotes.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            cancelTicketsPrefs = Quotes.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            statusTicketsPrefs = Quotes.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            usersPrefs = Quotes.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            unitsPrefs = Quotes.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            colorsPrefs = Quotes.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            carTypePrefs = Quotes.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            cancelReasonPrefs = Quotes.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            showJobsPrefs = Quotes.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            updatePrefs = Quotes.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            proImagePrefs = Quotes.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            ticketIdPrefs = Quotes.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            showMessagePrefs = Quotes.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            showTrackingPrefs = Quotes.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            showTripPrefs = Quotes.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            tripPrefs = Quotes.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            howPrefs = Quotes.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            showServicesPrefs = Quotes.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            offDaysPrefs = Quotes.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            changePasswordPrefs = Quotes.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            rememberPrefs = Quotes.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            passwordPrefs = Quotes.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            phoneNumberPrefs = Quotes.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            appLanguagePrefs = Quotes.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            telephoneNumberPrefs = Quotes.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            contactEmailPrefs = Quotes.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            websitePrefs = Quotes.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            paymentPrefs = Quotes.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            showInvoicePrefs = Quotes.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            maxFileSizePref = Quotes.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                            // Only the id entry is cleared when the refresh is rejected. The other
                            // stored values stay as they are.
                            SharedPreferences.Editor editor = idPrefs.edit();
                            editor.putString(AppState.idKey, "");
                            editor.commit();


                            Intent intent = new Intent(Quotes.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes this activity and the rest
                            // of the task, so back cannot return to the list after the login
                            // screen opens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown when the refresh response was not read or could not be parsed. This uses
            // showSimpleDialog rather than showDialog.
            DialogUtils.showSimpleDialog(Quotes.this, getString(R.string.service_not_available));

        }
    }
    /**
     * Switches the app's resources to "ar" or "en" according to the stored language, and does
     * nothing for any other value. On SDK levels above N it applies a new Configuration that
     * carries only the locale to the base context's resources. On N and below it sets the locale
     * on the current configuration and applies that through updateConfiguration.
     */
    public final void applyLanguage() {
        if (language.equals("Arabic")) {
            Locale locale = new Locale("ar");
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                // This branch runs only on SDK N or lower, so the updateConfiguration path below
                // is the one taken here.
                Resources resources = getResources();
                config = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                config.setLocale(locale);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(config);
                } else {
                    resources.updateConfiguration(config, displayMetrics);
                }
            }
        } else if (language.equals("English")) {
            // Same steps as the Arabic branch, using the "en" locale.
            Locale locale = new Locale("en");
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                config = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                config.setLocale(locale);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(config);
                } else {
                    resources.updateConfiguration(config, displayMetrics);
                }
            }
        }
    }

    /**
     * Reads the whole stream line by line and joins the lines without separators. JSON still
     * parses after this because newlines between tokens are only whitespace, so "{\n\"a\":1\n}"
     * becomes "{\"a\":1}". If an IOException occurs partway through, the text read so far is
     * returned, and it may then fail to parse in onPostExecute. The reader uses the platform's
     * default charset, which on Android is UTF-8.
     */
    public static String readStream(Quotes accounts,InputStream in) {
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
            // Closing the reader also closes the underlying InputStream passed in.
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
     * Wait dialog drawn with the app logo inside an arched progress bar. It is an inner class so
     * that it can load the logo through the enclosing activity's resources.
     */
    public class PleaseWaitDialog extends Dialog {


        public PleaseWaitDialog(Context context, String message) {
            super(context);


        }

        /**
         * A Dialog's onCreate runs the first time it is shown, so the layout is built on the first
         * progressDialog.show() rather than in the constructor.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature must be requested before setContentView. Requesting it after
            // the content is added throws an exception.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);

            ArchedImageProgressBar archedImageProgressBar = findViewById(R.id.progressBar9);
            // The logo bitmap is decoded each time this method runs, and it becomes the image
            // drawn inside the progress arch.
            Bitmap bitmap = BitmapFactory.decodeResource(Quotes.this.getResources(), R.drawable.logo);
            archedImageProgressBar.setProgressImage(bitmap, 18F);
            archedImageProgressBar.setCircleSize(24f);
            archedImageProgressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
}
