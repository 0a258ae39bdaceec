/*
 * Loads one request's attachments with the GetRequestAttachments call and shows an empty-state
 * text when none come back. The call runs on an AsyncTask whose result is handled on the main
 * thread: a 200 refills the shared list, a 400 shows the server message, and a 401 starts
 * RefreshTokenTask. A successful refresh calls loadAttachments again, while a refused refresh ends
 * the session and opens login. The loading dialog is shown before each call and hidden first thing
 * in each result handler.
 */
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
import app.common.PrefStore;
import app.list.AttachmentAdapter;
import app.network.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the attachments of the request whose id comes in the "requestID" extra (opened from
 * RequestDetails). Rows are shown with AttachmentAdapter, which opens an image or a PDF on tap;
 * they are shown read-only.
 * A 401 refreshes the tokens once and loads again.
 */
public class RequestAttachment extends AppCompatActivity {
    public RecyclerView recyclerView;
    public ImageView backButton;
    public TextView emptyText;
    /**
     * Not cancelable, so it cannot be dismissed while a call runs; hidden in both result handlers
     * and in onDestroy.
     */
    public LoadingDialog progressDialog;
    public PrefStore session;
    public AttachmentAdapter adapter;
    /**
     * Shared with the adapter; rows are replaced in place on every load.
     */
    public ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    /**
     * Sent unchanged as the requestID query parameter, e.g. "57" gives "&requestID=57".
     */
    public String requestId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_attachment);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        recyclerView = findViewById(R.id.list);
        backButton = findViewById(R.id.imageView7);
        emptyText = findViewById(R.id.textView45);

        requestId = getIntent().getExtras().getString("requestID");
        session = new PrefStore(this);
        progressDialog = new LoadingDialog(this, "");
        progressDialog.setCancelable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter's reset callback (after a delete) loads the list again.
        adapter = new AttachmentAdapter(this, attachments, this::loadAttachments);
        recyclerView.setAdapter(adapter);

        // The only load at start; there is no reload on resume, so the list changes again only
        // through the adapter's reset callback or a token retry.
        loadAttachments();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the window when the screen closes while a
        // call is still running.
        progressDialog.dismiss();
    }

    /**
     * Does nothing when offline. The stored token is read on every call, so a retry after a
     * refresh uses the new one.
     */
    public final void loadAttachments() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressDialog.show();
        String accessToken = session.getAccessTokenPrefs(AppState.accessTokenKey);
        // The token read here is the one just stored by a refresh, if any.
        new AttachmentsTask().execute("https://service.example:8017/mobile/GetRequestAttachments?accessToken="
                + accessToken + "&requestID=" + requestId);
    }

    @SuppressLint("StaticFieldLeak")
    public class AttachmentsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                // Runs off the main thread; an IOException turns into null, which onPostExecute
                // reports with the service dialog.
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
            // Hidden before the status is read, so the 401 branch can show it again for the
            // refresh.
            progressDialog.dismiss();
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    String message = json.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is missing or not a number, which lands in
                    // default: the rows stay as they were and no dialog appears.
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // Cleared only on 200, so a 400 or 401 leaves the rows already on
                            // screen.
                            attachments.clear();
                            // A missing "Attachments" array throws JSONException, which ends in
                            // the service dialog below.
                            JSONArray array = json.getJSONArray("Attachments");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.getJSONObject(i);
                                HashMap<String, String> row = new HashMap<>();
                                row.put("GUID", o.getString("GUID"));
                                row.put("FileName", o.getString("FileName"));
                                // GUID and FileName must be present, while a missing CreatedOn
                                // becomes an empty string.
                                row.put("CreatedOn", o.optString("CreatedOn"));
                                // A missing flag is stored as the string "false".
                                row.put("IsDocument", String.valueOf(o.optBoolean("IsDocument")));
                                // Read-only here: AttachmentAdapter's delete reports to the ticket
                                // attachments tab (TicketAttachmentFragment), not to this screen.
                                row.put("ShowDeleteAttachment", "false");
                                attachments.add(row);
                            }
                            adapter.notifyDataSetChanged();
                            // The empty text shows exactly when the call returned zero
                            // attachments.
                            emptyText.setVisibility(attachments.isEmpty() ? View.VISIBLE : View.GONE);
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(RequestAttachment.this, message);
                            break;
                        case 401:
                            // Offline here, the method returns with the dialog already hidden and
                            // no message beyond the network check's own.
                            if (!NetworkUtils.isNetworkAvailable(RequestAttachment.this, true)) {
                                return;
                            }
                            progressDialog.show();
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + session.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + session.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            break;
                        default:
                            break;
                    }
                    // Any parsed status, known or not, skips the fallback dialog.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only for a null response or a JSON parse failure.
            DialogUtils.showDialog(RequestAttachment.this, getString(R.string.service_not_available), "OK");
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
                            // Both tokens are stored before the reload, so loadAttachments builds
                            // its URL with the new access token.
                            session.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            session.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            // If the retried call answers 401 again, another refresh starts.
                            loadAttachments();
                            break;
                        case 400:
                            // An empty stored id marks the user as logged out.
                            session.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(RequestAttachment.this, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK finishes every screen of the current task,
                            // so back cannot return here after login opens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    // Like the list handler, an unknown status ends silently without the service
                    // dialog.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when the refresh call failed or its answer could not be parsed.
            DialogUtils.showDialog(RequestAttachment.this, getString(R.string.service_not_available), "OK");
        }
    }
}
