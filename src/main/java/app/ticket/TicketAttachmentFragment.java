/*
 * Loads the attachment list of the current ticket from the server each time the tab resumes and
 * shows it through AttachmentAdapter, or an empty-state text when there are none. loadAttachments
 * starts LoadAttachmentsTask, which fetches off the main thread and then refills the attachments
 * list that the adapter also holds. A 401 answer starts RefreshTokenTask, which stores new tokens
 * and calls loadAttachments again, or sends the user to login when the refresh is refused. The
 * progress bar is shown before each load and hidden when the answer arrives.
 */
package app.ticket;

import android.content.Intent;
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

import app.callback.Resettable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.AttachmentAdapter;
import app.network.NetworkUtils;

/**
 * The "Attachments" tab of TicketFragment: the files of the ticket whose id is in
 * AppState.searchQuery. AttachmentAdapter views, saves and deletes them, shows its delete progress
 * on this fragment's static progressBar and calls reset() to reload after a delete.
 */
public class TicketAttachmentFragment extends Fragment implements Resettable {
    /**
     * One map per file with the keys GUID, FileName, CreatedOn, IsDocument and
     * ShowDeleteAttachment, all as strings. The adapter holds this same list object, so it is
     * cleared and refilled in place, never reassigned.
     */
    public ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    public AttachmentAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    /**
     * Static so the adapter can reach it; it refers to the view of the most recently created
     * instance.
     */
    public static ProgressBar progressBar;
    public PrefStore prefs;

    public TicketAttachmentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticketdetail_attachments_fragment, container, false);
        progressBar = view.findViewById(R.id.progressBar12);
        emptyView = view.findViewById(R.id.textView141);
        recyclerView = view.findViewById(R.id.recyclerView);
        prefs = new PrefStore(getActivity());
        adapter = new AttachmentAdapter(getActivity(), attachments, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load happens here rather than in onCreateView, and coming back to the tab
        // fetches the list afresh.
        loadAttachments();
    }

    @Override
    public void reset() {
        // Clearing and notifying before the reload removes the deleted row at once, instead of
        // leaving stale rows until the server answers.
        attachments.clear();
        adapter.notifyDataSetChanged();
        loadAttachments();
    }

    public final void loadAttachments() {
        // Returns without a request when detached or offline, before the progress bar is shown.
        if (getActivity() == null || !NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The user id, access token and ticket id are read at call time, so the reload after a
        // token refresh sends the new token.
        new LoadAttachmentsTask().execute("https://tickets.service.example:8017/mobile/GetTicketAttachments?loggedInUserID="
                + prefs.getIdPrefs(AppState.idKey) + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                + "&ticketID=" + AppState.searchQuery);
    }

    /**
     * Concatenates the lines with their line breaks dropped, which does not affect a JSON body. On
     * a read error it returns what was read so far, possibly an empty string, which then fails
     * JSON parsing.
     */
    public static String readStream(InputStream in) {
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
     * Returns the body only for HTTP 200; any other HTTP status or an I/O failure gives null,
     * which every caller shows as the service-not-available dialog. The app-level result is a
     * separate StatusCode inside the body.
     */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class LoadAttachmentsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Hidden before the detached check so the bar does not stay up; a detached fragment
            // has no activity for getString or dialogs.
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
                // A missing StatusCode reads as 0 and, like any code other than 200, 400 or 401,
                // leaves the screen as it is.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        attachments.clear();
                        JSONArray files = json.getJSONArray("Attachments");
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = files.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // GUID and FileName are required: getString throws when either is
                            // missing, and the whole answer ends in the error dialog. The other
                            // fields fall back to an empty string or false.
                            map.put("GUID", file.getString("GUID"));
                            map.put("FileName", file.getString("FileName"));
                            map.put("CreatedOn", file.optString("CreatedOn"));
                            // Flags are stored as "true" or "false" strings because the map holds
                            // only strings; a missing flag becomes "false".
                            map.put("IsDocument", String.valueOf(file.optBoolean("IsDocument")));
                            map.put("ShowDeleteAttachment", String.valueOf(file.optBoolean("ShowDeleteAttachment")));
                            attachments.add(map);
                        }
                        // Example: an empty Attachments array shows the empty text and hides the
                        // list; one or more files do the reverse.
                        emptyView.setVisibility(attachments.isEmpty() ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(getActivity(), json.optString("StatusMessage"));
                        break;
                    case 401:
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

    /** On 200 stores the new tokens and loads the attachments again; on 400 signs the user out. */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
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
                        // Both tokens are saved before loadAttachments, which reads them from
                        // prefs to build its URL.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        loadAttachments();
                        break;
                    case 400:
                        // The stored user id is emptied and the task stack cleared, so Back cannot
                        // return to this screen once login is open.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }
}
