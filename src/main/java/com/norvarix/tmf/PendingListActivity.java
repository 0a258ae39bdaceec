package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.list.RequestAdapter;
import app.network.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared body of the pending requests, quotes and invoices screens (opened from the bell and
 * the pending-count button of Requests, Quotes and InvoicesNew). It pages through the same list
 * call as its parent screen, with the status filter set to the pending status, and shows the rows with
 * RequestAdapter, whose row tap opens the request, quote or invoice as on the parent screen.
 */
public abstract class PendingListActivity extends AppCompatActivity implements OnSelectionListener {
    public RecyclerView list;
    public ImageView backButton;
    public TextView titleText, emptyText;
    public LoadingDialog progressDialog;
    public PrefStore session;
    public RequestAdapter adapter;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Offset of the next page: the number of rows already held.
     */
    public int startIndex = 0;
    /**
     * Turns false on the first empty page; no further page is asked for after that.
     */
    public boolean hasMore = true;
    /**
     * True while a page request runs, so the last row's rebinding does not ask twice.
     */
    public boolean loading = false;

    /**
     * The list call of the parent screen, for example "GetUserRequests".
     */
    public abstract String endpoint();

    /**
     * The RequestAdapter type: "REQUESTS", "QUOTES" or "INVOICES".
     */
    public abstract String requestType();

    public abstract int titleRes();

    /**
     * The status filter of the list call that selects the pending rows.
     */
    public abstract String pendingStatus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        list = findViewById(R.id.list);
        backButton = findViewById(R.id.imageView7);
        titleText = findViewById(R.id.title);
        emptyText = findViewById(R.id.textView45);
        titleText.setText(titleRes());

        session = new PrefStore(this);
        // Not cancelable, so the back key cannot hide it while a page loads. Only the tasks'
        // onPostExecute dismiss it.
        progressDialog = new LoadingDialog(this, "");
        progressDialog.setCancelable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setItemAnimator(new DefaultItemAnimator());
        adapter = new RequestAdapter(this, items, this, requestType());
        list.setAdapter(adapter);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // An item may have been approved, paid or declined on the screen opened from here, so the
        // list starts again from the first page.
        items.clear();
        // Notified right after the clear, so the RecyclerView never binds rows that are gone.
        adapter.notifyDataSetChanged();
        startIndex = 0;
        hasMore = true;
        // onResume also runs after onCreate, so the first page is loaded here and not in onCreate.
        loadPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so its window does not outlive the activity.
        progressDialog.dismiss();
    }

    /**
     * Called by the adapter when the last row is bound: asks for the next page.
     */
    @Override
    public void onSelected(int position) {
        // The offset is the number of rows held. With 20 rows held, the next call sends
        // startIndex=20.
        startIndex = items.size();
        // hasMore stops paging after an empty page; loading keeps a second request from starting
        // while one runs.
        if (hasMore && !loading) {
            loadPage();
        }
    }

    public final void loadPage() {
        // Returns before loading is set, so a later bind of the last row can try again.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        loading = true;
        progressDialog.show();
        // The token is read on every call, so a page asked for after a refresh uses the new token.
        String accessToken = session.getAccessTokenPrefs(AppState.accessTokenKey);
        // For example GetMyInvoices?accessToken=…&status=unpaid&startIndex=0&key= for the first
        // invoices page.
        new PageTask().execute("https://service.example:8017/mobile/" + endpoint() + "?accessToken=" + accessToken
                + "&status=" + pendingStatus() + "&startIndex=" + startIndex + "&key=");
    }

    @SuppressLint("StaticFieldLeak")
    public class PageTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                // null stands for a failed call. onPostExecute shows it as service not available.
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // Cleared before parsing, so a bad response does not block later pages.
            loading = false;
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    String message = json.optString("StatusMessage");
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            JSONArray data = json.getJSONArray("Data");
                            // Only an empty page ends paging. A short page keeps hasMore true, so
                            // one more request is made, and it comes back empty.
                            if (data.length() == 0) {
                                hasMore = false;
                            }
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject o = data.getJSONObject(i);
                                HashMap<String, String> row = new HashMap<>();
                                // getString throws when a key is missing. Rows added before the
                                // bad one stay in items, but the list is not notified, and the
                                // service-not-available dialog shows.
                                row.put("ID", o.getString("ID"));
                                row.put("Name", o.getString("Name"));
                                row.put("StatusName", o.getString("StatusName"));
                                row.put("StatusColor", o.getString("StatusColor"));
                                row.put("Description", o.getString("Description"));
                                row.put("ValueColor", o.getString("ValueColor"));
                                row.put("ImageURL", o.getString("ImageURL"));
                                row.put("ImageText", o.getString("ImageText"));
                                row.put("ImageColor", o.getString("ImageColor"));
                                row.put("Date", o.getString("Date"));
                                items.add(row);
                            }
                            adapter.notifyDataSetChanged();
                            // The empty text shows only when no rows are held at all, not when
                            // just this page is empty.
                            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                            break;
                        case 400:
                            DialogUtils.showDialog(PendingListActivity.this, message, "OK");
                            break;
                        case 401:
                            if (!NetworkUtils.isNetworkAvailable(PendingListActivity.this, true)) {
                                // Returning here skips both the refresh and the service dialog.
                                return;
                            }
                            progressDialog.show();
                            // startIndex is unchanged, so after a successful refresh loadPage asks
                            // for the same page again.
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + session.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + session.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            break;
                        // Other status codes show nothing; the return below also skips the service
                        // dialog.
                        default:
                            break;
                    }
                    // The service dialog therefore shows only for a null response or a parse
                    // failure.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(PendingListActivity.this, getString(R.string.service_not_available));
        }
    }

    /**
     * On 200 stores the new tokens and asks for the same page again; on 400 clears the stored id
     * and opens login on a fresh task.
     */
    @SuppressLint("StaticFieldLeak")
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            session.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            session.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            // Retries the page that got 401, since startIndex has not moved.
                            loadPage();
                            break;
                        case 400:
                            session.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(PendingListActivity.this, LoginActivity.class);
                            // CLEAR_TASK drops this screen and the rest of the task, so back from
                            // login does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        // Other codes leave the stored tokens unchanged and show nothing.
                        default:
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(PendingListActivity.this, getString(R.string.service_not_available));
        }
    }
}
