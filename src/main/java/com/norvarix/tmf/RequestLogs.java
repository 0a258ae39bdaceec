/*
 * Shows the action log of one request as a timeline list, fetching it from a web service and
 * renewing the session when the service reports an expired token. onCreate reads the stored access
 * token and the request id passed in the intent, then loadRequestLogs starts a FetchLogsTask. That
 * task downloads the JSON on a worker thread, then parses it on the UI thread into the shared
 * comments, dates and timelineItems lists and sets a TimelineAdapter. When the body's StatusCode
 * is 401, a RefreshTokenTask swaps the stored token pair for a new one and calls loadRequestLogs
 * again; a 400 from the refresh clears the stored user id and sends the user to LoginActivity. The
 * progress bar stays visible while a request is in flight and is hidden as each task finishes.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.network.NetworkUtils;
import app.timeline.TimelineAdapter;
import app.timeline.TimelineItem;
import app.util.StringUtils;

/**
 * Activity whose fields are shared with its two inner AsyncTask classes, which read and write the
 * lists and views directly from their onPostExecute methods on the UI thread.
 */
public class RequestLogs extends AppCompatActivity {

    /**
     * Created as non-cancelable in onCreate and dismissed in onDestroy.
     */
    public ProgressDialog2 waitDialog;
    /**
     * accessToken is read once from preferences at creation and is not updated by a token refresh.
     * requestId comes from the launching intent and is reused by onResume and after a refresh.
     */
    public String accessToken = "", requestId = "";

    /**
     * Receives a TimelineAdapter after each successful fetch; onResume checks whether one is set
     * to decide whether to reload.
     */
    public ListView logList;
    /**
     * Holds one item per log entry and is rebuilt from scratch by every fetch. onResume also hands
     * it, emptied, to a fresh adapter.
     */
    public ArrayList<TimelineItem> timelineItems = new ArrayList<>();

    /**
     * Parallel lists: index i in both belongs to the same log entry. Each parsed entry adds one
     * element to each, and both are reversed together, so their lengths and pairing always match.
     */
    public List<String> comments = new ArrayList<>(), dates = new ArrayList<>();

    /**
     * Shown by loadRequestLogs and by the 401 branch, and hidden at the start of each task's
     * onPostExecute.
     */
    public ProgressBar progressBar;

    public ImageView backButton;


