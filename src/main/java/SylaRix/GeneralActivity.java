/*
 * Shows a searchable, paged list of projects loaded from a remote service, using the "tag" and
 * "pageName" extras of the launching intent. onCreate requests the first page, and pressing Enter
 * in the search box clears the list and starts again from index 0. A selection reported by the
 * adapter requests the page that starts after the entries already loaded. ProjectsTask fetches a
 * page in the background and parses the JSON on the UI thread into the shared projects list. On a
 * 401 it starts RefreshTokenTask, which stores new tokens and reloads, or on a 400 sends the user
 * back to login.
 */
package SylaRix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.checklist.ui.ListAdapter;
import app.checklist.ui.ListEntry;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Acts as its own selection listener, so a selection in the list drives the request for the next
 * page.
 */
public class GeneralActivity extends AppCompatActivity implements OnSelectionListener {

    public TextView titleView;
    public EditText searchBox;
    public RecyclerView projectList;
    public ListAdapter adapter;
    public ImageView backButton;
    /**
     * The list of loaded entries: ProjectsTask appends to it, a new search clears it, and its size
     * becomes the next start index.
     */
    public ArrayList<ListEntry> projects = new ArrayList<>();
    public PrefStore preferences;
    public int pageIndex = 0;
    /**
     * Becomes false once a page comes back empty, and stays false until a new search sets it back
     * to true.
     */
    public Boolean hasMore = true;
    /**
     * Incremented by each new search; a ProjectsTask records the value when it is created and
     * drops its result if the value has changed since.
     */
    private int loadGeneration = 0;
    public String moduleTag = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.general_dialog);

        getSupportActionBar().hide();

        Window window = this.getWindow();
        // Integer.MIN_VALUE is the bit value of FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which the
        // window needs before setStatusBarColor has any effect.
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        this.titleView = this.findViewById(R.id.textView11);
        this.searchBox = this.findViewById(R.id.editTextTextPersonName2);
        this.projectList = this.findViewById(R.id.rv_view);
        this.backButton = this.findViewById(R.id.imageView10);
        this.preferences = new PrefStore(GeneralActivity.this);

        // getExtras() is dereferenced directly, so the activity must be started with extras, or
        // this throws a NullPointerException.
        this.moduleTag = this.getIntent().getExtras().getString("tag");

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        this.projectList.setHasFixedSize(true);
        StringUtils.applyRecyclerDefaults(this.projectList);
        this.projectList.setLayoutManager(mLayoutManager);

        // The request is started before the adapter exists. This works because onPostExecute is
        // posted to the main thread and cannot run until onCreate has returned and the adapter is
        // set.
        this.loadProjects();

        // The adapter is given the same projects list that the tasks append to, together with this
        // activity's onSelected as the selection callback.
        this.adapter = new ListAdapter(this, this.projects, this.moduleTag, this::onSelected);
        this.projectList.setAdapter(adapter);

        this.titleView.setText(this.getIntent().getExtras().getString("pageName"));

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralActivity.this.finish();
            }
        });

        this.searchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // The negated condition means the key is Enter or D-pad center. For example, a
                // DOWN event with KEYCODE_ENTER passes, while its matching UP event does not.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && !(i != KeyEvent.KEYCODE_ENTER && i != KeyEvent.KEYCODE_DPAD_CENTER)) {

                    if(NetworkUtils.isConnected(GeneralActivity.this, true)) {
                        // Nothing is cleared or requested while offline, so the current results
                        // stay on screen.
                        DialogUtils.hideKeyboard(GeneralActivity.this);

                        String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);

                        // A new search starts again from the first page
                        GeneralActivity.this.projects.clear();
                        GeneralActivity.this.adapter.notifyDataSetChanged();
                        GeneralActivity.this.pageIndex = 0;
                        GeneralActivity.this.hasMore = true;
                        // Raising the generation makes any page request still in flight from the
                        // previous search discard its result.
                        GeneralActivity.this.loadGeneration++;
                        GeneralActivity.ProjectsTask projectsTask = new GeneralActivity.ProjectsTask();
                        // Uri.encode escapes the search text, so "a b" is sent as "a%20b".
                        projectsTask.execute(new String[]{"https://api.service.example:8017/mobile/GetUserProjects?" + "&accessToken=" + accessToken + "&startIndex=" + GeneralActivity.this.pageIndex + "&key=" + Uri.encode(GeneralActivity.this.searchBox.getText().toString())});
                    }

                    // Both branches return false, so the EditText still gets its normal handling
                    // of the key.
                    return false;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Requests the page at the current pageIndex using the current search text. onCreate calls it
     * for the first page, and RefreshTokenTask calls it again after it stores new tokens.
     */
    public final void loadProjects() {
        String accessToken = this.preferences.getAccessTokenPrefs(AppState.accessTokenKey);

        // While offline nothing is requested, and the list is left as it is.
        if(!NetworkUtils.isConnected(this, true))
            return;

        new GeneralActivity.ProjectsTask().execute(new String[]{"https://api.service.example:8017/mobile/GetUserProjects?" + "&accessToken=" + accessToken + "&startIndex=" + this.pageIndex + "&key=" + Uri.encode(this.searchBox.getText().toString())});
    }

    public class ProjectsTask extends AsyncTask {

        public String response;
        /**
         * This initializer runs when the task is constructed on the UI thread, so it captures the
         * generation that was current when the request was made.
         */
        private final int generation = GeneralActivity.this.loadGeneration;

        @Override
        public Object doInBackground(Object[] objects) {
            // execute is given a String[] (a raw AsyncTask would wrap plain String arguments in an
            // Object[]), so this cast holds.
            String[] stringArray = (String[]) objects;
            try {
                URL url = new URL(stringArray[0]);
                HttpURLConnection conn = (HttpURLConnection)
                        url.openConnection();

                int status = conn.getResponseCode();

                // The body is read only for HTTP 200. Any other status, or an exception, leaves
                // response null, and onPostExecute then shows the service error dialog.
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();

                    response = readStream(GeneralActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is always null; the body is passed to onPostExecute through the response
            // field.
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(Object o) {
            // o is always null here, and casting null to String succeeds.
            super.onPostExecute((String) o);
            if (this.generation != GeneralActivity.this.loadGeneration) {
                return;
            }

            boolean serviceError = false;

            if (response != null) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    String statusMessage = mainObject.optString("StatusMessage");
                    // optInt returns 0 when StatusCode is missing. No case matches 0, so nothing
                    // is shown, which is also what happens for any status other than 200, 400 or
                    // 401.
                    int statusCode = mainObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            try {
                                // A missing "Projects" array, or an entry without "ID" or "Name",
                                // is caught by the inner catch. Entries added before the failure
                                // stay in the list, and no error dialog is shown.
                                JSONArray entriesArray = mainObject.getJSONArray("Projects");

                                // An empty page means there is nothing more to load
                                if (entriesArray.length() == 0) {
                                    hasMore = false;
                                }

                                JSONObject entryObject;

                                for (int i = 0; i < entriesArray.length(); i++) {
                                    entryObject = entriesArray.getJSONObject(i);
                                    String id = entryObject.getString("ID");
                                    String name = entryObject.getString("Name");

                                    ListEntry entry = new ListEntry();

                                    entry.id = id;
                                    entry.name = name;

                                    GeneralActivity.this.projects.add(entry);

                                    // The adapter is notified once for each appended entry, so a
                                    // page of 20 entries triggers 20 refreshes.
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        case 400: {
                            DialogUtils.showSimpleDialog(GeneralActivity.this, statusMessage);
                            break;
                        }
                        case 401: {
                            // Session expired: refresh the tokens, then load again
                            boolean online = NetworkUtils.isConnected(GeneralActivity.this, true);

                            if (online) {
                                // Creating a new PrefStore here reads the same stored tokens as
                                // the activity's own preferences field.
                                PrefStore prefStore = new PrefStore(GeneralActivity.this);

                                String _accessToken = prefStore.getAccessTokenPrefs(AppState.accessTokenKey);

                                String refreshToken = prefStore.getRefreshTokenPrefs(AppState.refreshTokenKey);

                                RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                                // The retry happens only through RefreshTokenTask, which calls
                                // loadProjects after a successful refresh. While offline, the 401
                                // ends here with no retry.
                                refreshTokenTask.execute(new String[]{"https://api.service.example:8017/mobile/RefreshToken?accessToken=" + _accessToken + "&refreshToken=" + refreshToken});
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    serviceError = true;
                }
            } else {
                serviceError = true;
            }

            if (serviceError) {
                DialogUtils.showSimpleDialog(GeneralActivity.this, GeneralActivity.this.getString(R.string.service_not_available));
            }
        }
    }

    /**
     * Unlike ProjectsTask, it records no generation, so its result is applied even if a new search
     * started in the meantime.
     */
    public class RefreshTokenTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] stringArray = (String[]) objects;
            try {
                URL url = new URL(stringArray[0]);
                HttpURLConnection conn = (HttpURLConnection)
                        url.openConnection();

                int status = conn.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();

                    response = readStream(GeneralActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);

            boolean serviceError = false;

            if (response != null) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    String statusMessage = mainObject.optString("StatusMessage");
                    int statusCode = mainObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // getString throws if either token is missing. The outer catch then
                            // shows the service error dialog, and no tokens are stored.
                            String accessToken = mainObject.getString("AccessToken");
                            String refreshToken = mainObject.getString("RefreshToken");

                            PrefStore preferenceSettings = new PrefStore(GeneralActivity.this);
                            preferenceSettings.setAccessTokenPrefs(AppState.accessTokenKey, accessToken);
                            preferenceSettings.setRefreshTokenPrefs(AppState.refreshTokenKey, refreshToken);

                            // The reload uses the pageIndex and search text in effect when the
                            // refresh completes, and it captures the generation current at that
                            // moment.
                            GeneralActivity.this.loadProjects();

                            break;
                        }
                        case 400: {
                            // Refresh rejected: clear the session and return to login
                            PrefStore preferenceSettings = new PrefStore(GeneralActivity.this);
                            // A rejected refresh clears the stored user id before login
                            // is restarted.
                            preferenceSettings.setIdPrefs(AppState.idKey, "");

                            Intent restartIntent = new Intent(GeneralActivity.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes every activity in the
                            // task, including this one, so Back cannot return here from login.
                            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            GeneralActivity.this.startActivity(restartIntent);

                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    serviceError = true;
                }
            } else {
                serviceError = true;
            }

            if (serviceError) {
                DialogUtils.showSimpleDialog(GeneralActivity.this, GeneralActivity.this.getString(R.string.service_not_available));
            }
        }
    }

    /**
     * Reads the stream to its end and joins the lines without separators: the lines "{\"a\":" and
     * "1}" become "{\"a\":1}". This is still valid JSON for the parsers above.
     */
    public static String readStream(GeneralActivity context, InputStream in)
    {
        // context is only checked for null and is not used otherwise.
        Objects.requireNonNull(context);

        StringBuffer stream = new StringBuffer();

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                stream.append(line);
            }
        } catch (IOException e) {
            // A read error is logged, and whatever was read up to that point is returned, which
            // can be a truncated string.
            e.printStackTrace();
        } finally {
            // The reader is closed even after a failure, and closing it also closes the wrapped
            // stream.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stream.toString();
    }

    @Override
    public void onSelected(int position) {
        String accessToken = this.preferences.getAccessTokenPrefs(AppState.accessTokenKey);

        // The next page starts right after the entries already loaded: with 25 entries loaded,
        // startIndex becomes 25.
        this.pageIndex = projects.size();

        // hasMore is cleared by an empty page and set again by a new search, so until then
        // selecting an item requests nothing more.
        if(hasMore)
            new GeneralActivity.ProjectsTask().execute(new String[]{"https://api.service.example:8017/mobile/GetUserProjects?" + "&accessToken=" + accessToken + "&startIndex=" + this.pageIndex + "&key=" + Uri.encode(this.searchBox.getText().toString())});
    }
}
