/*
 * Shows a vertical list of earlier requests tied to the request id passed in the launching intent,
 * fetched as JSON from a remote service. onCreate reads the id, starts loadPreviousRequests and
 * binds previousRequests to the adapter. PreviousRequestsTask fetches in the background, then on
 * the main thread appends rows and refreshes the adapter. A StatusCode of 401 starts
 * RefreshTokenTask, which stores new tokens and calls loadPreviousRequests again, while a 400 from
 * the refresh clears the stored id and opens the login screen. Both tasks read the body through
 * readStream, and each list request shows the WaitingDialog until its reply.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.RequestAdapter2;
import app.network.NetworkUtils;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner task classes read and write this activity's fields, so those fields must be set in
 * onCreate before any reply is handled.
 */
public class RequestPrevious extends AppCompatActivity {
    public RecyclerView recyclerView;
    public ImageView backButton;

    /**
     * Created in onCreate, shown by loadPreviousRequests, and dismissed by PreviousRequestsTask's
     * reply or by onDestroy; RefreshTokenTask never shows or dismisses it.
     */
    public WaitingDialog progressDialog;
    public PrefStore session;

    /**
     * PreviousRequestsTask adds rows to previousRequests, the list passed to this adapter, and
     * then calls notifyDataSetChanged on it instead of building a new adapter.
     */
    public RequestAdapter2 adapter;

    /**
     * Each row maps the keys ID, Name, StatusName, StatusColor, Description, ValueColor, ImageURL,
     * ImageText, ImageColor and Date to string values from the service; this class only ever
     * appends rows.
     */
    public ArrayList<HashMap<String, String>> previousRequests = new ArrayList<>();

