/*
 * Loads a ticket's ratings into four rating bars and a feedback box, and sends edited ratings back
 * as query parameters of a GET request. Each network call runs on an AsyncTask whose
 * doInBackground goes through fetch and readStream and whose onPostExecute branches on the
 * StatusCode in the JSON body. A 401 from either the load or the submit starts RefreshTokenTask
 * with a Runnable that repeats the call. That Runnable rereads the credentials from PrefStore, so
 * it uses the tokens the refresh has just stored. The progress bar is shown before each load or
 * submit and hidden when its task finishes.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.listeners.RatingSubmitListener;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Rates the ticket whose id is in AppState.searchQuery: price, service, response and material from
 * 1 to 5 stars and a feedback text. The ticket's current ratings are loaded on resume; the form is
 * editable only while the ticket's ShowSubmitReview is "true". After a successful submit a dialog
 * shows the server's message, and its button (RatingSubmitListener) reloads the ticket.
 */
public class TicketRating extends AppCompatActivity {
    /**
     * Static, so it holds the title view of the most recently created instance; onCreate sets it,
     * and TicketTask replaces its text with the ticket number.
     */
    public static TextView titleView;
    public RatingBar priceBar, serviceBar, responseBar, materialBar;
    public EditText feedbackInput;
    public Button submitButton;
    public ProgressBar progressBar;
    /**
     * Source of the user id, access token and refresh token for every request; RefreshTokenTask
     * writes the new tokens back into it.
     */
    public PrefStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_rating);
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);
        // Hides the icon on the shared action-bar layout, which TicketTrip uses as its menu
        // button; this screen attaches nothing to it.
        getSupportActionBar().getCustomView().findViewById(R.id.imageView99).setVisibility(View.GONE);
        titleView = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.ticket_details);

        priceBar = findViewById(R.id.priceRating);
        serviceBar = findViewById(R.id.serviceRating);
        responseBar = findViewById(R.id.responseRating);
        materialBar = findViewById(R.id.materialRating);
        feedbackInput = findViewById(R.id.feedbackInput);
        submitButton = findViewById(R.id.submitReview);
        progressBar = findViewById(R.id.progressBar19);
        prefs = new PrefStore(getApplicationContext());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credentials and ticket id are read when the button is pressed, not in
                // onCreate, so a token refreshed since then is used.
                submitReview(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the bars and text are reset to the server's values and
        // unsent edits are overwritten.
        fetchTicket(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Loads the ticket and shows its ratings and feedback. */
    public final void fetchTicket(String userId, String accessToken, String ticketId) {
        // Without a connection nothing is sent and the progress bar stays hidden.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new TicketTask().execute("https://service.example:8017/mobile/GetTicketByID?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&ticketID=" + ticketId);
    }

    /**
     * Each float rating is rounded to the nearest whole number, e.g. 3.5 stars becomes 4 and 2.4
     * becomes 2; only the feedback text is URL-encoded.
     */
    public final void submitReview(String userId, String accessToken, String ticketId) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The task keeps the credentials so that the success dialog's button can reload the ticket
        // with the same ones.
        new SubmitReviewTask(userId, accessToken).execute("https://service.example:8017/mobile/SubmitReview?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&ticketID=" + ticketId
                + "&priceRating=" + Math.round(priceBar.getRating()) + "&serviceRating=" + Math.round(serviceBar.getRating())
                + "&responseRating=" + Math.round(responseBar.getRating()) + "&materialRating=" + Math.round(materialBar.getRating())
                + "&feedback=" + encode(feedbackInput.getText().toString()));
    }

    /**
     * URL-encodes as UTF-8, e.g. "Fast, good" becomes "Fast%2C+good"; if the charset were refused,
     * the raw text would be sent unchanged.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Turns a rating field into stars, e.g. "4" gives 4.0 and "3.5" gives 3.5; anything
     * unparseable, such as the empty string optString returns for a missing key or the text
     * "null", gives 0, so the bar shows no stars.
     */
    public static float ratingOf(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Joins the body's lines with their line breaks dropped, e.g. the lines {"a": and 1} give
     * {"a":1}, which is enough for a JSON reply. A read error is printed and the text read before
     * it is returned; the reader, and with it the stream, is closed in every case.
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
     * Returns the body only when the HTTP status is 200; any other status or an I/O error gives
     * null, which each task in this class reports as the service being unavailable.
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

    /**
     * Without a connection neither the refresh nor the retry happens.
     */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new RefreshTokenTask(retry).execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    /**
     * Fills the form from the ticket and decides whether it can be edited.
     */
    public class TicketTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(TicketRating.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // StatusCode comes from the JSON body, not the HTTP status; a missing code reads
                // as 0 and matches no case, so only the progress bar changes.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONObject ticket = json.getJSONObject("Ticket");
                        titleView.setText(ticket.optString("Number"));
                        priceBar.setRating(ratingOf(ticket.optString("PriceRating")));
                        serviceBar.setRating(ratingOf(ticket.optString("ServiceRating")));
                        responseBar.setRating(ratingOf(ticket.optString("ResponseRating")));
                        materialBar.setRating(ratingOf(ticket.optString("MaterialRating")));
                        feedbackInput.setText(ticket.optString("Feedback"));
                        // Only the exact text "true" enables review; "True", "false" or a missing
                        // key all lock the form.
                        boolean canReview = ticket.optString("ShowSubmitReview").equals("true");
                        // An indicator bar displays its rating but ignores touches, so a locked
                        // ticket's stars can't be changed, and the submit button is removed as
                        // well.
                        priceBar.setIsIndicator(!canReview);
                        serviceBar.setIsIndicator(!canReview);
                        responseBar.setIsIndicator(!canReview);
                        materialBar.setIsIndicator(!canReview);
                        feedbackInput.setEnabled(canReview);
                        submitButton.setVisibility(canReview ? View.VISIBLE : View.GONE);
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketRating.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The retry reads the credentials from prefs when it runs, after
                        // RefreshTokenTask has stored the new tokens, so the rejected token is not
                        // sent again.
                        refreshToken(new Runnable() {
                            @Override
                            public void run() {
                                fetchTicket(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that isn't JSON, or a 200 reply without a Ticket object, is reported the
                // same way as an unreachable service.
                DialogUtils.showDialog(TicketRating.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Posts the review; on success shows the server's message in a dialog whose button is a
     * RatingSubmitListener holding the credentials the review was sent with.
     */
    public class SubmitReviewTask extends AsyncTask<String, Void, String> {
        /**
         * Enclosing activity, reachable through the task object that RatingSubmitListener
         * receives.
         */
        public final TicketRating ticketRating = TicketRating.this;
        /**
         * Credentials the review was sent with; a 401 retry does not use these but rereads prefs.
         */
        public final String userId, accessToken;

        public SubmitReviewTask(String userId, String accessToken) {
            this.userId = userId;
            this.accessToken = accessToken;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(TicketRating.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // Read before the switch because both the success dialog and the 400 dialog show
                // it; optString gives an empty string when it is missing.
                String statusMessage = json.optString("StatusMessage");
                switch (json.optInt("StatusCode")) {
                    case 200:
                        Dialog dialog = new Dialog(TicketRating.this);
                        TextView message = (TextView) StringUtils.prepareDialog(dialog, 1, false, R.layout.dialog_success, R.id.txt_dia);
                        message.setText(statusMessage);
                        Button ok = dialog.findViewById(R.id.btn_yes);
                        // The listener gets this task, and through it the activity, together with
                        // the dialog it belongs to and the credentials the review used.
                        ok.setOnClickListener(new RatingSubmitListener(this, dialog, userId, accessToken));
                        dialog.show();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(TicketRating.this, statusMessage);
                        break;
                    case 401:
                        refreshToken(new Runnable() {
                            @Override
                            public void run() {
                                // submitReview rebuilds the query from the bars and the feedback
                                // text as they are when the retry runs.
                                submitReview(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketRating.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Stores the refreshed tokens and repeats the rejected call, or signs the user out when the
     * refresh is refused.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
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
            // The progress bar is not touched here; the task that got the 401 already hid it.
            if (response == null) {
                DialogUtils.showDialog(TicketRating.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // getString throws when a token is missing, so a partial reply stores at
                        // most the access token, skips the retry and ends in the catch below.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        // A refused refresh clears the stored user id and opens LoginActivity;
                        // NEW_TASK with CLEAR_TASK replaces the whole task, so back can't return
                        // here. Any other StatusCode does nothing.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(TicketRating.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(TicketRating.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
