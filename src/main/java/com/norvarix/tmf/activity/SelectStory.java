/*
 * Fetches the job's stores once into stores. filter copies the entries whose name contains the
 * search text into shown, and shown is the only list StoreAdapter reads. Each keystroke filters
 * locally without a request, and a finished load filters again with the current text, so anything
 * typed during loading still applies. The load and the token refresh share one LoadingDialog,
 * shown before each request and dismissed in each task's onPostExecute and in onDestroy. On a 401,
 * RefreshTokenTask renews the tokens and then calls loadStores again.
 */
package com.norvarix.tmf.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.LoadingDialog;
import com.norvarix.tmf.R;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store picker of the finish-job screen (WorkerPercentage): lists the stores for the job in
 * the "jobID" extra, filtered by the search text. A tap keeps the store's name in
 * AppState.dropAddress and its id in AppState.pendingCount, which WorkerPercentage.onResume reads,
 * and closes the screen.
 */
public class SelectStory extends AppCompatActivity {
    public ImageView backButton;
    public EditText searchField;
    public RecyclerView storeList;
    public TextView emptyText;
    public LoadingDialog progressDialog;
    public PrefStore prefs;
    public StoreAdapter adapter;
    /**
     * Every store from the last successful load, each a map with the keys "ID" and "Name"; cleared
     * and refilled on each 200.
     */
    public ArrayList<HashMap<String, String>> stores = new ArrayList<>();
    /**
     * The filtered subset the adapter displays; its entries are the same map objects held in
     * stores.
     */
    public ArrayList<HashMap<String, String>> shown = new ArrayList<>();
    public String jobId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        backButton = findViewById(R.id.imageView7);
        searchField = findViewById(R.id.search);
        storeList = findViewById(R.id.list);
        emptyText = findViewById(R.id.textView45);

        // Without extras, or without the key, the job id is "" and is still sent in the request.
        jobId = getIntent().getExtras() != null ? getIntent().getExtras().getString("jobID", "") : "";
        prefs = new PrefStore(this);
        progressDialog = new LoadingDialog(this, "");
        // The user cannot dismiss the dialog, so it stays until a task finishes or the screen is
        // destroyed.
        progressDialog.setCancelable(false);

        adapter = new StoreAdapter();
        storeList.setLayoutManager(new LinearLayoutManager(this));
        storeList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        storeList.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, deletions included; an empty text matches every store.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadStores();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also dismissed here so the dialog is closed when the screen is destroyed while a request
        // is still running.
        progressDialog.dismiss();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void filter(String text) {
        shown.clear();
        for (HashMap<String, String> store : stores) {
            if (store.get("Name").toLowerCase().contains(text.toLowerCase())) {
                shown.add(store);
            }
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void loadStores() {
        // Without network nothing is requested and the list stays as it is.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressDialog.show();
        new StoresTask().execute("https://service.example:8017/mobile/GetStoresForJob?loggedInUserID="
                + prefs.getIdPrefs(AppState.idKey) + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                + "&jobID=" + jobId);
    }

    @SuppressLint("StaticFieldLeak")
    public class StoresTask extends AsyncTask<String, Void, String> {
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
                    String message = json.optString("StatusMessage");
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // The old list is cleared first, so a new load replaces the stores
                            // instead of appending to them.
                            stores.clear();
                            JSONArray array = json.getJSONArray("Stores");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.getJSONObject(i);
                                HashMap<String, String> store = new HashMap<>();
                                // getString throws when an entry lacks ID or Name; the
                                // JSONException then leads to the not-available dialog.
                                store.put("ID", o.getString("ID"));
                                store.put("Name", o.getString("Name"));
                                stores.add(store);
                            }
                            // Applies the text typed so far, so the rows and the empty text match
                            // the new data.
                            filter(searchField.getText().toString());
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(SelectStory.this, message);
                            break;
                        case 401:
                            // A 401 starts a token refresh, and RefreshTokenTask then calls
                            // loadStores again. Without network the method returns here and skips
                            // the dialog below.
                            if (!NetworkUtils.isNetworkAvailable(SelectStory.this, true)) {
                                return;
                            }
                            progressDialog.show();
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            break;
                        default:
                            break;
                    }
                    // Every reply that parses returns here, so the not-available dialog follows
                    // only a null response or a body that is not valid JSON.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(SelectStory.this, getString(R.string.service_not_available));
        }
    }

    /**
     * On 200 stores the new tokens and loads again; on 400 clears the stored id and opens login.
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
                            // Both tokens are stored before loadStores runs, so the repeated
                            // request carries the new access token.
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            loadStores();
                            break;
                        case 400:
                            // A 400 from RefreshToken clears the stored user id and starts login
                            // in a new task that clears the current one.
                            prefs.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(SelectStory.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(SelectStory.this, getString(R.string.service_not_available));
        }
    }

    public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.StoreViewHolder> {

        public class StoreViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ConstraintLayout itemLayout;

            public StoreViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.textView72);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }

        @NonNull
        @Override
        public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
            return new StoreViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull StoreViewHolder holder, int position) {
            // The listener captures this store's map rather than the position, so later filtering
            // cannot change which store a tap picks.
            final HashMap<String, String> store = shown.get(position);
            holder.nameText.setText(store.get("Name"));
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.pendingCount = store.get("ID");
                    AppState.dropAddress = store.get("Name");
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts shown rather than stores, so stores removed by the filter get no rows.
            return shown.size();
        }
    }
}
