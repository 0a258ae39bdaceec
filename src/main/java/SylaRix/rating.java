/*
 * Collects six star ratings and a feedback text for one report, then sends them after a
 * confirmation dialog. onCreate binds the views and reads the report id, and one listener copies
 * each bar's whole-star value into the matching int field. The send runs in SubmitReportTask
 * through fetch and readStream. When the reply's status is 401, RefreshTokenTask stores new tokens
 * and resends by building a fresh SubmitClickListener on the kept confirmDialog. Both tasks share
 * waitingDialog: each dismisses it at the start of onPostExecute, and onDestroy dismisses it
 * again.
 */
package SylaRix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.norvarix.tmf.LoadingDialog;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.checklist.ui.DismissClickListener2;
import app.checklist.ui.SubmitClickListener;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

/**
 * Rating screen shown when an inspection report that needs ratings is submitted (TowerCheckList
 * starts it with the "reportID" extra). The six ratings and the feedback text go with the submit;
 * the confirmation dialog's buttons are SubmitClickListener (sends the report) and
 * DismissClickListener2 (only closes the dialog).
 */
public class rating extends AppCompatActivity {
    public ImageView backImage;
    public RatingBar responseBar, serviceBar, usabilityBar, agentBar, agentSub1Bar, agentSub10Bar;
    public EditText feedbackText;
    public AppCompatButton submitButton;
    public LoadingDialog waitingDialog;
    public PrefStore prefs;
    /**
     * Stays empty when the starting intent has no "reportID" string extra.
     */
    public String reportId = "";
    // Whole stars of each bar, read by SubmitClickListener when the report is sent.
    public int respRating, serRating, usaRating, ageRating, ageSub1Rating, ageSub10Rating;
    /**
     * The last dialog built by showSubmitDialog. RefreshTokenTask hands it to a new
     * SubmitClickListener when it resends after a token refresh, so it must be set before any
     * submit can reach a 401.
     */
    public Dialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        getSupportActionBar().hide();
        Window window = getWindow();
        // Without this flag the window does not draw the status bar background itself, and the
        // color set next has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        backImage = (ImageView) findViewById(R.id.imageView10);
        responseBar = (RatingBar) findViewById(R.id.responseRating);
        serviceBar = (RatingBar) findViewById(R.id.serviceRating);
        usabilityBar = (RatingBar) findViewById(R.id.usabilityRating);
        agentBar = (RatingBar) findViewById(R.id.agentRating);
        agentSub1Bar = (RatingBar) findViewById(R.id.agentSub1Rating);
        agentSub10Bar = (RatingBar) findViewById(R.id.agentSub10Rating);
        feedbackText = (EditText) findViewById(R.id.feedbackInput);
        submitButton = (AppCompatButton) findViewById(R.id.submitReview);

        prefs = new PrefStore(getApplicationContext());
        waitingDialog = new LoadingDialog(rating.this, "");
        // Not cancelable, so the back key cannot hide it while a request runs; only the tasks'
        // onPostExecute and onDestroy dismiss it.
        waitingDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // Both checks are needed: extras is null when the intent carries none, and a missing key
        // would otherwise overwrite the "" default with null.
        if (extras != null && extras.getString("reportID") != null) {
            reportId = extras.getString("reportID");
        }

