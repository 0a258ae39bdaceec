/*
 * Collects one percentage entry per worker row and a chosen store for a single job, checks them,
 * and sends them to the FinishJob endpoint from a background task. The job id comes from the
 * launching Intent, the store name and id are read from AppState in onResume, and the worker rows
 * and entries come from the shared lists in SessionCache. FinishJobTask shows SuccessDialog or the
 * server message, or on a 401 starts RefreshTokenTask, which saves new tokens and sends FinishJob
 * again using the users string and store id kept in fields. A 400 from the token refresh clears
 * the stored id and opens the login screen in a fresh task.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import com.norvarix.tmf.activity.TicketDetail;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.SelectStory;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.common.SessionCache;
import app.list.WorkerPercentAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that holds the job state shared by the UI and its two network tasks; the inner tasks
 * read jobId, users, storeId and waitingDialog straight from this instance, so these must be set
 * before a task runs.
 */
public class WorkerPercentage extends AppCompatActivity {

    public RecyclerView recyclerView;
    /**
     * Built over SessionCache.savedAddresses, so the rows shown come from that shared list.
     */
    public WorkerPercentAdapter jobAdapter;

    /**
     * Supplies the access token for the first FinishJob request only; a resend after a refresh
     * uses the token returned by RefreshTokenTask instead.
     */
    public PrefStore tokenStore;
    /**
     * Filled from the "jobID" Intent extra in onCreate and sent unchanged in every FinishJob
     * request, including the resend after a token refresh.
     */
    public String jobId = "";

    public Button cancelButton, submitButton;
    public EditText storeEdit;

    /**
     * Encoded worker-percentage string built on submit; kept in a field so RefreshTokenTask can
     * resend exactly the same value without rebuilding it.
     */
    public String users = "";
    /**
     * Store id copied from AppState.pendingCount in onResume; empty until that field holds a
     * value.
     */
    public String storeId = "";

    /**
     * Shared by both tasks: shown before each request, dismissed at the start of each
     * onPostExecute, and dismissed again in onDestroy.
     */
    public WaitingDialog waitingDialog;

