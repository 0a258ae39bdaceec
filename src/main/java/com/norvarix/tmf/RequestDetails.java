/*
 * Shows one request fetched from the server by its ID, lets the user open its attachments,
 * previous entries, logs and items, and offers approve, decline and cancel buttons. onCreate binds
 * the views, reads the stored access token and calls loadDetails, which shows the shared wait
 * dialog and starts a RequestDetailsTask with the token and request ID in the query string. Each
 * inner task downloads a body in doInBackground through readStream, then parses a JSON envelope of
 * StatusCode and StatusMessage on the main thread in onPostExecute. A 401 from the details or
 * reload task starts RefreshTokenTask, which on 200 stores new tokens and calls loadDetails again,
 * and on 400 clears the stored user ID and opens LoginActivity. The requestId and accessToken
 * fields, the four visibility flags and progressDialog are shared state, which the tasks reach
 * because they are non-static inner classes of the activity.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.common.AppState;
import app.common.DialogUtils;
import app.listeners.CancelRequestClickListener;
import app.listeners.DeclineRequestClickListener;
import app.listeners.ResetDialogClickListener;
import app.util.StringUtils;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import app.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose public fields are filled in onCreate before the first network call starts. Its
 * inner tasks write to those views and flags only from onPostExecute on the main thread, so every
 * view they touch is already bound.
 */
public class RequestDetails extends AppCompatActivity {

    /**
     * Tappable rows that each open a sub-screen for the same request. itemsLayout is also shown or
     * hidden by the HasItems flag of a successful details reply.
     */
    public ConstraintLayout attachmentLayout,previousLayout,logsLayout,itemsLayout;
    /**
     * One spinner dialog shared by all network steps in this class. loadDetails and the two 401
     * branches call show, and each task's onPostExecute dismisses it before looking at the reply.
     */
    public WaitDialog progressDialog;
    /**
     * Filled from the Request object of a successful details reply. When that object is absent,
     * each of them is given null text instead.
     */
    public TextView nameText,numberText,submittedText,statusText,customerDetailsText,descriptionText,durationText,assignedToText,additionalInfoText;
    /**
     * Acts as the back arrow of the screen, since the action bar is hidden in onCreate.
     */
    public ImageView backButton;
    /**
     * Their visibility comes from the server's ShowApprove, ShowDecline and ShowCancel flags, and
     * it is set only after a successful details reply.
     */
    public Button approveButton,declineButton,cancelButton;
    /**
     * Taken from the requestID intent extra in onCreate. It is passed unchanged to every
     * sub-screen and to each details fetch.
     */
    public String requestId = "";
    /**
     * Read once in onCreate from the preference file named by AppState.accessTokenKey.
     * ReloadDetailsTask reuses this field, while RefreshTokenTask passes its new token straight to
     * loadDetails and does not write it here.
     */
    public String accessToken = "";
    /**
     * Copied from the ShowApprove, ShowDecline, ShowCancel and HasItems booleans of a successful
     * reply. They start false and keep their last values when a reply has no Request object, and
     * they decide which buttons and rows are visible.
     */
    public boolean showApprove,showDecline,showCancel,hasItems;

