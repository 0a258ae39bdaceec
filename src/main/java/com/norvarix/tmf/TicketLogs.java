/*
 * Shows the action history of one ticket as a timeline and loads that ticket's details into public
 * fields, using the ticket id held in AppState.searchQuery. onCreate reads the access token, user
 * id and language from shared preferences, then starts ActionLogTask through loadActionLogs and,
 * when the network check passes, TicketDetailTask behind a modal WaitDialog. Each task does an
 * HTTP GET in the background, keeps the body only on HTTP 200, and switches on the StatusCode
 * inside the JSON: 200 applies the data, 400 shows the server message, and 401 starts
 * RefreshTokenTask unless the refreshing flag shows one is already running. A successful refresh
 * saves both new tokens and calls loadActionLogs again, while a refresh answered with 400 clears
 * the saved user id and opens LoginActivity on a cleared task.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.common.AppState;
import app.common.DialogUtils;
import app.listeners.PeriodClickListener2;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkUtils;
import app.timeline.TimelineAdapter;
import app.timeline.TimelineItem;

/**
 * Lifecycle callbacks and every onPostExecute run on the main thread, so the shared lists, the
 * ticket fields and the refreshing flag are only touched from that thread; the background work
 * only writes each task's own responseBody.
 */
public class TicketLogs extends AppCompatActivity {
    /**
     * Static, so it refers to the title view found by whichever instance ran onCreate last;
     * onCreate sets its gravity, text and a language-dependent padding.
     */
    public static TextView tvTitle;
    /**
     * Hidden in onCreate; it only gains a click listener once a ticket detail response yields
     * every key the detail parser reads.
     */
    public ImageView imageView99;
    /**
     * Shown while ActionLogTask runs and again while a refresh started from the log path runs;
     * each of those tasks hides it in onPostExecute.
     */
    public ProgressBar progressBar;
    /**
     * Filled only by TicketDetailTask on a 200 response; until then this and the other ticket
     * fields below hold null.
     */
    public String ticketId;
    public String ticketNumber;
    public String priceRating;
    public String serviceRating;
    public String responseRating;
    public String materialRating;
    /**
     * The Show values are kept as the raw strings the server sends; nothing in this class reads
     * them back or interprets them.
     */
    public String showFeedback;
    public String showClose;
    public String showCancel;
    public String showMessageUs;
    public String showCallUs;
    public String showNewQuote;
    public String showStartTrip;
    public String showNewJob;
    public String showReSchedule;
    public String showSubmitReview;
    public String showSendReceipt;
    public String showTransfer;
    public String callOutCharge;
    public String showAddAttachment;
    /**
     * Holds the PaymentMethods array from the top level of the detail response as JSON text, and
     * stays empty until that key is parsed.
     */
    public String paymentMethodsJson = "";
    public String quoteServiceTypesJson = "";
    /**
     * Read from the top level of the detail response, not from its Ticket object.
     */
    public String callDestination;
    /**
     * Also taken from the top level of the response; it stays 0 until set.
     */
    public int openTripId;
    /**
     * One map per entry of the Ticket's Services array. Nothing in this class clears the list, so
     * each successful detail response adds to it.
     */
    public ArrayList<HashMap<String, String>> services = new ArrayList<>();
    /**
     * Replaced only when the QuoteItems array has at least one element, so an empty array leaves
     * the earlier text in place.
     */
    public String quoteItemsJson = "";
    /**
     * Coordinates are kept as strings exactly as the server sends them, with no number parsing.
     */
    public String addressLatitude = "";
    public String addressLongitude = "";
    public String periodName;
    public String scheduledDate;