    /**
     * Builds the screen, sets up the list and wires the three buttons; the launching Intent must
     * carry extras with a "jobID" string, because getExtras() is used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_percentage);
        getSupportActionBar().hide();
        Window window = this.getWindow();
        // finally change the color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        // Clears the store id and name left in AppState so a store from an earlier job does not
        // appear; onResume runs after this and reads the emptied values until something sets them
        // again.
        AppState.pendingCount = "";
        AppState.dropAddress = "";

        recyclerView = (RecyclerView) findViewById(R.id.rvView);
        storeEdit = (EditText) findViewById(R.id.store_edit);
        submitButton = (Button) findViewById(R.id.button28);
        cancelButton = (Button) findViewById(R.id.button27);
        tokenStore = new PrefStore(getApplicationContext());
        // Created once and reused for every request; its layout is inflated on its first show.
        waitingDialog = new WaitingDialog(this, "");
        waitingDialog.setCancelable(false);

        //Get Job Id from Intent
        jobId = getIntent().getExtras().getString("jobID");

        //Set Adapter to RecyclerView
        jobAdapter = new WorkerPercentAdapter(this, SessionCache.savedAddresses);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Vertical divider between the rows
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        Drawable mDivider = getDrawable(R.drawable.divider);
        // A missing divider drawable stops onCreate with an exception instead of showing the list
        // without dividers.
        if (mDivider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        } else {
            dividerItemDecoration.setDrawable(mDivider);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);
        StringUtils.setUpRecyclerView(recyclerView);
        recyclerView.setAdapter(jobAdapter);

        //SelectStore Screen
        storeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WorkerPercentage.this, SelectStory.class);
                intent.putExtra("jobID", jobId);
                startActivity(intent);
            }
        });

        //FinishJob Api
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty store field blocks the submit with the select-store message before any
                // percentage check runs.
                if (!storeEdit.getText().toString().equals("")) {
                    //get access token from PrefStore
                    String token = tokenStore.getAccessTokenPrefs(AppState.accessTokenKey);

                    String result = "";
                    // Each entry is treated as a map from a savedAddresses id to the entered
                    // percentage text; the id lookup below compares keys against those ids.
                    List<HashMap<String, String>> percentages = SessionCache.savedContacts;

                    //Check Valid contacts
                    if (percentages.size() != 0 && percentages.size() >= SessionCache.savedAddresses.size()) {
                        result = "true";
                    } else {
                        result = "false";
                        //Show Error Message
                        DialogUtils.showSimpleDialog(WorkerPercentage.this, getString(R.string.please_enter_precentage));
                    }

                    // Second pass over the entries: a map whose values print as "[]" after
                    // String.valueOf, such as {"12": ""}, strips to "" and sets result to false,
                    // showing the percentage message for that entry.
                    for (int i = 0; i < percentages.size(); i++) {
                        String listString = String.valueOf(percentages.get(i).values()).replace("[", "").replace("]", "");
                        if (listString.equals("")) {
                            String key = "";
                            for (String s : percentages.get(i).keySet()) {
                                key = s;
                            }

                            String userName = "";
                            for (int j = 0; j < SessionCache.savedAddresses.size(); j++) {
                                if (SessionCache.savedAddresses.get(j).id.equals(key)) {
                                    userName = SessionCache.savedAddresses.get(j).address;
                                }
                            }

                            result = "false";
                            //Show Error Message
                            DialogUtils.showSimpleDialog(WorkerPercentage.this, getString(R.string.please_enter_precentage));
                        }
                    }

                    // Still "true" only when both checks above passed; a failure in either leaves
                    // "false" and no request is sent.
                    if (result.equals("true")) {
                        //Display Waiting Dialog
                        waitingDialog.show();

                        // Builds the users parameter as "[{key,value};{key,value}]" with ";"
                        // between entries and none after the last; entries {"12":"40"} and
                        // {"15":"60"} give "[{12,40};{15,60}]". A map with several keys would run
                        // its keys together and join its values with ", ".
                        String userString = "[";
                        for (int i = 0; i < percentages.size(); i++) {
                            userString += "{";
                            for (String s : percentages.get(i).keySet()) {
                                userString += s;
                            }

                            //Check Last Item
                            if (i == percentages.size() - 1)
                                userString += "," + String.valueOf(percentages.get(i).values()).replace("[", "").replace("]", "") + "}";
                            else
                                userString += "," + String.valueOf(percentages.get(i).values()).replace("[", "").replace("]", "") + "};";
                        }

                        //Add Closing Square Bracket
                        userString += "]";
                        // Saved so a resend after a token refresh uses this exact string.
                        users = userString;

                        //Generate Url to FinishJob Api
                        String finishJobUrl = "https://api.workorders.example:8017/mobile/FinishJob?&accessToken=" + token + "&jobID=" + jobId + "&users=" + users + "&storeID=" +storeId;
                        //Print Finish Job parameters
                        Log.d("finishJob", "jobID=" + jobId + "&users=" + users + "&storeID=" + storeId);

                        //Execute calling FinishJob Api
                        FinishJobTask task = new FinishJobTask();
                        // Runs the request off the main thread; the dialog shown above stays up
                        // until FinishJobTask.onPostExecute dismisses it.
                        task.execute(new String[]{finishJobUrl});
                    }
                } else {
                    //Show Error Message
                    DialogUtils.showSimpleDialog(WorkerPercentage.this, getString(R.string.please_select_store));
                }
            }
        });

        //Cancel
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without sending; the SessionCache lists and the AppState store
                // fields are left as they are.
                finish();
            }
        });
    }

    /**
     * Dismisses the shared waiting dialog so its window is not left attached after the activity is
     * destroyed, for example when the screen closes while a request is running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        waitingDialog.dismiss();
    }

    /**
     * Runs after onCreate and each time the screen comes back to the front, such as on return from
     * the store picker, so the store field and storeId follow the current AppState values; right
     * after onCreate both are empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        storeEdit.setText(AppState.dropAddress);
        storeId = AppState.pendingCount;
    }

    /**
     * Reads the whole stream as text, appending each line without its line break, so a two-line
     * body "{" and "}" becomes "{}"; JSON parsing is unaffected because line breaks between tokens
     * are only whitespace. On an IOException the text read so far is returned, and the reader is
     * closed in the finally block.
     */
    public String readResponse(InputStream is) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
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
        return response.toString();
    }

    /**
     * Sends one FinishJob request and acts on the StatusCode inside the JSON body; the HTTP status
     * and the JSON StatusCode are checked separately.
     */
    public class FinishJobTask extends AsyncTask<String, Void, String> {

        /**
         * Holds the body of an HTTP 200 reply; stays null for any other HTTP status or an I/O
         * failure, which onPostExecute treats as service not available.
         */
        public String response;

        /**
         * Runs on a background thread and puts the body in the response field instead of returning
         * it, so the return value is always null and onPostExecute does not use its argument.
         */
        @Override
        public String doInBackground(String... urls) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // getResponseCode sends the GET request and waits for the status; a network
                // failure throws IOException, caught below, which leaves response null.
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 200) {
                    // Network call from which data will be fetched
                    InputStream inputStream = urlConnection.getInputStream();
                    response = readResponse(inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; dismisses the dialog first, then branches
         * on StatusCode: 200 shows SuccessDialog, 400 shows the server message, 401 starts a token
         * refresh. Any other parsed code returns with no message, while a null body or unparsable
         * JSON falls through to the service-not-available dialog.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            //Hide Waiting Dialog
            waitingDialog.dismiss();

            // Result response
            if (response != null) {
                try {
                    // A body that is not a JSON object throws here and ends in the
                    // service-not-available dialog.
                    JSONObject responseObject = new JSONObject(response);
                    String message = responseObject.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is missing or not a number, which matches
                    // none of the branches below.
                    int code = responseObject.optInt("StatusCode");

                    if (code == 200) {
                        //Show Success Message
                        final SuccessDialog successDialog = new SuccessDialog(WorkerPercentage.this, message);
                        // Non-cancelable, so Back cannot close it and skip the session reset done
                        // by its OK button.
                        successDialog.setCancelable(false);
                        successDialog.show();
                    } else if (code == 400) {
                        //Show Error Message
                        DialogUtils.showSimpleDialog(WorkerPercentage.this, message);
                    } else if (code == 401) {
                        //Display Waiting Dialog
                        waitingDialog.show();

                        //Get Sharedpreferences
                        SharedPreferences locationPreference = getSharedPreferences("Location", 0);
                        SharedPreferences idPreference = getSharedPreferences(AppState.idKey, 0);
                        SharedPreferences typePreference = getSharedPreferences(AppState.typeKey, 0);
                        SharedPreferences accessTokenPreference = getSharedPreferences(AppState.accessTokenKey, 0);
                        SharedPreferences refreshTokenPreference = getSharedPreferences(AppState.refreshTokenKey, 0);
                        SharedPreferences namePreference = getSharedPreferences(AppState.nameKey, 0);
                        SharedPreferences mobilePreference = getSharedPreferences(AppState.mobileKey, 0);
                        SharedPreferences defaultPreference = getSharedPreferences(AppState.defaultKey, 0);
                        SharedPreferences emailPreference = getSharedPreferences(AppState.emailKey, 0);
                        SharedPreferences verifiedPreference = getSharedPreferences(AppState.verifiedKey, 0);
                        SharedPreferences countryPreference = getSharedPreferences(AppState.countryKey, 0);
                        SharedPreferences servicesPreference = getSharedPreferences(AppState.servicesKey, 0);
                        SharedPreferences addressesPreference = getSharedPreferences(AppState.addressesKey, 0);
                        SharedPreferences cancelTicketsArrayPreferences = getSharedPreferences(AppState.cancelTicketKey, 0);
                        SharedPreferences statusTicketsArrayPreferences = getSharedPreferences(AppState.statusTicketKey, 0);
                        SharedPreferences usersPreference = getSharedPreferences(AppState.usersKey, 0);
                        SharedPreferences unitTypePreference = getSharedPreferences(AppState.unitTypeKey, 0);
                        SharedPreferences colorsPreference = getSharedPreferences(AppState.colorsKey, 0);
                        SharedPreferences carTypesPreference = getSharedPreferences(AppState.carTypesKey, 0);
                        SharedPreferences declineReasonsPreference = getSharedPreferences(AppState.declineReasonKey, 0);
                        SharedPreferences showJobsPreference = getSharedPreferences(AppState.showJobsKey, 0);
                        SharedPreferences updatePreference = getSharedPreferences(AppState.updatePrefKey, 0);
                        SharedPreferences proImagePreference = getSharedPreferences("ProImagePref", 0);
                        SharedPreferences ticketPreference = getSharedPreferences(AppState.ticketIdKey, 0);
                        SharedPreferences showMessagePreference = getSharedPreferences(AppState.showMessageKey, 0);
                        SharedPreferences showTrackingPreference = getSharedPreferences(AppState.showTrackingKey, 0);
                        SharedPreferences showTripPreference = getSharedPreferences(AppState.showTripKey, 0);
                        SharedPreferences tripPreference = getSharedPreferences(AppState.tripKey, 0);
                        SharedPreferences howPreference = getSharedPreferences(AppState.howKey, 0);
                        SharedPreferences showServicesPreference = getSharedPreferences(AppState.showServicesKey, 0);
                        SharedPreferences offDaysPreference = getSharedPreferences(AppState.offDaysKey, 0);
                        SharedPreferences changePasswordPreference = getSharedPreferences(AppState.changePasswordKey, 0);
                        SharedPreferences rememberPreference = getSharedPreferences(AppState.rememberKey, 0);
                        SharedPreferences passwordPreference = getSharedPreferences(AppState.passwordKey, 0);
                        SharedPreferences logNumPreference = getSharedPreferences(AppState.logNumKey, 0);
                        SharedPreferences appLanguagePreference = getSharedPreferences(AppState.appLanguageKey, 0);
                        SharedPreferences contactTelephonePreference = getSharedPreferences(AppState.contactTelephoneKey, 0);
                        SharedPreferences contactEmailPreference = getSharedPreferences(AppState.contactEmailKey, 0);
                        SharedPreferences contactWebsitePreference = getSharedPreferences(AppState.contactWebsiteKey, 0);
                        SharedPreferences paymentsPreference = getSharedPreferences(AppState.paymentsKey, 0);
                        SharedPreferences showInvoicesPreference = getSharedPreferences(AppState.showInvoicesKey, 0);
                        SharedPreferences maxFileSizePreference = getSharedPreferences("MaxFileSize", 0);

                        //get CurrentAccessToken and CurrentRefreshToken
                        String accessToken = "";
                        String refreshToken = "";

                        // Reads the current tokens straight from their own preference files, each
                        // named after its key, using an empty string when a key has no value.
                        if (accessTokenPreference != null)
                            accessToken = accessTokenPreference.getString(AppState.accessTokenKey, "");
                        if (refreshTokenPreference != null)
                            refreshToken = refreshTokenPreference.getString(AppState.refreshTokenKey, "");

                        //Generate Url
                        String refreshUrl = "https://api.workorders.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;

                        //Execute calling RefreshToken Api
                        RefreshTokenTask task = new RefreshTokenTask();
                        // The dialog shown above stays up until RefreshTokenTask finishes; on
                        // success that task shows it again for the resent FinishJob.
                        task.execute(new String[]{refreshUrl});
                    }
                    // Reaching this line ends the handler, so the error dialog below appears only
                    // for a null body or a JSONException.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //Show Error Message
            DialogUtils.showDialog(WorkerPercentage.this, getString(R.string.service_not_available), "OK");
        }
    }


    /**
     * Title-less progress dialog with the app logo, shown while a request runs.
     */
    public class WaitingDialog extends Dialog {

        public WaitingDialog(@NonNull Context context, String country) {
            super(context);
        }

        /**
         * Called on the first show; sets the no-title feature before setContentView and applies
         * the logo and size values to the arched progress bar.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar progressBar = findViewById(R.id.progressBar9);

            //Set Background Image
            progressBar.setProgressImage(
                    BitmapFactory.decodeResource(getResources(), R.drawable.logo), 18.0f);

            //Set Colors
            progressBar.setCircleSize(24f);
            progressBar.setArchSize(26.75f);
            StringUtils.applyProgressColors("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }

    /**
     * Trades the stored access and refresh tokens for new ones after FinishJob reports 401, then
     * resends FinishJob with the new access token.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Same contract as FinishJobTask.response: set only from an HTTP 200 body, otherwise null.
         */
        public String response;

        /**
         * Background request; the body goes into the response field and null is returned.
         */
        @Override
        public String doInBackground(String... urls) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 200) {
                    // Network call from which data will be fetched
                    InputStream inputStream = urlConnection.getInputStream();
                    response = readResponse(inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Dismisses the dialog, then 200 saves the new tokens and resends FinishJob, and 400
         * clears the stored id and opens the login screen. Other parsed codes return with no
         * message; a null body or a JSON error shows the service-not-available message.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            //Hide Waiting Dialog
            waitingDialog.dismiss();

            // Result response
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String message = responseObject.optString("StatusMessage");
                    int code = responseObject.optInt("StatusCode");

                    if (code == 200) {
                        //Read AccessToken and RefreshToken Data
                        String accessToken = responseObject.getString("AccessToken");
                        // getString, unlike optString, throws JSONException when a token is
                        // missing, which skips the save and the resend and shows the
                        // service-not-available message.
                        String refreshToken = responseObject.getString("RefreshToken");

                        //Get Sharedpreferences
                        SharedPreferences locationPreference = getSharedPreferences("Location", 0);
                        SharedPreferences idPreference = getSharedPreferences(AppState.idKey, 0);
                        SharedPreferences typePreference = getSharedPreferences(AppState.typeKey, 0);
                        SharedPreferences accessTokenPreference = getSharedPreferences(AppState.accessTokenKey, 0);
                        SharedPreferences refreshTokenPreference = getSharedPreferences(AppState.refreshTokenKey, 0);
                        SharedPreferences namePreference = getSharedPreferences(AppState.nameKey, 0);
                        SharedPreferences mobilePreference = getSharedPreferences(AppState.mobileKey, 0);
                        SharedPreferences defaultPreference = getSharedPreferences(AppState.defaultKey, 0);
                        SharedPreferences emailPreference = getSharedPreferences(AppState.emailKey, 0);
                        SharedPreferences verifiedPreference = getSharedPreferences(AppState.verifiedKey, 0);
                        SharedPreferences countryPreference = getSharedPreferences(AppState.countryKey, 0);
                        SharedPreferences servicesPreference = getSharedPreferences(AppState.servicesKey, 0);
                        SharedPreferences addressesPreference = getSharedPreferences(AppState.addressesKey, 0);
                        SharedPreferences cancelTicketsArrayPreferences = getSharedPreferences(AppState.cancelTicketKey, 0);
                        SharedPreferences statusTicketsArrayPreferences = getSharedPreferences(AppState.statusTicketKey, 0);
                        SharedPreferences usersPreference = getSharedPreferences(AppState.usersKey, 0);
                        SharedPreferences unitTypePreference = getSharedPreferences(AppState.unitTypeKey, 0);
                        SharedPreferences colorsPreference = getSharedPreferences(AppState.colorsKey, 0);
                        SharedPreferences carTypesPreference = getSharedPreferences(AppState.carTypesKey, 0);
                        SharedPreferences declineReasonsPreference = getSharedPreferences(AppState.declineReasonKey, 0);
                        SharedPreferences showJobsPreference = getSharedPreferences(AppState.showJobsKey, 0);
                        SharedPreferences updatePreference = getSharedPreferences(AppState.updatePrefKey, 0);
                        SharedPreferences proImagePreference = getSharedPreferences("ProImagePref", 0);
                        SharedPreferences ticketPreference = getSharedPreferences(AppState.ticketIdKey, 0);
                        SharedPreferences showMessagePreference = getSharedPreferences(AppState.showMessageKey, 0);
                        SharedPreferences showTrackingPreference = getSharedPreferences(AppState.showTrackingKey, 0);
                        SharedPreferences showTripPreference = getSharedPreferences(AppState.showTripKey, 0);
                        SharedPreferences tripPreference = getSharedPreferences(AppState.tripKey, 0);
                        SharedPreferences howPreference = getSharedPreferences(AppState.howKey, 0);
                        SharedPreferences showServicesPreference = getSharedPreferences(AppState.showServicesKey, 0);
                        SharedPreferences offDaysPreference = getSharedPreferences(AppState.offDaysKey, 0);
                        SharedPreferences changePasswordPreference = getSharedPreferences(AppState.changePasswordKey, 0);
                        SharedPreferences rememberPreference = getSharedPreferences(AppState.rememberKey, 0);
                        SharedPreferences passwordPreference = getSharedPreferences(AppState.passwordKey, 0);
                        SharedPreferences logNumPreference = getSharedPreferences(AppState.logNumKey, 0);
                        SharedPreferences appLanguagePreference = getSharedPreferences(AppState.appLanguageKey, 0);
                        SharedPreferences contactTelephonePreference = getSharedPreferences(AppState.contactTelephoneKey, 0);
                        SharedPreferences contactEmailPreference = getSharedPreferences(AppState.contactEmailKey, 0);
                        SharedPreferences contactWebsitePreference = getSharedPreferences(AppState.contactWebsiteKey, 0);
                        SharedPreferences paymentsPreference = getSharedPreferences(AppState.paymentsKey, 0);
                        SharedPreferences showInvoicesPreference = getSharedPreferences(AppState.showInvoicesKey, 0);
                        SharedPreferences maxFileSizePreference = getSharedPreferences("MaxFileSize", 0);

                        //Save AccessToken
                        String accessTokenPref = AppState.accessTokenKey;
                        // Each token is written under its key in its own preference file, the same
                        // files the 401 branch of FinishJobTask reads from.
                        SharedPreferences.Editor accessTokenEditor = accessTokenPreference.edit();
                        accessTokenEditor.putString(accessTokenPref, accessToken);
                        // commit() writes synchronously, so the new token is on disk before
                        // FinishJob is sent again below.
                        accessTokenEditor.commit();

                        //Save RefreshToken
                        String refreshTokenPref = AppState.refreshTokenKey;
                        SharedPreferences.Editor refreshTokenEditor = refreshTokenPreference.edit();
                        refreshTokenEditor.putString(refreshTokenPref, refreshToken);
                        refreshTokenEditor.commit();

                        //Send FinishJob again with the new AccessToken
                        waitingDialog.show();
                        // Resends with the saved users and storeId fields and the new token; a 401
                        // from this call starts another refresh in the same way.
                        String finishJobUrl = "https://api.workorders.example:8017/mobile/FinishJob?&accessToken=" + accessToken + "&jobID=" + jobId + "&users=" + users + "&storeID=" +storeId;
                        FinishJobTask finishTask = new FinishJobTask();
                        finishTask.execute(new String[]{finishJobUrl});
                    } else if (code == 400) {

                        //Get Sharedpreferences
                        SharedPreferences locationPreference = getSharedPreferences("Location", 0);
                        SharedPreferences idPreference = getSharedPreferences(AppState.idKey, 0);
                        SharedPreferences typePreference = getSharedPreferences(AppState.typeKey, 0);
                        SharedPreferences accessTokenPreference = getSharedPreferences(AppState.accessTokenKey, 0);
                        SharedPreferences refreshTokenPreference = getSharedPreferences(AppState.refreshTokenKey, 0);
                        SharedPreferences namePreference = getSharedPreferences(AppState.nameKey, 0);
                        SharedPreferences mobilePreference = getSharedPreferences(AppState.mobileKey, 0);
                        SharedPreferences defaultPreference = getSharedPreferences(AppState.defaultKey, 0);
                        SharedPreferences emailPreference = getSharedPreferences(AppState.emailKey, 0);
                        SharedPreferences verifiedPreference = getSharedPreferences(AppState.verifiedKey, 0);
                        SharedPreferences countryPreference = getSharedPreferences(AppState.countryKey, 0);
                        SharedPreferences servicesPreference = getSharedPreferences(AppState.servicesKey, 0);
                        SharedPreferences addressesPreference = getSharedPreferences(AppState.addressesKey, 0);
                        SharedPreferences cancelTicketsArrayPreferences = getSharedPreferences(AppState.cancelTicketKey, 0);
                        SharedPreferences statusTicketsArrayPreferences = getSharedPreferences(AppState.statusTicketKey, 0);
                        SharedPreferences usersPreference = getSharedPreferences(AppState.usersKey, 0);
                        SharedPreferences unitTypePreference = getSharedPreferences(AppState.unitTypeKey, 0);
                        SharedPreferences colorsPreference = getSharedPreferences(AppState.colorsKey, 0);
                        SharedPreferences carTypesPreference = getSharedPreferences(AppState.carTypesKey, 0);
                        SharedPreferences declineReasonsPreference = getSharedPreferences(AppState.declineReasonKey, 0);
                        SharedPreferences showJobsPreference = getSharedPreferences(AppState.showJobsKey, 0);
                        SharedPreferences updatePreference = getSharedPreferences(AppState.updatePrefKey, 0);
                        SharedPreferences proImagePreference = getSharedPreferences("ProImagePref", 0);
                        SharedPreferences ticketPreference = getSharedPreferences(AppState.ticketIdKey, 0);
                        SharedPreferences showMessagePreference = getSharedPreferences(AppState.showMessageKey, 0);
                        SharedPreferences showTrackingPreference = getSharedPreferences(AppState.showTrackingKey, 0);
                        SharedPreferences showTripPreference = getSharedPreferences(AppState.showTripKey, 0);
                        SharedPreferences tripPreference = getSharedPreferences(AppState.tripKey, 0);
                        SharedPreferences howPreference = getSharedPreferences(AppState.howKey, 0);
                        SharedPreferences showServicesPreference = getSharedPreferences(AppState.showServicesKey, 0);
                        SharedPreferences offDaysPreference = getSharedPreferences(AppState.offDaysKey, 0);
                        SharedPreferences changePasswordPreference = getSharedPreferences(AppState.changePasswordKey, 0);
                        SharedPreferences rememberPreference = getSharedPreferences(AppState.rememberKey, 0);
                        SharedPreferences passwordPreference = getSharedPreferences(AppState.passwordKey, 0);
                        SharedPreferences logNumPreference = getSharedPreferences(AppState.logNumKey, 0);
                        SharedPreferences appLanguagePreference = getSharedPreferences(AppState.appLanguageKey, 0);
                        SharedPreferences contactTelephonePreference = getSharedPreferences(AppState.contactTelephoneKey, 0);
                        SharedPreferences contactEmailPreference = getSharedPreferences(AppState.contactEmailKey, 0);
                        SharedPreferences contactWebsitePreference = getSharedPreferences(AppState.contactWebsiteKey, 0);
                        SharedPreferences paymentsPreference = getSharedPreferences(AppState.paymentsKey, 0);
                        SharedPreferences showInvoicesPreference = getSharedPreferences(AppState.showInvoicesKey, 0);
                        SharedPreferences maxFileSizePreference = getSharedPreferences("MaxFileSize", 0);

                        //Clear Id SharedPreference
                        String id = AppState.idKey;
                        // Only the id preference is cleared; the tokens and the other stored
                        // values are kept.
                        SharedPreferences.Editor idEditor = idPreference.edit();
                        idEditor.putString(id, "");
                        idEditor.commit();

                        //Show Login Page
                        Intent ll = new Intent(WorkerPercentage.this, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and the rest of
                        // the back stack, so Back from the login screen does not return here.
                        ll.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(ll);
                    }
                    // Reaching this line ends the handler; only a null body or a JSONException
                    // reaches the message below.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //Show Error Message
            DialogUtils.showSimpleDialog(WorkerPercentage.this, getString(R.string.service_not_available));
        }
    }

    /** Shown after a successful finish, with the message passed in. */
    public class SuccessDialog extends Dialog {

        /**
         * Looked up in onCreate, so they stay null until the dialog is first shown.
         */
        public Button okButton;
        public TextView messageText;
        /**
         * StatusMessage from the FinishJob reply, stored by the constructor and shown when the
         * layout is built.
         */
        public String message;

        public SuccessDialog(@NonNull Context context, String message) {
            super(context);
            this.message = message;
        }

        /**
         * Builds the layout on first show and fills in the message; its caller makes it
         * non-cancelable, so the OK button is the only way to close it.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);
            okButton = findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            messageText.setText(message);

            okButton.setOnClickListener(new View.OnClickListener() {
                // Resets shared session state for the next job: retryCount goes back to 3,
                // isSyncing is turned off, both SessionCache lists are emptied and the AppState
                // store fields are cleared, then TicketDetail opens and this screen closes.
                @Override
                public void onClick(View v) {
                    dismiss();

                    //Refresh Form
                    AppState.retryCount = 3;
                    SessionCache.isSyncing = false;

                    //Clear Address and Contacts List
                    SessionCache.savedAddresses.clear();
                    // The lists are cleared here, after a confirmed finish, so a failed or resent
                    // request keeps the entered rows.
                    SessionCache.savedContacts.clear();

                    AppState.pendingCount = "";
                    AppState.dropAddress = "";

                    // Started before finish(), so TicketDetail takes this screen's place; no
                    // extras are passed to it.
                    Intent intent = new Intent(WorkerPercentage.this, TicketDetail.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
