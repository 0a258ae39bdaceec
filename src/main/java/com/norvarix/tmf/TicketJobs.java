/*
 * Shows the jobs of one ticket, the one whose ID is in AppState.searchQuery, and stores that
 * ticket's detail in public fields. Each onResume or start() call reads the stored user ID and
 * access token and launches LoadJobsTask, which refills jobList for the RecyclerView, then
 * TicketDetailTask, which parses the ticket. A "storesupdate" broadcast while resumed repeats only
 * the jobs load. When either task gets body StatusCode 401 it starts one RefreshTokenTask, guarded
 * by refreshing; success stores new tokens and repeats both loads, and a 400 clears the user ID
 * and opens LoginActivity. The progress bar tracks the jobs request and WaitingDialog the detail
 * request.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.callback.Startable;
import app.list.JobAdapter2;
import app.listeners.PeriodClickListener;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import app.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Startable so that JobAdapter2 can be handed this::start and trigger the same
 * two-request reload as onResume. The inner tasks read and write this activity's fields directly.
 * Every write to activity state happens in onPostExecute, which AsyncTask runs on the main thread,
 * so no locking is used.
 */
public class TicketJobs extends AppCompatActivity implements Startable {
    /**
     * Created once in onCreate with jobList and the start callback. LoadJobsTask calls
     * notifyDataSetChanged on it twice: once after clearing the list and again after refilling it.
     */
    public JobAdapter2 adapter;
    /**
     * Rows for the RecyclerView, one map per job with the seven keys copied in LoadJobsTask. The
     * adapter holds this same list object, so it must be cleared and refilled in place. Assigning
     * a new list here would leave the adapter showing the old one.
     */
    public ArrayList<HashMap<String, String>> jobList = new ArrayList<>();
    public ArrayList<HashMap<String, String>> serviceList = new ArrayList<>();
    /**
     * Non-cancelable progress dialog. loadTicketDetail and the detail path's 401 branch show it.
     * TicketDetailTask.onPostExecute and RefreshTokenTask.onPostExecute dismiss it, and onDestroy
     * dismisses it as a last resort.
     */
    public WaitingDialog waitingDialog;
    /**
     * True from the moment a RefreshTokenTask is launched until its onPostExecute runs. Both 401
     * branches check it, so when the jobs and detail requests both come back 401, only the first
     * one starts a refresh. It is read and written only on the main thread.
     */
    public boolean refreshing;
    public ImageView actionBarImage;
    public RecyclerView recyclerView;
    /**
     * Shown by loadJobs and by the jobs 401 branch, and hidden by LoadJobsTask and
     * RefreshTokenTask when they finish.
     */
    public static ProgressBar progressBar;
    public TextView emptyView;
    public static TextView titleView;
    /**
     * Taken from the top level of the detail response (OpenTripID), not from the Ticket object,
     * and parsed as an int. It stays 0 until a detail load gets that far.
     */
    public int openTripId;
    /**
     * Assigned by TicketDetailTask from the Ticket object's Number and ID. Both stay null until a
     * detail load reaches those reads.
     */
    public String ticketNumber;
    public String ticketId;
    /**
     * Empty until a detail load succeeds. TicketDetailTask then overwrites both with the Ticket
     * object's AddressLatitude and AddressLongitude text, without parsing them as numbers.
     */
    public String addressLatitude = "";
    public String addressLongitude = "";
    public String callDestination;
    public String callOutCharge;
    public String scheduledDate;
    public String periodName;
    public String priceRating;
    public String serviceRating;
    public String responseRating;
    public String materialRating;
    /**
     * The Show* fields hold the flag values exactly as the Ticket object's strings carry them.
     * Nothing here converts them to booleans, and they stay null until the first detail load that
     * reaches them.
     */
    public String showFeedback;
    public String showClose;
    public String showCancel;
    public String showMessageUs;
    public String showCallUs;
    public String showNewQuote;
    public String showStartTrip;
    public String showReSchedule;
    public String showNewJob;
    public String showSubmitReview;
    public String showSendReceipt;
    public String showAddAttachment;
    public String showTransfer;
    /**
     * Raw JSON text of the top-level PaymentMethods and QuoteServiceTypes arrays. They are
     * replaced on every detail load that reaches those keys and are not parsed in this class.
     */
    public String paymentMethodsJson = "";
    public String quoteServiceTypesJson = "";
    /**
     * Raw JSON text of the Ticket's QuoteItems array, replaced only when that array is non-empty.
     * A load with two items stores them, and a later load with an empty array leaves the two-item
     * text in place. Before any such load it stays empty.
     */
    public String quoteItemsJson = "";