    /**
     * Reads the whole stream as text with the platform default charset and joins the lines with
     * nothing between them, because readLine drops line endings. For example, the two body lines
     * {"a": and 1} come back as {"a":1}, which still parses as JSON. An IOException during reading
     * is printed, and whatever was read so far is returned, so a cut-off body can reach the JSON
     * parser and fail there.
     */
    public static String readStream(RequestDetails details, InputStream is) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            String line = null;
            reader = new BufferedReader(new InputStreamReader(is));
            // Each readLine call blocks until a full line or the end of the stream arrives. That
            // is why this runs only inside doInBackground, off the main thread.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If the reader was never built, there is nothing to close. Closing the BufferedReader
            // also closes the wrapped InputStreamReader and the underlying stream.
            if (reader != null) {
                try {
                    // A failure while closing is only printed, so the text already collected is
                    // still returned.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Binds the layout, reads the request ID and stored token, starts the first load and then sets
     * the click handlers. The load starts before the listeners are set, but its result is
     * delivered later on the main thread, after this method has returned, so nothing it touches is
     * still unbound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_details);
        // The screen hides the bar supplied by the AppCompat theme and uses its own back ImageView
        // in its place.
        getSupportActionBar().hide();

        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect. The
        // color comes from the app's black color resource.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        // The launching intent is expected to carry the request ID under the key requestID. The
        // same key is used when this screen starts its sub-screens, so they receive the ID in the
        // same form.
        Bundle b = getIntent().getExtras();
        requestId = b.getString("requestID");

        // This image view is looked up but not stored in a field.
        ImageView picture = (ImageView) findViewById(R.id.image);
        attachmentLayout= (ConstraintLayout) findViewById(R.id.constraintLayout70);
        previousLayout= (ConstraintLayout) findViewById(R.id.constraintLayout7);
        logsLayout= (ConstraintLayout) findViewById(R.id.constraintLayout700);
        customerDetailsText = (TextView) findViewById(R.id.textView9);
        descriptionText = (TextView) findViewById(R.id.textView822);
        assignedToText = (TextView) findViewById(R.id.textView31);
        additionalInfoText = (TextView) findViewById(R.id.additionalInfo);
        numberText = (TextView) findViewById(R.id.textView6);
        submittedText = (TextView) findViewById(R.id.textView7);
        statusText = (TextView) findViewById(R.id.statusText);
        nameText = (TextView) findViewById(R.id.textView5);
        approveButton = (Button) findViewById(R.id.approve);
        declineButton = (Button) findViewById(R.id.decline);
        cancelButton = (Button) findViewById(R.id.cancel);
        backButton = (ImageView) findViewById(R.id.imageView7);
        durationText = (TextView) findViewById(R.id.durationText);
        itemsLayout = (ConstraintLayout) findViewById(R.id.itemsLayout);

        // The dialog is built here, but its layout is inflated only on the first show(), when
        // Dialog runs its onCreate. Because it cannot be cancelled by back or an outside tap, only
        // a task's onPostExecute or onDestroy closes it.
        progressDialog = new WaitDialog(this,"");
        progressDialog.setCancelable(false);

        // Opens each named preference file in private mode. getSharedPreferences returns the same
        // cached instance for a given name within the process, so the repeated lookups in the task
        // classes below reach these same objects.
        final SharedPreferences mPrefLocation = getSharedPreferences("Location", Context.MODE_PRIVATE);
        String key_id = AppState.idKey;
        final SharedPreferences mPrefId = getSharedPreferences(key_id, Context.MODE_PRIVATE);
        String key_type = AppState.typeKey;
        final SharedPreferences mPrefType = getSharedPreferences(key_type, Context.MODE_PRIVATE);
        String key_access_token = AppState.accessTokenKey;
        final SharedPreferences mPrefAccessToken = getSharedPreferences(key_access_token, Context.MODE_PRIVATE);
        String key_refresh_token = AppState.refreshTokenKey;
        final SharedPreferences mPrefRefreshToken = getSharedPreferences(key_refresh_token, Context.MODE_PRIVATE);
        String key_name = AppState.nameKey;
        final SharedPreferences mPrefName = getSharedPreferences(key_name, Context.MODE_PRIVATE);
        String key_mobile = AppState.mobileKey;
        final SharedPreferences mPrefMobile = getSharedPreferences(key_mobile, Context.MODE_PRIVATE);
        String key_default = AppState.defaultKey;
        final SharedPreferences mPrefDefault = getSharedPreferences(key_default, Context.MODE_PRIVATE);
        String key_email = AppState.emailKey;
        final SharedPreferences mPrefEmail = getSharedPreferences(key_email, Context.MODE_PRIVATE);
        String key_verified = AppState.verifiedKey;
        final SharedPreferences mPrefVerified = getSharedPreferences(key_verified, Context.MODE_PRIVATE);
        String key_country = AppState.countryKey;
        final SharedPreferences mPrefCountry = getSharedPreferences(key_country, Context.MODE_PRIVATE);
        String key_services = AppState.servicesKey;
        final SharedPreferences mPrefServices = getSharedPreferences(key_services, Context.MODE_PRIVATE);
        String key_addresses = AppState.addressesKey;
        final SharedPreferences mPrefAddresses = getSharedPreferences(key_addresses, Context.MODE_PRIVATE);
        String key_cancel_ticket = AppState.cancelTicketKey;
        final SharedPreferences mPrefCancelTicket = getSharedPreferences(key_cancel_ticket, Context.MODE_PRIVATE);
        String key_status_ticket = AppState.statusTicketKey;
        final SharedPreferences mPrefStatusTicket = getSharedPreferences(key_status_ticket, Context.MODE_PRIVATE);
        String key_users = AppState.usersKey;
        final SharedPreferences mPrefUsers = getSharedPreferences(key_users, Context.MODE_PRIVATE);
        String key_unit_type = AppState.unitTypeKey;
        final SharedPreferences mPrefUnitType = getSharedPreferences(key_unit_type, Context.MODE_PRIVATE);
        String key_colors = AppState.colorsKey;
        final SharedPreferences mPrefColors = getSharedPreferences(key_colors, Context.MODE_PRIVATE);
        String key_car_types = AppState.carTypesKey;
        final SharedPreferences mPrefCarTypes = getSharedPreferences(key_car_types, Context.MODE_PRIVATE);
        String key_decline_reason = AppState.declineReasonKey;
        final SharedPreferences mPrefDeclineReason = getSharedPreferences(key_decline_reason, Context.MODE_PRIVATE);
        String key_show_jobs = AppState.showJobsKey;
        final SharedPreferences mPrefShowJobs = getSharedPreferences(key_show_jobs, Context.MODE_PRIVATE);
        String key_is_update_required = AppState.updatePrefKey;
        final SharedPreferences mPrefUpdate = getSharedPreferences(key_is_update_required, Context.MODE_PRIVATE);
        final String key_profile_image = "ProImagePref";
        final SharedPreferences mPrefProfileImage = getSharedPreferences(key_profile_image, Context.MODE_PRIVATE);
        String key_ticket_id = AppState.ticketIdKey;
        final SharedPreferences mPrefTicketId = getSharedPreferences(key_ticket_id, Context.MODE_PRIVATE);
        String key_show_message = AppState.showMessageKey;
        final SharedPreferences mPrefShowMessage = getSharedPreferences(key_show_message, Context.MODE_PRIVATE);
        String key_show_tracking = AppState.showTrackingKey;
        final SharedPreferences mPrefShowTracking = getSharedPreferences(key_show_tracking, Context.MODE_PRIVATE);
        String key_show_trip = AppState.showTripKey;
        final SharedPreferences mPrefShowTrip = getSharedPreferences(key_show_trip, Context.MODE_PRIVATE);
        String key_trip = AppState.tripKey;
        final SharedPreferences mPrefTrip = getSharedPreferences(key_trip, Context.MODE_PRIVATE);
        String key_how = AppState.howKey;
        final SharedPreferences mPrefHow = getSharedPreferences(key_how, Context.MODE_PRIVATE);
        String key_show_services = AppState.showServicesKey;
        final SharedPreferences mPrefShowServices = getSharedPreferences(key_show_services, Context.MODE_PRIVATE);
        String key_off_days = AppState.offDaysKey;
        final SharedPreferences mPrefOffDays = getSharedPreferences(key_off_days, Context.MODE_PRIVATE);
        String key_change_password = AppState.changePasswordKey;
        final SharedPreferences mPrefChangePassword = getSharedPreferences(key_change_password, Context.MODE_PRIVATE);
        String key_remember = AppState.rememberKey;
        final SharedPreferences mPrefRemember = getSharedPreferences(key_remember, Context.MODE_PRIVATE);
        String key_password = AppState.passwordKey;
        final SharedPreferences mPrefPassword = getSharedPreferences(key_password, Context.MODE_PRIVATE);
        String key_log_num = AppState.logNumKey;
        final SharedPreferences mPrefLogNum = getSharedPreferences(key_log_num, Context.MODE_PRIVATE);
        String key_app_lang = AppState.appLanguageKey;
        final SharedPreferences mPrefAppLang = getSharedPreferences(key_app_lang, Context.MODE_PRIVATE);
        String key_contact_telephone = AppState.contactTelephoneKey;
        final SharedPreferences mPrefContactTelephone = getSharedPreferences(key_contact_telephone, Context.MODE_PRIVATE);
        String key_contact_email = AppState.contactEmailKey;
        final SharedPreferences mPrefContactEmail = getSharedPreferences(key_contact_email, Context.MODE_PRIVATE);
        String key_contact_website = AppState.contactWebsiteKey;
        final SharedPreferences mPrefContactWebsite = getSharedPreferences(key_contact_website, Context.MODE_PRIVATE);
        String key_payments = AppState.paymentsKey;
        final SharedPreferences mPrefPayments = getSharedPreferences(key_payments, Context.MODE_PRIVATE);
        String key_show_Invoices = AppState.showInvoicesKey;
        final SharedPreferences mPrefShowInvoices = getSharedPreferences(key_show_Invoices, Context.MODE_PRIVATE);
        final String key_max_file_size = "MaxFileSize";
        final SharedPreferences mPrefMaxFileSize = getSharedPreferences(key_max_file_size, Context.MODE_PRIVATE);
        // The token is stored under the key AppState.accessTokenKey inside the file that has that
        // same name. A missing entry gives an empty token, and that empty string is still sent to
        // the server.
        String key_access_token2 = AppState.accessTokenKey;
        if (mPrefAccessToken != null) {
            accessToken = mPrefAccessToken.getString(key_access_token2, "");
        }

        String key_app_lang2 = AppState.appLanguageKey;
        String lang = "";
        if(mPrefAppLang!=null){
            lang = mPrefAppLang.getString(key_app_lang2, "");
        }

        // Starts the first fetch. If loadDetails finds no connection, it returns early and the
        // screen keeps the defaults from its layout.
        loadDetails(accessToken,requestId);

        // Closes only this activity and returns to whatever started it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each of the four rows starts its own activity with the same requestID extra. This screen
        // stays on the back stack, so finishing a sub-screen returns here.
        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RequestDetails.this,RequestAttachment.class);
                intent.putExtra("requestID",requestId);
                startActivity(intent);
            }
        });

        // Opens the previous-entries screen for the same request ID.
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RequestDetails.this,RequestPrevious.class);
                intent.putExtra("requestID",requestId);
                startActivity(intent);
            }
        });

        // Opens the logs screen for the same request ID.
        logsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RequestDetails.this,RequestLogs.class);
                intent.putExtra("requestID",requestId);
                startActivity(intent);
            }
        });

        // This row can be hidden by the HasItems flag, but its listener stays set either way. A
        // view that is GONE receives no taps.
        itemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RequestDetails.this,RequestItems.class);
                intent.putExtra("requestID",requestId);
                startActivity(intent);
            }
        });

        // The three action buttons get listeners that are each constructed with this activity. The
        // buttons' visibility is set later, from the server's Show flags.
        approveButton.setOnClickListener(new ResetDialogClickListener(this));

        declineButton.setOnClickListener(new DeclineRequestClickListener(this));

        cancelButton.setOnClickListener(new CancelRequestClickListener(this));

    }

    /**
     * Dismisses the shared dialog as the activity goes away, so no dialog window outlives it.
     * Tasks that finish later return early through their isDestroyed check and do not touch the
     * dialog again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    /**
     * Only forwards to the superclass. No loading is tied to resume, so returning from a
     * sub-screen does not refresh the details.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks connectivity, shows the wait dialog, then starts a RequestDetailsTask for the given
     * token and ID. Both values are concatenated into the query string unchanged; for example,
     * token abc and ID 42 give accessToken=abc&requestID=42. It is called from onCreate, from
     * ReloadDetailsTask on 200 and from RefreshTokenTask on 200, and in each case the second
     * argument is the activity's requestId.
     */
    public final void loadDetails(String token,String tripId){
        // With no connection, no dialog is shown and no task starts, so this path never leaves the
        // dialog open.
        if(!NetworkUtils.checkConnection(RequestDetails.this, true)){
            return;
        }
        progressDialog.show();
        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        RequestDetails.RequestDetailsTask myTask = new RequestDetails.RequestDetailsTask();
        myTask.execute("https://service.example:8017/mobile/GetRequestDetails?accessToken="+token+"&requestID="+tripId);
    }

    // Reloads the request details once the server reports success
    public class ReloadDetailsTask extends AsyncTask {

        /**
         * Set on the background thread only when the HTTP status is 200, then read on the main
         * thread in onPostExecute. AsyncTask orders these two steps, so no locking is needed
         * between them.
         */
        public String responseBody;

        /**
         * Takes the URL as its only parameter, opens an HttpURLConnection and reads the body only
         * on HTTP 200. Any other HTTP status, a malformed URL or an I/O error leaves responseBody
         * null, and the method returns null in every case.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String urlPrameter = (String) params[0];

            java.net.URL url = null;
            try {
                url = new java.net.URL(urlPrameter);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the status line. The body of an
                // answer other than 200 is not read at all.
                if(c.getResponseCode()==200){
                    responseBody = readStream(RequestDetails.this, c.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the download. It dismisses the dialog and parses the
         * envelope: StatusCode 200 loads the details again, 400 shows StatusMessage, and 401
         * starts a token refresh. Any other code ends with no message, while a null body or
         * unparsable JSON falls through to the service-not-available dialog.
         */
        @Override
        public void onPostExecute(Object result) {
            // doInBackground always returns null, so the cast passes null to the superclass.
            super.onPostExecute((String)result);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            // Dismissed before the status is inspected, because the 200 and 401 branches show it
            // again for their next request.
            progressDialog.dismiss();
            if(responseBody!=null) {
                try {
                    JSONObject result_json = new JSONObject(responseBody);
                    String message_string = null;
                    // optString returns an empty string when StatusMessage is absent. optInt
                    // returns 0 for a missing or non-numeric StatusCode, and 0 matches no case
                    // below.
                    message_string = result_json.optString("StatusMessage");
                    int status_code = result_json.optInt("StatusCode");
                    switch (status_code) {
                        case 200:
                            // Uses the accessToken field read in onCreate, not any token written
                            // later by RefreshTokenTask.
                            loadDetails(accessToken,requestId);
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(RequestDetails.this,message_string);
                            break;
                        case 401:
                            // With no connection, the method returns at once: the dialog stays
                            // dismissed, no refresh starts and no fallback message appears.
                            if(!NetworkUtils.checkConnection(RequestDetails.this, true)){
                                return;
                            }
                            // Shown again while RefreshTokenTask runs, and that task's
                            // onPostExecute dismisses it.
                            progressDialog.show();
                            // These lookups return the same cached preference objects that
                            // onCreate opened. Of them, the two token files are read below.
                            final SharedPreferences mPrefLocation = getSharedPreferences("Location", Context.MODE_PRIVATE);
                            String key_id = AppState.idKey;
                            final SharedPreferences mPrefId = getSharedPreferences(key_id, Context.MODE_PRIVATE);
                            String key_type = AppState.typeKey;
                            final SharedPreferences mPrefType = getSharedPreferences(key_type, Context.MODE_PRIVATE);
                            String key_access_token = AppState.accessTokenKey;
                            final SharedPreferences mPrefAccessToken = getSharedPreferences(key_access_token, Context.MODE_PRIVATE);
                            String key_refresh_token = AppState.refreshTokenKey;
                            final SharedPreferences mPrefRefreshToken = getSharedPreferences(key_refresh_token, Context.MODE_PRIVATE);
                            String key_name = AppState.nameKey;
                            final SharedPreferences mPrefName = getSharedPreferences(key_name, Context.MODE_PRIVATE);
                            String key_mobile = AppState.mobileKey;
                            final SharedPreferences mPrefMobile = getSharedPreferences(key_mobile, Context.MODE_PRIVATE);
                            String key_default = AppState.defaultKey;
                            final SharedPreferences mPrefDefault = getSharedPreferences(key_default, Context.MODE_PRIVATE);
                            String key_email = AppState.emailKey;
                            final SharedPreferences mPrefEmail = getSharedPreferences(key_email, Context.MODE_PRIVATE);
                            String key_verified = AppState.verifiedKey;
                            final SharedPreferences mPrefVerified = getSharedPreferences(key_verified, Context.MODE_PRIVATE);
                            String key_country = AppState.countryKey;
                            final SharedPreferences mPrefCountry = getSharedPreferences(key_country, Context.MODE_PRIVATE);
                            String key_services = AppState.servicesKey;
                            final SharedPreferences mPrefServices = getSharedPreferences(key_services, Context.MODE_PRIVATE);
                            String key_addresses = AppState.addressesKey;
                            final SharedPreferences mPrefAddresses = getSharedPreferences(key_addresses, Context.MODE_PRIVATE);
                            String key_cancel_ticket = AppState.cancelTicketKey;
                            final SharedPreferences mPrefCancelTicket = getSharedPreferences(key_cancel_ticket, Context.MODE_PRIVATE);
                            String key_status_ticket = AppState.statusTicketKey;
                            final SharedPreferences mPrefStatusTicket = getSharedPreferences(key_status_ticket, Context.MODE_PRIVATE);
                            String key_users = AppState.usersKey;
                            final SharedPreferences mPrefUsers = getSharedPreferences(key_users, Context.MODE_PRIVATE);
                            String key_unit_type = AppState.unitTypeKey;
                            final SharedPreferences mPrefUnitType = getSharedPreferences(key_unit_type, Context.MODE_PRIVATE);
                            String key_colors = AppState.colorsKey;
                            final SharedPreferences mPrefColors = getSharedPreferences(key_colors, Context.MODE_PRIVATE);
                            String key_car_types = AppState.carTypesKey;
                            final SharedPreferences mPrefCarTypes = getSharedPreferences(key_car_types, Context.MODE_PRIVATE);
                            String key_decline_reason = AppState.declineReasonKey;
                            final SharedPreferences mPrefDeclineReason = getSharedPreferences(key_decline_reason, Context.MODE_PRIVATE);
                            String key_show_jobs = AppState.showJobsKey;
                            final SharedPreferences mPrefShowJobs = getSharedPreferences(key_show_jobs, Context.MODE_PRIVATE);
                            String key_is_update_required = AppState.updatePrefKey;
                            final SharedPreferences mPrefUpdate = getSharedPreferences(key_is_update_required, Context.MODE_PRIVATE);
                            final String key_profile_image = "ProImagePref";
                            final SharedPreferences mPrefProfileImage = getSharedPreferences(key_profile_image, Context.MODE_PRIVATE);
                            String key_ticket_id = AppState.ticketIdKey;
                            final SharedPreferences mPrefTicketId = getSharedPreferences(key_ticket_id, Context.MODE_PRIVATE);
                            String key_show_message = AppState.showMessageKey;
                            final SharedPreferences mPrefShowMessage = getSharedPreferences(key_show_message, Context.MODE_PRIVATE);
                            String key_show_tracking = AppState.showTrackingKey;
                            final SharedPreferences mPrefShowTracking = getSharedPreferences(key_show_tracking, Context.MODE_PRIVATE);
                            String key_show_trip = AppState.showTripKey;
                            final SharedPreferences mPrefShowTrip = getSharedPreferences(key_show_trip, Context.MODE_PRIVATE);
                            String key_trip = AppState.tripKey;
                            final SharedPreferences mPrefTrip = getSharedPreferences(key_trip, Context.MODE_PRIVATE);
                            String key_how = AppState.howKey;
                            final SharedPreferences mPrefHow = getSharedPreferences(key_how, Context.MODE_PRIVATE);
                            String key_show_services = AppState.showServicesKey;
                            final SharedPreferences mPrefShowServices = getSharedPreferences(key_show_services, Context.MODE_PRIVATE);
                            String key_off_days = AppState.offDaysKey;
                            final SharedPreferences mPrefOffDays = getSharedPreferences(key_off_days, Context.MODE_PRIVATE);
                            String key_change_password = AppState.changePasswordKey;
                            final SharedPreferences mPrefChangePassword = getSharedPreferences(key_change_password, Context.MODE_PRIVATE);
                            String key_remember = AppState.rememberKey;
                            final SharedPreferences mPrefRemember = getSharedPreferences(key_remember, Context.MODE_PRIVATE);
                            String key_password = AppState.passwordKey;
                            final SharedPreferences mPrefPassword = getSharedPreferences(key_password, Context.MODE_PRIVATE);
                            String key_log_num = AppState.logNumKey;
                            final SharedPreferences mPrefLogNum = getSharedPreferences(key_log_num, Context.MODE_PRIVATE);
                            String key_app_lang = AppState.appLanguageKey;
                            final SharedPreferences mPrefAppLang = getSharedPreferences(key_app_lang, Context.MODE_PRIVATE);
                            String key_contact_telephone = AppState.contactTelephoneKey;
                            final SharedPreferences mPrefContactTelephone = getSharedPreferences(key_contact_telephone, Context.MODE_PRIVATE);
                            String key_contact_email = AppState.contactEmailKey;
                            final SharedPreferences mPrefContactEmail = getSharedPreferences(key_contact_email, Context.MODE_PRIVATE);
                            String key_contact_website = AppState.contactWebsiteKey;
                            final SharedPreferences mPrefContactWebsite = getSharedPreferences(key_contact_website, Context.MODE_PRIVATE);
                            String key_payments = AppState.paymentsKey;
                            final SharedPreferences mPrefPayments = getSharedPreferences(key_payments, Context.MODE_PRIVATE);
                            String key_show_Invoices = AppState.showInvoicesKey;
                            final SharedPreferences mPrefShowInvoices = getSharedPreferences(key_show_Invoices, Context.MODE_PRIVATE);
                            final String key_max_file_size = "MaxFileSize";
                            final SharedPreferences mPrefMaxFileSize = getSharedPreferences(key_max_file_size, Context.MODE_PRIVATE);
                            String key_access_token2 = AppState.accessTokenKey;
                            // Both tokens default to empty strings when they are not stored, and
                            // both are sent to the refresh endpoint as they are.
                            String access_token = "";
                            if (mPrefAccessToken != null) {
                                access_token = mPrefAccessToken.getString(key_access_token2, "");
                            }
                            String key_refresh_token2 = AppState.refreshTokenKey;
                            String refresh_token = "";
                            if (mPrefRefreshToken != null) {
                                refresh_token = mPrefRefreshToken.getString(key_refresh_token2, "");
                            }
                            // The refresh task decides what happens next: either a reload with the
                            // new tokens or a move to the login screen.
                            RefreshTokenTask myTask2 = new RefreshTokenTask();
                            myTask2.execute("https://service.example:8017/mobile/RefreshToken?accessToken=" + access_token + "&refreshToken=" + refresh_token);

                            break;
                    }
                    // Returning here skips the fallback dialog for every reply that parsed,
                    // including a StatusCode with no matching case.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the HTTP status was not 200, when the download failed, or when the body
            // was not valid JSON.
            DialogUtils.showDialog(RequestDetails.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones, then either reloads the details
     * or ends the session. It is started from the 401 branches of the other two tasks, which show
     * the wait dialog before it runs.
     */
    public class RefreshTokenTask extends AsyncTask {

        /**
         * Filled by the same download step as in the other tasks, and left null unless the HTTP
         * status is 200.
         */
        public String responseBody;

        /**
         * Same download as ReloadDetailsTask. A non-200 status, a malformed URL or an I/O error
         * leaves responseBody null.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String urlPrameter = (String) params[0];

            java.net.URL url = null;
            try {
                url = new java.net.URL(urlPrameter);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if(c.getResponseCode()==200){
                    responseBody = readStream(RequestDetails.this, c.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * StatusCode 200 stores the new tokens and loads the details with the new access token.
         * 400 clears the stored user ID and opens the login screen in a fresh task, and other
         * codes do nothing further. A null body or bad JSON shows the service-not-available dialog
         * instead.
         */
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String)result);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            // Dismissed first, because the 200 branch shows it again through loadDetails.
            progressDialog.dismiss();
            if(responseBody!=null) {
                try {
                    JSONObject result_json = new JSONObject(responseBody);
                    String message_string = null;
                    message_string = result_json.optString("StatusMessage");
                    int status_code = result_json.optInt("StatusCode");
                    switch (status_code) {
                        case 200:
                            // getString, unlike optString, throws JSONException when AccessToken
                            // or RefreshToken is missing. A 200 reply without them therefore ends
                            // in the service-not-available dialog, and nothing is stored.
                            String newAccessToken = result_json.getString("AccessToken");
                            String newRefreshToken = result_json.getString("RefreshToken");
                            // Reopens the cached preference files. Of them, only the two token
                            // files are written in this branch.
                            final SharedPreferences mPrefLocation = getSharedPreferences("Location", Context.MODE_PRIVATE);
                            String key_id = AppState.idKey;
                            final SharedPreferences mPrefId = getSharedPreferences(key_id, Context.MODE_PRIVATE);
                            String key_type = AppState.typeKey;
                            final SharedPreferences mPrefType = getSharedPreferences(key_type, Context.MODE_PRIVATE);
                            String key_access_token = AppState.accessTokenKey;
                            final SharedPreferences mPrefAccessToken = getSharedPreferences(key_access_token, Context.MODE_PRIVATE);
                            String key_refresh_token = AppState.refreshTokenKey;
                            final SharedPreferences mPrefRefreshToken = getSharedPreferences(key_refresh_token, Context.MODE_PRIVATE);
                            String key_name = AppState.nameKey;
                            final SharedPreferences mPrefName = getSharedPreferences(key_name, Context.MODE_PRIVATE);
                            String key_mobile = AppState.mobileKey;
                            final SharedPreferences mPrefMobile = getSharedPreferences(key_mobile, Context.MODE_PRIVATE);
                            String key_default = AppState.defaultKey;
                            final SharedPreferences mPrefDefault = getSharedPreferences(key_default, Context.MODE_PRIVATE);
                            String key_email = AppState.emailKey;
                            final SharedPreferences mPrefEmail = getSharedPreferences(key_email, Context.MODE_PRIVATE);
                            String key_verified = AppState.verifiedKey;
                            final SharedPreferences mPrefVerified = getSharedPreferences(key_verified, Context.MODE_PRIVATE);
                            String key_country = AppState.countryKey;
                            final SharedPreferences mPrefCountry = getSharedPreferences(key_country, Context.MODE_PRIVATE);
                            String key_services = AppState.servicesKey;
                            final SharedPreferences mPrefServices = getSharedPreferences(key_services, Context.MODE_PRIVATE);
                            String key_addresses = AppState.addressesKey;
                            final SharedPreferences mPrefAddresses = getSharedPreferences(key_addresses, Context.MODE_PRIVATE);
                            String key_cancel_ticket = AppState.cancelTicketKey;
                            final SharedPreferences mPrefCancelTicket = getSharedPreferences(key_cancel_ticket, Context.MODE_PRIVATE);
                            String key_status_ticket = AppState.statusTicketKey;
                            final SharedPreferences mPrefStatusTicket = getSharedPreferences(key_status_ticket, Context.MODE_PRIVATE);
                            String key_users = AppState.usersKey;
                            final SharedPreferences mPrefUsers = getSharedPreferences(key_users, Context.MODE_PRIVATE);
                            String key_unit_type = AppState.unitTypeKey;
                            final SharedPreferences mPrefUnitType = getSharedPreferences(key_unit_type, Context.MODE_PRIVATE);
                            String key_colors = AppState.colorsKey;
                            final SharedPreferences mPrefColors = getSharedPreferences(key_colors, Context.MODE_PRIVATE);
                            String key_car_types = AppState.carTypesKey;
                            final SharedPreferences mPrefCarTypes = getSharedPreferences(key_car_types, Context.MODE_PRIVATE);
                            String key_decline_reason = AppState.declineReasonKey;
                            final SharedPreferences mPrefDeclineReason = getSharedPreferences(key_decline_reason, Context.MODE_PRIVATE);
                            String key_show_jobs = AppState.showJobsKey;
                            final SharedPreferences mPrefShowJobs = getSharedPreferences(key_show_jobs, Context.MODE_PRIVATE);
                            String key_is_update_required = AppState.updatePrefKey;
                            final SharedPreferences mPrefUpdate = getSharedPreferences(key_is_update_required, Context.MODE_PRIVATE);
                            final String key_profile_image = "ProImagePref";
                            final SharedPreferences mPrefProfileImage = getSharedPreferences(key_profile_image, Context.MODE_PRIVATE);
                            String key_ticket_id = AppState.ticketIdKey;
                            final SharedPreferences mPrefTicketId = getSharedPreferences(key_ticket_id, Context.MODE_PRIVATE);
                            String key_show_message = AppState.showMessageKey;
                            final SharedPreferences mPrefShowMessage = getSharedPreferences(key_show_message, Context.MODE_PRIVATE);
                            String key_show_tracking = AppState.showTrackingKey;
                            final SharedPreferences mPrefShowTracking = getSharedPreferences(key_show_tracking, Context.MODE_PRIVATE);
                            String key_show_trip = AppState.showTripKey;
                            final SharedPreferences mPrefShowTrip = getSharedPreferences(key_show_trip, Context.MODE_PRIVATE);
                            String key_trip = AppState.tripKey;
                            final SharedPreferences mPrefTrip = getSharedPreferences(key_trip, Context.MODE_PRIVATE);
                            String key_how = AppState.howKey;
                            final SharedPreferences mPrefHow = getSharedPreferences(key_how, Context.MODE_PRIVATE);
                            String key_show_services = AppState.showServicesKey;
                            final SharedPreferences mPrefShowServices = getSharedPreferences(key_show_services, Context.MODE_PRIVATE);
                            String key_off_days = AppState.offDaysKey;
                            final SharedPreferences mPrefOffDays = getSharedPreferences(key_off_days, Context.MODE_PRIVATE);
                            String key_change_password = AppState.changePasswordKey;
                            final SharedPreferences mPrefChangePassword = getSharedPreferences(key_change_password, Context.MODE_PRIVATE);
                            String key_remember = AppState.rememberKey;
                            final SharedPreferences mPrefRemember = getSharedPreferences(key_remember, Context.MODE_PRIVATE);
                            String key_password = AppState.passwordKey;
                            final SharedPreferences mPrefPassword = getSharedPreferences(key_password, Context.MODE_PRIVATE);
                            String key_log_num = AppState.logNumKey;
                            final SharedPreferences mPrefLogNum = getSharedPreferences(key_log_num, Context.MODE_PRIVATE);
                            String key_app_lang = AppState.appLanguageKey;
                            final SharedPreferences mPrefAppLang = getSharedPreferences(key_app_lang, Context.MODE_PRIVATE);
                            String key_contact_telephone = AppState.contactTelephoneKey;
                            final SharedPreferences mPrefContactTelephone = getSharedPreferences(key_contact_telephone, Context.MODE_PRIVATE);
                            String key_contact_email = AppState.contactEmailKey;
                            final SharedPreferences mPrefContactEmail = getSharedPreferences(key_contact_email, Context.MODE_PRIVATE);
                            String key_contact_website = AppState.contactWebsiteKey;
                            final SharedPreferences mPrefContactWebsite = getSharedPreferences(key_contact_website, Context.MODE_PRIVATE);
                            String key_payments = AppState.paymentsKey;
                            final SharedPreferences mPrefPayments = getSharedPreferences(key_payments, Context.MODE_PRIVATE);
                            String key_show_Invoices = AppState.showInvoicesKey;
                            final SharedPreferences mPrefShowInvoices = getSharedPreferences(key_show_Invoices, Context.MODE_PRIVATE);
                            final String key_max_file_size = "MaxFileSize";
                            final SharedPreferences mPrefMaxFileSize = getSharedPreferences(key_max_file_size, Context.MODE_PRIVATE);

                            //access_token
                            String key_access_token2 = AppState.accessTokenKey;
                            // commit writes synchronously and returns after the value is saved, so
                            // the read a few steps below sees the new token. Each token goes into
                            // its own file, under the key that names that file.
                            SharedPreferences.Editor e2 = mPrefAccessToken.edit();
                            e2.putString(key_access_token2, newAccessToken);
                            e2.commit();

                            //refresh_token
                            String key_refresh_token2 = AppState.refreshTokenKey;
                            // The new refresh token replaces the old one, so the next refresh
                            // sends this value.
                            SharedPreferences.Editor e3 = mPrefRefreshToken.edit();
                            e3.putString(key_refresh_token2, newRefreshToken);
                            e3.commit();

                            // Reads back the token just written and hands it to loadDetails, which
                            // checks the connection and shows the dialog again.
                            String key_access_token3 = AppState.accessTokenKey;
                            String access_token = mPrefAccessToken.getString(key_access_token3, "");

                            loadDetails(access_token,requestId);
                            break;
                        case 400:
                            // Looks up the same cached files again under new local names, because
                            // the 200 branch's names are already declared in this switch. Only the
                            // ID file is written in this branch.
                            final SharedPreferences mPrefLocation2 = getSharedPreferences("Location", Context.MODE_PRIVATE);
                            String key_id2 = AppState.idKey;
                            final SharedPreferences mPrefId2 = getSharedPreferences(key_id2, Context.MODE_PRIVATE);
                            String key_type2 = AppState.typeKey;
                            final SharedPreferences mPrefType2 = getSharedPreferences(key_type2, Context.MODE_PRIVATE);
                            String key_access_token4 = AppState.accessTokenKey;
                            final SharedPreferences mPrefAccessToken2 = getSharedPreferences(key_access_token4, Context.MODE_PRIVATE);
                            String key_refresh_token4 = AppState.refreshTokenKey;
                            final SharedPreferences mPrefRefreshToken2 = getSharedPreferences(key_refresh_token4, Context.MODE_PRIVATE);
                            String key_name2 = AppState.nameKey;
                            final SharedPreferences mPrefName2 = getSharedPreferences(key_name2, Context.MODE_PRIVATE);
                            String key_mobile2 = AppState.mobileKey;
                            final SharedPreferences mPrefMobile2 = getSharedPreferences(key_mobile2, Context.MODE_PRIVATE);
                            String key_default2 = AppState.defaultKey;
                            final SharedPreferences mPrefDefault2 = getSharedPreferences(key_default2, Context.MODE_PRIVATE);
                            String key_email2 = AppState.emailKey;
                            final SharedPreferences mPrefEmail2 = getSharedPreferences(key_email2, Context.MODE_PRIVATE);
                            String key_verified2 = AppState.verifiedKey;
                            final SharedPreferences mPrefVerified2 = getSharedPreferences(key_verified2, Context.MODE_PRIVATE);
                            String key_country2 = AppState.countryKey;
                            final SharedPreferences mPrefCountry2 = getSharedPreferences(key_country2, Context.MODE_PRIVATE);
                            String key_services2 = AppState.servicesKey;
                            final SharedPreferences mPrefServices2 = getSharedPreferences(key_services2, Context.MODE_PRIVATE);
                            String key_addresses2 = AppState.addressesKey;
                            final SharedPreferences mPrefAddresses2 = getSharedPreferences(key_addresses2, Context.MODE_PRIVATE);
                            String key_cancel_ticket2 = AppState.cancelTicketKey;
                            final SharedPreferences mPrefCancelTicket2 = getSharedPreferences(key_cancel_ticket2, Context.MODE_PRIVATE);
                            String key_status_ticket2 = AppState.statusTicketKey;
                            final SharedPreferences mPrefStatusTicket2 = getSharedPreferences(key_status_ticket2, Context.MODE_PRIVATE);
                            String key_users2 = AppState.usersKey;
                            final SharedPreferences mPrefUsers2 = getSharedPreferences(key_users2, Context.MODE_PRIVATE);
                            String key_unit_type2 = AppState.unitTypeKey;
                            final SharedPreferences mPrefUnitType2 = getSharedPreferences(key_unit_type2, Context.MODE_PRIVATE);
                            String key_colors2 = AppState.colorsKey;
                            final SharedPreferences mPrefColors2 = getSharedPreferences(key_colors2, Context.MODE_PRIVATE);
                            String key_car_types2 = AppState.carTypesKey;
                            final SharedPreferences mPrefCarTypes2 = getSharedPreferences(key_car_types2, Context.MODE_PRIVATE);
                            String key_decline_reason2 = AppState.declineReasonKey;
                            final SharedPreferences mPrefDeclineReason2 = getSharedPreferences(key_decline_reason2, Context.MODE_PRIVATE);
                            String key_show_jobs2 = AppState.showJobsKey;
                            final SharedPreferences mPrefShowJobs2 = getSharedPreferences(key_show_jobs2, Context.MODE_PRIVATE);
                            String key_is_update_required2 = AppState.updatePrefKey;
                            final SharedPreferences mPrefUpdate2 = getSharedPreferences(key_is_update_required2, Context.MODE_PRIVATE);
                            final String key_profile_image2 = "ProImagePref";
                            final SharedPreferences mPrefProfileImage2 = getSharedPreferences(key_profile_image2, Context.MODE_PRIVATE);
                            String key_ticket_id2 = AppState.ticketIdKey;
                            final SharedPreferences mPrefTicketId2 = getSharedPreferences(key_ticket_id2, Context.MODE_PRIVATE);
                            String key_show_message2 = AppState.showMessageKey;
                            final SharedPreferences mPrefShowMessage2 = getSharedPreferences(key_show_message2, Context.MODE_PRIVATE);
                            String key_show_tracking2 = AppState.showTrackingKey;
                            final SharedPreferences mPrefShowTracking2 = getSharedPreferences(key_show_tracking2, Context.MODE_PRIVATE);
                            String key_show_trip2 = AppState.showTripKey;
                            final SharedPreferences mPrefShowTrip2 = getSharedPreferences(key_show_trip2, Context.MODE_PRIVATE);
                            String key_trip2 = AppState.tripKey;
                            final SharedPreferences mPrefTrip2 = getSharedPreferences(key_trip2, Context.MODE_PRIVATE);
                            String key_how2 = AppState.howKey;
                            final SharedPreferences mPrefHow2 = getSharedPreferences(key_how2, Context.MODE_PRIVATE);
                            String key_show_services2 = AppState.showServicesKey;
                            final SharedPreferences mPrefShowServices2 = getSharedPreferences(key_show_services2, Context.MODE_PRIVATE);
                            String key_off_days2 = AppState.offDaysKey;
                            final SharedPreferences mPrefOffDays2 = getSharedPreferences(key_off_days2, Context.MODE_PRIVATE);
                            String key_change_password2 = AppState.changePasswordKey;
                            final SharedPreferences mPrefChangePassword2 = getSharedPreferences(key_change_password2, Context.MODE_PRIVATE);
                            String key_remember2 = AppState.rememberKey;
                            final SharedPreferences mPrefRemember2 = getSharedPreferences(key_remember2, Context.MODE_PRIVATE);
                            String key_password2 = AppState.passwordKey;
                            final SharedPreferences mPrefPassword2 = getSharedPreferences(key_password2, Context.MODE_PRIVATE);
                            String key_log_num2 = AppState.logNumKey;
                            final SharedPreferences mPrefLogNum2 = getSharedPreferences(key_log_num2, Context.MODE_PRIVATE);
                            String key_app_lang2 = AppState.appLanguageKey;
                            final SharedPreferences mPrefAppLang2 = getSharedPreferences(key_app_lang2, Context.MODE_PRIVATE);
                            String key_contact_telephone2 = AppState.contactTelephoneKey;
                            final SharedPreferences mPrefContactTelephone2 = getSharedPreferences(key_contact_telephone2, Context.MODE_PRIVATE);
                            String key_contact_email2 = AppState.contactEmailKey;
                            final SharedPreferences mPrefContactEmail2 = getSharedPreferences(key_contact_email2, Context.MODE_PRIVATE);
                            String key_contact_website2 = AppState.contactWebsiteKey;
                            final SharedPreferences mPrefContactWebsite2 = getSharedPreferences(key_contact_website2, Context.MODE_PRIVATE);
                            String key_payments2 = AppState.paymentsKey;
                            final SharedPreferences mPrefPayments2 = getSharedPreferences(key_payments2, Context.MODE_PRIVATE);
                            String key_show_Invoices2 = AppState.showInvoicesKey;
                            final SharedPreferences mPrefShowInvoices2 = getSharedPreferences(key_show_Invoices2, Context.MODE_PRIVATE);
                            final String key_max_file_size2 = "MaxFileSize";
                            final SharedPreferences mPrefMaxFileSize2 = getSharedPreferences(key_max_file_size2, Context.MODE_PRIVATE);

                            // Empties the stored user ID. The access and refresh tokens stay in
                            // their files.
                            String key_id3 = AppState.idKey;
                            SharedPreferences.Editor e = mPrefId2.edit();
                            e.putString(key_id3, "");
                            e.commit();

                            // NEW_TASK together with CLEAR_TASK removes every activity in the
                            // current task, this one included. LoginActivity then starts as the
                            // root of a fresh task, so back cannot return here.
                            Intent i = new Intent(RequestDetails.this,LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            break;
                    }
                    // Every reply that parsed, whether or not its code is handled above, returns
                    // without the fallback dialog.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached on a non-200 HTTP status, a failed download, bad JSON, or a 200 reply
            // missing either token.
            DialogUtils.showDialog(RequestDetails.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Fetches one request and fills the screen with it. It is started only from loadDetails, which
     * has already shown the wait dialog.
     */
    public class RequestDetailsTask extends AsyncTask {

        /**
         * Holds the raw reply text. It stays null unless the HTTP status was 200 and reading
         * began.
         */
        public String responseBody;

        /**
         * Same download step as the other two tasks, with the details URL built by loadDetails as
         * its parameter.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String urlPrameter = (String) params[0];

            java.net.URL url = null;
            try {
                url = new java.net.URL(urlPrameter);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if(c.getResponseCode()==200){
                    responseBody = readStream(RequestDetails.this, c.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * StatusCode 200 copies the Request fields into the text views, saves the Reasons array
         * into AppState and sets the visibility of the three action buttons and the items row. 400
         * shows StatusMessage and 401 starts a token refresh. Other codes leave the screen as it
         * is, while a null body or bad JSON shows the service-not-available dialog.
         */
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String)result);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            // Dismissed before parsing, so a thrown JSONException cannot leave the spinner on
            // screen; the 401 branch shows it again for the refresh.
            progressDialog.dismiss();
            if(responseBody!=null) {
                try {
                    JSONObject result_json = new JSONObject(responseBody);
                    String message_string = null;
                    message_string = result_json.optString("StatusMessage");
                    int status_code = result_json.optInt("StatusCode");
                    switch (status_code) {
                        case 200:
                            JSONObject r = null;
                            // optJSONObject returns null when Request is missing or is not an
                            // object. Each view then gets null text, which TextView shows as
                            // empty.
                            r = result_json.optJSONObject("Request");
                            // optString gives an empty string for any missing field, so, for
                            // example, a Request without Name shows a blank name and no error.
                            nameText.setText(r!=null?r.optString("Name"):null);
                            numberText.setText(r!=null?r.optString("Number"):null);
                            submittedText.setText(r!=null?r.optString("Submitted"):null);
                            customerDetailsText.setText(r!=null?r.optString("CustomerDetails"):null);
                            descriptionText.setText(r!=null?r.optString("Description"):null);
                            durationText.setText(r!=null?r.optString("Duration"):null);
                            assignedToText.setText(r!=null?r.optString("AssignedTo"):null);
                            additionalInfoText.setText(r!=null?r.optString("AdditionalInfo"):null);
                            statusText.setText(r!=null?r.optString("StatusName"):null);
                            // Stores the Reasons array as JSON text in the static
                            // AppState.customerPhone field, which outlives this screen.
                            // getJSONArray throws when Reasons is missing or is not an array. By
                            // then the texts above are already set, but the flags below are not
                            // updated and the fallback dialog appears.
                            AppState.customerPhone = (result_json.getJSONArray("Reasons")).toString();
                            // Without a Request object, the four flags keep their previous values:
                            // false on the first load, or whatever the last good reply set.
                            if(r!=null) {
                                // getBoolean accepts a JSON boolean or the strings true and false,
                                // and it throws for a missing key. Such a reply goes to the
                                // fallback dialog, and the flags not yet read keep their old
                                // values.
                                showApprove = r.getBoolean("ShowApprove");
                                showDecline = r.getBoolean("ShowDecline");
                                showCancel = r.getBoolean("ShowCancel");
                                hasItems = r.getBoolean("HasItems");
                            }
                            // Hidden views use GONE rather than INVISIBLE, so they take no space
                            // and the remaining buttons close up in the layout.
                            if(showApprove){
                                approveButton.setVisibility(View.VISIBLE);
                            }else{
                                approveButton.setVisibility(View.GONE);
                            }
                            if(showDecline){
                                declineButton.setVisibility(View.VISIBLE);
                            }else{
                                declineButton.setVisibility(View.GONE);
                            }
                            if(showCancel){
                                cancelButton.setVisibility(View.VISIBLE);
                            }else{
                                cancelButton.setVisibility(View.GONE);
                            }
                            // The items row appears only when the request reports items. Its click
                            // handler, set in onCreate, opens the items screen.
                            if(hasItems){
                                itemsLayout.setVisibility(View.VISIBLE);
                            }else{
                                itemsLayout.setVisibility(View.GONE);
                            }
                            break;
                        // A server-side rejection is shown to the user with the server's own
                        // message text.
                        case 400:
                            DialogUtils.showSimpleDialog(RequestDetails.this,message_string);
                            break;
                        case 401:
                            // Same token-refresh path as in ReloadDetailsTask. Without a
                            // connection, it returns with the dialog dismissed and no message
                            // shown.
                            if(!NetworkUtils.checkConnection(RequestDetails.this, true)){
                                return;
                            }
                            // Kept on screen until RefreshTokenTask delivers its result.
                            progressDialog.show();
                            final SharedPreferences mPrefLocation = getSharedPreferences("Location", Context.MODE_PRIVATE);
                            String key_id = AppState.idKey;
                            final SharedPreferences mPrefId = getSharedPreferences(key_id, Context.MODE_PRIVATE);
                            String key_type = AppState.typeKey;
                            final SharedPreferences mPrefType = getSharedPreferences(key_type, Context.MODE_PRIVATE);
                            String key_access_token = AppState.accessTokenKey;
                            final SharedPreferences mPrefAccessToken = getSharedPreferences(key_access_token, Context.MODE_PRIVATE);
                            String key_refresh_token = AppState.refreshTokenKey;
                            final SharedPreferences mPrefRefreshToken = getSharedPreferences(key_refresh_token, Context.MODE_PRIVATE);
                            String key_name = AppState.nameKey;
                            final SharedPreferences mPrefName = getSharedPreferences(key_name, Context.MODE_PRIVATE);
                            String key_mobile = AppState.mobileKey;
                            final SharedPreferences mPrefMobile = getSharedPreferences(key_mobile, Context.MODE_PRIVATE);
                            String key_default = AppState.defaultKey;
                            final SharedPreferences mPrefDefault = getSharedPreferences(key_default, Context.MODE_PRIVATE);
                            String key_email = AppState.emailKey;
                            final SharedPreferences mPrefEmail = getSharedPreferences(key_email, Context.MODE_PRIVATE);
                            String key_verified = AppState.verifiedKey;
                            final SharedPreferences mPrefVerified = getSharedPreferences(key_verified, Context.MODE_PRIVATE);
                            String key_country = AppState.countryKey;
                            final SharedPreferences mPrefCountry = getSharedPreferences(key_country, Context.MODE_PRIVATE);
                            String key_services = AppState.servicesKey;
                            final SharedPreferences mPrefServices = getSharedPreferences(key_services, Context.MODE_PRIVATE);
                            String key_addresses = AppState.addressesKey;
                            final SharedPreferences mPrefAddresses = getSharedPreferences(key_addresses, Context.MODE_PRIVATE);
                            String key_cancel_ticket = AppState.cancelTicketKey;
                            final SharedPreferences mPrefCancelTicket = getSharedPreferences(key_cancel_ticket, Context.MODE_PRIVATE);
                            String key_status_ticket = AppState.statusTicketKey;
                            final SharedPreferences mPrefStatusTicket = getSharedPreferences(key_status_ticket, Context.MODE_PRIVATE);
                            String key_users = AppState.usersKey;
                            final SharedPreferences mPrefUsers = getSharedPreferences(key_users, Context.MODE_PRIVATE);
                            String key_unit_type = AppState.unitTypeKey;
                            final SharedPreferences mPrefUnitType = getSharedPreferences(key_unit_type, Context.MODE_PRIVATE);
                            String key_colors = AppState.colorsKey;
                            final SharedPreferences mPrefColors = getSharedPreferences(key_colors, Context.MODE_PRIVATE);
                            String key_car_types = AppState.carTypesKey;
                            final SharedPreferences mPrefCarTypes = getSharedPreferences(key_car_types, Context.MODE_PRIVATE);
                            String key_decline_reason = AppState.declineReasonKey;
                            final SharedPreferences mPrefDeclineReason = getSharedPreferences(key_decline_reason, Context.MODE_PRIVATE);
                            String key_show_jobs = AppState.showJobsKey;
                            final SharedPreferences mPrefShowJobs = getSharedPreferences(key_show_jobs, Context.MODE_PRIVATE);
                            String key_is_update_required = AppState.updatePrefKey;
                            final SharedPreferences mPrefUpdate = getSharedPreferences(key_is_update_required, Context.MODE_PRIVATE);
                            final String key_profile_image = "ProImagePref";
                            final SharedPreferences mPrefProfileImage = getSharedPreferences(key_profile_image, Context.MODE_PRIVATE);
                            String key_ticket_id = AppState.ticketIdKey;
                            final SharedPreferences mPrefTicketId = getSharedPreferences(key_ticket_id, Context.MODE_PRIVATE);
                            String key_show_message = AppState.showMessageKey;
                            final SharedPreferences mPrefShowMessage = getSharedPreferences(key_show_message, Context.MODE_PRIVATE);
                            String key_show_tracking = AppState.showTrackingKey;
                            final SharedPreferences mPrefShowTracking = getSharedPreferences(key_show_tracking, Context.MODE_PRIVATE);
                            String key_show_trip = AppState.showTripKey;
                            final SharedPreferences mPrefShowTrip = getSharedPreferences(key_show_trip, Context.MODE_PRIVATE);
                            String key_trip = AppState.tripKey;
                            final SharedPreferences mPrefTrip = getSharedPreferences(key_trip, Context.MODE_PRIVATE);
                            String key_how = AppState.howKey;
                            final SharedPreferences mPrefHow = getSharedPreferences(key_how, Context.MODE_PRIVATE);
                            String key_show_services = AppState.showServicesKey;
                            final SharedPreferences mPrefShowServices = getSharedPreferences(key_show_services, Context.MODE_PRIVATE);
                            String key_off_days = AppState.offDaysKey;
                            final SharedPreferences mPrefOffDays = getSharedPreferences(key_off_days, Context.MODE_PRIVATE);
                            String key_change_password = AppState.changePasswordKey;
                            final SharedPreferences mPrefChangePassword = getSharedPreferences(key_change_password, Context.MODE_PRIVATE);
                            String key_remember = AppState.rememberKey;
                            final SharedPreferences mPrefRemember = getSharedPreferences(key_remember, Context.MODE_PRIVATE);
                            String key_password = AppState.passwordKey;
                            final SharedPreferences mPrefPassword = getSharedPreferences(key_password, Context.MODE_PRIVATE);
                            String key_log_num = AppState.logNumKey;
                            final SharedPreferences mPrefLogNum = getSharedPreferences(key_log_num, Context.MODE_PRIVATE);
                            String key_app_lang = AppState.appLanguageKey;
                            final SharedPreferences mPrefAppLang = getSharedPreferences(key_app_lang, Context.MODE_PRIVATE);
                            String key_contact_telephone = AppState.contactTelephoneKey;
                            final SharedPreferences mPrefContactTelephone = getSharedPreferences(key_contact_telephone, Context.MODE_PRIVATE);
                            String key_contact_email = AppState.contactEmailKey;
                            final SharedPreferences mPrefContactEmail = getSharedPreferences(key_contact_email, Context.MODE_PRIVATE);
                            String key_contact_website = AppState.contactWebsiteKey;
                            final SharedPreferences mPrefContactWebsite = getSharedPreferences(key_contact_website, Context.MODE_PRIVATE);
                            String key_payments = AppState.paymentsKey;
                            final SharedPreferences mPrefPayments = getSharedPreferences(key_payments, Context.MODE_PRIVATE);
                            String key_show_Invoices = AppState.showInvoicesKey;
                            final SharedPreferences mPrefShowInvoices = getSharedPreferences(key_show_Invoices, Context.MODE_PRIVATE);
                            final String key_max_file_size = "MaxFileSize";
                            final SharedPreferences mPrefMaxFileSize = getSharedPreferences(key_max_file_size, Context.MODE_PRIVATE);
                            String key_access_token2 = AppState.accessTokenKey;
                            // Empty strings are sent when no tokens are stored, and the refresh
                            // endpoint's answer decides between reload and login.
                            String access_token = "";
                            if (mPrefAccessToken != null) {
                                access_token = mPrefAccessToken.getString(key_access_token2, "");
                            }
                            String key_refresh_token2 = AppState.refreshTokenKey;
                            String refresh_token = "";
                            if (mPrefRefreshToken != null) {
                                refresh_token = mPrefRefreshToken.getString(key_refresh_token2, "");
                            }
                            // On success, the refresh task calls loadDetails, which starts a fresh
                            // RequestDetailsTask with the new access token.
                            RefreshTokenTask myTask2 = new RefreshTokenTask();
                            myTask2.execute("https://service.example:8017/mobile/RefreshToken?accessToken=" + access_token + "&refreshToken=" + refresh_token);

                            break;
                    }
                    // A parsed reply never reaches the fallback dialog below, even when its
                    // StatusCode has no case.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown after a non-200 HTTP status, a failed download, or a reply whose JSON could
            // not be parsed or lacked Reasons or a flag.
            DialogUtils.showDialog(RequestDetails.this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * A spinner dialog with the app logo drawn on an arched progress bar. The activity creates one
     * instance in onCreate and shows and dismisses it around each request.
     */
    public class WaitDialog extends Dialog {

        /**
         * Only the context reaches the Dialog superclass. All layout work is deferred to onCreate,
         * which Dialog runs on the first show().
         */
        public WaitDialog(Context context, String message) {
            super(context);
        }

        /**
         * requestWindowFeature must come before setContentView, because window features cannot be
         * requested once content has been added. The bar is then given the logo bitmap, its circle
         * and arch sizes, and finally the styling applied by StringUtils.styleProgressBar.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);

            // The progress bar is found in the dialog's own layout, so this lookup works only
            // after setContentView has run.
            ArchedImageProgressBar bar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            // Decodes the logo resource into a bitmap that the bar draws as its progress image,
            // starting at the given angle.
            Bitmap myBitMap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            float defaultAngle = 18f;
            bar.setProgressImage(myBitMap, defaultAngle);
            float circleSize = 24f;
            bar.setCircleSize(circleSize);
            float barWidth = 26.75f;
            bar.setArchSize(barWidth);

            // The colors and the remaining numeric settings are passed as they are to the shared
            // helper, which applies them to this bar.
            StringUtils.styleProgressBar("#FFFFFFFF", bar, "#3C3F41", 210, 8.85f, 6);
        }
    }
}
