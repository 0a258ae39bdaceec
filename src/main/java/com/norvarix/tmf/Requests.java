/*
 * Shows the signed-in user's requests as a paged, searchable list fetched as JSON from a remote
 * service. onResume and the refresh button reset the paging state and call loadRequests, which
 * shows a wait dialog and starts a RequestsFetchTask. That task's onPostExecute appends rows to
 * requestItems, the list the adapter reads, and updates the pending-count badge. When the service
 * reports status 401, the stored access and refresh tokens go to a RefreshTokenTask, which saves a
 * new pair and calls loadRequests again, or on status 400 sends the user to the login screen.
 * applyLocale reapplies the saved language on both ways out of the screen.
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.RequestAdapter;

import app.listeners.PendingRequestsClickListener;
import app.listeners.PendingRequestsNavListener;
import app.util.StringUtils;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;

import app.network.NetworkUtils;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSelectionListener so the adapter can ask for more rows; onSelected loads the page
 * after the rows already shown rather than opening a row.
 */
public class Requests extends AppCompatActivity implements OnSelectionListener {
    public EditText searchInput;
    public Button refreshButton;
    public AppCompatButton addButton;
    public ImageView backButton;
    /**
     * Backing list handed by reference to the adapter, so every change here is followed by a
     * notifyDataSetChanged call. Each map holds the ten string fields copied from one entry of the
     * server's Data array, keyed by the same names as in the JSON.
     */
    public ArrayList<HashMap<String, String>> requestItems = new ArrayList<HashMap<String, String>>();
    public RequestAdapter adapter;
    public RecyclerView requestList;
    /**
     * Shown by loadRequests just before each fetch starts, and dismissed in
     * RequestsFetchTask.onPostExecute and in onDestroy. setCancelable(false) in onCreate keeps
     * back presses and outside taps from closing it while a page loads.
     */
    public WaitDialog loadingDialog;
    public PrefStore prefHelper;
    /**
     * Saved language name, read once in onCreate. applyLocale acts only on the exact values
     * "Arabic" and "English", so the empty default leaves the configuration untouched.
     */
    public String language = "";
    /**
     * Offset sent as the startIndex query parameter. It is 0 for the first page and afterwards the
     * number of rows already in requestItems, for example 20 when 20 rows are listed.
     */
    public int startIndex = 0;
    /**
     * Boxed Boolean that is only ever assigned true or false in this class, so the unboxing in
     * onSelected never meets null.
     */
    public Boolean hasMore = true;
    public ImageView bellIcon;
    public AppCompatButton pendingButton;
    /**
     * Raw PendingCount string from the last successful response. The badge is hidden only when it
     * equals "0" exactly, so any other text, even an empty string, shows the bell and the count
     * button.
     */
    public String pendingCount = "";

    /**
     * Reads the whole stream as text with the platform default charset, joining lines with no
     * separator, so line breaks in the body are dropped; this does not matter for the JSON bodies
     * read here. On an IOException the text read so far is returned, possibly empty. An empty
     * string makes the caller's new JSONObject throw, which ends in the service-unavailable
     * dialog. Closing the BufferedReader in finally also closes the underlying stream.
     */
    public static String readStream(Requests requests, InputStream stream) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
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