    /**
     * Builds the screen only; no request is sent here. The first load comes from onResume, which
     * the lifecycle always runs after onCreate, so loading in both places would send every request
     * twice.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ticket_jobs);
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The custom action bar layout supplies both the image view and the title view looked up
        // below. It must therefore be set before those findViewById calls on getCustomView().
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);
        actionBarImage = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.imageView99);
        // Hidden from the start. TicketDetailTask later only attaches a click listener to it.
        actionBarImage.setVisibility(View.GONE);
        titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.jobs);
        progressBar = (ProgressBar) findViewById(R.id.progressBar12);
        emptyView = (TextView) findViewById(R.id.textView141);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The dialog's content is built in WaitingDialog.onCreate, which the platform runs the
        // first time show() is called, not here.
        waitingDialog = new WaitingDialog(this, "");
        // Back presses do not close it, so it stays up until the code that showed it dismisses it.
        waitingDialog.setCancelable(false);
        SharedPreferences locationPref = getSharedPreferences("Location", 0);
        SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

        String userId = "";
        String token = "";
        if (tokenPref != null) {
            token  = tokenPref.getString(
                AppState.accessTokenKey, "");
        }
        if (userPref != null) {
            userId = userPref.getString(
                AppState.idKey, "");
        }

        String languageValue = "";

        // The stored language defaults to an empty string, so the equals call below never sees
        // null. Any value other than exactly "Arabic" takes the second branch.
        if (languagePref != null) {
            languageValue = languagePref.getString(
                AppState.appLanguageKey, "");
        }

        // The same negative offset goes on the right edge of the centered title when the language
        // is Arabic, and on the left edge for every other language.
        if (languageValue.equals("Arabic")) {
            titleView.setPadding(0, 0, -150, 0);
        } else {
            titleView.setPadding(-150, 0, 0, 0);
        }

        // The adapter gets jobList by reference and start as its Startable callback. A call from
        // the adapter therefore reruns both loads with freshly read credentials.
        adapter = new JobAdapter2(this, jobList, this::start);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Without a layout manager a RecyclerView lays out no rows. LinearLayoutManager's default
        // gives a vertical list.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the "storesupdate" action only while the activity is in the foreground; the
        // matching unregister is in onPause. The two must stay paired, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(connectivityReceiver, new IntentFilter("storesupdate"));

        SharedPreferences locationPref = getSharedPreferences("Location", 0);
        SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

        String userId = "";
        String token = "";

        // Credentials are reread on every resume rather than cached in fields, so tokens written
        // by RefreshTokenTask or by another screen are picked up. A missing entry gives an empty
        // string, and the requests go out with that empty value.
        if (tokenPref != null) {
            token  = tokenPref.getString(
                AppState.accessTokenKey, "");
        }

        if (userPref != null) {
            userId = userPref.getString(
                AppState.idKey, "");
        }

        // Jobs first, then detail. Both go through AsyncTask.execute, which queues tasks on one
        // shared background thread, so the detail request is sent only after the jobs request has
        // finished its background work.
        loadJobs(userId, token);
        loadTicketDetail(userId, token, AppState.searchQuery);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog left showing by an unfinished request from outliving its
        // window when the activity goes away. Calling dismiss on a dialog that is not showing does
        // nothing.
        waitingDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up arrow enabled in onCreate arrives as android.R.id.home and just closes this
        // screen; returning true marks the event as handled. Other items go to the default
        // handling.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Startable callback handed to JobAdapter2. It does the same credential read and double reload
     * as onResume, without touching the broadcast registration.
     */
    @Override
    public void start() {
        SharedPreferences locationPref = getSharedPreferences("Location", 0);
        SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

        String userId = "";
        String token = "";

        if (tokenPref != null) {
            token  = tokenPref.getString(
                AppState.accessTokenKey, "");
        }

        if (userPref != null) {
            userId = userPref.getString(
                AppState.idKey, "");
        }

        loadJobs(userId, token);
        loadTicketDetail(userId, token, AppState.searchQuery);
    }