    /**
     * Read once in onCreate. The 401 handlers reread the token from preferences instead, so this
     * field keeps its starting value even after a refresh saves a new one.
     */
    public String accessToken;
    /**
     * Empty when no id is saved; it is still sent as the loggedInUserID query parameter.
     */
    public String loggedInUserId;
    /**
     * Non-cancelable, so the user cannot close it while the ticket detail request or a refresh
     * started from it is in flight; TicketDetailTask, RefreshTokenTask and onDestroy dismiss it.
     */
    public WaitDialog waitDialog;
    /**
     * Set just before a RefreshTokenTask starts and reset first thing in its onPostExecute; both
     * 401 handlers read it so that at most one refresh runs at a time.
     */
    public boolean refreshing;
    /**
     * Backing list for the timeline adapter, emptied and rebuilt from scratch on every log
     * response.
     */
    public ArrayList<TimelineItem> timelineItems = new ArrayList<>();
    public ListView timelineListView;
    /**
     * Parallel to actionDateTimes: index j of each belongs to the same log entry, so the two lists
     * must always be filled and reversed together.
     */
    public List<String> actionComments = new ArrayList<>();
    public List<String> actionDateTimes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_logs);

        // 16 is ActionBar.DISPLAY_SHOW_CUSTOM; setDisplayOptions replaces all display flags at
        // once, so the home-as-up flag has to be turned on after this call, as the lines below do.
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);

        // These lookups go through the custom view, so they must come after setCustomView has
        // installed it.
        imageView99 = getSupportActionBar().getCustomView().findViewById(R.id.imageView99);
        // Kept hidden on this screen; only the ticket detail handler later attaches a listener to
        // it.
        imageView99.setVisibility(View.GONE);
        tvTitle = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText(R.string.logs);
        // The progress bar and list belong to the activity layout, unlike the title views above,
        // which live in the action bar's custom view.
        progressBar = findViewById(R.id.progressBar12);
        timelineListView = findViewById(R.id.timeline_listView);

        // Opens every session preference file; only a few of them are read here
        getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences languagePrefs = getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        if (accessTokenPrefs != null) {
            // A missing key gives an empty token, which is still placed in the request URLs as is.
            accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
        } else {
            accessToken = "";
        }

        if (idPrefs != null) {
            loggedInUserId = idPrefs.getString(AppState.idKey, "");
        } else {
            loggedInUserId = "";
        }

        // Only the exact value "Arabic" takes the first branch; the empty default and every other
        // value shift the title the other way with a negative left padding of 150 pixels.
        String languagePref = languagePrefs != null ? languagePrefs.getString(AppState.appLanguageKey, "") : "";
        if (languagePref.equals("Arabic")) {
            tvTitle.setPadding(0, 0, -150, 0);
        } else {
            tvTitle.setPadding(-150, 0, 0, 0);
        }

        // Created before any request so that every later show and dismiss call has a dialog to act
        // on.
        waitDialog = new WaitDialog(this, "");
        waitDialog.setCancelable(false);
        // The ticket id comes from shared app state rather than from the intent, and
        // RefreshTokenTask reads the same field again when it reloads the logs.
        String savedselectedTicketId = AppState.searchQuery;
        // Runs its own network check and shows the progress bar. With the default serial executor
        // of AsyncTask, this fetch and the detail fetch below run one after another, logs first.
        loadActionLogs(loggedInUserId, accessToken, savedselectedTicketId);
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            // Shown only when the detail request is really sent; offline, no dialog appears at
            // all.
            waitDialog.show();
            // Same host and port as the log request; only the path differs, and the three values
            // are joined into the query string by plain concatenation.
            new TicketDetailTask().execute(new String[]{"https://service.example:8017/mobile/GetTicketByID" + "?loggedInUserID=" + loggedInUserId + "&accessToken=" + accessToken + "&ticketID=" + savedselectedTicketId});
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity window it was created on;
        // dismiss on a dialog that is not showing has no effect.
        waitDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow turned on in onCreate; tapping it finishes this activity,
        // and every other item goes to the superclass.
        int i = item.getItemId();

        switch (i) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no adapter yet, no log response has been applied, so the lists are emptied; once an
        // adapter exists they are left alone because the adapter shows timelineItems.
        if (timelineListView.getAdapter() == null) {
            actionComments.clear();
            actionDateTimes.clear();
            timelineItems.clear();
        }
    }

    /**
     * Reads the whole stream line by line and joins the lines with no separator, so a body of the
     * two lines "{" and "}" comes back as "{}". An IOException while reading is printed and
     * whatever was read before it is returned. Closing the reader in finally also closes the given
     * stream.
     */
    public static String readStream(TicketLogs ticketLogs, InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String read;

            while ((read = br.readLine()) != null) {
                sb.append(read);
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

    /**
     * Does nothing when the network check fails, leaving the progress bar hidden. The user id and
     * token are parameters rather than fields so that RefreshTokenTask can pass the token it has
     * just saved.
     */
    public final void loadActionLogs(String savedId, String accessToken, String selectedTicketId) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new ActionLogTask().execute(new String[]{"https://service.example:8017/mobile/GetActionLogs" + "?loggedInUserID=" + savedId + "&accessToken=" + accessToken + "&ticketID=" + selectedTicketId});
    }

    /**
     * Raw AsyncTask: execute receives a String array, which arrives in doInBackground as Object[]
     * and is cast back; the result travels through responseBody rather than the return value.
     */
    public class ActionLogTask extends AsyncTask {
        /**
         * Written on the background thread and read in onPostExecute; stays null unless the server
         * answered HTTP 200 and the body was read.
         */
        public String responseBody;

        @Override
        public Object doInBackground(Object[] urls) {
            String[] strings = (String[]) urls;
            try {
                // getResponseCode sends the request and waits for the status line; any network
                // failure lands in the IOException handler and leaves responseBody null.
                HttpURLConnection con = (HttpURLConnection) new URL(strings[0]).openConnection();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    this.responseBody = readStream(TicketLogs.this, con.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // The return value is null in every case, so the value reaching onPostExecute is null
            // and the String cast there does not fail.
            return null;
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute((String) obj);
            progressBar.setVisibility(View.GONE);
            // Cleared before parsing, so any response, even a failed one, empties the lists; the
            // adapter already on screen is only replaced in the 200 case.
            actionComments.clear();
            actionDateTimes.clear();
            timelineItems.clear();
            if (this.responseBody != null) {
                try {
                    String statusMessage;
                    JSONObject jsonObject = new JSONObject(this.responseBody);
                    // optString and optInt do not throw: a body without StatusCode yields 0, which
                    // falls to the default branch and returns with no dialog.
                    statusMessage = jsonObject.optString("StatusMessage");
                    int responseCode = jsonObject.optInt("StatusCode");
                    // This is the status inside the JSON body; the HTTP status had to be 200
                    // already for a body to exist.
                    switch (responseCode) {
                        case 200:
                            // A missing ActionLogs array throws JSONException, which ends at the
                            // service-not-available dialog below.
                            JSONArray actionLogs = jsonObject.getJSONArray("ActionLogs");
                            for (int i = 0; i < actionLogs.length(); i++) {
                                JSONObject actionLog = actionLogs.getJSONObject(i);
                                // getString throws when Comment or ActionDateTime is absent,
                                // abandoning the response; entries added before that stay in the
                                // lists, but no adapter is set.
                                String comment  = actionLog.getString("Comment");
                                actionComments.add(comment);
                                String dateTime  = actionLog.getString("ActionDateTime");
                                actionDateTimes.add(dateTime);
                            }
                            // Reversing both lists in the same way keeps each comment with its
                            // date. For server order A, B, C the timeline shows C, B, A, and C
                            // becomes item 0.
                            Collections.reverse(actionComments);
                            Collections.reverse(actionDateTimes);
                            for(int j = 0; j < actionComments.size(); j++){
                                TimelineItem item = new TimelineItem(0);
                                item.date = actionDateTimes.get(j);
                                item.title = actionComments.get(j);
                                // Only the first item after the reversal, which is the last entry
                                // the server sent, gets the green circle; with three entries that
                                // gives one green and two blue.
                                if(j == 0)
                                {
                                    item.image = BitmapFactory.decodeResource(getResources(), R.drawable.circlegreen);
                                }else{
                                    item.image = BitmapFactory.decodeResource(getResources(), R.drawable.circleblue);
                                }
                                // lineColor takes a color resource id, while dateColor and
                                // titleColor below take ARGB color values, so the two kinds must
                                // not be swapped.
                                item.lineColor = R.color.colorBlue;
                                item.lineSize = 2;
                                item.textSize = 12;
                                // Opaque black: alpha 255 and all three color channels 0.
                                item.dateColor = Color.argb(255, 0, 0, 0);
                                item.titleColor = Color.argb(255, 0, 0, 0);
                                timelineItems.add(item);
                            }
                            // A new adapter over the same timelineItems list is set on each
                            // successful response.
                            TimelineAdapter adapter = new TimelineAdapter(TicketLogs.this, 0, timelineItems, false);
                            timelineListView.setAdapter(adapter);
                            // Every case returns, so the fallback dialog at the end is reached
                            // only when the body is null or parsing throws.
                            return;
                        case 400:
                            // The server's own message text is shown as is, with no local wording.
                            DialogUtils.showSimpleDialog(TicketLogs.this, statusMessage);
                            return;
                        case 401:
                            // Offline, the 401 is dropped with no dialog; the progress bar has
                            // already been hidden above.
                            if (!NetworkUtils.isNetworkAvailable(TicketLogs.this, true)) {
                                return;
                            }
                            // Shown again until RefreshTokenTask.onPostExecute hides it.
                            progressBar.setVisibility(View.VISIBLE);
                            getSharedPreferences("Location", Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            // Both tokens are read from preferences, not from the fields, so a
                            // token saved by an earlier refresh is the one sent.
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            String accessToken;
                            String refreshToken;
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            } else {
                                accessToken = "";
                            }
                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            } else {
                                refreshToken = "";
                            }
                            // A refresh already running reloads the logs for both requests.
                            if (refreshing) return;
                            refreshing = true;
                            // The refresh request carries both tokens as query parameters and no
                            // user id.
                            new RefreshTokenTask().execute(new String[]{"https://service.example:8017/mobile/RefreshToken" + "?accessToken=" + accessToken + "&refreshToken=" + refreshToken});
                            return;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(TicketLogs.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Exchanges the saved access and refresh tokens for new ones; it can be started from either
     * the log handler or the detail handler, and on success it fetches the logs again.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String responseBody;

        @Override
        public Object doInBackground(Object[] urls) {
            String[] strings = (String[]) urls;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(strings[0]).openConnection();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    this.responseBody = readStream(TicketLogs.this, con.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute((String) obj);
            // Reset before any parsing, so whatever the outcome, a later 401 can start a new
            // refresh.
            refreshing = false;
            // Both indicators are hidden because the refresh may have been started from either
            // task, and each of those shows a different one.
            progressBar.setVisibility(View.GONE);
            waitDialog.dismiss();
            if (this.responseBody != null) {
                String accessToken, refreshToken;
                try {
                    JSONObject jsonObject = new JSONObject(this.responseBody);
                    jsonObject.optString("StatusMessage");
                    int responseCode = jsonObject.optInt("StatusCode");
                    switch (responseCode) {
                        case 200:
                            // Both tokens are read before anything is written, so a response
                            // missing either key saves neither and ends at the service dialog.
                            accessToken = jsonObject.getString("AccessToken");
                            refreshToken = jsonObject.getString("RefreshToken");
                            getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // commit writes synchronously, so reading the access token back just
                            // below already returns the new value.
                            SharedPreferences.Editor editor = accessTokenPrefs.edit();
                            editor.putString(AppState.accessTokenKey, accessToken);
                            editor.commit();
                            // The refresh token lives in its own preference file, under the same
                            // key the 401 handlers read it from.
                            SharedPreferences.Editor editor2 = refreshTokenPrefs.edit();
                            editor2.putString(AppState.refreshTokenKey, refreshToken);
                            editor2.commit();
                            // The user id is reread with an empty default, the same way onCreate
                            // reads it.
                            String id = idPrefs != null ? idPrefs.getString(AppState.idKey, "") : "";
                            String accessTokenRef = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            String selectedTicketId = AppState.searchQuery;
                            // Only the action logs are fetched again with the new token; the
                            // ticket detail request is not repeated here.
                            loadActionLogs(id, accessTokenRef, selectedTicketId);
                            return;
                        case 400:
                            getSharedPreferences("Location", Context.MODE_PRIVATE);
                            // In the 400 case only the id preference is written; the saved tokens
                            // stay as they are.
                            SharedPreferences userIdPrefs = getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // The session is no longer valid: clear the user id and go back to login
                            SharedPreferences.Editor idEditor = userIdPrefs.edit();
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();
                            Intent intent = new Intent(TicketLogs.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK starts the login screen as the
                            // root of a fresh task and finishes every activity in the old one, so
                            // back does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only for a null body or a JSON error, since every case above returns.
            DialogUtils.showDialog(TicketLogs.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Fetches the ticket's details and copies them into the activity's public fields; on screen it
     * only closes the wait dialog and wires imageView99.
     */
    public class TicketDetailTask extends AsyncTask {
        public final TicketLogs ticketLogs = TicketLogs.this;
        public String responseBody;

        @Override
        public Object doInBackground(Object[] urls) {
            String[] strings = (String[]) urls;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(strings[0]).openConnection();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    this.responseBody = readStream(TicketLogs.this, con.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute((String) obj);
            // Dismissed before parsing so the dialog closes on every outcome; the 401 branch shows
            // it again for the refresh.
            waitDialog.dismiss();
            if (this.responseBody != null) {
                try {
                    String statusMessage, paymentsString;
                    JSONObject jsonObject = new JSONObject(this.responseBody);
                    statusMessage = jsonObject.optString("StatusMessage");
                    int responseCode = jsonObject.optInt("StatusCode");
                    switch (responseCode) {
                        case 200:
                            JSONObject ticket;
                            try {
                                // A 200 response without a Ticket object is dropped after printing
                                // the trace, with no dialog.
                                ticket = jsonObject.getJSONObject("Ticket");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            StringBuilder serviceNames = new StringBuilder();
                            try {
                                // Services and QuoteItems are both required in this block; if
                                // either is missing the block stops, but the ticket fields below
                                // are still read.
                                JSONArray services = ticket.getJSONArray("Services");
                                JSONArray quoteItems = ticket.getJSONArray("QuoteItems");
                                if (quoteItems.length() > 0) {
                                    quoteItemsJson = quoteItems.toString();
                                }
                                if (services.length() > 0) {
                                    paymentsString = services.toString();
                                    for (int i = 0; i < services.length(); i++) {
                                        String service;
                                        HashMap<String, String> contact = new HashMap<>();
                                        service = "ID";
                                        contact.put("ID", service);
                                        service = "Name";
                                        contact.put("Name", service);
                                        JSONObject arrayObject = services.getJSONObject(i);
                                        service = arrayObject.getString("Name");
                                        // Every name is followed by ", ", so names "A" and "B"
                                        // leave "A, B, " in the builder.
                                        serviceNames.append(service).append(", ");
                                        TicketLogs.this.services.add(contact);
                                    }
                                    // Cutting the last two characters turns "A, B, " into "A, B";
                                    // this only runs for a non-empty Services array, so the
                                    // builder holds at least two characters here.
                                    String commaAdded = serviceNames.substring(0, serviceNames.length() - 2);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Each getString throws on a missing key, and the catch below
                                // skips every assignment after the failing one, so the order of
                                // these lines decides which fields get set when the server omits a
                                // key.
                                ticketId = ticket.getString("ID");
                                String ticketTypeId = ticket.getString("TypeID");
                                ticketNumber = ticket.getString("Number");
                                String customerName = ticket.getString("CustomerName");
                                String addressName = ticket.getString("AddressName");
                                String ticketTypeName = ticket.getString("TypeName");
                                String ticketStatus = ticket.getString("Status");
                                String tower = ticket.getString("Tower");
                                String unit = ticket.getString("Unit");
                                String contractNumber = ticket.getString("ContractNumber");
                                String contractType = ticket.getString("ContractType");
                                String contractExpiryDate = ticket.getString("ContractExpiryDate");
                                String description = ticket.getString("Description");
                                String periodId = ticket.getString("PeriodID");
                                String periodName = ticket.getString("PeriodName");
                                String assignedToName = ticket.getString("AssignedToName");
                                String assignedToDepartment = ticket.getString("AssignedToDepartment");
                                String visitDateTime = ticket.getString("VisitDateTime");
                                priceRating = ticket.getString("PriceRating");
                                serviceRating = ticket.getString("ServiceRating");
                                responseRating = ticket.getString("ResponseRating");
                                materialRating = ticket.getString("MaterialRating");
                                String feedback = ticket.getString("Feedback");
                                showFeedback = ticket.getString("ShowFeedback");
                                showClose = ticket.getString("ShowClose");
                                showCancel = ticket.getString("ShowCancel");
                                showMessageUs = ticket.getString("ShowMessageUs");
                                showCallUs = ticket.getString("ShowCallUs");
                                showNewQuote = ticket.getString("ShowNewQuote");
                                showStartTrip = ticket.getString("ShowStartTrip");
                                // Read from the top level of the response rather than from the
                                // Ticket; getInt also accepts a numeric string but throws on any
                                // other value.
                                openTripId = jsonObject.getInt("OpenTripID");
                                showReSchedule = ticket.getString("ShowReSchedule");
                                showNewJob = ticket.getString("ShowNewJob");
                                showSubmitReview = ticket.getString("ShowSubmitReview");
                                showSendReceipt = ticket.getString("ShowSendReceipt");
                                showTransfer = ticket.getString("ShowTransfer");
                                addressLatitude = ticket.getString("AddressLatitude");
                                addressLongitude = ticket.getString("AddressLongitude");
                                // The qualified name is needed because the local periodName
                                // declared above shadows the field.
                                TicketLogs.this.periodName = ticket.getString("PeriodName");
                                scheduledDate = ticket.getString("ScheduledDate");
                                callOutCharge = ticket.getString("CallOutCharge");
                                showAddAttachment = ticket.getString("ShowAddAttachment");
                                // PaymentMethods, QuoteServiceTypes and CallDestination all come
                                // from the top level of the response, and each array is stored
                                // back as its JSON text.
                                JSONArray payments = jsonObject.getJSONArray("PaymentMethods");
                                paymentMethodsJson = payments.toString();
                                JSONArray quoteServiceTypes = jsonObject.getJSONArray("QuoteServiceTypes");
                                quoteServiceTypesJson = quoteServiceTypes.toString();
                                callDestination = jsonObject.getString("CallDestination");

                                // Attached only after every key above was read; each successful
                                // response sets a new listener carrying the current PeriodID.
                                imageView99.setOnClickListener(new PeriodClickListener2(this, periodId));

                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            // Returns even when one of the inner blocks failed, so a partly parsed
                            // ticket shows no error dialog.
                            return;
                        case 400:
                            DialogUtils.showSimpleDialog(TicketLogs.this, statusMessage);
                            return;
                        case 401:
                            if (!NetworkUtils.isNetworkAvailable(TicketLogs.this, true)) {
                                return;
                            }
                            // Shown again for the refresh; RefreshTokenTask.onPostExecute
                            // dismisses it.
                            waitDialog.show();
                            getSharedPreferences("Location", Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            // Read from preferences for the same reason as in the log handler: a
                            // refresh may have saved a newer token than the accessToken field
                            // holds.
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            String accessToken;
                            String refreshToken;
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            } else {
                                accessToken = "";
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            } else {
                                refreshToken = "";
                            }
                            // The tokens are concatenated into the query as they are, with no URL
                            // encoding.
                            // A refresh already running reloads the logs for both requests.
                            if (refreshing) return;
                            refreshing = true;
                            new RefreshTokenTask().execute(new String[]{"https://service.example:8017/mobile/RefreshToken" + "?accessToken=" + accessToken + "&refreshToken=" + refreshToken});
                            return;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(TicketLogs.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Modal waiting dialog showing the app logo inside an arched progress bar; its content is
     * built in onCreate, which Dialog runs on the first show.
     */
    public class WaitDialog extends Dialog {
        public WaitDialog(Context context, String string) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 1 is Window.FEATURE_NO_TITLE; window features must be requested before
            // setContentView, so this call has to stay first.
            requestWindowFeature(1);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar progressBar = findViewById(R.id.progressBar9);
            // The logo is decoded from resources and handed to the progress bar as its image,
            // together with a size value.
            progressBar.setProgressImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo), 18.0f);
            progressBar.setCircleSize(24.0f);
            progressBar.setArchSize(26.75f);
            // The remaining styling is delegated to StringUtils, which receives two color strings
            // and three numeric settings along with the bar.
            StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
}