    /**
     * Replaced in onCreate by the "requestID" extra before any load, and sent as the requestID
     * query parameter.
     */
    public String requestId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_previous);
        getSupportActionBar().hide();

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar itself, which
        // setStatusBarColor needs in order to take effect.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        recyclerView = (RecyclerView) findViewById(R.id.list);
        backButton = findViewById(R.id.imageView7);

        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with a "requestID" extra or the next line throws.
        Bundle bundle = getIntent().getExtras();
        requestId = bundle.getString("requestID");

        progressDialog = new WaitingDialog(this, "");
        // Not cancelable, so a back press cannot hide it while a request runs; it stays until the
        // list reply arrives or the activity is destroyed.
        progressDialog.setCancelable(false);

        // loadPreviousRequests asks this session for the access token each time it runs.
        session = new PrefStore(this);
        session.getAppLanguagePrefs(AppState.appLanguageKey);
        session.getAccessTokenPrefs(AppState.accessTokenKey);

        // The load starts before the adapter is created below; this works because a task's
        // onPostExecute is posted to the main thread and cannot run until onCreate has returned.
        loadPreviousRequests();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Vertical and not reversed, so rows appear top to bottom in list order, which is the
        // order the service returned them.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new RequestAdapter2(this, previousRequests, "REQUEST");
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window; the tasks check isDestroyed
        // first, so a late reply does not touch it again.
        super.onDestroy();
        progressDialog.dismiss();
    }

    /**
     * Adds nothing to the base class: the list is loaded once in onCreate and again only after a
     * token refresh, not on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The token is read at call time rather than kept in a field, so the call made by
     * RefreshTokenTask after storing new tokens asks the session again.
     */
    public final void loadPreviousRequests() {
        String accessToken = session.getAccessTokenPrefs(AppState.accessTokenKey);

        // With no network this returns before the dialog is shown or a task started, so the list
        // stays as it is and nothing else happens.
        if (!NetworkUtils.isNetworkAvailable(this, true))
            return;

        progressDialog.show();
        // Both values are appended as they are; for a token abc and an id 42 the path ends in
        // GetPreviousRequests?accessToken=abc&requestID=42.
        String url = "https://api.service.example:8017/mobile/" + "GetPreviousRequests?accessToken=" + accessToken + "&requestID=" + requestId;
        PreviousRequestsTask task = new PreviousRequestsTask();
        // An AsyncTask instance can execute only once, so every load creates a fresh task.
        task.execute(url);
    }

    /**
     * A raw AsyncTask: doInBackground only fills the response field, and onPostExecute parses it
     * on the main thread, so the result travels through that field rather than through the return
     * value.
     */
    public class PreviousRequestsTask extends AsyncTask {
        /**
         * Stays null when the HTTP status is not 200 or the request throws; onPostExecute then
         * shows the service-not-available message.
         */
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String path = (String) params[0];

            URL url;
            try {
                url = new URL(path);

                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 body is read, so the service's own StatusCode values, such as
                // 401 and 400, are handled only when they arrive inside a 200 reply body.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpConn.getInputStream();
                    // readStream joins the body's lines with no separator, which leaves the JSON
                    // text parseable.
                    response = readStream(RequestPrevious.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is ignored; onPostExecute reads response instead.
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(Object restr) {
            String statusMessage;
            int statusCode;
            JSONObject jsonObject;
            super.onPostExecute(restr);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            // Dismissed after the destroyed check and before parsing, so every later branch,
            // including the error dialogs and the token refresh, runs with the dialog hidden.
            progressDialog.dismiss();

            // A null response skips the parsing and falls through to the generic message at the
            // end.
            if (response != null) {
                try {
                    jsonObject = new JSONObject(response);
                    // optString and optInt give "" and 0 when a key is missing; a StatusCode of 0
                    // falls to the default case and ends without any message.
                    statusMessage = jsonObject.optString("StatusMessage");
                    statusCode = jsonObject.optInt("StatusCode");

                    HashMap<String, String> item;

                    // Every case returns, so the generic message after the try is reached only by
                    // a null response or a JSONException.
                    switch (statusCode) {
                        case 200:
                            // getJSONArray and getString throw JSONException when a key is
                            // missing; rows added before that point stay in the list,
                            // notifyDataSetChanged is skipped, and the generic message is shown.
                            JSONArray array = jsonObject.getJSONArray("PreviousRequests");

                            // An empty array adds no rows, but the adapter is still notified.
                            for (int i = 0; i < array.length(); i++) {
                                item = new HashMap<String, String>();
                                JSONObject object = array.getJSONObject(i);
                                item.put("ID", object.getString("ID"));
                                item.put("Name", object.getString("Name"));
                                item.put("StatusName", object.getString("StatusName"));
                                item.put("StatusColor", object.getString("StatusColor"));
                                item.put("Description", object.getString("Description"));
                                item.put("ValueColor", object.getString("ValueColor"));
                                item.put("ImageURL", object.getString("ImageURL"));
                                item.put("ImageText", object.getString("ImageText"));
                                item.put("ImageColor", object.getString("ImageColor"));
                                item.put("Date", object.getString("Date"));

                                previousRequests.add(item);
                            }

                            // One notification after the loop redraws the whole batch once rather
                            // than once per row.
                            adapter.notifyDataSetChanged();
                            return;
                        // The network is checked again before the refresh; if it is gone, this
                        // returns with no message and no rows.
                        case 401:
                            final Context context = RequestPrevious.this;
                            if (!NetworkUtils.isNetworkAvailable(context, true))
                                return;

                            SharedPreferences pref4 = context.getSharedPreferences("Location", 0);
                            SharedPreferences pref5 = context.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences pref6 = context.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences pref1 = context.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences pref2 = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences pref10 = context.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences pref9 = context.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences pref21 = context.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences pref8 = context.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences pref12 = context.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences pref20 = context.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences pref23 = context.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences pref25 = context.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences pref61 = context.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences pref62 = context.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences pref82 = context.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences pref83 = context.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences pref84 = context.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences pref85 = context.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences pref86 = context.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences pref87 = context.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences pref88 = context.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences pref89 = context.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences pref90 = context.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences pref91 = context.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences pref92 = context.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences pref93 = context.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences pref96 = context.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences pref94 = context.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences pref99 = context.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences pref100 = context.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences pref101 = context.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences pref104 = context.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences pref102 = context.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences pref105 = context.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences pref106 = context.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences pref107 = context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences pref108 = context.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences pref109 = context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences pref110 = context.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences pref111 = context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences pref112 = context.getSharedPreferences("MaxFileSize", 0);

                            // A missing stored token reads as an empty string, which is then sent
                            // as-is in the refresh request.
                            String value3 = "";
                            if  (pref1 != null)
                                value3 = pref1.getString(AppState.accessTokenKey, "");
                            String value4 = "";
                            if  (pref2 != null)
                                value4 = pref2.getString(AppState.refreshTokenKey, "");
                            // For an access token abc and a refresh token xyz this gives
                            // ...RefreshToken?accessToken=abc&refreshToken=xyz.
                            String url = "https://api.service.example:8017/mobile/" + "RefreshToken?"
                                    + "accessToken=" + value3 + "&" + "refreshToken=" + value4;
                            // RefreshTokenTask handles the reply and, on success, calls
                            // loadPreviousRequests, which shows the waiting dialog again.
                            RefreshTokenTask task = new RefreshTokenTask();
                            task.execute(url);
                            return;
                        case 400:
                            // The service's StatusMessage is shown as the dialog text with an OK
                            // button.
                            DialogUtils.showDialog(RequestPrevious.this, statusMessage, "OK");
                            return;
                        // Any other code ends silently with the dialog dismissed and the list
                        // unchanged.
                        default:
                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached only for a null response or a reply that failed to parse.
            String message = getString(R.string.service_not_available);
            DialogUtils.showDialog(RequestPrevious.this, message, "OK");
        }
    }

    /**
     * Fetches new tokens the same way PreviousRequestsTask fetches the list; on StatusCode 200 it
     * stores both tokens and reloads, and on 400 it sends the user to the login screen.
     */
    public class RefreshTokenTask extends AsyncTask {
        /**
         * Null when the HTTP status is not 200 or the request fails, which leads to the generic
         * message in onPostExecute.
         */
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String path = (String) params[0];

            URL url;
            try {
                url = new URL(path);

                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                // As with the list request, only an HTTP 200 body is read; the refresh outcome
                // comes from the StatusCode inside that body.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpConn.getInputStream();
                    response = readStream(RequestPrevious.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object restr) {
            int statusCode;
            String statusMessage;
            JSONObject jsonObject;
            super.onPostExecute(restr);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            // No dialog is dismissed here because this task never shows one.
            if (response != null) {
                try {
                    jsonObject = new JSONObject(response);
                    // optInt gives 0 for a missing StatusCode, which falls to the default case
                    // without any message.
                    statusMessage = jsonObject.optString("StatusMessage");
                    statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200:
                            // Both tokens are read before either is written, so a reply missing
                            // either key stores nothing and ends in the generic message.
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            final Context context = RequestPrevious.this;

                            SharedPreferences pref4 = context.getSharedPreferences("Location", 0);
                            SharedPreferences pref5 = context.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences pref6 = context.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences pref1 = context.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences pref2 = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences pref10 = context.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences pref9 = context.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences pref21 = context.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences pref8 = context.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences pref12 = context.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences pref20 = context.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences pref23 = context.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences pref25 = context.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences pref61 = context.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences pref62 = context.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences pref82 = context.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences pref83 = context.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences pref84 = context.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences pref85 = context.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences pref86 = context.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences pref87 = context.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences pref88 = context.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences pref89 = context.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences pref90 = context.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences pref91 = context.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences pref92 = context.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences pref93 = context.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences pref96 = context.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences pref94 = context.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences pref99 = context.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences pref100 = context.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences pref101 = context.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences pref104 = context.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences pref102 = context.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences pref105 = context.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences pref106 = context.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences pref107 = context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences pref108 = context.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences pref109 = context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences pref110 = context.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences pref111 = context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences pref112 = context.getSharedPreferences("MaxFileSize", 0);

                            // Each token lives in its own preferences file, named after its key
                            // and stored under that same key; loadPreviousRequests and the 401
                            // branch read these files.
                            SharedPreferences.Editor e6 = pref1.edit();
                            e6.putString(AppState.accessTokenKey, accessToken);
                            // commit writes synchronously, so the new tokens are stored before the
                            // reload below reads the access token.
                            e6.commit();
                            SharedPreferences.Editor e7 = pref2.edit();
                            e7.putString(AppState.refreshTokenKey, refreshToken);
                            e7.commit();

                            // The reload goes through the usual network check and shows the
                            // waiting dialog again; if it also answers 401, another refresh
                            // starts.
                            loadPreviousRequests();
                            return;
                        case 400:
                            // Refresh rejected: clear the stored id and go back to the login screen
                            final Context loginContext = RequestPrevious.this;

                            loginContext.getSharedPreferences("Location", 0);
                            SharedPreferences idPref = loginContext.getSharedPreferences(AppState.idKey, 0);
                            loginContext.getSharedPreferences(AppState.typeKey, 0);
                            loginContext.getSharedPreferences(AppState.accessTokenKey, 0);
                            loginContext.getSharedPreferences(AppState.refreshTokenKey, 0);
                            loginContext.getSharedPreferences(AppState.nameKey, 0);
                            loginContext.getSharedPreferences(AppState.mobileKey, 0);
                            loginContext.getSharedPreferences(AppState.defaultKey, 0);
                            loginContext.getSharedPreferences(AppState.emailKey, 0);
                            loginContext.getSharedPreferences(AppState.verifiedKey, 0);
                            loginContext.getSharedPreferences(AppState.countryKey, 0);
                            loginContext.getSharedPreferences(AppState.servicesKey, 0);
                            loginContext.getSharedPreferences(AppState.addressesKey, 0);
                            loginContext.getSharedPreferences(AppState.cancelTicketKey, 0);
                            loginContext.getSharedPreferences(AppState.statusTicketKey, 0);
                            loginContext.getSharedPreferences(AppState.usersKey, 0);
                            loginContext.getSharedPreferences(AppState.unitTypeKey, 0);
                            loginContext.getSharedPreferences(AppState.colorsKey, 0);
                            loginContext.getSharedPreferences(AppState.carTypesKey, 0);
                            loginContext.getSharedPreferences(AppState.declineReasonKey, 0);
                            loginContext.getSharedPreferences(AppState.showJobsKey, 0);
                            loginContext.getSharedPreferences(AppState.updatePrefKey, 0);
                            loginContext.getSharedPreferences("ProImagePref", 0);
                            loginContext.getSharedPreferences(AppState.ticketIdKey, 0);
                            loginContext.getSharedPreferences(AppState.showMessageKey, 0);
                            loginContext.getSharedPreferences(AppState.showTrackingKey, 0);
                            loginContext.getSharedPreferences(AppState.showTripKey, 0);
                            loginContext.getSharedPreferences(AppState.tripKey, 0);
                            loginContext.getSharedPreferences(AppState.howKey, 0);
                            loginContext.getSharedPreferences(AppState.showServicesKey, 0);
                            loginContext.getSharedPreferences(AppState.offDaysKey, 0);
                            loginContext.getSharedPreferences(AppState.changePasswordKey, 0);
                            loginContext.getSharedPreferences(AppState.rememberKey, 0);
                            loginContext.getSharedPreferences(AppState.passwordKey, 0);
                            loginContext.getSharedPreferences(AppState.logNumKey, 0);
                            loginContext.getSharedPreferences(AppState.appLanguageKey, 0);
                            loginContext.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            loginContext.getSharedPreferences(AppState.contactEmailKey, 0);
                            loginContext.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            loginContext.getSharedPreferences(AppState.paymentsKey, 0);
                            loginContext.getSharedPreferences(AppState.showInvoicesKey, 0);
                            loginContext.getSharedPreferences("MaxFileSize", 0);

                            // The id is overwritten with an empty string rather than removed, and
                            // it is committed before the login screen starts.
                            SharedPreferences.Editor idEditor = idPref.edit();
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();

                            Intent intent = new Intent(RequestPrevious.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK ends every activity in the task,
                            // so the back button cannot return here from the login screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        // Other codes, including 0 for a missing StatusCode, end silently with no
                        // reload and no navigation.
                        default:
                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String message = getString(R.string.service_not_available);
            // Reached for a null response or a JSON failure, including a 200 reply missing either
            // token.
            DialogUtils.showSimpleDialog(RequestPrevious.this, message);
        }
    }

    /**
     * Reads the stream line by line to its end and joins the lines with no separator; for the
     * lines {"a": and 1} it returns {"a":1}. If an IOException occurs mid-read, it returns what
     * was read so far. Closing the reader in finally also closes the underlying stream.
     */
    public static String readStream(RequestPrevious act, InputStream is) {
        BufferedReader in = null;
        // StringBuffer collects the lines; an empty body gives an empty string, which the
        // JSONObject constructor rejects, leading to the generic message.
        StringBuffer sb = new StringBuffer();
        try {
            in = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * A non-static inner dialog; Dialog runs onCreate when it is first shown, so building it in
     * the activity's onCreate does no layout work until loadPreviousRequests shows it.
     */
    public class WaitingDialog extends Dialog {
        public WaitingDialog(Context context, String themeResId) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // requestWindowFeature must come before setContentView, or the window throws because
            // its features are already fixed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);

            ArchedImageProgressBar progressBar =  findViewById(R.id.progressBar9);
            // The logo is decoded from resources each time the dialog is created and passed to the
            // arched progress bar as its image.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            progressBar.setProgressImage(bitmap, 18);

            progressBar.setCircleSize(24f);
            progressBar.setArchSize(26.75f);
            // StringUtils receives the two hex color strings and the numbers as given; the dialog
            // layout supplies the progress bar these settings style.
            StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
}
