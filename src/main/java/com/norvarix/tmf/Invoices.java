/*
 * Shows invoice statuses in a two-column grid above a paged vertical list of invoices for the
 * chosen status, all fetched as JSON from a remote service. At startup the statuses are fetched
 * first. When they arrive, the first invoice page is requested for the current status, and picking
 * a status through write resets the list and paging state before fetching again. Callbacks into
 * select request further pages, using the number of rows already held as the offset. A StatusCode
 * of 401 in a response body starts a token refresh that stores the new tokens and repeats the
 * request, while a rejected refresh clears the stored user id and opens the login screen.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.IndexCallback;
import app.callback.KeyValueWriter;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.InvoiceAdapter;
import app.list.StatusAdapter;

import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import app.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback target for both lists. StatusAdapter reports a picked status
 * through write, and InvoiceAdapter reports through select. Every AsyncTask below is an inner
 * class, so its onPostExecute runs on the main thread and reads and writes this activity's fields
 * directly. No locking is needed because of that.
 */
public class Invoices extends AppCompatActivity implements KeyValueWriter, IndexCallback {

    public ImageView backButton;
    public RecyclerView statusRecycler, invoiceRecycler;
    public StatusAdapter statusAdapter;
    public InvoiceAdapter invoiceAdapter;
    public ProgressBar progressBar;
    public TextView emptyText;
    /**
     * Status rows, one map per entry with the eight string fields copied from the "Stauses" array.
     * The list object handed to StatusAdapter is cleared and refilled in place, and
     * statusAdapter.notifyDataSetChanged follows the refill.
     */
    public ArrayList<HashMap<String, String>> statuses = new ArrayList<HashMap<String, String>>();
    /**
     * Invoice rows, one map per entry holding ID, CreatedDateTime, Number, Amount, Description and
     * IconURL. Pages are appended to this same list, and it is emptied when a new status is picked
     * or the statuses are reloaded.
     */
    public ArrayList<HashMap<String, String>> invoices = new ArrayList<HashMap<String, String>>();
    /**
     * Read once in onCreate for the user id and access token, and read again in each 401 branch to
     * fetch the current access and refresh tokens.
     */
    public PrefStore session;
    /**
     * statusId is sent as the statusid query value; its initial "2" is used for the first invoice
     * request, before any status is picked. selectedStatus starts at "0" and is handed to
     * StatusAdapter. write replaces both, statusId with the key it receives and selectedStatus
     * with the value.
     */
    public String userId, accessToken, statusId = "2", selectedStatus = "0";
    /**
     * A row offset, not a page number. select sets it to invoices.size(), so with 15 rows held the
     * next request sends startIndex=15. write sets it back to 0.
     */
    public int startIndex = 0;
    /**
     * Becomes false only when a successful page comes back with zero rows, and write sets it to
     * true again. While it is false, select requests nothing.
     */
    public Boolean hasMore = true;
    /**
     * Bumped by write each time the status changes. Each InvoicesFetchTask records the value at
     * creation, and a task whose recorded value no longer matches discards its response, so a page
     * for an old status is never appended under a new one.
     */
    private int invoiceGeneration = 0;
    /**
     * True from the moment an invoice request starts until its current-generation response is
     * handled. select checks it so that repeated callbacks do not start overlapping requests for
     * the same offset.
     */
    private boolean loadingInvoices = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        getSupportActionBar().hide();
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window has
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));
        progressBar = (ProgressBar) findViewById(R.id.progressBar5);
        statusRecycler = (RecyclerView) findViewById(R.id.recyclerView3);
        invoiceRecycler = (RecyclerView) findViewById(R.id.rv_pending);
        emptyText = (TextView) findViewById(R.id.textView45);
        backButton = (ImageView) findViewById(R.id.imageView10);
        session = new PrefStore(this);
        // Both values come from stored preferences through PrefStore. They are passed into every
        // request URL; the refresh tasks later overwrite the accessToken field when new tokens
        // arrive.
        userId = session.getIdPrefs(AppState.idKey);
        accessToken = session.getAccessTokenPrefs(AppState.accessTokenKey);
        // The status request starts before the adapters below are created. Its onPostExecute is
        // posted to the main thread and cannot run until onCreate returns, so statusAdapter and
        // invoiceAdapter already exist when the response is handled. With no network the method
        // returns early and both lists stay empty.
        loadStatuses(userId, accessToken);
        statusRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter gets write as its callback and the currently selected status value. write
        // builds a new adapter with the new value instead of updating this one.
        statusAdapter = new StatusAdapter(this, statuses, this::write, selectedStatus);
        statusRecycler.setAdapter(statusAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        invoiceRecycler.setLayoutManager(linearLayoutManager);
        invoiceRecycler.setHasFixedSize(true);
        invoiceRecycler.setItemAnimator(new DefaultItemAnimator());
        // select is passed as the adapter's index callback. The index it receives is not used;
        // paging is driven by the list size alone.
        invoiceAdapter = new InvoiceAdapter(this, invoices, this::select);
        invoiceRecycler.setAdapter(invoiceAdapter);

        // The back button opens MainActivity as a new screen and then finishes this one, so this
        // activity does not stay behind it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Invoices.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void write(String keyParam, String valueParam) {
        selectedStatus = valueParam;
        statusRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        statusAdapter = new StatusAdapter(this, statuses, this::write, selectedStatus);
        statusRecycler.setAdapter(statusAdapter);
        statusAdapter.notifyDataSetChanged();
        // Resetting startIndex and hasMore together is what makes the new status start from its
        // first page. If hasMore were left false from the old status, select would never load a
        // second page.
        startIndex = 0;
        invoiceGeneration++;
        invoices.clear();
        // The adapter is told about the cleared list at once, so the old status's rows disappear
        // before the new page arrives.
        invoiceAdapter.notifyDataSetChanged();
        statusId = keyParam;
        hasMore = true;
        loadInvoices(userId, accessToken, statusId, startIndex);
    }

    @Override
    public void select(int index) {
        startIndex = invoices.size();
        // At least 5 rows must be loaded before more are requested, so a short first list never
        // pages. No further request is made while one is still running.
        if (invoices.size() >= 5 && hasMore && !loadingInvoices) {
            loadInvoices(userId, accessToken, statusId, startIndex);
        }
    }

    @Override
    public void onResume() {
        // Nothing is refetched on resume, so the lists keep whatever was loaded since onCreate.
        super.onResume();
    }

    /**
     * Returns without doing anything when no network is reported, so neither loadingInvoices nor
     * the progress bar changes. Otherwise it marks a request as running, shows the progress bar
     * and starts one InvoicesFetchTask. The parameters are used for the URL instead of the fields,
     * which lets the refresh path pass a freshly read token.
     */
    public final void loadInvoices(String userId, String accessToken, String statusId, int startIndex) {
        String url;
        boolean connection = NetworkUtils.isNetworkAvailable(this, true);
        if (!connection) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Set before the task starts so that any select call arriving while the request is in
        // flight sees it and does not start a second one.
        loadingInvoices = true;
        url = "https://service.example:8017/mobile/GetUserInvoices?loggedInUserID=" + userId + "&accessToken=" + accessToken + "&statusid=" + statusId + "&startIndex=" + startIndex;
        // The task's generation field is initialised here, when the task object is constructed, so
        // it records the invoiceGeneration that is current at request time.
        new InvoicesFetchTask().execute(new String[]{url});
    }

    /**
     * Same shape as loadInvoices, but it requests the status list and does not touch
     * loadingInvoices. Its response handler is what starts the invoice loading.
     */
    public final void loadStatuses(String userId, String accessToken) {
        String url;
        boolean connection = NetworkUtils.isNetworkAvailable(this, true);
        if (!connection) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        url = "https://service.example:8017/mobile/GetInvoiceStatuses?loggedInUserID=" + userId + "&accessToken=" + accessToken;
        new StatusesFetchTask().execute(new String[]{url});
    }

    /**
     * Fetches one invoice page in the background and, on the main thread, appends its rows,
     * updates paging and the empty text, or routes a 401 body code into the token refresh flow.
     */
    public class InvoicesFetchTask extends AsyncTask {
        public String responseBody = null;
        /**
         * Captured from the outer field when the task object is created. See the check in
         * onPostExecute for how it is used.
         */
        private final int generation = invoiceGeneration;

        @Override
        public Object doInBackground(Object[] params) {
            String[] param1 = (String[]) params;
            URL url = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(param1[0]);
                conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    responseBody = readStream(Invoices.this, in);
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
            // A newer status was picked after this request started. For example, the task records
            // 1, write bumps the counter to 2, and the response is dropped without touching the
            // progress bar, loadingInvoices or the list, because those now belong to the newer
            // request.
            if (generation != invoiceGeneration) {
                return;
            }
            // Cleared before parsing, so a non-200 body code or a parse failure still lets later
            // select calls request pages.
            loadingInvoices = false;
            progressBar.setVisibility(View.GONE);
            if (responseBody != null) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    String statusMessage = json.optString("StatusMessage");
                    // The outcome is taken from StatusCode in the JSON body, not from the HTTP
                    // status. optInt yields 0 when the key is missing, which matches no case, so
                    // such a body changes nothing besides hiding the progress bar.
                    int statusCode = json.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // getJSONArray and each getString below throw JSONException when a key
                            // is missing. That jumps to the catch block and shows the
                            // service-unavailable dialog.
                            JSONArray array = json.getJSONArray("Invoices");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                HashMap<String, String> detailmap = new HashMap<>();
                                detailmap.put("ID", object.getString("ID"));
                                detailmap.put("CreatedDateTime", object.getString("CreatedDateTime"));
                                detailmap.put("Number", object.getString("Number"));
                                detailmap.put("Amount", object.getString("Amount"));
                                detailmap.put("Description", object.getString("Description"));
                                detailmap.put("IconURL", object.getString("IconURL"));
                                // Rows are appended, never replaced, so successive pages
                                // accumulate in the order they arrive.
                                invoices.add(detailmap);
                            }
                            invoiceAdapter.notifyDataSetChanged();
                            // An empty page is the only end-of-data signal. A page shorter than
                            // usual still leaves hasMore true, and one more request will be made
                            // later.
                            if (array.length() == 0) {
                                hasMore = false;
                            }
                            // The empty text is shown only when no rows are held after this page.
                            // A later empty page after earlier rows keeps it hidden.
                            if (invoices.size() > 0) {
                                emptyText.setVisibility(View.GONE);
                            } else {
                                emptyText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(Invoices.this, statusMessage);
                            break;
                        case 401:
                            // The tokens are read from stored preferences, not from the fields.
                            // The stored access token and refresh token become the second and
                            // third arguments of refreshTokenForInvoices.
                            String token = session.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refreshToken = session.getRefreshTokenPrefs(AppState.refreshTokenKey);
                            refreshTokenForInvoices(Invoices.this, token, refreshToken);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Fetches the status list. On success it replaces the status rows and then starts the invoice
     * request, so statuses always come in before the first invoice page. A 401 goes through the
     * status-specific refresh, which repeats this request.
     */
    public class StatusesFetchTask extends AsyncTask {
        public String responseBody = null;

        @Override
        public Object doInBackground(Object[] params) {
            String[] param1 = (String[]) params;
            URL url = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(param1[0]);
                conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    responseBody = readStream(Invoices.this, in);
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
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Both lists are emptied as soon as any response arrives, before its outcome is known.
            // A reload therefore replaces the status tiles instead of adding to them, and the
            // invoice request chained below starts from an empty list.
            progressBar.setVisibility(View.GONE);
            statuses.clear();
            invoices.clear();
            if (responseBody != null) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    String statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // The array is read from the "Stauses" key of the body, and each of
                            // its objects must carry all eight fields read below, or JSONException
                            // leads to the dialog.
                            JSONArray array = json.getJSONArray("Stauses");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                HashMap<String, String> detailmap = new HashMap<>();
                                detailmap.put("Order", object.getString("Order"));
                                detailmap.put("StatusID", object.getString("StatusID"));
                                detailmap.put("StatusName", object.getString("StatusName"));
                                detailmap.put("StatusValue", object.getString("StatusValue"));
                                detailmap.put("IconURL", object.getString("IconURL"));
                                detailmap.put("Count", object.getString("Count"));
                                detailmap.put("BadgeColor", object.getString("BadgeColor"));
                                detailmap.put("StatusColor", object.getString("StatusColor"));
                                statuses.add(detailmap);
                            }
                            statusAdapter.notifyDataSetChanged();
                            // The invoice request is chained here, using the current statusId and
                            // startIndex. On a first load these are "2" and 0.
                            loadInvoices(userId, accessToken, statusId, startIndex);
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(Invoices.this, statusMessage);
                            break;
                        case 401:
                            String token = session.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refreshToken = session.getRefreshTokenPrefs(AppState.refreshTokenKey);
                            // Mirrors the invoice case but goes through refreshTokenForStatuses,
                            // whose success handler repeats loadStatuses instead of loadInvoices.
                            refreshTokenForStatuses(Invoices.this, token, refreshToken);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Static, but it acts on the given activity. It shows that activity's progress bar and builds
     * the RefreshToken URL from its second and third arguments, which the 401 handler fills with
     * the stored access token and refresh token. With no network it returns and nothing is
     * retried.
     */
    public static void refreshTokenForInvoices(Invoices invoices, String userId, String accessToken) {
        String mainUrl = "";
        boolean connection = NetworkUtils.isNetworkAvailable(invoices, true);
        if (!connection) {
            return;
        }
        invoices.progressBar.setVisibility(View.VISIBLE);
        mainUrl = "https://service.example:8017/mobile/RefreshToken?accessToken=" + userId + "&refreshToken=" + accessToken;
        // The qualified new is needed because InvoicesRefreshTask is an inner class and has to be
        // bound to an activity instance.
        invoices.new InvoicesRefreshTask().execute(new String[]{mainUrl});
    }

    /**
     * Handles the refresh response for a failed invoice request. A 200 body code stores the new
     * tokens and repeats the invoice request; a 400 body code sends the user to login. No other
     * body code has a case, so nothing follows it.
     */
    public class InvoicesRefreshTask extends AsyncTask {
        public String responseBody = null;

        @Override
        public Object doInBackground(Object[] params) {
            String[] param1 = (String[]) params;
            URL url = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(param1[0]);
                conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    responseBody = readStream(Invoices.this, in);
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
            if (responseBody != null) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    String statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // Both tokens must be present in the body; a missing one throws
                            // JSONException and the dialog is shown instead of the retry.
                            String token = json.getString("AccessToken");
                            String refToken = json.getString("RefreshToken");
                            Context contextObject = Invoices.this;
                            if (contextObject != null) {
                                SharedPreferences location = contextObject.getSharedPreferences("Location", 0);
                                SharedPreferences idPref = contextObject.getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePref = contextObject.getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences accessTokenPref = contextObject.getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPref = contextObject.getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePref = contextObject.getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences mobilePref = contextObject.getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultPref = contextObject.getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPref = contextObject.getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences isVerifiedPref = contextObject.getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPref = contextObject.getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPref = contextObject.getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPref = contextObject.getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketsPref = contextObject.getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketsPref = contextObject.getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences alertsUsersPref = contextObject.getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPref = contextObject.getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorsPref = contextObject.getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPref = contextObject.getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declineReasonsPref = contextObject.getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobsPref = contextObject.getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePref = contextObject.getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences proImagePref = contextObject.getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPref = contextObject.getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePref = contextObject.getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPref = contextObject.getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPref = contextObject.getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripPref = contextObject.getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howPref = contextObject.getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServicesPref = contextObject.getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPref = contextObject.getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePasswordPref = contextObject.getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberPref = contextObject.getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences passwordPref = contextObject.getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences logNumPref = contextObject.getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences langPref = contextObject.getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences contactPref = contextObject.getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPref = contextObject.getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences contactWebsitePref = contextObject.getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPref = contextObject.getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPref = contextObject.getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxFileSizePref = contextObject.getSharedPreferences("MaxFileSize", 0);
                                // commit writes synchronously, so the values read back a few lines
                                // below already see the new access token.
                                SharedPreferences.Editor accessEdit = accessTokenPref.edit();
                                accessEdit.putString(AppState.accessTokenKey, token);
                                accessEdit.commit();
                                SharedPreferences.Editor refEdit = refreshTokenPref.edit();
                                refEdit.putString(AppState.refreshTokenKey, refToken);
                                refEdit.commit();
                                String userId = "";
                                if (idPref != null) {
                                    userId = idPref.getString(AppState.idKey, "");
                                }
                                String accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
                                // Only the accessToken field is updated, so later pages and status
                                // changes use the new token. The retry that follows calls
                                // loadInvoices with the stored user id and the activity's current
                                // statusId and startIndex, so it repeats the page that got the
                                // 401.
                                Invoices.this.accessToken = accessToken;
                                ((Invoices) contextObject).loadInvoices(userId, accessToken, ((Invoices) contextObject).statusId, ((Invoices) contextObject).startIndex);
                            }
                            break;
                        case 400:
                            // Refresh rejected: clear the stored user id and go back to the login screen
                            try {
                                Context context = Invoices.this;
                                context.getSharedPreferences("Location", 0);
                                SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, 0);
                                context.getSharedPreferences(AppState.typeKey, 0);
                                context.getSharedPreferences(AppState.accessTokenKey, 0);
                                context.getSharedPreferences(AppState.refreshTokenKey, 0);
                                context.getSharedPreferences(AppState.nameKey, 0);
                                context.getSharedPreferences(AppState.mobileKey, 0);
                                context.getSharedPreferences(AppState.defaultKey, 0);
                                context.getSharedPreferences(AppState.emailKey, 0);
                                context.getSharedPreferences(AppState.verifiedKey, 0);
                                context.getSharedPreferences(AppState.countryKey, 0);
                                context.getSharedPreferences(AppState.servicesKey, 0);
                                context.getSharedPreferences(AppState.addressesKey, 0);
                                context.getSharedPreferences(AppState.cancelTicketKey, 0);
                                context.getSharedPreferences(AppState.statusTicketKey, 0);
                                context.getSharedPreferences(AppState.usersKey, 0);
                                context.getSharedPreferences(AppState.unitTypeKey, 0);
                                context.getSharedPreferences(AppState.colorsKey, 0);
                                context.getSharedPreferences(AppState.carTypesKey, 0);
                                context.getSharedPreferences(AppState.declineReasonKey, 0);
                                context.getSharedPreferences(AppState.showJobsKey, 0);
                                context.getSharedPreferences(AppState.updatePrefKey, 0);
                                context.getSharedPreferences("ProImagePref", 0);
                                context.getSharedPreferences(AppState.ticketIdKey, 0);
                                context.getSharedPreferences(AppState.showMessageKey, 0);
                                context.getSharedPreferences(AppState.showTrackingKey, 0);
                                context.getSharedPreferences(AppState.showTripKey, 0);
                                context.getSharedPreferences(AppState.tripKey, 0);
                                context.getSharedPreferences(AppState.howKey, 0);
                                context.getSharedPreferences(AppState.showServicesKey, 0);
                                context.getSharedPreferences(AppState.offDaysKey, 0);
                                context.getSharedPreferences(AppState.changePasswordKey, 0);
                                context.getSharedPreferences(AppState.rememberKey, 0);
                                context.getSharedPreferences(AppState.passwordKey, 0);
                                context.getSharedPreferences(AppState.logNumKey, 0);
                                context.getSharedPreferences(AppState.appLanguageKey, 0);
                                context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                                context.getSharedPreferences(AppState.contactEmailKey, 0);
                                context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                                context.getSharedPreferences(AppState.paymentsKey, 0);
                                context.getSharedPreferences(AppState.showInvoicesKey, 0);
                                context.getSharedPreferences("MaxFileSize", 0);
                                // Only the user id is blanked; the stored tokens are left as they
                                // are.
                                SharedPreferences.Editor idEdit = idPref.edit();
                                idEdit.putString(AppState.idKey, "");
                                idEdit.commit();
                                Intent intent = new Intent(Invoices.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK makes the login screen the
                                // root of a fresh task, and the activities of the current task,
                                // this one included, are removed.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                Invoices.this.startActivity(intent);
                            } catch (Exception e) {
                                // ignored
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON, or a 200 body without both token keys, ends
                    // here with the service-unavailable dialog and no retry.
                    DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * The counterpart of refreshTokenForInvoices for the status request. It builds the same
     * RefreshToken URL but starts a StatusesRefreshTask, so a successful refresh repeats
     * loadStatuses.
     */
    public static void refreshTokenForStatuses(Invoices invoices, String userId, String accessToken) {
        String mainUrl = "";
        boolean connection = NetworkUtils.isNetworkAvailable(invoices, true);
        if (!connection) {
            return;
        }
        invoices.progressBar.setVisibility(View.VISIBLE);
        mainUrl = "https://service.example:8017/mobile/RefreshToken?accessToken=" + userId + "&refreshToken=" + accessToken;
        invoices.new StatusesRefreshTask().execute(new String[]{mainUrl});
    }

    /**
     * Same handling as InvoicesRefreshTask except for the retry: on a 200 body code it stores the
     * tokens and calls loadStatuses, whose success in turn reloads the invoice list from empty.
     */
    public class StatusesRefreshTask extends AsyncTask {
        public String responseBody = null;

        @Override
        public Object doInBackground(Object[] params) {
            String[] param1 = (String[]) params;
            URL url = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(param1[0]);
                conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == 200) {
                    InputStream in = conn.getInputStream();
                    responseBody = readStream(Invoices.this, in);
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
            if (responseBody != null) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    String statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // Both keys are required here too; a missing one falls into the
                            // JSONException handler below.
                            String token = json.getString("AccessToken");
                            String refToken = json.getString("RefreshToken");
                            Context contextObject = Invoices.this;
                            if (contextObject != null) {
                                SharedPreferences location = contextObject.getSharedPreferences("Location", 0);
                                SharedPreferences idPref = contextObject.getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePref = contextObject.getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences accessTokenPref = contextObject.getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPref = contextObject.getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePref = contextObject.getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences mobilePref = contextObject.getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultPref = contextObject.getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPref = contextObject.getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences isVerifiedPref = contextObject.getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPref = contextObject.getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPref = contextObject.getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPref = contextObject.getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketsPref = contextObject.getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketsPref = contextObject.getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences alertsUsersPref = contextObject.getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPref = contextObject.getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorsPref = contextObject.getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPref = contextObject.getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declineReasonsPref = contextObject.getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobsPref = contextObject.getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePref = contextObject.getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences proImagePref = contextObject.getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPref = contextObject.getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePref = contextObject.getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPref = contextObject.getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPref = contextObject.getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripPref = contextObject.getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howPref = contextObject.getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServicesPref = contextObject.getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPref = contextObject.getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePasswordPref = contextObject.getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberPref = contextObject.getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences passwordPref = contextObject.getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences logNumPref = contextObject.getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences langPref = contextObject.getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences contactPref = contextObject.getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPref = contextObject.getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences contactWebsitePref = contextObject.getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPref = contextObject.getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPref = contextObject.getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxFileSizePref = contextObject.getSharedPreferences("MaxFileSize", 0);
                                // Both tokens are committed synchronously before the read-back,
                                // just as in the invoice refresh.
                                SharedPreferences.Editor accessEdit = accessTokenPref.edit();
                                accessEdit.putString(AppState.accessTokenKey, token);
                                accessEdit.commit();
                                SharedPreferences.Editor refEdit = refreshTokenPref.edit();
                                refEdit.putString(AppState.refreshTokenKey, refToken);
                                refEdit.commit();
                                String userId = "";
                                if (idPref != null) {
                                    userId = idPref.getString(AppState.idKey, "");
                                }
                                String accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
                                // The field is updated before the retry, so the invoice request
                                // chained from the status response carries the new token as well.
                                Invoices.this.accessToken = accessToken;
                                ((Invoices) contextObject).loadStatuses(userId, accessToken);
                            }
                            break;
                        // The same outcome as a rejected invoice refresh: the stored user id is
                        // blanked and the login screen replaces this task.
                        case 400:
                            // Refresh rejected: clear the stored user id and go back to the login screen
                            try {
                                Context context = Invoices.this;
                                context.getSharedPreferences("Location", 0);
                                SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, 0);
                                context.getSharedPreferences(AppState.typeKey, 0);
                                context.getSharedPreferences(AppState.accessTokenKey, 0);
                                context.getSharedPreferences(AppState.refreshTokenKey, 0);
                                context.getSharedPreferences(AppState.nameKey, 0);
                                context.getSharedPreferences(AppState.mobileKey, 0);
                                context.getSharedPreferences(AppState.defaultKey, 0);
                                context.getSharedPreferences(AppState.emailKey, 0);
                                context.getSharedPreferences(AppState.verifiedKey, 0);
                                context.getSharedPreferences(AppState.countryKey, 0);
                                context.getSharedPreferences(AppState.servicesKey, 0);
                                context.getSharedPreferences(AppState.addressesKey, 0);
                                context.getSharedPreferences(AppState.cancelTicketKey, 0);
                                context.getSharedPreferences(AppState.statusTicketKey, 0);
                                context.getSharedPreferences(AppState.usersKey, 0);
                                context.getSharedPreferences(AppState.unitTypeKey, 0);
                                context.getSharedPreferences(AppState.colorsKey, 0);
                                context.getSharedPreferences(AppState.carTypesKey, 0);
                                context.getSharedPreferences(AppState.declineReasonKey, 0);
                                context.getSharedPreferences(AppState.showJobsKey, 0);
                                context.getSharedPreferences(AppState.updatePrefKey, 0);
                                context.getSharedPreferences("ProImagePref", 0);
                                context.getSharedPreferences(AppState.ticketIdKey, 0);
                                context.getSharedPreferences(AppState.showMessageKey, 0);
                                context.getSharedPreferences(AppState.showTrackingKey, 0);
                                context.getSharedPreferences(AppState.showTripKey, 0);
                                context.getSharedPreferences(AppState.tripKey, 0);
                                context.getSharedPreferences(AppState.howKey, 0);
                                context.getSharedPreferences(AppState.showServicesKey, 0);
                                context.getSharedPreferences(AppState.offDaysKey, 0);
                                context.getSharedPreferences(AppState.changePasswordKey, 0);
                                context.getSharedPreferences(AppState.rememberKey, 0);
                                context.getSharedPreferences(AppState.passwordKey, 0);
                                context.getSharedPreferences(AppState.logNumKey, 0);
                                context.getSharedPreferences(AppState.appLanguageKey, 0);
                                context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                                context.getSharedPreferences(AppState.contactEmailKey, 0);
                                context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                                context.getSharedPreferences(AppState.paymentsKey, 0);
                                context.getSharedPreferences(AppState.showInvoicesKey, 0);
                                context.getSharedPreferences("MaxFileSize", 0);
                                SharedPreferences.Editor idEdit = idPref.edit();
                                idEdit.putString(AppState.idKey, "");
                                idEdit.commit();
                                Intent intent = new Intent(Invoices.this, LoginActivity.class);
                                // The back stack is cleared here as well, so going back from the
                                // login screen does not return to this activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                Invoices.this.startActivity(intent);
                            } catch (Exception e) {
                                // ignored
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(Invoices.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Joins the stream's lines into one string. Line breaks are dropped, which is harmless for the
     * JSON bodies read here. If reading fails partway, the text read so far is returned. An empty
     * stream gives an empty string rather than null.
     */
    public static String readStream(Invoices invoices, InputStream in) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            // The reader uses the platform default charset, and closing it in the finally block
            // also closes the underlying stream.
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine strips the terminator, so the lines "{" and "}" produce "{}".
            while ((line = reader.readLine()) != null) {
                response.append(line);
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
        return response.toString();
    }

}