    public final void loadJobs(String userId, String token) {
        // When NetworkUtils reports no network, this method does nothing: no request and no
        // progress bar.
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            // Made visible before the task starts. LoadJobsTask.onPostExecute hides it on every
            // outcome, and RefreshTokenTask hides it too.
            progressBar.setVisibility(View.VISIBLE);

            // A fresh task object is created per call, since an AsyncTask instance can run only
            // once. The ticket ID comes straight from AppState.searchQuery, not from a parameter.
            // The user ID, token and ticket ID are appended to the query text as they are.
            new LoadJobsTask().
                execute("https://tickets.service.example:8017/mobile/GetJobsForTicket?loggedInUserID="
                    + userId + "&accessToken=" + token + "&ticketID=" + AppState.searchQuery);
        }
    }

    /**
     * Unlike loadJobs, this takes the ticket ID as a parameter. Every caller in this class passes
     * AppState.searchQuery, so both requests ask about the same ticket.
     */
    public final void loadTicketDetail(String userId, String token, String ticketId) {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            // Shown before the request. The non-cancelable dialog blocks the screen until
            // TicketDetailTask.onPostExecute dismisses it.
            waitingDialog.show();

            new TicketDetailTask().
                execute("https://tickets.service.example:8017/mobile/GetTicketByID?loggedInUserID=" + userId + "&accessToken="
                    + token + "&ticketID=" + ticketId);
        }
    }

    /**
     * Fetches one ticket and copies its fields into the activity. The outcome is decided in two
     * layers: the HTTP status decides whether a body is read at all, then the StatusCode inside
     * the JSON body picks the branch.
     */
    public class TicketDetailTask extends AsyncTask<String, String, String> {
        public final TicketJobs ticketJobs = TicketJobs.this;
        /**
         * Set in doInBackground only when the server answered HTTP 200; it stays null after any
         * other status or an exception. AsyncTask makes values written in doInBackground visible
         * to onPostExecute, which reads this field instead of the returned value.
         */
        public String responseJson;

        /**
         * Runs on AsyncTask's background thread and touches no views. Exceptions are logged and
         * leave responseJson null.
         */
        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // For any HTTP status other than 200 the body is not read, and onPostExecute ends
                // in the service-not-available dialog.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseJson = readStream(
                        TicketJobs.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result travels through responseJson, so the returned value is always null and
            // onPostExecute only passes its argument to super.
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // Dismissed first, on every outcome. The 401 branch below shows it again if it starts
            // a refresh.
            waitingDialog.dismiss();
            // Only a non-null body enters the switch. Every case returns, so the dialog at the end
            // is reached only when there was no HTTP 200 body or when the body is not valid JSON.
            // An empty body is one example, since readStream returns an empty string for it.
            if (responseJson != null) {
                try {
                    JSONObject responseObject = new JSONObject(responseJson);

                    String msg = responseObject.optString("StatusMessage");
                    // optInt returns 0 when StatusCode is missing or not a number, which lands in
                    // the default case. A body of {} therefore closes the dialog and shows nothing
                    // else.
                    int statusCode = responseObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            try {
                                JSONObject ticketObject = responseObject.getJSONObject("Ticket");
                                // The Services and QuoteItems arrays are read inside their own
                                // try, so a missing or malformed array only skips this block and
                                // the ticket fields below are still read. Services is read first,
                                // so when it is missing, QuoteItems is skipped too.
                                try {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    JSONArray servicesArray = ticketObject.getJSONArray
                                        ("Services");
                                    JSONArray quoteItemsArray = ticketObject.getJSONArray
                                        ("QuoteItems");

                                    if (quoteItemsArray.length() > 0) {
                                        quoteItemsJson = quoteItemsArray.toString();
                                    }

                                    if (servicesArray.length() > 0) {
                                        servicesArray.toString();

                                        for (int i = 0; i < servicesArray.length(); i++) {
                                            HashMap<String, String> hp = new HashMap<>();

                                            hp.put("ID", "ID");
                                            hp.put("Name", "Name");

                                            JSONObject infoObj = servicesArray.getJSONObject(i);
                                            String name = infoObj.getString("Name");

                                            stringBuilder.append(name).append(", ");
                                            serviceList.add(hp);
                                        }
                                        stringBuilder.substring(0, stringBuilder.length() - 2);
                                    }
                                } catch (JSONException j) {
                                    j.printStackTrace();
                                }

                                // Each getString throws JSONException when its key is missing,
                                // which jumps to the catch below and skips the remaining
                                // assignments. Fields set before the missing key keep the new
                                // values, and those after it keep the previous load's. If
                                // ShowClose were absent, ticketId through showFeedback would be
                                // updated, but no later field, array or click listener would be.
                                ticketId = ticketObject.getString("ID");
                                String typeId = ticketObject.getString("TypeID");
                                ticketNumber = ticketObject.getString("Number");
                                String customerName = ticketObject.getString("CustomerName");
                                String addressName = ticketObject.getString("AddressName");
                                String typeName = ticketObject.getString("TypeName");
                                String status = ticketObject.getString("Status");
                                String towerName = ticketObject.getString("Tower");
                                String unitName = ticketObject.getString("Unit");
                                String contractNumber = ticketObject.getString("ContractNumber");
                                String contractType = ticketObject.getString("ContractType");
                                String contractExpiryDate = ticketObject.getString("ContractExpiryDate");
                                String description = ticketObject.getString("Description");
                                String periodId = ticketObject.getString("PeriodID");
                                periodName = ticketObject.getString("PeriodName");
                                String assignedTo = ticketObject.getString("AssignedToName");
                                String assignedDepart = ticketObject.getString("AssignedToDepartment");
                                String visitDateTime = ticketObject.getString("VisitDateTime");
                                priceRating = ticketObject.getString("PriceRating");
                                serviceRating = ticketObject.getString("ServiceRating");
                                responseRating = ticketObject.getString("ResponseRating");
                                materialRating = ticketObject.getString("MaterialRating");
                                String feedback = ticketObject.getString("Feedback");

                                showFeedback = ticketObject.getString("ShowFeedback");
                                showClose = ticketObject.getString("ShowClose");
                                showCancel = ticketObject.getString("ShowCancel");
                                showMessageUs = ticketObject.getString("ShowMessageUs");
                                showCallUs = ticketObject.getString("ShowCallUs");
                                showNewQuote = ticketObject.getString("ShowNewQuote");
                                showStartTrip = ticketObject.getString("ShowStartTrip");
                                // OpenTripID is read from the top-level response in the middle of
                                // the Ticket reads. getInt throws when it is missing or not
                                // numeric, so a response without it leaves showReSchedule and
                                // every field after it unchanged.
                                openTripId = responseObject.getInt("OpenTripID");
                                showReSchedule = ticketObject.getString("ShowReSchedule");
                                showNewJob = ticketObject.getString("ShowNewJob");
                                showSubmitReview = ticketObject.getString("ShowSubmitReview");
                                showSendReceipt = ticketObject.getString("ShowSendReceipt");
                                showTransfer = ticketObject.getString("ShowTransfer");

                                addressLatitude = ticketObject.getString("AddressLatitude");
                                addressLongitude = ticketObject.getString("AddressLongitude");
                                periodName = ticketObject.getString("PeriodName");
                                scheduledDate = ticketObject.getString("ScheduledDate");
                                callOutCharge = ticketObject.getString("CallOutCharge");
                                showAddAttachment = ticketObject.getString("ShowAddAttachment");

                                // PaymentMethods, QuoteServiceTypes and CallDestination also sit
                                // at the top level of the response, beside Ticket, not inside it.
                                JSONArray paymentMethodsArray = responseObject.getJSONArray("PaymentMethods");

                                paymentMethodsJson = paymentMethodsArray.toString();

                                JSONArray serviceTypesArray = responseObject.getJSONArray("QuoteServiceTypes");

                                quoteServiceTypesJson = serviceTypesArray.toString();

                                callDestination = responseObject.getString("CallDestination");

                                // Attached only after every field above has parsed, using the
                                // PeriodID read earlier. A failure anywhere above leaves any
                                // earlier listener in place on the image.
                                actionBarImage.setOnClickListener(
                                    new PeriodClickListener(this, periodId));
                                return;
                            } catch (JSONException j) {
                                j.printStackTrace();
                                return;
                            }
                        }
                        // Here the server's StatusMessage is shown to the user, whereas
                        // LoadJobsTask returns quietly on the same code.
                        case 400: {
                            DialogUtils.showSimpleDialog(
                                TicketJobs.this, msg);
                            return;
                        }
                        case 401: {
                            // Access token expired: request a new one
                            if (NetworkUtils.isNetworkAvailable(TicketJobs.this, true)) {
                                // The dialog goes up again before the refreshing check. Even if a
                                // refresh is already running, that refresh's onPostExecute
                                // dismisses it, so it does not stay on screen.
                                waitingDialog.show();

                                SharedPreferences locationPref = getSharedPreferences("Location", 0);
                                SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

                                // Both tokens are read again from preferences at this point rather
                                // than reused from the original request. Missing entries become
                                // empty strings.
                                String token = "";
                                if (tokenPref != null) {
                                    token = tokenPref.getString(
                                        AppState.accessTokenKey, "");
                                }
                                String refreshToken = "";
                                if (refreshTokenPref != null) {
                                    refreshToken = refreshTokenPref.getString(
                                        AppState.refreshTokenKey, "");
                                }

                                // The current access token and the refresh token both go in the
                                // query string.
                                // A refresh already running sends both requests again.
                                if (refreshing) return;
                                refreshing = true;
                                new RefreshTokenTask().
                                    execute("https://tickets.service.example:8017/mobile/RefreshToken?accessToken="
                                        + token + "&refreshToken=" + refreshToken);
                                return;
                            } else {
                                // Without a network the 401 ends here, with the dialog already
                                // dismissed and no refresh attempted.
                                return;
                            }
                        }
                        // Any other body StatusCode, including 0 for a missing one, ends without a
                        // message.
                        default: {
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(TicketJobs.this,
                getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Fetches the ticket's jobs and rebuilds jobList. It uses the same HTTP-then-StatusCode
     * layering as TicketDetailTask but drives the progress bar instead of the dialog. Its 200
     * branch also fills two shared AppState fields.
     */
    public class LoadJobsTask extends AsyncTask<String, String, String> {
        /**
         * Same contract as TicketDetailTask.responseJson: non-null only after an HTTP 200, filled
         * in doInBackground and read in onPostExecute.
         */
        public String responseJson;

        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseJson = readStream(
                        TicketJobs.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // Hidden first, on every outcome. The 401 branch shows it again while a refresh runs.
            progressBar.setVisibility(View.GONE);
            if (responseJson != null) {
                // The old rows are dropped and the adapter notified before parsing starts. A 400,
                // 401 or other non-200 body StatusCode therefore leaves the list empty on screen;
                // after a 401, for example, no rows appear until the refreshed reload fills them.
                jobList.clear();
                adapter.notifyDataSetChanged();

                try {
                    JSONObject responseObject = new JSONObject(responseJson);

                    String msg = responseObject.optString("StatusMessage");
                    // A missing StatusCode gives 0 and the default case, as in TicketDetailTask.
                    int statusCode = responseObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // Jobs, Users and Stores are all required here. A missing key throws
                            // JSONException to the outer catch, which skips the visibility update
                            // and the final notify and shows the service-not-available dialog.
                            JSONArray jobsArray = responseObject.getJSONArray("Jobs");

                            // Every element must carry all seven keys read below. One missing key
                            // in any element stops the loop at that element and goes to the outer
                            // catch.
                            for (int i = 0; i < jobsArray.length(); i++) {
                                HashMap<String, String> hp = new HashMap<>();

                                JSONObject infoObj = jobsArray.getJSONObject(i);
                                String jobId = infoObj.getString("ID");
                                String jobName = infoObj.getString("Name");
                                String startDateTime = infoObj.getString("StartDateTime");
                                String endDateTime = infoObj.getString("EndDateTime");
                                String showStartJob = infoObj.getString("ShowStartJob");
                                String showEndJob = infoObj.getString("ShowEndJob");
                                String doneBy = infoObj.getString("DoneBy");

                                // Each row map copies the seven values as strings, under the same
                                // names as the JSON keys.
                                hp.put("ID", jobId);
                                hp.put("Name", jobName);
                                hp.put("StartDateTime", startDateTime);
                                hp.put("EndDateTime", endDateTime);
                                hp.put("ShowStartJob", showStartJob);
                                hp.put("ShowEndJob", showEndJob);
                                hp.put("DoneBy", doneBy);

                                jobList.add(hp);
                            }

                            JSONArray usersArray = responseObject.getJSONArray("Users");

                            // The text of the Users array is kept in AppState.paymentMethod, and
                            // the Stores array below in AppState.notes; both are static fields
                            // shared outside this activity. They are written before the empty
                            // check, on every load that parses this far.
                            AppState.paymentMethod = usersArray.toString();

                            JSONArray storesArray = responseObject.getJSONArray("Stores");

                            AppState.notes = storesArray.toString();

                            // With zero jobs, the empty-state text replaces the list; with one or
                            // more, the list replaces the text. These views are only switched on
                            // this 200 path.
                            if (jobList.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            // Second notify, now with the refilled list. The first, right after
                            // clear, only covered the removal.
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        // A body StatusCode of 400 returns with the list already cleared and no
                        // message.
                        case 400: {
                            return;
                        }
                        case 401: {
                            // Access token expired: request a new one
                            if (NetworkUtils.isNetworkAvailable(TicketJobs.this, true)) {
                                // Shown again for the duration of the refresh.
                                // RefreshTokenTask.onPostExecute hides it whether or not this
                                // branch launched the refresh.
                                progressBar.setVisibility(View.VISIBLE);

                                SharedPreferences locationPref = getSharedPreferences("Location", 0);
                                SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

                                String token = "";
                                if (tokenPref != null) {
                                    token = tokenPref.getString(
                                        AppState.accessTokenKey, "");
                                }
                                String refreshToken = "";
                                if (refreshTokenPref != null) {
                                    refreshToken = refreshTokenPref.getString(
                                        AppState.refreshTokenKey, "");
                                }

                                // A refresh already running sends both requests again.
                                if (refreshing) return;
                                refreshing = true;
                                new RefreshTokenTask().
                                    execute("https://tickets.service.example:8017/mobile/RefreshToken?accessToken="
                                        + token + "&refreshToken=" + refreshToken);
                                return;
                            } else {
                                // No network: the list stays cleared, the progress bar stays
                                // hidden, and no refresh is tried.
                                return;
                            }
                        }
                        default: {
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when no HTTP 200 body arrived or when parsing threw, because every
            // switch case returns before it.
            DialogUtils.showDialog(TicketJobs.this,
                getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Asks for a new access token. It hides the progress bar and the waiting dialog when it
     * finishes, whichever task started it.
     */
    public class RefreshTokenTask extends AsyncTask<String, String, String> {
        /**
         * Non-null only after an HTTP 200, as in the other two tasks.
         */
        public String responseJson;

        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseJson = readStream(
                        TicketJobs.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // Cleared before anything else, so no outcome below can leave the flag set and stop a
            // later 401 from starting a refresh.
            refreshing = false;
            // Both indicators are hidden regardless of which request hit 401. loadJobs and
            // loadTicketDetail show them again if the refresh succeeds.
            progressBar.setVisibility(View.GONE);
            waitingDialog.dismiss();
            // A null body here means the refresh call itself got no HTTP 200. The screen then
            // shows the service-not-available dialog with the indicators already hidden.
            if (responseJson != null) {
                try {
                    JSONObject responseObject = new JSONObject(responseJson);

                    String msg = responseObject.optString("StatusMessage");
                    int statusCode = responseObject.optInt("StatusCode");

                    switch (statusCode) {
                        // The new tokens from the response body are stored, and the reload uses
                        // the new access token.
                        case 200: {
                            SharedPreferences locationPref = getSharedPreferences("Location", 0);
                            SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

                            String userId = "";
                            // AccessToken is read and stored before RefreshToken is read. A
                            // response missing RefreshToken still replaces the stored access
                            // token, then throws to the catch, and the reload below never runs.
                            String token = responseObject.getString("AccessToken");
                            // commit writes the preference before returning, so any later read of
                            // it sees the new token. The reload below uses the local token
                            // directly.
                            tokenPref.edit().putString(AppState.accessTokenKey, token).commit();
                            refreshTokenPref.edit().putString(AppState.refreshTokenKey, responseObject.getString("RefreshToken")).commit();

                            // The user ID is not part of the refresh response; it comes from
                            // preferences and defaults to an empty string.
                            if (userPref != null) {
                                userId = userPref.getString(AppState.idKey, "");
                            }

                            // One refresh serves both requests, so both are sent again.
                            loadJobs(userId, token);
                            loadTicketDetail(userId, token, AppState.searchQuery);
                            return;
                        }
                        case 400: {
                            // Refresh rejected: clear the stored user id and return to login
                            SharedPreferences locationPref = getSharedPreferences("Location", 0);
                            SharedPreferences userPref = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePref = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences tokenPref = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPref = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePref = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences defaultPref = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPref = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPref = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPref = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPref = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPref = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPref = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketListPref = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketListPref = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPref = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPref = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorsPref = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPref = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declinePref = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobsPref = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePref = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences addressTypesPref = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPref = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePref = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPref = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPref = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripPref = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howReachedUsPref = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServicesPref = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPref = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePasswordPref = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberMePref = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences userPasswordPref = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences filedNamePref = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences languagePref = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactNumberPref = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPref = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsitePref = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPref = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPref = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxFileSizePref = getSharedPreferences("MaxFileSize", 0);

                            // Only the stored user ID is blanked; the access and refresh tokens
                            // stay in their preferences.
                            SharedPreferences.Editor editor = userPref.edit();

                            editor.putString(AppState.idKey, "");
                            editor.commit();

                            Intent intent = new Intent(TicketJobs.this, LoginActivity.class);

                            // CLEAR_TASK together with NEW_TASK ends every activity in the current
                            // task, this one included, so Back from the login screen cannot return
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(intent);
                            return;
                        }
                        // Any other StatusCode from the refresh, 401 included, ends quietly. The
                        // indicators are hidden and refreshing is false, and nothing reloads until
                        // the next onResume, start call or broadcast.
                        default: {
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(TicketJobs.this,
                getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Registered for the "storesupdate" action in onResume and unregistered in onPause, so it only
     * fires while the activity is in the foreground. Each broadcast reloads the jobs list alone;
     * the ticket detail is not requested again.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Preferences are read through the activity rather than through the context passed to
            // onReceive.
            Context activityContext = TicketJobs.this;
            SharedPreferences locationPref = activityContext.getSharedPreferences("Location", 0);
            SharedPreferences userPref = activityContext.getSharedPreferences(AppState.idKey, 0);
            SharedPreferences typePref = activityContext.getSharedPreferences(AppState.typeKey, 0);
            SharedPreferences tokenPref = activityContext.getSharedPreferences(AppState.accessTokenKey, 0);
            SharedPreferences refreshTokenPref = activityContext.getSharedPreferences(AppState.refreshTokenKey, 0);
            SharedPreferences namePref = activityContext.getSharedPreferences(AppState.nameKey, 0);
            SharedPreferences defaultPref = activityContext.getSharedPreferences(AppState.mobileKey, 0);
            SharedPreferences defaultAddressPref = activityContext.getSharedPreferences(AppState.defaultKey, 0);
            SharedPreferences emailPref = activityContext.getSharedPreferences(AppState.emailKey, 0);
            SharedPreferences verifiedPref = activityContext.getSharedPreferences(AppState.verifiedKey, 0);
            SharedPreferences countryPref = activityContext.getSharedPreferences(AppState.countryKey, 0);
            SharedPreferences servicesPref = activityContext.getSharedPreferences(AppState.servicesKey, 0);
            SharedPreferences addressesPref = activityContext.getSharedPreferences(AppState.addressesKey, 0);
            SharedPreferences cancelTicketListPref = activityContext.getSharedPreferences(AppState.cancelTicketKey, 0);
            SharedPreferences statusTicketListPref = activityContext.getSharedPreferences(AppState.statusTicketKey, 0);
            SharedPreferences usersPref = activityContext.getSharedPreferences(AppState.usersKey, 0);
            SharedPreferences unitTypesPref = activityContext.getSharedPreferences(AppState.unitTypeKey, 0);
            SharedPreferences colorsPref = activityContext.getSharedPreferences(AppState.colorsKey, 0);
            SharedPreferences carTypesPref = activityContext.getSharedPreferences(AppState.carTypesKey, 0);
            SharedPreferences declinePref = activityContext.getSharedPreferences(AppState.declineReasonKey, 0);
            SharedPreferences showJobsPref = activityContext.getSharedPreferences(AppState.showJobsKey, 0);
            SharedPreferences updatePref = activityContext.getSharedPreferences(AppState.updatePrefKey, 0);
            SharedPreferences addressTypesPref = activityContext.getSharedPreferences("ProImagePref", 0);
            SharedPreferences ticketIdPref = activityContext.getSharedPreferences(AppState.ticketIdKey, 0);
            SharedPreferences showMessagePref = activityContext.getSharedPreferences(AppState.showMessageKey, 0);
            SharedPreferences showTrackingPref = activityContext.getSharedPreferences(AppState.showTrackingKey, 0);
            SharedPreferences showTripPref = activityContext.getSharedPreferences(AppState.showTripKey, 0);
            SharedPreferences tripPref = activityContext.getSharedPreferences(AppState.tripKey, 0);
            SharedPreferences howReachedUsPref = activityContext.getSharedPreferences(AppState.howKey, 0);
            SharedPreferences showServicesPref = activityContext.getSharedPreferences(AppState.showServicesKey, 0);
            SharedPreferences offDaysPref = activityContext.getSharedPreferences(AppState.offDaysKey, 0);
            SharedPreferences changePasswordPref = activityContext.getSharedPreferences(AppState.changePasswordKey, 0);
            SharedPreferences rememberMePref = activityContext.getSharedPreferences(AppState.rememberKey, 0);
            SharedPreferences userPasswordPref = activityContext.getSharedPreferences(AppState.passwordKey, 0);
            SharedPreferences filedNamePref = activityContext.getSharedPreferences(AppState.logNumKey, 0);
            SharedPreferences languagePref = activityContext.getSharedPreferences(AppState.appLanguageKey, 0);
            SharedPreferences contactNumberPref = activityContext.getSharedPreferences(AppState.contactTelephoneKey, 0);
            SharedPreferences contactEmailPref = activityContext.getSharedPreferences(AppState.contactEmailKey, 0);
            SharedPreferences contactWebsitePref = activityContext.getSharedPreferences(AppState.contactWebsiteKey, 0);
            SharedPreferences paymentsPref = activityContext.getSharedPreferences(AppState.paymentsKey, 0);
            SharedPreferences showInvoicesPref = activityContext.getSharedPreferences(AppState.showInvoicesKey, 0);
            SharedPreferences maxFileSizePref = activityContext.getSharedPreferences("MaxFileSize", 0);

            String userId = "";
            String token = "";

            // A fresh user ID and access token are read for each broadcast, with empty strings
            // when absent.
            if (userPref != null) {
                userId = userPref.getString(AppState.idKey, "");
            }
            if (tokenPref != null) {
                token = tokenPref.getString(AppState.accessTokenKey, "");
            }
            String searchQuery = AppState.searchQuery;

            loadJobs(userId, token);
        }
    };

    /**
     * Drains the stream into one string and never returns null. An empty body gives an empty
     * string, which the tasks' JSON parsing then rejects.
     */
    public static String readStream(
        TicketJobs ticketJobs, InputStream inputStream) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            // InputStreamReader without a charset uses the platform default, which on Android is
            // UTF-8.
            bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));

            String line;

            // readLine strips line terminators and they are not put back. A body sent as the three
            // lines "{", "\"StatusCode\":200" and "}" becomes {"StatusCode":200}. JSON parsing is
            // unaffected, because line breaks between tokens are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            // An IOException part way through is logged, and the text read so far is still
            // returned to the caller's JSON parsing.
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the wrapped InputStreamReader and the
            // connection's input stream.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Plain dialog showing the app logo inside a spinning arc while a request runs. Its view is
     * built in onCreate, which Dialog runs once, on the first show(); later shows reuse it.
     */
    public class WaitingDialog extends Dialog {
        public WaitingDialog(Context context, String string) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature must be removed before setContentView, because requesting a window
            // feature after content is set throws AndroidRuntimeException.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            // progressBar9 must exist in dialog_please_waiting; otherwise findViewById returns
            // null and the calls below throw NullPointerException.
            ArchedImageProgressBar progress = findViewById(R.id.progressBar9);
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo);
            // The logo bitmap and every size, color, arc length, stroke and speed value are fixed
            // here, so every WaitingDialog looks the same.
            progress.setProgressImage(icon, 18.0f);
            progress.setCircleSize(24.0f);
            progress.setArchSize(26.75f);
            progress.setCircleColor(Color.parseColor("#FFFFFFFF"));
            progress.setArchColor(Color.parseColor("#3C3F41"));
            progress.setArchLength(210);
            progress.setArchStroke(8.85f);
            progress.setArchSpeed(6);
        }
    }
}