    /**
     * Wires views and listeners but fetches nothing itself. The first page is requested by
     * onResume, which the framework always calls after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);
        getSupportActionBar().hide();

        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect, so these
        // two calls belong together.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        requestList = findViewById(R.id.list);

        searchInput = findViewById(R.id.search);
        backButton = findViewById(R.id.imageView7);
        refreshButton = findViewById(R.id.button20);
        addButton = findViewById(R.id.add);
        bellIcon = findViewById(R.id.bell);
        pendingButton = findViewById(R.id.pending);

        // Created once per activity and reused for every fetch. Its layout is built the first time
        // it is shown, in WaitDialog.onCreate.
        loadingDialog = new WaitDialog(Requests.this, "");
        loadingDialog.setCancelable(false);

        prefHelper = new PrefStore(Requests.this);
        language = prefHelper.getAppLanguagePrefs(AppState.appLanguageKey);
        prefHelper.getAccessTokenPrefs(AppState.accessTokenKey);

        // The back arrow applies the saved locale before finishing, the same step onBackPressed
        // takes for the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLocale();
                finish();
            }
        });

        // LinearLayout.VERTICAL has the same value as the RecyclerView vertical orientation,
        // giving a top-to-bottom list that is not reversed.
        requestList.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
        requestList.setItemAnimator(new DefaultItemAnimator());

        // The adapter receives the requestItems reference and this activity's onSelected as its
        // callback; the "REQUESTS" tag is passed through as given.
        adapter = new RequestAdapter(Requests.this, requestItems, this::onSelected, "REQUESTS");

        requestList.setAdapter(adapter);

        // Starts a new search from the first page with the text currently in searchInput, which
        // loadRequests reads and encodes itself.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.getText().toString();

                DialogUtils.hideKeyboard(Requests.this);

                // Clearing and notifying before the fetch empties the screen at once. Resetting
                // startIndex to 0 and hasMore to true matters because an earlier empty page would
                // otherwise keep onSelected from loading again.
                requestItems.clear();
                adapter.notifyDataSetChanged();
                startIndex = 0;
                hasMore = true;
                loadRequests();
            }
        });

        // Opens NewSubscription. When the user comes back, onResume reloads from the first page,
        // so a newly added request can show up without pressing refresh.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newSubscriptionIntent = new Intent(Requests.this, NewSubscription.class);
                startActivity(newSubscriptionIntent);
            }
        });
    }

    /**
     * Loads the page that follows the rows already shown. startIndex becomes the current row
     * count, so with 35 rows listed the request asks for startIndex=35, and onPostExecute appends
     * what comes back instead of replacing the list.
     */
    @Override
    public void onSelected(int pos) {
        startIndex = requestItems.size();

        // hasMore turns false only when the server returns an empty Data array, and only the
        // refresh button and onResume set it back to true, so paging stops after one empty page.
        if (hasMore) {
            loadRequests();
        }
    }

    /**
     * Lets the framework handle back first (by default this finishes the activity) and then
     * applies the saved locale.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyLocale();
    }

    /**
     * Dismissing here keeps the wait dialog's window from outliving the activity when it is
     * destroyed while a fetch is still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        loadingDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, also when coming back from a request that may have changed,
        // so the list starts again from the first page as the refresh button does.
        requestItems.clear();
        adapter.notifyDataSetChanged();
        startIndex = 0;
        hasMore = true;
        loadRequests();
    }

    /**
     * Modal wait indicator: a dialog with no title bar showing the app logo inside an arched
     * progress bar. The constructor only passes the context on to Dialog.
     */
    public class WaitDialog extends Dialog {

        public WaitDialog(Context context, String theme) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to come before setContentView; the framework throws once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_please_waiting);

