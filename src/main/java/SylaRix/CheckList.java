/*
 * Shows a searchable, paged list of inspection reports fetched as JSON from a web service.
 * onCreate shows a blocking wait dialog and calls loadReports, which runs a ReportsLoadTask for
 * the first page. Its onPostExecute turns each report into a TowerInfo, appends it to the shared
 * reports list behind TowerAdapter and refreshes the adapter. Each adapter callback to onSelected
 * requests the next page, starting at the current list size. A search clears the list and restarts
 * from index 0, while a body status of 401 runs TokenRefreshTask, which stores new tokens and
 * calls loadReports again.
 */
package SylaRix;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.checklist.ui.TowerAdapter;
import app.checklist.ui.TowerInfo;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;

import app.util.StringUtils;
import app.network.NetworkUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSelectionListener so the adapter can ask for more rows through onSelected. All
 * network callbacks run on the main thread and change the fields below directly.
 */
public class CheckList extends AppCompatActivity implements OnSelectionListener {
    public RecyclerView recyclerView;
    public TowerAdapter adapter;
    /**
     * Backing list owned by this activity and handed to TowerAdapter by reference; every change to
     * it must be followed by an adapter notify call, as the tasks and the search handler do.
     */
    public ArrayList<TowerInfo> reports = new ArrayList<>();
    public WaitDialog waitDialog;
    public PrefStore prefs;
    public ImageView closeButton;
    public EditText searchInput;
    public FloatingActionButton fab;
    /**
     * Offset of the first report to request. It is 0 for a new search and set to reports.size()
     * before each next-page request, so 20 loaded rows give startIndex=20.
     */
    public int startIndex = 0;
    /**
     * Cleared by ReportsLoadTask when the server returns an empty Reports array, which stops
     * onSelected from sending further page requests.
     */
    public Boolean hasMore = true;
    /**
     * Each ReportsLoadTask copies this value when it is constructed, and a search increments it. A
     * page from an earlier search that arrives after a new search has started then carries an old
     * number and is dropped in onPostExecute, so it cannot be mixed into the new results.
     */
    private int loadGeneration = 0;

    public CheckList() {
    }

