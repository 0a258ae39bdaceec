/*
 * Pages a list of subscriptions from the mobile service into the items list that
 * SubscriptionAdapter draws. loadSubscriptions builds a GET from the stored access token and
 * startIndex. SubscriptionsTask fetches it off the main thread and appends each JSON row as a
 * string map. The fields startIndex, hasMore and loading tie the paging together between the
 * scroll listener, onResume and the task. A 401 answer goes to refreshToken, which stores new
 * tokens and reruns the load, or sends the user to login when the refresh is refused.
 */
package com.norvarix.tmf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.SubscriptionAdapter;
import app.network.NetworkUtils;

/**
 * The customer's subscriptions, one row per address and plan with its status; a row opens
 * SubscriptionDetail (SubscriptionClickListener) and the add button opens NewSubscription. The
 * list is read again from the first page whenever the screen comes back to the front, and the next
 * page is read when the list is scrolled to its end, until a page comes back empty.
 */
public class Subscriptions extends AppCompatActivity {
    public RecyclerView recyclerView;
    public ImageView backButton;
    public AppCompatButton addButton;
    public TextView emptyView;
    public LoadingDialog loadingDialog;
    public SubscriptionAdapter adapter;
    /**
     * Rows as string maps keyed Id, address, type, status and BorderColor; this is the list handed
     * to the adapter, and this code only changes it in place, each change followed by
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public PrefStore prefs;
    /**
     * Offset of the next page request, set to the number of rows already held: with 20 rows
     * loaded, the next request asks for startIndex=20.
     */
    public int startIndex = 0;
    /**
     * Cleared only when a page comes back with no rows; it stops further end-of-list loads until
     * onResume sets it again.
     */
    public boolean hasMore = true;
    /**
     * True while a page request is in flight, so repeated scroll callbacks don't send a second
     * request for the same offset.
     */
    public boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        getSupportActionBar().hide();

        recyclerView = findViewById(R.id.list);
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.add);
        emptyView = findViewById(R.id.empty);

        prefs = new PrefStore(getApplicationContext());
        loadingDialog = new LoadingDialog(this, "");
        // Not cancelable, so the dialog stays until the task's onPostExecute dismisses it.
        loadingDialog.setCancelable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Subscriptions.this, NewSubscription.class));
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SubscriptionAdapter(this, items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // dy > 0 limits this to downward scrolling, and canScrollVertically(1) being false
                // means the last row is in view; hasMore and loading block requests past the last
                // page or during a request.
                if (dy > 0 && !view.canScrollVertically(1) && hasMore && !loading) {
                    startIndex = items.size();
                    loadSubscriptions();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts over from the first page on every return to the front, so rows added elsewhere
        // appear; the first onResume after onCreate also makes the first load.
        items.clear();
        adapter.notifyDataSetChanged();
        startIndex = 0;
        hasMore = true;
        loadSubscriptions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing with the activity keeps the dialog's window from staying attached to a
        // destroyed activity.
        loadingDialog.dismiss();
    }

    public final void loadSubscriptions() {
        // Without a network nothing is sent and loading stays false, so the next scroll to the end
        // can try again.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        loading = true;
        // The access token is read from prefs on each call, so a rerun after a refresh carries the
        // new token.
        loadingDialog.show();
        new SubscriptionsTask().execute("https://service.example:8017/mobile/GetSubscriptions?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&startIndex=" + startIndex);
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new RefreshTokenTask(retry).execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    public class SubscriptionsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return Services.fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Dismissing and clearing loading come first, so every outcome, errors included, ends
            // the request state.
            loadingDialog.dismiss();
            loading = false;
            if (response == null) {
                DialogUtils.showDialog(Subscriptions.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // Status codes other than 200, 400 and 401 fall through with no visible result.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONArray subscriptions = json.getJSONArray("Subscriptions");
                        // Only an empty page marks the end; a non-empty page leaves hasMore true
                        // even when it is shorter than the one before.
                        if (subscriptions.length() == 0) {
                            hasMore = false;
                        }
                        for (int i = 0; i < subscriptions.length(); i++) {
                            JSONObject subscription = subscriptions.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Id", subscription.getString("ID"));
                            map.put("address", subscription.getString("AddressName"));
                            map.put("type", subscription.getString("Name"));
                            map.put("status", subscription.getString("Status"));
                            // optString gives an empty string when BorderColor is absent, while
                            // the other four keys are required and a missing one ends in the catch
                            // below.
                            map.put("BorderColor", subscription.optString("BorderColor"));
                            items.add(map);
                        }
                        // The empty text shows only when no rows are held at all, not when a later
                        // page comes back empty.
                        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(Subscriptions.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The rerun keeps the current startIndex, so the same page is requested
                        // again with the new token.
                        refreshToken(Subscriptions.this::loadSubscriptions);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(Subscriptions.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return Services.fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (response == null) {
                DialogUtils.showDialog(Subscriptions.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Both tokens are stored before retry runs, because the retried load reads
                        // the access token from prefs when it builds its URL.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        // A refused refresh clears the stored user id and opens login with
                        // NEW_TASK and CLEAR_TASK, which removes this screen and the rest of the
                        // task from the back stack.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(Subscriptions.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(Subscriptions.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
