/*
 * Shows the bookable services as a list that grows one page at a time. onCreate wires the list to
 * items through ServiceAdapter and starts the first load. loadServices sends a GET with the stored
 * access token and startIndex, and ServicesTask appends the page's new services to items and
 * refreshes the adapter. The adapter's last-row callback, onSelected, moves startIndex on and
 * loads again until hasMore turns false. A 401 reply goes through refreshToken, which stores new
 * tokens and reruns the load, or sends the user to login when the refresh is refused; fetch and
 * readStream are static and other screens use them for their GET requests.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.list.ServiceAdapter;
import app.listeners.ServicesCloseListener;
import app.network.NetworkUtils;

/**
 * The services a customer can book (opened from the home screen and from the tickets screen).
 * The list is read page by page from GetServices: ServiceAdapter reports when the last row is
 * bound, and the next page is asked for from there until a page brings no service that is not
 * listed yet. A tap on a service opens the booking screen (ServiceItemClickListener); services
 * marked "coming soon" only show a notice.
 */
public class Services extends AppCompatActivity implements OnSelectionListener {
    public RecyclerView recyclerView;
    public ImageView closeButton;
    public TextView emptyView;
    public LoadingDialog loadingDialog;
    public ServiceAdapter adapter;
    /**
     * One map per service with the keys Id, Name, Description, IconURL and Soon; rows are only
     * ever appended here, never removed.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public PrefStore prefs;
    /**
     * Offset sent to the server: 0 for the first page, then set to the number of rows already
     * listed before each later page.
     */
    public int startIndex = 0;
    /**
     * Set to false for good on an empty or all-duplicate page, a 400 reply or an unreadable reply;
     * after that onSelected stops asking.
     */
    public boolean hasMore = true;
    /** True while a page request runs, so the last row's bind does not ask for it twice. */
    public boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        getSupportActionBar().hide();

        recyclerView = findViewById(R.id.list);
        closeButton = findViewById(R.id.back);
        emptyView = findViewById(R.id.empty);

        prefs = new PrefStore(getApplicationContext());
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        closeButton.setOnClickListener(new ServicesCloseListener(this));

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ServiceAdapter(this, items, this);
        recyclerView.setAdapter(adapter);

        loadServices();
    }

    /** The last row was bound: the next page is loaded while there may be more. */
    @Override
    public void onSelected(int position) {
        if (hasMore && !loading) {
            // The next page starts after the rows held so far; with 20 rows listed, the request
            // asks from startIndex 20.
            startIndex = items.size();
            loadServices();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
    }

    public final void loadServices() {
        // With no network nothing is sent and loading stays false, so the next bind of the last
        // row tries again.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Set before the request so that an extra bind of the last row while it runs is ignored;
        // ServicesTask clears it.
        loading = true;
        loadingDialog.show();
        // The token is read from prefs at each call, so a rerun after a refresh sends the new one.
        new ServicesTask().execute("https://service.example:8017/mobile/GetServices?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&startIndex=" + startIndex);
    }

    /** Whether the service with this id is in the list already. */
    public final boolean isListed(String id) {
        // Linear scan that compares the server's ID with the Id key of each row; it lets
        // ServicesTask skip services that earlier pages already brought.
        for (HashMap<String, String> item : items) {
            if (id.equals(item.get("Id"))) {
                return true;
            }
        }
        return false;
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new RefreshTokenTask(retry).execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    public static String readStream(InputStream in) {
        // Lines are joined without separators; if reading fails, the text read so far is returned.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed only when it was built, and a failed close is only logged.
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

    /** The body of a GET when the HTTP status is 200, else null. */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Any other status, or an IOException while connecting or reading, gives null, which
            // the tasks here treat as the service being unavailable.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class ServicesTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            // Runs off the main thread; only the body string reaches onPostExecute.
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // The dialog and the loading flag are cleared first, so every reply, good or bad, ends
            // the wait.
            loadingDialog.dismiss();
            loading = false;
            if (response == null) {
                DialogUtils.showDialog(Services.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // A missing StatusCode reads as 0, and any code besides 200, 400 and 401 leaves
                // the list and hasMore as they are.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONArray services = json.getJSONArray("Services");
                        int added = 0;
                        for (int i = 0; i < services.length(); i++) {
                            JSONObject service = services.getJSONObject(i);
                            // Services already listed are skipped and not counted, so a page that
                            // only repeats earlier rows counts as adding nothing.
                            if (isListed(service.getString("ID"))) {
                                continue;
                            }
                            added++;
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Id", service.getString("ID"));
                            map.put("Name", service.getString("Name"));
                            // Description may be absent and then stores an empty string; ID, Name,
                            // IconURL and ComingSoon are required, and a missing one throws into
                            // the catch below.
                            map.put("Description", service.optString("Description"));
                            map.put("IconURL", service.getString("IconURL"));
                            map.put("Soon", service.getString("ComingSoon"));
                            items.add(map);
                        }
                        // An empty page, or one with only services listed already, is the end of the list.
                        if (added == 0) {
                            hasMore = false;
                        }
                        // The empty notice shows only when no row at all is listed, not when just
                        // this page was empty.
                        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        // A rejected request stops further paging and shows the server's message.
                        hasMore = false;
                        DialogUtils.showSimpleDialog(Services.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The load is passed as the retry, so it runs again with the refreshed
                        // token from the same startIndex.
                        refreshToken(Services.this::loadServices);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable reply also ends paging, so the next bind of the last row does not
                // ask again.
                hasMore = false;
                DialogUtils.showDialog(Services.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        /**
         * Run once, after both new tokens are stored.
         */
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // The refresh shows no loading dialog, so a failure only shows the notice.
            if (response == null) {
                DialogUtils.showDialog(Services.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        // Both tokens are saved before retry runs, so the rerun request reads the
                        // new access token.
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        // A refused refresh clears the stored id and starts login in a new task
                        // that replaces this one, so back cannot return to this screen.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(Services.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(Services.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