    // Reads the whole stream into one string; line breaks are dropped
    public static String readStream(CheckList checkList, InputStream stream) {
        BufferedReader reader = null;
        // Lines are appended with no separator, so a body of "ab" and "cd" on two lines comes back
        // as "abcd". On an IOException the text read so far is still returned.
        StringBuffer buffer = new StringBuffer();

        try {
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader wraps the stream, so closing it also closes the connection's input
            // stream. A failure to close is only logged.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_check_list);
        this.getSupportActionBar().hide();
        Window window = this.getWindow();
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));
        this.fab = (FloatingActionButton)this.findViewById(R.id.floatingActionButton);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.rv);
        this.closeButton = (ImageView)this.findViewById(R.id.imageView10);
        this.searchInput = (EditText)this.findViewById(R.id.editTextTextPersonName2);
        this.prefs = new PrefStore(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(1);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // The message argument is not used by WaitDialog. The dialog cannot be cancelled by the
        // user and is closed only by the task callbacks, by loadReports when offline, or by
        // onDestroy.
        this.waitDialog = new CheckList.WaitDialog(this, "");
        this.waitDialog.setCancelable(false);
        // The dialog is shown before the first request starts, so the list cannot be used until
        // the first page, an error or the offline check closes it.
        this.waitDialog.show();
        this.loadReports();
        // The adapter is created after loadReports has started its task. This is still in time
        // because onPostExecute runs on the main thread and cannot run before onCreate returns and
        // adapter is set.
        this.adapter = new TowerAdapter(this, this.reports, this::onSelected);
        this.recyclerView.setAdapter(this.adapter);
        this.fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CheckList.this, NewTower.class);
                CheckList.this.startActivity(intent);
                // The current screen is finished, so returning from NewTower does not come back to
                // this list.
                CheckList.this.finish();
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CheckList.this.finish();
            }
        });
        this.searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter or D-pad center starts a new search from the first page
                if (event.getAction() == 0 && (keyCode == 23 || keyCode == 66)) {
                    // When offline, the key is not consumed and the current list stays as it is.
                    if (!NetworkUtils.isNetworkAvailable(CheckList.this, true)) {
                        return false;
                    }

                    DialogUtils.hideKeyboard(CheckList.this);
                    String accessToken = CheckList.this.prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                    // The old rows are removed and the adapter is told before the new request is
                    // sent, so no stale rows stay visible while the new page loads.
                    CheckList.this.reports.clear();
                    CheckList.this.adapter.notifyDataSetChanged();
                    CheckList.this.startIndex = 0;
                    CheckList.this.hasMore = true;
                    // Invalidates any page request still in flight from the previous query; see
                    // loadGeneration.
                    CheckList.this.loadGeneration++;
                    ReportsLoadTask task = CheckList.this.new ReportsLoadTask();
                    // The search text is URL-encoded with Uri.encode, so a key of "A B" is sent as
                    // "A%20B". No wait dialog is shown for a search, and rows appear when the task
                    // finishes.
                    task.execute(new String[]{StringUtils.concat("https://reports.fieldservice.example:8017/mobile/GetInspectionReports?accessToken=", accessToken, "&startIndex=").append(CheckList.this.startIndex).append("&key=").append(Uri.encode(CheckList.this.searchInput.getText().toString())).toString()});
                }

                return false;
            }
        });
    }

    // Requests the next page, starting after the reports already in the list
    @Override
    public void onSelected(int position) {
        String accessToken = this.prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        // The position argument is not used; the offset always comes from the number of rows
        // already loaded.
        this.startIndex = this.reports.size();
        // hasMore becomes false after an empty page and is set back to true only when a new
        // search starts, so until then later calls here request nothing.
        if (this.hasMore) {
            // No network check is made here, and a failed request ends in the
            // service-not-available dialog shown by ReportsLoadTask.
            ReportsLoadTask task = this.new ReportsLoadTask();
            task.execute(new String[]{StringUtils.concat("https://reports.fieldservice.example:8017/mobile/GetInspectionReports?accessToken=", accessToken, "&startIndex=").append(this.startIndex).append("&key=").append(Uri.encode(this.searchInput.getText().toString())).toString()});
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the wait dialog if it is still showing, so it does not stay attached to a
        // destroyed activity.
        this.waitDialog.dismiss();
    }

    public final void loadReports() {
        // Uses the current startIndex and search text. From onCreate the offset is 0. After a
        // token refresh it is whatever the failed request used, so a 401 on the page at offset 20
        // is retried at offset 20.
        String accessToken = this.prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        // With no network, no request is made and the wait dialog shown in onCreate is closed.
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            ReportsLoadTask task = this.new ReportsLoadTask();
            task.execute(new String[]{StringUtils.concat("https://reports.fieldservice.example:8017/mobile/GetInspectionReports?accessToken=", accessToken, "&startIndex=").append(this.startIndex).append("&key=").append(Uri.encode(this.searchInput.getText().toString())).toString()});
        } else {
            this.waitDialog.dismiss();
        }

    }

    /**
     * Fetches one page on a background thread and handles the reply on the main thread. The HTTP
     * body is passed through the response field rather than the task result.
     */
    public class ReportsLoadTask extends AsyncTask {
        public String response;
        /**
         * Read on the main thread when the task object is created, before execute, and compared
         * with the activity's current value when the result arrives.
         */
        private final int generation = CheckList.this.loadGeneration;

        @Override
        public Object doInBackground(Object... params) {
            // Only the first URL is used. Each caller passes a single URL.
            String[] urls = (String[]) params;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Only an HTTP 200 stores a body. Any other code, a bad URL or an I/O error leaves
                // response null, which onPostExecute reports as service not available.
                if (connection.getResponseCode() == 200) {
                    this.response = CheckList.readStream(CheckList.this, connection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        @SuppressLint({"NotifyDataSetChanged"})
        public void onPostExecute(Object result) {
            // result is always null because doInBackground returns null; the cast of null does not
            // throw.
            super.onPostExecute((String) result);
            // A stale page is dropped without touching the list or the wait dialog.
            if (this.generation != CheckList.this.loadGeneration) {
                return;
            }
            if (this.response != null) {
                try {
                    JSONObject json = new JSONObject(this.response);
                    String statusMessage = json.optString("StatusMessage");
                    // StatusCode comes from the JSON body, not the HTTP status. optInt gives 0
                    // when the key is missing, and that case falls into the silent dismiss branch
                    // below.
                    int statusCode = json.optInt("StatusCode");
                    if (statusCode != 200) {
                        if (statusCode != 400) {
                            // 401: the access token expired, refresh it and load again
                            if (statusCode == 401) {
                                CheckList.this.waitDialog.dismiss();
                                if (!NetworkUtils.isNetworkAvailable(CheckList.this, true)) {
                                    return;
                                }

                                // Both token values are read from preference files named after
                                // their keys, each holding one entry under that same key.
                                CheckList context = CheckList.this;
                                context.getSharedPreferences("Location", 0);
                                context.getSharedPreferences(AppState.idKey, 0);
                                context.getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, 0);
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
                                // A missing token becomes an empty string, so the refresh request
                                // is still sent, with an empty value.
                                String accessToken = accessTokenPrefs != null ? accessTokenPrefs.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken = refreshTokenPrefs != null ? refreshTokenPrefs.getString(AppState.refreshTokenKey, "") : "";
                                // The refresh runs without the wait dialog, and the page load it
                                // triggers on success also runs without it.
                                TokenRefreshTask refreshTask = CheckList.this.new TokenRefreshTask();
                                refreshTask.execute(new String[]{"https://reports.fieldservice.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken});
                                return;
                            }

                            // Any other status code, including 0 for a missing StatusCode, only
                            // closes the dialog and shows nothing.
                            CheckList.this.waitDialog.dismiss();
                            return;
                        }

                        // Status 400 shows the server's StatusMessage to the user as it is.
                        CheckList.this.waitDialog.dismiss();
                        DialogUtils.showSimpleDialog(CheckList.this, statusMessage);
                        return;
                    }

                    CheckList.this.waitDialog.dismiss();

                    try {
                        // getJSONArray throws if Reports is missing, which reaches the inner catch
                        // and returns with no message, after the dialog has already been closed.
                        JSONArray reportArray = json.getJSONArray("Reports");
                        // an empty page means there is nothing more to load
                        if (reportArray.length() == 0) {
                            CheckList.this.hasMore = false;
                        }

                        // Rows are appended after those already loaded, which is how successive
                        // pages build one list.
                        for(int index = 0; index < reportArray.length(); ++index) {
                            JSONObject reportJson = reportArray.getJSONObject(index);
                            TowerInfo tower = new TowerInfo();
                            // getString throws when any key is missing. The catch below then
                            // returns without notifying the adapter, and the rows added before the
                            // bad item stay in reports.
                            tower.towerId = reportJson.getString("ID");
                            tower.name = reportJson.getString("BuildingName");
                            tower.status = reportJson.getString("Status");
                            tower.color = reportJson.getString("StatusColor");
                            tower.description = reportJson.getString("Date");
                            reportJson.getString("IconURL");
                            tower.assignedTo = reportJson.getString("AssignedTo");
                            CheckList.this.reports.add(tower);
                        }

                        // A full refresh is used because a page can add any number of rows at the
                        // end.
                        CheckList.this.adapter.notifyDataSetChanged();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                } catch (JSONException e) {
                    // Body text that is not valid JSON falls through to the service-not-available
                    // dialog below.
                    e.printStackTrace();
                }
            }

            // Reached when there was no HTTP 200 body or the body was not valid JSON.
            CheckList.this.waitDialog.dismiss();
            DialogUtils.showSimpleDialog(CheckList.this, CheckList.this.getString(R.string.service_not_available));
        }
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones and then reloads the page. It
     * has no generation check, so it always acts on its result.
     */
    public class TokenRefreshTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object... params) {
            String[] urls = (String[]) params;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // As in ReportsLoadTask, a non-200 HTTP reply or an I/O error leaves response null
                // and leads to the service-not-available dialog.
                if (connection.getResponseCode() == 200) {
                    this.response = CheckList.readStream(CheckList.this, connection.getInputStream());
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
            if (this.response != null) {
                try {
                    JSONObject json = new JSONObject(this.response);
                    json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    // getString throws if AccessToken or RefreshToken is missing, and that ends in
                    // the service-not-available dialog.
                    if (statusCode == 200) {
                        String accessToken = json.getString("AccessToken");
                        String refreshToken = json.getString("RefreshToken");
                        CheckList context = CheckList.this;
                        context.getSharedPreferences("Location", 0);
                        context.getSharedPreferences(AppState.idKey, 0);
                        context.getSharedPreferences(AppState.typeKey, 0);
                        SharedPreferences accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, 0);
                        SharedPreferences refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, 0);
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
                        // commit writes synchronously, so both tokens are stored before
                        // loadReports runs and reads the access token again.
                        SharedPreferences.Editor editor = accessTokenPrefs.edit();
                        editor.putString(AppState.accessTokenKey, accessToken);
                        editor.commit();
                        editor = refreshTokenPrefs.edit();
                        editor.putString(AppState.refreshTokenKey, refreshToken);
                        editor.commit();
                        // Repeats the request that got the 401, at the saved startIndex and with
                        // the current search text.
                        CheckList.this.loadReports();
                        return;
                    }

                    // Any status code other than 200 and 400 ends the refresh silently, with no
                    // retry and no message.
                    if (statusCode != 400) {
                        return;
                    }

                    // 400: the session cannot be refreshed, clear the user id and go back to login
                    CheckList context = CheckList.this;
                    context.getSharedPreferences("Location", 0);
                    SharedPreferences idPrefs = context.getSharedPreferences(AppState.idKey, 0);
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
                    // Only the user id entry is cleared, to an empty string, before the login
                    // screen opens.
                    SharedPreferences.Editor editor = idPrefs.edit();
                    editor.putString(AppState.idKey, "");
                    editor.commit();
                    // The intent flags are set as one combined value before the login activity
                    // starts, and this activity is not finished here.
                    Intent intent = new Intent(CheckList.this, LoginActivity.class);
                    intent.setFlags(268468224);
                    CheckList.this.startActivity(intent);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Shown both for a missing or non-200 HTTP reply and for a body that is not valid JSON
            // or lacks the token fields.
            DialogUtils.showSimpleDialog(CheckList.this, CheckList.this.getString(R.string.service_not_available));
        }
    }

    /**
     * Non-cancellable progress dialog used by this activity while the first page loads. It is an
     * inner class because it loads its logo from the activity's resources.
     */
    public class WaitDialog extends Dialog {
        public WaitDialog(Context context, String message) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature is requested before setContentView, because a dialog accepts
            // feature requests only before its content is added.
            this.requestWindowFeature(1);
            this.setContentView(R.layout.dialog_please_waiting);
            // The progress bar is configured after setContentView, since findViewById finds it
            // only once the layout is inflated.
            ArchedImageProgressBar progressBar = (ArchedImageProgressBar)this.findViewById(R.id.progressBar9);
            progressBar.setProgressImage(BitmapFactory.decodeResource(CheckList.this.getResources(), R.drawable.logo), 18.0F);
            progressBar.setCircleSize(24.0F);
            progressBar.setArchSize(26.75F);
            StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85F, 6);
        }
    }
}
