/*
 * Shows a paged, searchable list of the user's invoices fetched from a remote service, and handles
 * an expired session by refreshing the tokens or sending the user back to login. onCreate wires
 * the views and calls loadInvoices, which builds a request from the stored access token, the
 * search text and invoiceCount as the start index, then runs InvoicesLoadTask off the main thread.
 * That task appends each returned row as a map to the invoices list rendered by RequestAdapter,
 * and each onSelected callback from the adapter asks for the next page while hasMoreData is true.
 * A 401 status starts RefreshTokenTask, which saves new tokens and reloads, or on a 400 status
 * clears the stored id and opens LoginActivity.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.list.RequestAdapter;
import app.listeners.PendingInvoicesClickListener;
import app.listeners.PendingInvoicesNavListener;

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
import java.util.Objects;

import app.util.StringUtils;

import app.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoicesNew extends AppCompatActivity implements OnSelectionListener {
    /**
     * Used both as the reset value of invoiceCount and as the index of the URL in the array that
     * each task receives through execute.
     */
    public static final int ZERO = 0;
    /**
     * Row store handed to RequestAdapter in onCreate; the code only clears it or appends to it,
     * and each change is followed by notifyDataSetChanged on invoicesAdapter.
     */
    public ArrayList<HashMap<String, String>> invoices = new ArrayList();
    /**
     * Shown before every load and dismissed in InvoicesLoadTask.onPostExecute and in onDestroy; it
     * is made non-cancelable in onCreate, so the user cannot close it while a request runs.
     */
    public PleaseWaitDialog pleaseWaitDialog;
    public Button refreshButton;
    public RequestAdapter invoicesAdapter;
    public PrefStore prefs;
    /**
     * language is read once in onCreate and compared only against "Arabic" and "English" in
     * applyLanguage; pendingCount holds the server's PendingCount string, and the value "0" hides
     * the bell and the pending button.
     */
    public String language = "", pendingCount;
    public ImageView backButton, bellIcon;
    public EditText searchField;
    public AppCompatButton addButton;
    /**
     * Sent as the startIndex query parameter; onSelected sets it to the number of rows already
     * loaded, and the refresh button resets it to zero. Example: with 20 rows loaded, the next
     * request sends startIndex=20.
     */
    public int invoiceCount = ZERO;
    /**
     * Set to false once a response carries an empty Data array, which makes onSelected stop
     * requesting pages; only the refresh button sets it back to true. It is never assigned null,
     * so unboxing it in onSelected cannot fail.
     */
    public Boolean hasMoreData = true;

    public RecyclerView invoicesList;

    public AppCompatButton pendingButton;

    /**
     * pendingCount starts as an empty string so it is non-null before the first response arrives.
     */
    public InvoicesNew() {
        pendingCount = "";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_invoices_new);
        getSupportActionBar().hide();

        Window window = getWindow();
        // This flag has to be set for setStatusBarColor on the next line to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));
        invoicesList = (RecyclerView) findViewById(R.id.list);
        searchField = (EditText) findViewById(R.id.search);
        backButton = (ImageView) findViewById(R.id.imageView7);
        refreshButton = (Button) findViewById(R.id.button20);
        addButton = (AppCompatButton) findViewById(R.id.add);
        bellIcon = (ImageView) findViewById(R.id.bell);
        pendingButton = (AppCompatButton) findViewById(R.id.pending);

        // One dialog instance is reused for every load; its layout is inflated in
        // PleaseWaitDialog.onCreate the first time it is shown.
        pleaseWaitDialog = new PleaseWaitDialog(this, "");
        pleaseWaitDialog.setCancelable(false);


        prefs = new PrefStore(this);
        // The language is read here only once, so applyLanguage uses this value even if the stored
        // setting changes while the screen is open.
        language = prefs.getAppLanguagePrefs(AppState.appLanguageKey);


        prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        // Calling this before the adapter exists is safe, because the task's onPostExecute is
        // posted to the main thread and cannot run until onCreate has returned and invoicesAdapter
        // has been assigned.
        loadInvoices();
        // The back arrow reapplies the saved locale before closing the screen, the same way
        // onBackPressed does.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage();
                finish();
            }
        });
        invoicesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        invoicesList.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the shared invoices list and onSelected as its callback, which is how
        // the list asks this activity for more rows.
        invoicesAdapter = new RequestAdapter(this, invoices, this::onSelected, "INVOICES");
        invoicesList.setAdapter(invoicesAdapter);

        // Starts a new search from the first page, using whatever text the search field holds when
        // loadInvoices reads it.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.getText().toString();
                DialogUtils.hideKeyboard(InvoicesNew.this);

                // Old rows are removed and the adapter is notified before the reload, so rows from
                // startIndex 0 replace the previous results instead of being appended after them.
                invoices.clear();
                invoicesAdapter.notifyDataSetChanged();
                // Both paging fields go back to their initial state so the new search can page
                // again, even after an earlier search reached its last page.
                invoiceCount = ZERO;
                hasMoreData = true;
                loadInvoices();
            }
        });
        // Opens NewSubscription; onResume only calls super, so the list is not reloaded when the
        // user comes back here.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InvoicesNew.this, NewSubscription.class));
            }
        });
    }

    /**
     * Reads the whole stream line by line with the platform default charset and joins the lines
     * with no separator, so line breaks in the body are dropped. On an IOException it returns
     * whatever it had read up to that point; any other throwable is rethrown once the reader is
     * closed. The activity argument is only checked for null.
     */
    public static String readStream(InvoicesNew invoices, InputStream inputStream) {
        Objects.requireNonNull(invoices);
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                // readLine returns null only at end of stream, which is the single way out of the
                // loop.
                if (readLine == null) {
                    break;
                }
                stringBuffer.append(readLine);
            }
            // Closes the reader on the normal path; a close failure is only logged, and the text
            // already read is still returned.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException iOException2) {
                    iOException2.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // Only unchecked throwables can reach this point, because IOException is caught above,
            // so the rethrow needs no throws clause.
            throw th;
        }
        return stringBuffer.toString();
    }

    @Override
    public void onSelected(int i) {
        // The position argument is ignored; the next start index is the count of rows already
        // held. Example: with 30 rows loaded, the next request asks for rows from index 30.
        invoiceCount = invoices.size();
        // Once an empty page has arrived, further callbacks do nothing until the refresh button
        // resets the flag.
        if (hasMoreData) {
            loadInvoices();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has started finishing the activity, so the locale change
        // affects the screen the user returns to.
        applyLanguage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
        // while a load is still running.
        pleaseWaitDialog.dismiss();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The access token is read again on every call, so a reload started by RefreshTokenTask uses
     * the newly saved token. If NetworkUtils reports no network, no request is made and the dialog
     * is not shown.
     */
    public final void loadInvoices() {
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            String str = this.searchField.getText().toString();
            try {
                // Encodes the search text for a query string, for example "a b" becomes "a+b"; if
                // encoding fails, the raw text is sent unchanged.
                str = URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Shown before the task starts; onPostExecute dismisses it first on every outcome.
            pleaseWaitDialog.show();
            // Each call starts a new task whose only parameter is the full URL; status is sent
            // empty and key carries the encoded search text.
            new InvoicesLoadTask().execute(new String[]{"https://api.example:8017/mobile/GetMyInvoices?accessToken=" + accessToken + "&status=&startIndex=" + invoiceCount + "&key=" + str});
        }
    }


    /**
     * Raw AsyncTask: the String array passed to execute reaches doInBackground as objArr, the body
     * is kept in the response field, and doInBackground always returns null.
     */
    public class InvoicesLoadTask extends AsyncTask {
        public final InvoicesNew outer = InvoicesNew.this;
        /**
         * Stays null when the HTTP status is not 200 or the request throws, and onPostExecute
         * treats null as the service being unavailable.
         */
        public String response;


        @Override
        public Object doInBackground(Object[] objArr) {
            try {
                // openConnection does not send anything yet; the getResponseCode call below
                // performs the request and waits for the status.
                HttpURLConnection httpConnection = (HttpURLConnection) new URL(((String[]) objArr)[ZERO]).openConnection();
                // Only an HTTP 200 body is read, so error pages never reach the JSON parser.
                if (httpConnection.getResponseCode() == 200) {
                    this.response = InvoicesNew.readStream(InvoicesNew.this, httpConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onPostExecute(Object obj) {
            // obj is always null because doInBackground returns null, so the String cast succeeds.
            super.onPostExecute((String) obj);
            // Dismissed before any branch so the spinner also goes away on errors, on a 401
            // refresh and on silent returns.
            pleaseWaitDialog.dismiss();
            if (this.response != null) {
                try {
                    JSONObject jSONObject = new JSONObject(this.response);
                    String optString = jSONObject.optString("StatusMessage");
                    int optInt = jSONObject.optInt("StatusCode");
                    // StatusCode 200 goes on to parse rows, 400 shows StatusMessage in a dialog,
                    // and 401 with network access starts a token refresh. Any other code, a 401
                    // without network, or a missing StatusCode (which optInt reads as 0) returns
                    // with no message at all.
                    if (optInt != 200) {
                        if (optInt != 400) {
                            if (optInt != 401 || !NetworkUtils.isNetworkAvailable(InvoicesNew.this, true)) {
                                return;
                            }
                            // Opens every preference file of the app; only the token files are read here.
                            InvoicesNew.this.getSharedPreferences("Location", 0);
                            InvoicesNew.this.getSharedPreferences(AppState.idKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = InvoicesNew.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = InvoicesNew.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.nameKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.mobileKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.defaultKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.emailKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.verifiedKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.countryKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.servicesKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.addressesKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.usersKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.colorsKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.carTypesKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.showJobsKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            InvoicesNew.this.getSharedPreferences("ProImagePref", 0);
                            InvoicesNew.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.showMessageKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.showTripKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.tripKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.howKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.showServicesKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.offDaysKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.rememberKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.passwordKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.logNumKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.paymentsKey, 0);
                            InvoicesNew.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            InvoicesNew.this.getSharedPreferences("MaxFileSize", 0);
                            // Falls back to an empty string if a token is not stored; both tokens
                            // go into the URL without URL-encoding.
                            String accessToken = accessTokenPrefs != null ? accessTokenPrefs.getString(AppState.accessTokenKey, "") : "";
                            String refreshToken = refreshTokenPrefs != null ? refreshTokenPrefs.getString(AppState.refreshTokenKey, "") : "";
                            // When the refresh succeeds, RefreshTokenTask calls loadInvoices with
                            // the same invoiceCount, so the page that failed is requested again.
                            new RefreshTokenTask().execute(new String[]{"https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken});
                            return;
                        }
                        DialogUtils.showDialog(InvoicesNew.this, optString, "OK");
                        return;
                    }
                    // getString throws if PendingCount is missing, which leads to the
                    // service-unavailable dialog below.
                    InvoicesNew.this.pendingCount = jSONObject.getString("PendingCount");
                    // The check is an exact string match, so only "0" hides the pending controls;
                    // any other value, such as "00", shows them with that text.
                    if (InvoicesNew.this.pendingCount.equals("0")) {
                        InvoicesNew.this.bellIcon.setVisibility(View.GONE);
                        InvoicesNew.this.pendingButton.setVisibility(View.GONE);
                    } else {
                        InvoicesNew.this.bellIcon.setVisibility(View.VISIBLE);
                        InvoicesNew.this.pendingButton.setVisibility(View.VISIBLE);
                        InvoicesNew.this.pendingButton.setText(InvoicesNew.this.pendingCount);
                        // Both listeners receive this task instance, not the activity.
                        InvoicesNew.this.pendingButton.setOnClickListener(new PendingInvoicesClickListener(this));
                        InvoicesNew.this.bellIcon.setOnClickListener(new PendingInvoicesNavListener(this));
                    }
                    // Data is required; if it is missing, the JSONException leads to the
                    // service-unavailable dialog.
                    JSONArray jSONArray = jSONObject.getJSONArray("Data");
                    // An empty page ends paging, but the adapter is still notified below.
                    if (jSONArray.length() == 0) {
                        InvoicesNew.this.hasMoreData = false;
                    }
                    for (int i = 0; i < jSONArray.length(); i++) {
                        // Each row needs all ten fields; a missing one throws partway through the
                        // loop, so rows added before it stay in the list but the adapter is not
                        // notified.
                        HashMap hashMap = new HashMap();
                        JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                        hashMap.put("ID", jSONObject2.getString("ID"));
                        hashMap.put("Name", jSONObject2.getString("Name"));
                        hashMap.put("StatusName", jSONObject2.getString("StatusName"));
                        hashMap.put("StatusColor", jSONObject2.getString("StatusColor"));
                        hashMap.put("Description", jSONObject2.getString("Description"));
                        hashMap.put("ValueColor", jSONObject2.getString("ValueColor"));
                        hashMap.put("ImageURL", jSONObject2.getString("ImageURL"));
                        hashMap.put("ImageText", jSONObject2.getString("ImageText"));
                        hashMap.put("ImageColor", jSONObject2.getString("ImageColor"));
                        hashMap.put("Date", jSONObject2.getString("Date"));
                        InvoicesNew.this.invoices.add(hashMap);
                    }
                    // Rebinds the whole list after the new page has been appended.
                    InvoicesNew.this.invoicesAdapter.notifyDataSetChanged();
                    return;
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }
            }
            // Reached when there is no response body or the JSON could not be parsed.
            DialogUtils.showDialog(InvoicesNew.this, InvoicesNew.this.getString(R.string.service_not_available), "OK");
        }
    }


    /**
     * Exchanges the stored tokens for new ones, then either reloads the list or logs the user out.
     * It follows the same fetch pattern as InvoicesLoadTask, with the body kept in result.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String result;


        @Override
        public Object doInBackground(Object[] objArr) {
            try {
                HttpURLConnection uRLConnection = (HttpURLConnection) new URL(((String[]) objArr)[ZERO]).openConnection();
                // As in InvoicesLoadTask, only an HTTP 200 body is read; anything else leaves
                // result null.
                if (uRLConnection.getResponseCode() == 200) {
                    this.result = InvoicesNew.readStream(InvoicesNew.this, uRLConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute((String) obj);
            if (this.result != null) {
                try {
                    JSONObject jSONObject = new JSONObject(this.result);
                    jSONObject.optString("StatusMessage");
                    int optInt = jSONObject.optInt("StatusCode");
                    // Both new tokens are read before anything is written, so if either is missing
                    // the JSONException is thrown before any stored token changes.
                    if (optInt == 200) {
                        String string = jSONObject.getString("AccessToken");
                        String string2 = jSONObject.getString("RefreshToken");
                        InvoicesNew.this.getSharedPreferences("Location", 0);
                        InvoicesNew.this.getSharedPreferences(AppState.idKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.typeKey, 0);
                        SharedPreferences accessTokenPrefs = InvoicesNew.this.getSharedPreferences(AppState.accessTokenKey, 0);
                        SharedPreferences refreshTokenPrefs = InvoicesNew.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.nameKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.mobileKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.defaultKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.emailKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.verifiedKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.countryKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.servicesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.addressesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.statusTicketKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.usersKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.unitTypeKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.colorsKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.carTypesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.declineReasonKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showJobsKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.updatePrefKey, 0);
                        InvoicesNew.this.getSharedPreferences("ProImagePref", 0);
                        InvoicesNew.this.getSharedPreferences(AppState.ticketIdKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showMessageKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showTrackingKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showTripKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.tripKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.howKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showServicesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.offDaysKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.changePasswordKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.rememberKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.passwordKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.logNumKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.appLanguageKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.contactEmailKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.paymentsKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                        InvoicesNew.this.getSharedPreferences("MaxFileSize", 0);
                        // commit writes synchronously, so both tokens are stored before
                        // loadInvoices runs below.
                        SharedPreferences.Editor edit = accessTokenPrefs.edit();
                        edit.putString(AppState.accessTokenKey, string);
                        edit.commit();
                        SharedPreferences.Editor edit2 = refreshTokenPrefs.edit();
                        edit2.putString(AppState.refreshTokenKey, string2);
                        edit2.commit();
                        // Retries the load at the current invoiceCount with the new tokens.
                        InvoicesNew.this.loadInvoices();
                        return;
                    } else if (optInt == 400) {
                        InvoicesNew.this.getSharedPreferences("Location", 0);
                        SharedPreferences idPrefs = InvoicesNew.this.getSharedPreferences(AppState.idKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.typeKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.accessTokenKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.nameKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.mobileKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.defaultKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.emailKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.verifiedKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.countryKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.servicesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.addressesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.statusTicketKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.usersKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.unitTypeKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.colorsKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.carTypesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.declineReasonKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showJobsKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.updatePrefKey, 0);
                        InvoicesNew.this.getSharedPreferences("ProImagePref", 0);
                        InvoicesNew.this.getSharedPreferences(AppState.ticketIdKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showMessageKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showTrackingKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showTripKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.tripKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.howKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showServicesKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.offDaysKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.changePasswordKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.rememberKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.passwordKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.logNumKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.appLanguageKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.contactEmailKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.paymentsKey, 0);
                        InvoicesNew.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                        InvoicesNew.this.getSharedPreferences("MaxFileSize", 0);
                        SharedPreferences.Editor edit3 = idPrefs.edit();
                        // The id is overwritten with an empty string rather than removed.
                        edit3.putString(AppState.idKey, "");
                        edit3.commit();
                        startActivity(new Intent(InvoicesNew.this, LoginActivity.class).setFlags(268468224));
                        return;
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when there is no result body or the JSON could not be parsed; this uses
            // showSimpleDialog, unlike the dialog in InvoicesLoadTask.
            DialogUtils.showSimpleDialog(InvoicesNew.this, InvoicesNew.this.getString(R.string.service_not_available));
        }
    }


    /**
     * Maps only "Arabic" and "English" to a locale; any other value, including an unset language,
     * returns without changing anything. Above API 24 the base context's resources get a new
     * Configuration that holds only the locale; on API 24 and below the current configuration is
     * changed in place and applied with updateConfiguration.
     */
    public final void applyLanguage() {
        Locale locale;
        if (language.equals("Arabic")) {
            locale = new Locale("ar");
        } else if (!language.equals("English")) {
            return;
        } else {
            locale = new Locale("en");
        }
        Configuration configuration = new Configuration();
        // Example: API 25 takes this branch and returns, while API 24 is not greater than 24 and
        // goes on to the in-place update below.
        if (Build.VERSION.SDK_INT > 24) {
            configuration.setLocale(locale);
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
            return;
        }
        Resources resources = getResources();
        Configuration configuration2 = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration2.setLocale(locale);
        if (Build.VERSION.SDK_INT > 24) {
            getApplicationContext().createConfigurationContext(configuration2);
        } else {
            resources.updateConfiguration(configuration2, displayMetrics);
        }
    }

    /**
     * An inner class so it can load the app logo through the activity's resources while building
     * the progress view.
     */
    public class PleaseWaitDialog extends Dialog {
        public PleaseWaitDialog(Context context, String str) {
            super(context);
        }


        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The window feature has to be requested before setContentView, which is why this call
            // comes first.
            requestWindowFeature(1);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar archedImageProgressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            // The logo is decoded here, in Dialog.onCreate, which runs when the dialog is first
            // shown, and not each time show is called.
            archedImageProgressBar.setProgressImage(BitmapFactory.decodeResource(InvoicesNew.this.getResources(), R.drawable.logo), 18.0f);
            archedImageProgressBar.setCircleSize(24.0f);
            archedImageProgressBar.setArchSize(26.75f);
            // The remaining colours and sizes of the progress bar are set by
            // StringUtils.configureBar.
            StringUtils.configureBar("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
}
