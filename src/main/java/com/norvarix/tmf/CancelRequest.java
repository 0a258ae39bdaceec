/*
 * Lets the user cancel one request by picking a reason from a spinner and optionally typing a
 * comment, then sends both to a cancel endpoint from a background task. The reasons come from a
 * JSON array held in AppState.customerPhone and are split into two parallel lists of ids and
 * names, so the chosen spinner position also indexes the id to send. CancelRequestTask and
 * RefreshTokenTask share the activity's response and accessToken fields and its single loading
 * dialog. A 401 from the cancel call starts a token refresh, a successful refresh stores the new
 * tokens and runs the cancel again, and a 200 from the cancel opens Requests and closes this
 * screen.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelRequest extends AppCompatActivity {
    public EditText commentEdit;
    public LoadingDialog progressDialog;
    public PrefStore preferences;
    /**
     * Id of the request being cancelled, taken from the "requestID" intent extra and sent
     * unchanged as the requestID query parameter.
     */
    public String requestId = "";
    public ImageView closeImage;
    public Button backButton, submitButton;
    public MaterialSpinner reasonSpinner;
    /**
     * Parallel lists filled in the same loop: reasonNames.get(i) is the label shown for the id in
     * reasonIds.get(i), so their order must stay in step.
     */
    public List<String> reasonNames, reasonIds;
    /**
     * Stays -1 until the spinner listener stores a picked position; doInBackground uses it
     * directly as an index into reasonIds.
     */
    public int selectedReasonIndex = -1;
    /**
     * Written by whichever task last ran doInBackground and read in that task's onPostExecute, so
     * only one of the two tasks should be in flight at a time.
     */
    public String response = "", accessToken = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_request);
        getSupportActionBar().hide();
        reasonIds = new ArrayList<>();
        reasonNames = new ArrayList<>();
        Window window = this.getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));
        requestId = getIntent().getExtras().getString("requestID");
        preferences = new PrefStore(this);
        progressDialog = new LoadingDialog(this, "");
        progressDialog.setCancelable(false);
        reasonSpinner = findViewById(R.id.editText14);
        submitButton = findViewById(R.id.button4);
        backButton = findViewById(R.id.button6);
        commentEdit = findViewById(R.id.editText15);
        closeImage = findViewById(R.id.imageView7);

        try {
            // Each array element must have "ID" and "Name"; on a JSONException the loop stops, and
            // entries parsed before the bad one stay in the lists.
            JSONArray list = new JSONArray(AppState.customerPhone);
            for (int j = 0; j < list.length(); j++) {
                JSONObject o = list.getJSONObject(j);
                reasonIds.add(o.getString("ID"));
                reasonNames.add(o.getString("Name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reasonSpinner.setItems(reasonNames);
        // Caps the comment at 255 characters as typed, before URL encoding, which can make the
        // sent text longer.
        commentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});

        reasonSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                String selectedName = (String) item;
                reasonSpinner.setText(selectedName);
                // The spinner items are reasonNames, so this position is also the matching index
                // in reasonIds.
                selectedReasonIndex = position;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.hideKeyboard(CancelRequest.this);
                String comment = commentEdit.getText().toString();
                String reason = reasonSpinner.getText().toString();

                // If the spinner text is still the select_reason prompt string, it is treated as
                // no choice so the check below rejects it.
                if (reason.equals(getString(R.string.select_reason))) {
                    reason = "";
                }
                if (!reason.equals("")) {
                    // validation successes --> make changes
                    if (!NetworkUtils.checkConnection(CancelRequest.this, true)) return;
                    // A new task is built on every tap because an AsyncTask instance can be
                    // executed only once.
                    CancelRequest.CancelRequestTask refresh = new CancelRequest.CancelRequestTask();
                    refresh.execute();
                } else {
                    DialogUtils.showSimpleDialog(CancelRequest.this, getString(R.string.please_select_reason));
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity if a task was still
        // showing it.
        progressDialog.dismiss();
    }

    /**
     * Non-static inner task, so it reads the activity's fields directly: the dialog is shown on
     * the main thread, the network call runs in doInBackground, and the result is handled back on
     * the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class CancelRequestTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                String userId = preferences.getIdPrefs(AppState.idKey);
                // Read fresh from preferences on each run, so a retry started by RefreshTokenTask
                // sends the access token it just stored.
                accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                String reasonId = reasonIds.get(selectedReasonIndex);    //ID
                // Only the comment is URL-encoded, as UTF-8; for example "a b&c" becomes
                // "a+b%26c", so a space or '&' cannot split the query string.
                String comment = URLEncoder.encode(commentEdit.getText().toString(), "UTF-8");
                String url = "https://service.example:8017/mobile/CancelRequest?accessToken=" + accessToken
                        + "&requestID=" + requestId + "&reasonID=" + reasonId + "&comment=" + comment;
                // Raw response body; on IOException it is set to null instead, which onPostExecute
                // turns into the server error dialog.
                response = ApiClient.get(url);
            } catch (IOException e) {
                response = null;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(CancelRequest.this, getString(R.string.server_error), "");
                return;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String message = obj.optString("StatusMessage");
                // optInt gives 0 when StatusCode is missing or not a number, which reaches the
                // default branch and does nothing.
                int statusCode = obj.optInt("StatusCode");
                switch (statusCode) {
                    case 200: {
                        Intent intent = new Intent(CancelRequest.this, Requests.class);
                        startActivity(intent);
                        // finish after starting Requests so Back from that screen does not return
                        // to this form.
                        finish();
                        break;
                    }
                    case 400: {
                        // A 400 shows the server's own StatusMessage with an OK button and leaves
                        // the form open for another try.
                        DialogUtils.showDialog(CancelRequest.this, message, "OK");
                        break;
                    }
                    case 401: {
                        // Returns without refreshing when offline. checkConnection was passed
                        // true, so the user is told so in a toast.
                        if (!NetworkUtils.checkConnection(CancelRequest.this, true)) return;
                        // No retry is started here; RefreshTokenTask runs CancelRequestTask again
                        // itself once it has stored new tokens.
                        RefreshTokenTask refresh = new RefreshTokenTask();
                        refresh.execute();
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is reported as a server error.
                e.printStackTrace();
                DialogUtils.showDialog(CancelRequest.this, getString(R.string.server_error), "");
            }
        }
    }

    /**
     * Sends the stored refresh and access tokens to the refresh endpoint; a 200 stores the new
     * pair and repeats the cancel, and a 400 clears the stored user id and restarts into Requests.
     */
    @SuppressLint("StaticFieldLeak")
    public class RefreshTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                String refreshToken = preferences.getRefreshTokenPrefs(AppState.refreshTokenKey);
                // Also overwrites the shared accessToken field, which CancelRequestTask reloads
                // from preferences anyway.
                accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                String url = "https://service.example:8017/mobile/RefreshToken?"
                        + "&refreshToken=" + refreshToken + "&accessToken=" + accessToken;
                response = ApiClient.get(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(CancelRequest.this, getString(R.string.server_error), "");
                return;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String message = obj.optString("StatusMessage");
                int statusCode = obj.optInt("StatusCode");
                switch (statusCode) {
                    case 200: {
                        // getString throws if either token is missing, and both reads come before
                        // the writes, so a partial response stores nothing and ends in the server
                        // error dialog.
                        String accessToken = obj.getString("AccessToken");
                        String refreshToken = obj.getString("RefreshToken");
                        preferences.setAccessTokenPrefs(AppState.accessTokenKey, accessToken);
                        preferences.setRefreshTokenPrefs(AppState.refreshTokenKey, refreshToken);
                        // The retry is skipped when offline; the new tokens are already saved, so
                        // a later submit uses them.
                        if (!NetworkUtils.checkConnection(CancelRequest.this, true)) return;
                        CancelRequest.CancelRequestTask cancelRequest = new CancelRequest.CancelRequestTask();
                        cancelRequest.execute();
                        break;
                    }
                    case 400: {
                        // A 400 means the refresh was refused, so the stored user id is cleared
                        // before leaving.
                        preferences.setIdPrefs(AppState.idKey, "");
                        Intent registerScreen = new Intent(CancelRequest.this, Requests.class);
                        // NEW_TASK with CLEAR_TASK makes Requests the root of a fresh task,
                        // dropping this screen and everything beneath it from the back stack.
                        registerScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(registerScreen);
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(CancelRequest.this, getString(R.string.server_error), "");
            }
        }
    }

    /**
     * Untitled wait dialog shared by both tasks; its views are built in onCreate, which the
     * platform runs when the dialog is first shown.
     */
    public class LoadingDialog extends Dialog {
        public LoadingDialog(@NonNull Context context, String text) {
            super(context);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to be called before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar archedImageProgressBar;
            archedImageProgressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            // Resources come from the enclosing activity, which this inner class can reach through
            // CancelRequest.this.
            archedImageProgressBar.setProgressImage(BitmapFactory.decodeResource(CancelRequest.this.getResources(), R.drawable.logo), 18);
            archedImageProgressBar.setCircleSize(24);
            archedImageProgressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
}
