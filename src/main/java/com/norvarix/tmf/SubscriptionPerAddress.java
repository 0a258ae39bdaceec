/*
 * Lists the subscription plans offered for one address. onCreate takes the address id from the
 * intent, attaches AddressAdapter to items and calls loadPlans, which sends a GET with the stored
 * access token. PlansTask replaces items with the reply's plans and refreshes the list. A 401
 * reply goes through refreshToken, whose task stores new tokens and calls loadPlans again, or
 * signs the user out when the refresh is refused. Unlike the services list, the whole set comes in
 * one request, with no paging.
 */
package com.norvarix.tmf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import app.list.AddressAdapter;
import app.listeners.SubscriptionCloseListener;
import app.network.NetworkUtils;

/**
 * The subscription plans that can be taken for one address (its id comes in the "addID" extra,
 * from NewSubscription), each with its fees, discount, VAT and net amount. Picking a row stores
 * the plan's id and name (DiscountClickListener) and closes this screen, so NewSubscription reads
 * them when it comes back.
 */
public class SubscriptionPerAddress extends AppCompatActivity {
    public RecyclerView recyclerView;
    public ImageView closeButton;
    public TextView emptyView;
    public LoadingDialog loadingDialog;
    public AddressAdapter adapter;
    /**
     * Cleared and refilled on each successful load, never appended across loads.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public PrefStore prefs;
    /**
     * Replaced in onCreate by the intent's addID extra and sent as addressID with each request.
     */
    public String addressId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_per_address);
        getSupportActionBar().hide();

        recyclerView = findViewById(R.id.list);
        closeButton = findViewById(R.id.back);
        emptyView = findViewById(R.id.empty);

        prefs = new PrefStore(getApplicationContext());
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        addressId = getIntent().getStringExtra("addID");

        closeButton.setOnClickListener(new SubscriptionCloseListener(this));

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new AddressAdapter(this, items);
        recyclerView.setAdapter(adapter);

        // The only load at start; in this code, later loads come only from a successful token
        // refresh.
        loadPlans();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
    }

    public final void loadPlans() {
        // With no network nothing is sent and the list stays as it was, which is empty on first
        // open.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Shown here and dismissed first thing in PlansTask.
        loadingDialog.show();
        new PlansTask().execute("https://service.example:8017/mobile/GetSubscriptionPlans?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&addressID=" + addressId);
    }

    /** Refreshes the tokens, then reads the plans again; a rejected refresh signs the user out. */
    public final void refreshToken() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    public class PlansTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return Services.fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Dismissed before anything else, so every reply ends the wait.
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(SubscriptionPerAddress.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // A missing StatusCode reads as 0; codes other than 200, 400 and 401 leave the
                // list unchanged.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Clearing first makes a reload, such as the one after a token refresh,
                        // replace the rows instead of adding them a second time.
                        items.clear();
                        JSONArray plans = json.getJSONArray("Subscriptions");
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject plan = plans.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Only ID and Name are required; a missing one throws into the catch
                            // below, and the error notice shows.
                            map.put("Id", plan.getString("ID"));
                            map.put("Name", plan.getString("Name"));
                            // The description is stored under details while the other keys copy
                            // the JSON names, so code that reads these maps must use the keys
                            // written here.
                            map.put("details", plan.optString("Description"));
                            map.put("ImageURL", plan.optString("ImageURL"));
                            map.put("FeesText", plan.optString("FeesText"));
                            map.put("FeesAmount", plan.optString("FeesAmount"));
                            map.put("DiscountText", plan.optString("DiscountText"));
                            map.put("DiscountAmount", plan.optString("DiscountAmount"));
                            map.put("VATText", plan.optString("VATText"));
                            map.put("VATAmount", plan.optString("VATAmount"));
                            map.put("NetText", plan.optString("NetText"));
                            map.put("NetAmountText", plan.optString("NetAmountText"));
                            // NetAmountText and NetAmount are both kept as received strings; no
                            // amount is computed here.
                            map.put("NetAmount", plan.optString("NetAmount"));
                            items.add(map);
                        }
                        // The empty notice shows when the reply held no plans.
                        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        // A rejected request shows the server's message and leaves the list as it
                        // was.
                        DialogUtils.showSimpleDialog(SubscriptionPerAddress.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The refresh task reruns loadPlans once the new tokens are stored.
                        refreshToken();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(SubscriptionPerAddress.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return Services.fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // The refresh shows no loading dialog, so a failure only shows the notice.
            if (response == null) {
                DialogUtils.showDialog(SubscriptionPerAddress.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        // Both tokens are saved before loadPlans, so the rerun sends the new
                        // access token.
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        loadPlans();
                        break;
                    case 400:
                        // A refused refresh clears the stored id and starts login in a new task
                        // that replaces this one, so back cannot return here.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(SubscriptionPerAddress.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(SubscriptionPerAddress.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