    /**
     * The layout must be set before the findViewById calls, and the views must be bound before
     * loadRequestLogs, because that method shows progressBar and the tasks later fill logList.
     */
    @SuppressLint("CommitPrefEdits") @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_logs);


        // Assumes the theme supplies an action bar; getSupportActionBar returns null otherwise and
        // this call would throw.
        getSupportActionBar().hide();

        progressBar = (ProgressBar) findViewById(R.id.progressBar12);

        logList = (ListView) findViewById(R.id.timeline_listView);


        // The back image simply finishes the activity, returning to whatever screen launched it.
        backButton = (ImageView) findViewById(R.id.imageView7);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Of the preference files opened in this method, only the access-token file is read. Each
        // file is looked up by name, so the inner tasks reopen the same files rather than sharing
        // these local handles.
        final SharedPreferences logPref = getSharedPreferences("Location", Context.MODE_PRIVATE);

        final SharedPreferences idPref = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);

        final SharedPreferences typePref = getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);

        final SharedPreferences accessPref = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);

        final SharedPreferences refreshPref = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);


        final SharedPreferences namePref = getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);


        final SharedPreferences mobilePref = getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);


        final SharedPreferences defaultPref = getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);


        final SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);


        final SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);


        final SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);


        final SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);


        final SharedPreferences addressPref = getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);


        final SharedPreferences cancelPref = getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);

        final SharedPreferences statusPref = getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);

        final SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);

        final SharedPreferences unitPref = getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);

        final SharedPreferences colorPref = getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);

        final SharedPreferences carPref = getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);

        final SharedPreferences reasonPref = getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);

        final SharedPreferences showNewPref = getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

        final SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);

        final SharedPreferences proPref = getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);

        final SharedPreferences ticketPref = getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

        final SharedPreferences messView = getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);

        final SharedPreferences tracking = getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);

        final SharedPreferences showTrip = getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

        final SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);

        final SharedPreferences howBooking = getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);

        final SharedPreferences showService = getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

        final SharedPreferences offDays = getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);

        final SharedPreferences changePref = getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

        final SharedPreferences rememberPref = getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);

        final SharedPreferences passwordPref = getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

        final SharedPreferences logNumPref = getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);

        final SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

        final SharedPreferences contactPhonePref = getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);

        final SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);

        final SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);

        final SharedPreferences paymentPref = getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

        final SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);

        final SharedPreferences maxSizePref = getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // A missing key yields an empty token, which is still placed in the request URL.
        accessToken = (accessPref != null) ? accessPref.getString(AppState.accessTokenKey, ("")) : ("");


        // Requires the launching intent to carry extras; getExtras returns null when it has none,
        // and the next line would then throw.
        Bundle bundle = getIntent().getExtras();
        requestId = bundle.getString("requestID");


        // The dialog takes its layout only when first shown, through its own onCreate.
        waitDialog = new ProgressDialog2(RequestLogs.this, "");
        waitDialog.setCancelable(false);

        // Loading starts at creation; onResume empties the lists and reloads them once an adapter is set.
        loadRequestLogs(accessToken, requestId);
    }


    /**
     * Full-screen-less wait dialog whose content is built lazily in onCreate rather than in the
     * constructor.
     */
    public class ProgressDialog2 extends Dialog {
        @SuppressLint("ClickableViewAccessibility")
        public ProgressDialog2(Context context, String resid) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // requestWindowFeature must come before setContentView, or Android rejects the feature
            // request at runtime.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);

            // Uses the app logo as the image inside the arched progress indicator. The sizes and
            // colours below are passed as given to the library and to
            // StringUtils.styleProgressBar.
            ArchedImageProgressBar dialog = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            Bitmap dialogDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            dialog.setProgressImage(dialogDrawable, 18);
            dialog.setCircleSize(24);
            dialog.setArchSize(26.75F);
            StringUtils.styleProgressBar("#FFFFFFFF", dialog, "#3C3F41",
                    210, 8.85F, 6);

        }
    }

    /**
     * Dismissing here detaches the dialog's window before the activity goes away, so it is not
     * left attached to a destroyed activity.
     */
    public void onDestroy() {
        super.onDestroy();

        waitDialog.dismiss();
    }

    /**
     * onResume also runs right after onCreate. At that point no adapter is set yet, so only the
     * lists are cleared and the load already started by onCreate is the only request. An adapter
     * exists only after a 200 response, so later resumes reload the log.
     */
    public void onResume() {

        super.onResume();

        comments.clear();
        dates.clear();
        timelineItems.clear();

        if (logList.getAdapter() != null) {
            // A new adapter over the just-emptied list makes the old rows disappear while the
            // reload runs. The token is re-read from preferences rather than taken from the
            // accessToken field, because a refresh stores new tokens only in preferences.
            logList.setAdapter(new TimelineAdapter(RequestLogs.this, 0, timelineItems, false));
            loadRequestLogs(getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE)
                    .getString(AppState.accessTokenKey, ""), requestId);
        }
    }

    /**
     * Builds the request URL, shows the progress bar and starts a new FetchLogsTask. With no
     * network it returns before touching the UI. Each call starts its own task, and nothing here
     * cancels one already running.
     */
    public final void loadRequestLogs(String access_token, String req_id) {

        boolean isConnected = NetworkUtils.isNetworkAvailable(this, true);
        if(!isConnected){
            return;
        }

        // Example: token "abc" and id "17" produce a query ending in accessToken=abc&requestID=17.
        String urlAddress = "https://service.example:8017/mobile/GetRequestActionLogs?accessToken=" + access_token + "&requestID=" + req_id;

        progressBar.setVisibility(View.VISIBLE);

        FetchLogsTask getDetails = new FetchLogsTask();
        getDetails.execute(urlAddress);
    }


    /**
     * Downloads the log JSON on a worker thread, then in onPostExecute fills the lists and list
     * view, shows an error, or starts a token refresh, depending on the body's StatusCode.
     */
    @SuppressLint("StaticFieldLeak")
    public class FetchLogsTask extends AsyncTask<String, Void, String> {

        /**
         * Carries the body from the worker thread to onPostExecute. doInBackground returns null on
         * every path, so onPostExecute reads this field instead of its argument. It stays null
         * when the HTTP status is not 200 or an exception occurs.
         */
        public String response;

        @Override
        public String doInBackground(String... args) {

            try {
                URL url = new URL(args[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request and waits for the status. Only an HTTP 200
                // body is read; any other status leaves response null, which onPostExecute reports
                // as service not available.
                int code = urlConnection.getResponseCode();


                if (code == 200) {
                    InputStream in = urlConnection.getInputStream();
                    response = readStream(RequestLogs.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        public void onPostExecute(String reply) {
            super.onPostExecute(reply);

            // The progress bar is hidden first, so it goes away on every outcome, including the
            // error dialogs.
            progressBar.setVisibility(View.GONE);


            // Clearing again here keeps a repeated load from appending to entries left by an
            // earlier response.
            comments.clear();
            dates.clear();
            timelineItems.clear();

            if (response != null) {
                try {

                    JSONObject jo = new JSONObject(response);
                    // The body carries its own StatusCode, separate from the HTTP status. optInt
                    // yields 0 when the field is missing or not numeric, which matches no case, so
                    // nothing is shown and no dialog appears. optString yields an empty message
                    // when absent.
                    String statusMessage = jo.optString("StatusMessage");
                    int statusCode = jo.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // getJSONArray and getString throw JSONException when a key is
                            // missing, and the catch below shows the service dialog. Entries added
                            // before the failure stay in the lists, but no adapter is set.
                            JSONArray jArray = jo.getJSONArray("ActionLogs");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject object = jArray.getJSONObject(i);

                                String comment = object.getString("Comment");
                                String username = object.getString("Username");

                                // The title joins comment and user with a hyphen, e.g. comment
                                // "Approved" by user "admin" becomes "Approved-admin".
                                comments.add(comment + "-" + username);
                                dates.add(object.getString("Date"));
                            }

                            // Reversal flips the server order: array entries A, B, C are displayed
                            // as C, B, A. Both lists are reversed so each date still sits beside
                            // its own comment.
                            Collections.reverse(comments);
                            Collections.reverse(dates);

                            for(int i = 0; i < comments.size(); i++){

                                TimelineItem item = new TimelineItem(0);

                                item.date = dates.get(i);
                                item.title = comments.get(i);

                                // After the reversal, row 0 holds the last array entry and gets
                                // the green marker; every other row gets blue. Example: three
                                // entries give rows green, blue, blue. Each item decodes its own
                                // bitmap.
                                if(i == 0){
                                    item.image = BitmapFactory.decodeResource(getResources(), R.drawable.circlegreen);
                                } else{
                                    item.image = BitmapFactory.decodeResource(getResources(), R.drawable.circleblue);
                                }

                                // lineColor receives a colour resource id, while dateColor and
                                // titleColor receive packed ARGB values, opaque black here.
                                item.lineColor = R.color.colorBlue;
                                item.lineSize = 2;
                                item.textSize = 10;
                                item.dateColor = Color.argb(255, 0, 0, 0);
                                item.titleColor = Color.argb(255, 0, 0, 0);

                                timelineItems.add(item);
                            }

                            // The adapter is set only on this path, which is what lets onResume
                            // reload later. An empty ActionLogs array still sets an adapter,
                            // showing an empty list.
                            TimelineAdapter adapter = new TimelineAdapter(RequestLogs.this,0, timelineItems, false);
                            logList.setAdapter(adapter);

                        }
                        break;
                        // The server's own StatusMessage is shown as is, and the list is left
                        // empty.
                        case 400: {
                            DialogUtils.showSimpleDialog(RequestLogs.this, statusMessage);
                        }
                        break;
                        // A 401 body triggers a token refresh instead of showing the log. If the
                        // network is now gone, the method returns with the progress bar already
                        // hidden and nothing on screen.
                        case 401: {

                            boolean isConnected = NetworkUtils.isNetworkAvailable(RequestLogs.this, true);
                            if(!isConnected){
                                return;
                            }

                            progressBar.setVisibility(View.VISIBLE);

                            // Of these reopened files, only the access-token and refresh-token
                            // files are read in this branch.
                            final SharedPreferences logPref = getSharedPreferences("Location", Context.MODE_PRIVATE);

                            final SharedPreferences idPref = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);

                            final SharedPreferences typePref = getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);

                            final SharedPreferences accessPref = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);

                            final SharedPreferences refreshPref = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);


                            final SharedPreferences namePref = getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);


                            final SharedPreferences mobilePref = getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);


                            final SharedPreferences defaultPref = getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);


                            final SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);


                            final SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);


                            final SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);


                            final SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);


                            final SharedPreferences addressPref = getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);


                            final SharedPreferences cancelPref = getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);

                            final SharedPreferences statusPref = getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);

                            final SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);

                            final SharedPreferences unitPref = getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);

                            final SharedPreferences colorPref = getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);

                            final SharedPreferences carPref = getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);

                            final SharedPreferences reasonPref = getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);

                            final SharedPreferences showNewPref = getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

                            final SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);

                            final SharedPreferences proPref = getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);

                            final SharedPreferences ticketPref = getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                            final SharedPreferences messView = getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);

                            final SharedPreferences tracking = getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);

                            final SharedPreferences showTrip = getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                            final SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);

                            final SharedPreferences howBooking = getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);

                            final SharedPreferences showService = getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                            final SharedPreferences offDays = getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);

                            final SharedPreferences changePref = getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

                            final SharedPreferences rememberPref = getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);

                            final SharedPreferences passwordPref = getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                            final SharedPreferences logNumPref = getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);

                            final SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactPhonePref = getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);

                            final SharedPreferences paymentPref = getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                            final SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);

                            final SharedPreferences maxSizePref = getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                            // Both tokens come from preferences, each falling back to an empty
                            // string when missing.
                            String access_token = (accessPref != null) ? accessPref.getString(AppState.accessTokenKey, ("")) : ("");
                            String refresh_token = (refreshPref != null) ? refreshPref.getString(AppState.refreshTokenKey, ("")) : ("");

                            String urlAddress4 = "https://service.example:8017/mobile/RefreshToken?accessToken=" + access_token + "&refreshToken=" + refresh_token;

                            // This task ends here. RefreshTokenTask stores the new tokens and
                            // calls loadRequestLogs, which starts a fresh FetchLogsTask.
                            RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                            refreshTokenTask.execute(urlAddress4);
                        }
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(RequestLogs.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                // Reached when no body was read, for example because of a non-200 HTTP status or a
                // connection failure.
                DialogUtils.showDialog(RequestLogs.this, getString(R.string.service_not_available), "OK");
            }
        }

    }


    // Reads the whole stream into one string, dropping the line breaks.
    public static String readStream(RequestLogs logs, InputStream is) {
        // Throws NullPointerException when logs is null; the activity is not otherwise used by
        // this method.
        Objects.requireNonNull(logs);
        StringBuffer data = new StringBuffer();
        BufferedReader reader = null;
        try {
            // No charset is given, so the platform default applies; on Android that is UTF-8.
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
        } catch (IOException e) {
            // A read error ends the loop early, and the text collected so far is still returned. A
            // truncated body then usually fails JSON parsing in the caller, which shows the
            // service dialog.
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped stream, so the input stream is released
            // on both success and error.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data.toString();
    }


    /**
     * Uses the same download pattern as FetchLogsTask, against the refresh endpoint. On success it
     * stores the new tokens and retries the log fetch; on a 400 it ends the session.
     */
    @SuppressLint("StaticFieldLeak")
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Plays the same role as FetchLogsTask.response: it is set only for an HTTP 200 body and
         * read by onPostExecute.
         */
        public String response;

        @Override
        public String doInBackground(String... args) {

            try {
                URL url = new URL(args[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // As in FetchLogsTask, any HTTP status other than 200 leaves response null and
                // leads to the service dialog.
                int code = urlConnection.getResponseCode();


                if (code == 200) {
                    InputStream in = urlConnection.getInputStream();
                    response = readStream(RequestLogs.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public void onPostExecute(String reply) {
            super.onPostExecute(reply);

            // Hidden here on every outcome; on success loadRequestLogs shows it again for the
            // retried fetch.
            progressBar.setVisibility(View.GONE);


            if (response != null) {
                try {

                    JSONObject jo = new JSONObject(response);
                    String statusMessage = jo.optString("StatusMessage");
                    // StatusCode values other than 200 and 400, or a missing code, which optInt
                    // turns into 0, cause no further action.
                    int statusCode = jo.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // getString throws when either token is missing; the catch then shows
                            // the service dialog and the stored tokens stay unchanged.
                            String access_token = jo.getString("AccessToken");
                            String refresh_token = jo.getString("RefreshToken");

                            final SharedPreferences logPref = getSharedPreferences("Location", Context.MODE_PRIVATE);

                            final SharedPreferences idPref = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);

                            final SharedPreferences typePref = getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);

                            final SharedPreferences accessPref = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);

                            final SharedPreferences refreshPref = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);


                            final SharedPreferences namePref = getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);


                            final SharedPreferences mobilePref = getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);


                            final SharedPreferences defaultPref = getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);


                            final SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);


                            final SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);


                            final SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);


                            final SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);


                            final SharedPreferences addressPref = getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);


                            final SharedPreferences cancelPref = getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);

                            final SharedPreferences statusPref = getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);

                            final SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);

                            final SharedPreferences unitPref = getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);

                            final SharedPreferences colorPref = getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);

                            final SharedPreferences carPref = getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);

                            final SharedPreferences reasonPref = getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);

                            final SharedPreferences showNewPref = getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

                            final SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);

                            final SharedPreferences proPref = getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);

                            final SharedPreferences ticketPref = getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                            final SharedPreferences messView = getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);

                            final SharedPreferences tracking = getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);

                            final SharedPreferences showTrip = getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                            final SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);

                            final SharedPreferences howBooking = getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);

                            final SharedPreferences showService = getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                            final SharedPreferences offDays = getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);

                            final SharedPreferences changePref = getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

                            final SharedPreferences rememberPref = getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);

                            final SharedPreferences passwordPref = getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                            final SharedPreferences logNumPref = getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);

                            final SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactPhonePref = getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);

                            final SharedPreferences paymentPref = getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                            final SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);

                            final SharedPreferences maxSizePref = getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                            // commit writes synchronously, so the read-back below and the retried
                            // request both see the new token.
                            SharedPreferences.Editor access = accessPref.edit();
                            access.putString(AppState.accessTokenKey, access_token);
                            access.commit();

                            SharedPreferences.Editor refresh = refreshPref.edit();
                            refresh.putString(AppState.refreshTokenKey, refresh_token);
                            refresh.commit();


                            String user_id2 = (idPref != null) ? idPref.getString(AppState.idKey, ("")) : ("");
                            // Reads back the value committed just above, so it equals the new
                            // access token.
                            String access_token2 = accessPref.getString(AppState.accessTokenKey, (""));

                            // The retried fetch uses the new token. If it again gets a 401 body,
                            // another refresh follows, so the two tasks keep alternating until a
                            // different status comes back.
                            loadRequestLogs(access_token2, requestId);

                        }
                       break;
                        // A 400 from the refresh ends the session: the stored user id is blanked
                        // and the login screen replaces this task.
                        case 400: {

                            final SharedPreferences logPref = getSharedPreferences("Location", Context.MODE_PRIVATE);

                            final SharedPreferences idPref = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);

                            final SharedPreferences typePref = getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);

                            final SharedPreferences accessPref = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);

                            final SharedPreferences refreshPref = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);


                            final SharedPreferences namePref = getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);


                            final SharedPreferences mobilePref = getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);


                            final SharedPreferences defaultPref = getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);


                            final SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);


                            final SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);


                            final SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);


                            final SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);


                            final SharedPreferences addressPref = getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);


                            final SharedPreferences cancelPref = getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);

                            final SharedPreferences statusPref = getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);

                            final SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);

                            final SharedPreferences unitPref = getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);

                            final SharedPreferences colorPref = getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);

                            final SharedPreferences carPref = getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);

                            final SharedPreferences reasonPref = getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);

                            final SharedPreferences showNewPref = getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

                            final SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);

                            final SharedPreferences proPref = getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);

                            final SharedPreferences ticketPref = getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                            final SharedPreferences messView = getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);

                            final SharedPreferences tracking = getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);

                            final SharedPreferences showTrip = getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                            final SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);

                            final SharedPreferences howBooking = getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);

                            final SharedPreferences showService = getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                            final SharedPreferences offDays = getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);

                            final SharedPreferences changePref = getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

                            final SharedPreferences rememberPref = getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);

                            final SharedPreferences passwordPref = getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                            final SharedPreferences logNumPref = getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);

                            final SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactPhonePref = getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);

                            final SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);

                            final SharedPreferences paymentPref = getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                            final SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);

                            final SharedPreferences maxSizePref = getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);



                            // Committed synchronously before leaving, so the login screen sees the
                            // blank id.
                            SharedPreferences.Editor id = idPref.edit();
                            id.putString(AppState.idKey, "");
                            id.commit();

                            Intent LoginIntent = new Intent(RequestLogs.this,
                                    LoginActivity.class);
                            // CLEAR_TASK works only together with NEW_TASK. Combined, they start
                            // the login screen in a cleared task, which removes this activity and
                            // the ones beneath it.
                            LoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(LoginIntent);
                        }
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body or a missing token field ends here; no retry or logout
                    // happens.
                    DialogUtils.showDialog(RequestLogs.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                // Reached when the refresh call produced no body, for example because of a non-200
                // HTTP status or a connection failure.
                DialogUtils.showDialog(RequestLogs.this, getString(R.string.service_not_available), "OK");
            }
        }

    }

}
