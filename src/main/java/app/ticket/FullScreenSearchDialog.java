/*
 * Shows a full-screen dialog that fetches one list from the backend when its view is created and
 * narrows it as the user types. onCreateView binds the views, attaches the subclass's adapter and
 * a text watcher that calls filter, then calls load. load reads the stored id and token and runs
 * ListTask off the main thread. ListTask branches on the StatusCode in the JSON body: 200 passes
 * the rows to onData and reapplies the current search text, and 401 starts RefreshTokenTask, which
 * stores the new tokens and calls load again. The views and prefs are assigned only in
 * onCreateView, so load and both tasks depend on it having run first.
 */
package app.ticket;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog that loads one list from the backend and filters it by the text typed in its
 * search field (the shell of the category and part searches of a quote item). A subclass names the
 * call, reads the rows of a 200 answer, supplies the list adapter and filters. A 401 refreshes the
 * tokens once and loads again; a rejected refresh opens login.
 */
public abstract class FullScreenSearchDialog extends DialogFragment {
    /**
     * The view fields are assigned in onCreateView and then used by load, both tasks and
     * subclasses; they are null before the view exists.
     */
    public ImageView closeButton;
    public EditText searchField;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    /**
     * Supplies the user id and tokens, which are read fresh on every load and refresh.
     */
    public PrefStore prefs;
    /**
     * Set in onStart; getDialog() returns null when the fragment is shown embedded rather than as
     * a dialog.
     */
    public Dialog dialog;

    /**
     * The URL of the list call for the given user id and access token.
     */
    public abstract String url(String userId, String accessToken);

    /**
     * Reads the rows of a StatusCode 200 answer and refreshes the list.
     */
    public abstract void onData(JSONObject json) throws JSONException;

    /**
     * Shows the rows whose name contains the text, ignoring case; "" shows them all.
     */
    public abstract void filter(String text);

    /**
     * Called once per onCreateView, before load, so the adapter is already attached when onData
     * refreshes it.
     */
    public abstract RecyclerView.Adapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies the style when it builds the dialog, so setStyle must run here in
        // onCreate, before onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing false leaves attaching the view to the fragment manager.
        View v = inflater.inflate(R.layout.dialog_search_service, container, false);
        closeButton = v.findViewById(R.id.imageView7);
        progressBar = v.findViewById(R.id.progressBar16);
        recyclerView = v.findViewById(R.id.list);
        searchField = v.findViewById(R.id.search);
        prefs = new PrefStore(getActivity());

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A request still running after dismissal ends at the isAdded check in its
                // onPostExecute.
                dismiss();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // The adapter is attached before load so that rows delivered to onData have somewhere to
        // appear.
        recyclerView.setAdapter(createAdapter());

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so deleting the last character passes "" and shows every row
                // again.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each new view triggers a fresh load, so a recreated dialog fetches the list again.
        load();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists by onStart, so the size set here takes effect; MATCH_PARENT in both
        // directions makes the dialog fill the screen.
        dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Reads the stored id and token on every call, so a retry after a refresh uses the new token.
     */
    public final void load() {
        // With no network the method returns before the spinner is shown, and nothing retries
        // later.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The URL is built on the main thread from the values stored at this moment, and only the
        // fetch runs in the background.
        new ListTask().execute(url(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey)));
    }

    @SuppressLint("StaticFieldLeak")
    public class ListTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                // An IOException becomes null, which onPostExecute reports as "service not
                // available".
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // If the dialog was dismissed during the request, the fragment is no longer added, so
            // neither its views nor getString are used.
            if (!isAdded()) {
                return;
            }
            // The spinner is hidden before branching; the 401 branch shows it again for the
            // refresh request.
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    String message = json.optString("StatusMessage");
                    // optInt returns 0 when StatusCode is missing or not a number, which falls to
                    // the default case and shows nothing.
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            onData(json);
                            // Text typed while the list loaded is applied to the new rows.
                            filter(searchField.getText().toString());
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), message);
                            break;
                        case 401:
                            // Without a network the refresh is skipped, leaving the spinner hidden
                            // and the list as it was.
                            if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                return;
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            break;
                        // Any other status code is ignored without a message.
                        default:
                            break;
                    }
                    // Returning here means only a null response or a body that fails to parse
                    // reaches the fallback message below.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached on a network failure, or on a JSONException from parsing or from onData.
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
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
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // Both tokens are stored before load runs, so the retry builds its URL
                            // with the new access token.
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            // The retry goes through the normal load, including its network check
                            // and the full ListTask handling.
                            load();
                            break;
                        case 400:
                            // Clearing the stored id, together with opening login, ends the
                            // session.
                            prefs.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK makes login the only activity in a
                            // fresh task, so Back cannot return to this dialog.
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
            // Shown when the refresh request failed or its body, including either token, could not
            // be read.
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }
}