            ArchedImageProgressBar archedImageProgressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);

            // Decoded from the activity's resources inside onCreate, which a Dialog runs once for
            // the instance, so this normally happens once per Requests screen.
            Bitmap image = BitmapFactory.decodeResource(Requests.this.getResources(), R.drawable.logo);

            archedImageProgressBar.setProgressImage(image, 18);
            archedImageProgressBar.setCircleSize(24);
            archedImageProgressBar.setArchSize(26.75f);

            StringUtils.applyArchStyle("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }

    /**
     * Downloads one page of requests off the main thread and applies it on the main thread.
     * doInBackground stores the body in the response field and returns null, so onPostExecute
     * reads the field rather than its argument. The field stays null when the HTTP status is not
     * 200 or the connection fails.
     */
    public class RequestsFetchTask extends AsyncTask<String, Void, String> {
        public final Requests outer = Requests.this;
        public String response;
        @Override
        public String doInBackground(String... url) {
            try {
                URL urlToFetch = new URL(url[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)
                        urlToFetch.openConnection();

                // Only an HTTP 200 body is read. For any other HTTP status the body is ignored and
                // onPostExecute shows the service-unavailable dialog. The StatusCode inside the
                // JSON body is a separate, second status that is checked later.
                if (urlConnection.getResponseCode() == 200) {
                    InputStream in = urlConnection.getInputStream();

                    response = Requests.readStream(Requests.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(String answer) {
            super.onPostExecute(answer);

            // Dismissed before the response is examined, so it closes on every outcome, including
            // failures that end in an error dialog.
            loadingDialog.dismiss();

            if (response != null) {
                try {
                    // Any parsing failure below, such as a missing PendingCount or Data key or a
                    // missing field in any entry, throws JSONException and reaches the
                    // service-unavailable dialog after the catch.
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    // A JSON StatusCode of 200 carries a page of data, 400 shows the server's
                    // StatusMessage and 401 starts a token refresh. Any other code, or a body
                    // without StatusCode (optInt then gives 0), ends at the return below with no
                    // message.
                    if (statusCode == 200) {
                        pendingCount = jsonObject.getString("PendingCount");

                        if (pendingCount.equals("0")) {
                            bellIcon.setVisibility(View.GONE);
                            pendingButton.setVisibility(View.GONE);
                        }
                        else {
                            // The click listeners are attached each time a non-zero count arrives,
                            // and they receive this task rather than the activity.
                            bellIcon.setVisibility(View.VISIBLE);
                            pendingButton.setVisibility(View.VISIBLE);
                            pendingButton.setText(pendingCount);
                            pendingButton.setOnClickListener(new PendingRequestsClickListener(this));
                            bellIcon.setOnClickListener(new PendingRequestsNavListener(this));
                        }

                        JSONArray data = jsonObject.getJSONArray("Data");

                        // A short but non-empty page leaves hasMore true, so one more request is
                        // made before an empty page stops the paging.
                        if (data.length() == 0) {
                            hasMore = false;
                        }

                        // Entries are appended in server order after the rows already listed.
                        // getString throws as soon as any of the ten keys is absent in an entry.
                        for (int i = 0; i < data.length(); i++) {
                            HashMap<String, String> item = new HashMap<>();

                            JSONObject oneJob = data.getJSONObject(i);

                            item.put("ID", oneJob.getString("ID"));
                            item.put("Name", oneJob.getString("Name"));
                            item.put("StatusName", oneJob.getString("StatusName"));
                            item.put("StatusColor", oneJob.getString("StatusColor"));
                            item.put("Description", oneJob.getString("Description"));
                            item.put("ValueColor", oneJob.getString("ValueColor"));
                            item.put("ImageURL", oneJob.getString("ImageURL"));
                            item.put("ImageText", oneJob.getString("ImageText"));
                            item.put("ImageColor", oneJob.getString("ImageColor"));
                            item.put("Date", oneJob.getString("Date"));

                            requestItems.add(item);
                        }

                        // One whole-list notification after the loop instead of one per row. This
                        // is what the NotifyDataSetChanged lint suppression on this method refers
                        // to.
                        adapter.notifyDataSetChanged();
                    }
                    else if (statusCode == 400) {
                        DialogUtils.showDialog(Requests.this, message, "OK");
                    }
                    else if (statusCode == 401) {
                        // A refresh is only attempted when NetworkUtils reports the device online;
                        // otherwise nothing more happens for this response.
                        if (NetworkUtils.isOnline(Requests.this, true)) {
                            String accessTokenStr = "";

                            SharedPreferences locationPreferences = getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPreferences = getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePreferences = getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPreferences = getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPreferences = getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePreferences = getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePreferences = getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPreferences = getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPreferences = getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPreferences = getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPreferences = getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPreferences = getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPreferences = getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelTicketPreferences = getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusTicketPreferences = getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPreferences = getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitTypePreferences = getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPreferences = getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPreferences = getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declineReasonPreferences = getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences showJobsPreferences = getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefPreferences = getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences proImageSharedPreferences = getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPreferences = getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePreferences = getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackingPreferences = getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPreferences = getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPreferences = getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPreferences = getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPreferences = getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPreferences = getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePasswordPreferences = getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPreferences = getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPreferences = getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPreferences = getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePreferences = getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences contactTelephonePreferences = getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPreferences = getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences contactWebsitePreferences = getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymentsSharedPreferences = getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences showInvoicesSharedPreferences = getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences maxFileSizePrefs = getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // Both tokens default to empty strings when absent and are placed into
                            // the refresh query string as stored, without URL encoding.
                            String key = AppState.accessTokenKey;
                            if (accessTokenPreferences != null) {
                                accessTokenStr = accessTokenPreferences.getString(key, "");
                            }

                            key = AppState.refreshTokenKey;
                            String refreshTokenStr = "";
                            if (refreshTokenPreferences != null) {
                                refreshTokenStr = refreshTokenPreferences.getString(key, "");
                            }

                            // The refresh runs as its own task, and RefreshTokenTask calls
                            // loadRequests again on success. Nothing was appended for this 401
                            // response, so startIndex still points at the same page.
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken=" + accessTokenStr + "&refreshToken=" + refreshTokenStr);
                        }
                    }
                    // Every response that parsed returns here, whatever its StatusCode; only an
                    // absent body or a JSON error reaches the dialog below.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the HTTP request failed, the HTTP status was not 200, or the body was
            // not the expected JSON.
            DialogUtils.showDialog(Requests.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Exchanges the stored token pair for a new one. Its doInBackground works like the one in
     * RequestsFetchTask: the body is kept in the response field only for an HTTP 200 reply.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public String response;
        @Override
        public String doInBackground(String... url) {
            try {
                URL urlToFetch = new URL(url[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)
                        urlToFetch.openConnection();

                if (urlConnection.getResponseCode() == 200) {
                    InputStream in = urlConnection.getInputStream();

                    response = Requests.readStream(Requests.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    // On StatusCode 200 both new tokens have to be present; if either is missing,
                    // JSONException leads to the simple service dialog.
                    if (statusCode == 200) {
                        String accessTokenStr = jsonObject.getString("AccessToken");
                        String refreshTokenStr = jsonObject.getString("RefreshToken");

                        SharedPreferences locationPreferences = getSharedPreferences("Location", MODE_PRIVATE);
                        SharedPreferences idPreferences = getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                        SharedPreferences typePreferences = getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                        SharedPreferences accessTokenPreferences = getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                        SharedPreferences refreshTokenPreferences = getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                        SharedPreferences namePreferences = getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                        SharedPreferences mobilePreferences = getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                        SharedPreferences defaultPreferences = getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                        SharedPreferences emailPreferences = getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                        SharedPreferences verifiedPreferences = getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                        SharedPreferences countryPreferences = getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                        SharedPreferences servicesPreferences = getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                        SharedPreferences addressesPreferences = getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                        SharedPreferences cancelTicketPreferences = getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                        SharedPreferences statusTicketPreferences = getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                        SharedPreferences usersPreferences = getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                        SharedPreferences unitTypePreferences = getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                        SharedPreferences colorsPreferences = getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                        SharedPreferences carTypesPreferences = getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                        SharedPreferences declineReasonPreferences = getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                        SharedPreferences showJobsPreferences = getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                        SharedPreferences updatePrefPreferences = getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                        SharedPreferences proImageSharedPreferences = getSharedPreferences("ProImagePref", MODE_PRIVATE);
                        SharedPreferences ticketIdPreferences = getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                        SharedPreferences showMessagePreferences = getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                        SharedPreferences showTrackingPreferences = getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                        SharedPreferences showTripPreferences = getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                        SharedPreferences tripPreferences = getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                        SharedPreferences howPreferences = getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                        SharedPreferences showServicesPreferences = getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                        SharedPreferences offDaysPreferences = getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                        SharedPreferences changePasswordPreferences = getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                        SharedPreferences rememberPreferences = getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                        SharedPreferences passwordPreferences = getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                        SharedPreferences logNumPreferences = getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                        SharedPreferences appLanguagePreferences = getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                        SharedPreferences contactTelephonePreferences = getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                        SharedPreferences contactEmailPreferences = getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                        SharedPreferences contactWebsitePreferences = getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                        SharedPreferences paymentsSharedPreferences = getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                        SharedPreferences showInvoicesSharedPreferences = getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                        SharedPreferences maxFileSizePrefs = getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                        String key = AppState.accessTokenKey;
                        SharedPreferences.Editor accessTokenPreferencesEdit = accessTokenPreferences.edit();

                        accessTokenPreferencesEdit.putString(key, accessTokenStr);
                        // commit writes synchronously, so both tokens are stored before
                        // loadRequests starts the retried fetch below.
                        accessTokenPreferencesEdit.commit();

                        key = AppState.refreshTokenKey;
                        SharedPreferences.Editor refreshTokenPreferencesEdit = refreshTokenPreferences.edit();
                        refreshTokenPreferencesEdit.putString(key, refreshTokenStr);
                        refreshTokenPreferencesEdit.commit();

                        // The retry reuses the current startIndex and search text and shows the
                        // wait dialog again. A further 401 starts another refresh in the same way.
                        loadRequests();
                    }
                    else if (statusCode == 400) {
                        SharedPreferences locationPreferences = getSharedPreferences("Location", MODE_PRIVATE);
                        SharedPreferences idPreferences = getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                        SharedPreferences typePreferences = getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                        SharedPreferences accessTokenPreferences = getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                        SharedPreferences refreshTokenPreferences = getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                        SharedPreferences namePreferences = getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                        SharedPreferences mobilePreferences = getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                        SharedPreferences defaultPreferences = getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                        SharedPreferences emailPreferences = getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                        SharedPreferences verifiedPreferences = getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                        SharedPreferences countryPreferences = getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                        SharedPreferences servicesPreferences = getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                        SharedPreferences addressesPreferences = getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                        SharedPreferences cancelTicketPreferences = getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                        SharedPreferences statusTicketPreferences = getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                        SharedPreferences usersPreferences = getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                        SharedPreferences unitTypePreferences = getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                        SharedPreferences colorsPreferences = getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                        SharedPreferences carTypesPreferences = getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                        SharedPreferences declineReasonPreferences = getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                        SharedPreferences showJobsPreferences = getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                        SharedPreferences updatePrefPreferences = getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                        SharedPreferences proImageSharedPreferences = getSharedPreferences("ProImagePref", MODE_PRIVATE);
                        SharedPreferences ticketIdPreferences = getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                        SharedPreferences showMessagePreferences = getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                        SharedPreferences showTrackingPreferences = getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                        SharedPreferences showTripPreferences = getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                        SharedPreferences tripPreferences = getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                        SharedPreferences howPreferences = getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                        SharedPreferences showServicesPreferences = getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                        SharedPreferences offDaysPreferences = getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                        SharedPreferences changePasswordPreferences = getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                        SharedPreferences rememberPreferences = getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                        SharedPreferences passwordPreferences = getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                        SharedPreferences logNumPreferences = getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                        SharedPreferences appLanguagePreferences = getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                        SharedPreferences contactTelephonePreferences = getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                        SharedPreferences contactEmailPreferences = getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                        SharedPreferences contactWebsitePreferences = getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                        SharedPreferences paymentsSharedPreferences = getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                        SharedPreferences showInvoicesSharedPreferences = getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                        SharedPreferences maxFileSizePrefs = getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                        String key = AppState.idKey;
                        SharedPreferences.Editor idPreferencesEdit = idPreferences.edit();
                        idPreferencesEdit.putString(key, "");
                        idPreferencesEdit.commit();

                        Intent intent = new Intent(Requests.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    // Any parsed reply returns here, so other StatusCodes end without a message.
                    // Only a missing body or bad JSON reaches the dialog, which uses
                    // showSimpleDialog rather than the showDialog call in the fetch task.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(Requests.this, getString(R.string.service_not_available));
        }
    }

    /**
     * Starts one page fetch for the current startIndex and search text. When NetworkUtils reports
     * the device offline it does nothing at all: no dialog is shown and the list and hasMore stay
     * unchanged. The access token is read from prefHelper on every call rather than kept in a
     * field.
     */
    public final void loadRequests() {
        String accessToken = prefHelper.getAccessTokenPrefs(AppState.accessTokenKey);
        boolean isOnline = NetworkUtils.isOnline(Requests.this, true);

        if (isOnline) {
            loadingDialog.show();

            String searchKey = searchInput.getText().toString();
            try {
                // Encodes the search text as form data, so "oil change" becomes oil+change and "&"
                // becomes %26; an empty search box gives an empty key parameter. UTF-8 is a
                // charset every Java runtime supports, so the catch is not reached.
                searchKey = URLEncoder.encode(searchKey, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            RequestsFetchTask requestsFetchTask = new RequestsFetchTask();
            // The query carries the access token as stored, an empty status filter, the paging
            // offset and the encoded key. With startIndex 20 and the search "oil change" it ends
            // startIndex=20&key=oil+change. AsyncTask.execute runs tasks one at a time, so a call
            // made while an earlier fetch runs waits in the queue.
            requestsFetchTask.execute(StringUtils.newBuilder("https://service.example:8017/mobile/GetUserRequests?accessToken=", accessToken, "&status=&startIndex=").append(startIndex).append("&key=").append(searchKey).toString());
        }
    }

    /**
     * Reapplies the saved language to resources: "Arabic" selects the ar locale, "English" selects
     * en, and any other value, including the empty default, changes nothing. Above API 24 (N), a
     * fresh Configuration holding only the locale is applied to the base context's resources. On
     * 24 and below, the locale is set on the configuration the activity's resources return and
     * applied there.
     */
    public final void applyLocale() {
        if (language.equals("Arabic")) {
            Locale locale = new Locale("ar");
            Configuration config = new Configuration();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration conf = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                conf.setLocale(locale);
                resources.updateConfiguration(conf, dm);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(conf);
                }
            }
        }
        else if (language.equals("English")) {
            // The English branch repeats the Arabic one with the en locale, so a change to one
            // branch usually needs the same change in the other.
            Locale locale = new Locale("en");
            Configuration config = new Configuration();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration conf = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                conf.setLocale(locale);
                resources.updateConfiguration(conf, dm);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(conf);
                }
            }
        }
    }
}