        // One listener serves all six bars and picks the field by comparing the bar's identity, so
        // a seventh bar needs both a branch here and its own setOnRatingBarChangeListener call.
        // fromUser is ignored, so changes made from code are copied too.
        RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
                // Math.round turns a half-star value into whole stars, rounding halves up: 3.5
                // becomes 4, 2.0 stays 2. A bar that never changes leaves its field at the default
                // 0.
                int stars = Math.round(value);
                if (bar == responseBar) respRating = stars;
                else if (bar == serviceBar) serRating = stars;
                else if (bar == usabilityBar) usaRating = stars;
                else if (bar == agentBar) ageRating = stars;
                else if (bar == agentSub1Bar) ageSub1Rating = stars;
                else if (bar == agentSub10Bar) ageSub10Rating = stars;
            }
        };
        // Attaching a listener does not report the bar's current value, so a starting rating from
        // the layout reaches the field only after the bar changes.
        responseBar.setOnRatingBarChangeListener(ratingListener);
        serviceBar.setOnRatingBarChangeListener(ratingListener);
        usabilityBar.setOnRatingBarChangeListener(ratingListener);
        agentBar.setOnRatingBarChangeListener(ratingListener);
        agentSub1Bar.setOnRatingBarChangeListener(ratingListener);
        agentSub10Bar.setOnRatingBarChangeListener(ratingListener);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no network is available the click ends here and no dialog is built.
                if (!NetworkUtils.isNetworkAvailable(rating.this, true)) {
                    return;
                }
                showSubmitDialog();
            }
        });
    }

    /**
     * Asks for confirmation; in dialog_reset the btn_no view is the confirming button and button40
     * only closes the dialog, as in TowerCheckList.
     */
    public final void showSubmitDialog() {
        // requestWindowFeature must come before setContentView, or the platform throws because
        // content was already added.
        final Dialog dialog = new Dialog(rating.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the two buttons close it; touching outside or pressing back does
        // nothing.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.textView185);
        TextView dialogContent = (TextView) dialog.findViewById(R.id.txt_dia);
        dialogTitle.setText(getString(R.string.app_name_mine));
        dialogContent.setText(getString(R.string.are_you_sure));
        AppCompatButton okButton = (AppCompatButton) dialog.findViewById(R.id.btn_no);
        okButton.setOnClickListener(new SubmitClickListener(rating.this, dialog));
        AppCompatButton noButton = (AppCompatButton) dialog.findViewById(R.id.button40);
        noButton.setOnClickListener(new DismissClickListener2(rating.this, dialog));
        confirmDialog = dialog;
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-showing waiting dialog from outliving the activity's
        // window when the screen closes while a task is running.
        waitingDialog.dismiss();
    }

    /**
     * Reads the whole stream line by line. readLine drops the line breaks, so a body of "{" and
     * "\"a\":1}" on two lines comes back as "{\"a\":1}", which still parses as JSON. On a read
     * error the text read so far is returned, and the reader, and with it the stream, is closed in
     * the finally block.
     */
    public static String readStream(rating activity, InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /** The body of a GET when the HTTP status is 200, else null. */
    public String fetch(String address) {
        try {
            // openConnection defaults to GET, and getResponseCode sends the request and blocks.
            // This must therefore run off the main thread, as both tasks do from doInBackground.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Any other status, a malformed address or an I/O error ends in null, which both tasks
            // report as service not available.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(rating.this, connection.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the report with its ratings (the URL is built by SubmitClickListener). On 200 the
     * server's message is shown and its button goes back to the report list; on 401 the tokens are
     * refreshed and the submit is sent again with the new token.
     */
    public class SubmitReportTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // Dismissed first so the waiting dialog closes on every outcome; the 401 branch shows
            // it again for the refresh.
            waitingDialog.dismiss();
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    String message = json.optString("StatusMessage");
                    // StatusCode comes from the JSON body, not the HTTP status, which fetch
                    // already required to be 200. optInt gives 0 when the field is missing or not
                    // a number, so such replies take the default branch and end silently, as does
                    // any code other than 200, 400 and 401.
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            SuccessDialog successDialog = new SuccessDialog(rating.this, message);
                            successDialog.setCancelable(false);
                            successDialog.show();
                            return;
                        case 400:
                            DialogUtils.showSimpleDialog(rating.this, message);
                            return;
                        case 401:
                            // The refresh starts only when the network is available; otherwise
                            // nothing further happens for this reply.
                            if (!NetworkUtils.isNetworkAvailable(rating.this, true)) {
                                return;
                            }
                            waitingDialog.show();
                            // The current access and refresh tokens from prefs go into the refresh
                            // URL as the accessToken and refreshToken query parameters.
                            new RefreshTokenTask().execute("https://api.example:8017/mobile/RefreshToken?accessToken="
                                    + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            return;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when fetch returned null or the body was not valid JSON.
            DialogUtils.showSimpleDialog(rating.this, getString(R.string.service_not_available));
        }
    }

    /**
     * On 200 stores the new tokens and sends the report again; on 400 clears the user id and goes
     * to login.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String result) {
            waitingDialog.dismiss();
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // On 200 both tokens are stored before the resend. getString throws when
                    // either field is missing, which lands in the catch and ends with the generic
                    // message.
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            // SubmitClickListener reads the token again, so the resent URL carries
                            // the new one; dismissing the already closed dialog does nothing.
                            new SubmitClickListener(rating.this, confirmDialog).onClick(submitButton);
                            return;
                        case 400:
                            // The stored id is cleared before login opens. CLEAR_TASK together
                            // with NEW_TASK removes every activity of the task, so back cannot
                            // return to this screen.
                            prefs.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(rating.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(rating.this, getString(R.string.service_not_available));
        }
    }

    /**
     * Shows the server's message after a submit; its button reopens the report list from the
     * start, closing the rated report's check list under this screen.
     */
    public class SuccessDialog extends Dialog {
        public Button yesButton;
        public TextView messageText;
        public String message;

        /**
         * The message is only kept here, because the text view exists only after setContentView
         * runs in onCreate.
         */
        public SuccessDialog(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView below, for the same reason as in showSubmitDialog.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);
            yesButton = (Button) findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            messageText.setText(message);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    Intent intent = new Intent(rating.this, CheckList.class);
                    // With CLEAR_TOP and no SINGLE_TOP flag, an existing CheckList and every
                    // activity above it are finished, and CheckList is started anew.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
