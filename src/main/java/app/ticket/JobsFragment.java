/*
 * Lists the jobs of one ticket and reloads them whenever the tab resumes, its start() is called,
 * or the app broadcasts "storesupdate". onResume registers the receiver and loads, and onPause
 * unregisters it. LoadJobsTask fetches the ticket's jobs over HttpURLConnection through fetch and
 * readStream, then refills jobList in place and notifies JobAdapter2. It also stores the Users and
 * Stores arrays as JSON text in AppState. A 401 runs RefreshTokenTask, which saves the new tokens
 * and calls loadJobs again, and a 400 from the refresh clears the id and opens login.
 */
package app.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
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

import app.callback.Startable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.JobAdapter2;
import app.network.NetworkUtils;

/**
 * The "Jobs" tab of TicketFragment: the jobs of the ticket whose id is in AppState.searchQuery,
 * with their start and end buttons (JobAdapter2, whose "storesupdate" broadcast reloads it). The
 * response's Users and Stores arrays are kept in AppState.paymentMethod and AppState.notes for the
 * finish-job dialogs, as TicketJobs does.
 */
public class JobsFragment extends Fragment implements Startable {
    /**
     * The adapter holds this same list, so the list is cleared and refilled in place; assigning a
     * new list here would leave the adapter showing the old rows.
     */
    public ArrayList<HashMap<String, String>> jobList = new ArrayList<>();
    public JobAdapter2 adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    /**
     * Being static, this field holds the spinner of whichever instance created its view most
     * recently, and the tasks of any instance toggle that one.
     */
    public static ProgressBar progressBar;
    public PrefStore prefs;

    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public JobsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticketdetail_jobs_fragment, container, false);
        progressBar = view.findViewById(R.id.progressBar12);
        emptyView = view.findViewById(R.id.textView141);
        recyclerView = view.findViewById(R.id.recyclerView);
        prefs = new PrefStore(getActivity());
        // The adapter receives this fragment as its Startable alongside the shared list.
        adapter = new JobAdapter2(getActivity(), jobList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    /** JobAdapter2 announces a started or finished job with "storesupdate"; the tab reloads, as TicketJobs does. */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            start();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so the receiver is active only
        // while the tab is in the foreground.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from within the app.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("storesupdate"), Context.RECEIVER_NOT_EXPORTED);
        // Every resume reloads, so coming back to the tab shows current jobs.
        loadJobs();
    }

    @Override
    public void start() {
        // Clearing and notifying first removes the old rows from the screen while the new request
        // runs.
        jobList.clear();
        adapter.notifyDataSetChanged();
        loadJobs();
    }

    public final void loadJobs() {
        // A fragment that is not attached has no activity, so it starts no request.
        if (getActivity() == null || !NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The ticket id is read from AppState.searchQuery at call time, so it is whatever ticket
        // was last stored there.
        new LoadJobsTask().execute("https://tickets.service.example:8017/mobile/GetJobsForTicket?loggedInUserID="
                + prefs.getIdPrefs(AppState.idKey) + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                + "&ticketID=" + AppState.searchQuery);
    }

    public static String readStream(InputStream in) {
        // Lines are appended without separators, so a body of "{\"ID\":\"1\"}\n" comes back as
        // "{\"ID\":\"1\"}"; an IOException part-way through returns whatever was read up to that
        // point.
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
            // Closing the reader also closes the underlying connection stream.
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

    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Any HTTP status other than 200 falls through and returns null, as a network failure
            // does, and the caller then shows "service not available".
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class LoadJobsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // The spinner is hidden before the activity check, so it is cleared even when the
            // fragment has been detached.
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // Codes other than 200, 400 and 401, including the 0 that optInt returns for a
                // missing field, do nothing.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Clearing again here stops a reload from duplicating rows added since
                        // start() last cleared the list.
                        jobList.clear();
                        // If Jobs or any of the seven fields is missing, getJSONArray or getString
                        // throws and the catch below shows "service not available".
                        JSONArray jobs = json.getJSONArray("Jobs");
                        for (int i = 0; i < jobs.length(); i++) {
                            JSONObject job = jobs.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", job.getString("ID"));
                            map.put("Name", job.getString("Name"));
                            map.put("StartDateTime", job.getString("StartDateTime"));
                            map.put("EndDateTime", job.getString("EndDateTime"));
                            map.put("ShowStartJob", job.getString("ShowStartJob"));
                            map.put("ShowEndJob", job.getString("ShowEndJob"));
                            map.put("DoneBy", job.getString("DoneBy"));
                            jobList.add(map);
                        }
                        // The Users array is kept as JSON text in paymentMethod, and the Stores
                        // array in notes, for later parsing by the finish-job dialogs.
                        AppState.paymentMethod = json.getJSONArray("Users").toString();
                        AppState.notes = json.getJSONArray("Stores").toString();
                        // Exactly one of the empty message and the list is visible: the message
                        // shows for zero jobs and the list for one or more.
                        emptyView.setVisibility(jobList.isEmpty() ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(jobList.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(getActivity(), json.optString("StatusMessage"));
                        break;
                    case 401:
                        // This refresh runs without a network check, and the spinner stays hidden
                        // until the reload that follows it.
                        new RefreshTokenTask().execute("https://tickets.service.example:8017/mobile/RefreshToken?accessToken="
                                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken="
                                + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** On 200 stores the new tokens and loads the jobs again; on 400 signs the user out. */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // A detached fragment does nothing with the refresh result, so neither the tokens nor
            // the stored id change.
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Both tokens are saved before loadJobs, so the reload reads the new
                        // access token from prefs.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        loadJobs();
                        break;
                    case 400:
                        // A rejected refresh clears the stored id and opens login in a fresh task
                        // with the back stack cleared.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                // A body that cannot be parsed, or one missing either token, ends here with
                // "service not available".
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }
}
