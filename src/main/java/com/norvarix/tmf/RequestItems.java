/*
 * Shows the items that belong to one request, fetched over HTTP, in a vertical list. onCreate
 * reads the request id from the launch extras and binds a RequestAdapter2 to the shared items
 * list, and loadItems starts an ItemsTask. The task's background step leaves the raw reply in a
 * field, and its onPostExecute parses it on the main thread and appends rows to items. A 401
 * status starts a TokenRefreshTask. That task stores new access and refresh tokens and calls
 * loadItems again, or, on a 400 status, blanks the stored id and restarts at LoginActivity. The
 * WaitDialog is shown before each item fetch and dismissed when the reply is handled or the
 * activity is destroyed.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.RequestAdapter2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;

import app.util.StringUtils;

import app.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are shared between the lifecycle methods and the three inner classes. The inner
 * classes are non-static so they can reach items, adapter, waitDialog and the activity's resources
 * through RequestItems.this.
 */
public class RequestItems extends AppCompatActivity
{
    public ImageView logoView;
    public RecyclerView recyclerView;

    /**
     * Rows that the adapter renders. Each map carries the keys Name, StatusName, Date and
     * Description. The list is handed to the adapter once in onCreate, and after that entries are
     * only appended to it, followed by notifyDataSetChanged.
     */
    public ArrayList<HashMap<String,String>> items = new ArrayList<>();

    /**
     * Replaced in onCreate by the "requestID" extra. It is appended verbatim to the query string
     * in loadItems.
     */
    public String requestId = "";

    public RequestAdapter2 adapter;
    public PrefStore session;

    /**
     * Made non-cancelable in onCreate, so the user cannot dismiss it while a fetch is pending. It
     * is closed by ItemsTask.onPostExecute or onDestroy.
     */
    public WaitDialog waitDialog;

    /**
     * Order matters here: waitDialog and session must exist before loadItems runs, because
     * loadItems uses both. The adapter can be attached after loadItems has started, because
     * AsyncTask posts onPostExecute to the main thread, and that can only run after onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_items);
        getSupportActionBar().hide();
        Window window = this.getWindow();
        // setStatusBarColor takes effect only when the window draws its own system bar
        // backgrounds, so this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));
        recyclerView = (RecyclerView) findViewById(R.id.list);
        logoView = (ImageView) findViewById(R.id.imageView7);
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent has no extras at all, so the caller must supply
        // them. If only the "requestID" entry is missing, getString returns null and the URL later
        // contains the text "null".
        requestId = extras.getString("requestID");
        // The message argument is not used by WaitDialog's constructor.
        waitDialog = new WaitDialog(this,"");
        waitDialog.setCancelable(false);
        session = new PrefStore(this);
        // The values returned by these two reads are not kept. loadItems reads the token again at
        // request time, so a token written by TokenRefreshTask is picked up on the retry.
        session.getAppLanguagePrefs(AppState.appLanguageKey);
        session.getAccessTokenPrefs(AppState.accessTokenKey);
        loadItems();
        logoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the logo closes this screen and returns to whatever launched it.
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the same list object that onPostExecute appends to, which is why
        // notifyDataSetChanged alone is enough to show new rows.
        adapter = new RequestAdapter2(this, items,"ITEMS");
        recyclerView.setAdapter(adapter);
    }
    /**
     * Dismissing here stops the wait dialog's window from outliving the activity when the screen
     * closes while a fetch is still running.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        waitDialog.dismiss();
    }
    /**
     * Only defers to the superclass. The list is loaded once in onCreate and is not refreshed when
     * the screen comes back into view.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Builds the item URL from the current stored access token and requestId, then starts an
     * ItemsTask on the AsyncTask executor. When NetworkUtils reports no network, nothing is shown
     * and no request is made. Any message for that case is left to NetworkUtils, which is called
     * with true.
     */
    public final void loadItems()
    {
        String accessToken = session.getAccessTokenPrefs(AppState.accessTokenKey);
        if (NetworkUtils.isNetworkAvailable(this, true))
        {
            // Shown before the task starts, so the dialog is already visible on the main thread by
            // the time the reply can be handled.
            waitDialog.show();
            String url = "https://portal.example:8017/mobile/GetRequestItems?accessToken=" + accessToken + "&requestID=" + requestId;
            new ItemsTask().execute(url);
        }
    }
    /**
     * Reads the whole stream as text by appending line after line. readLine strips line
     * terminators, so "a\n b" becomes "a b". JSON still parses after that, because JSON allows no
     * raw line breaks inside strings. If an IOException occurs, whatever was read so far is
     * returned, possibly an empty string. Closing the reader also closes the underlying stream.
     * The activity argument is only checked for null.
     */
    public static String readStream(RequestItems requestItems, InputStream is)
    {
        Objects.requireNonNull(requestItems);
        StringBuffer theString = new StringBuffer();
        BufferedReader bufferedReader = null;
        try
        {
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                theString.append(line);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(bufferedReader != null)
                {
                    bufferedReader.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return theString.toString();
    }
    /**
     * Fetches the item list off the main thread and hands the body to onPostExecute through the
     * responseBody field. The doInBackground return value stays null, so the body does not travel
     * through it.
     */
    public class ItemsTask extends AsyncTask<String, Void, String>
    {
        /**
         * Left null when the status is not 200 or the request throws. onPostExecute treats that as
         * "service not available".
         */
        public String responseBody;

        @Override
        public String doInBackground(String... strings)
        {
            String result = null;
            try
            {
                URL url = new URL(strings[0]);
                HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and waits for the reply. Only a 200 reply has
                // its body read. Any other code leaves responseBody null.
                int responseCode = httpsURLConnection.getResponseCode();
                if(responseCode == 200)
                {
                    InputStream responseBody = httpsURLConnection.getInputStream();
                    this.responseBody = readStream(RequestItems.this,responseBody);
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }
            // Dismissed before parsing, so the wait dialog is gone on every later path, including
            // the error dialogs and the silent returns.
            waitDialog.dismiss();
            if (responseBody != null)
            {
                try {
                    JSONObject jSONObject = new JSONObject(responseBody);
                    String statusMessage = jSONObject.optString("StatusMessage");
                    int statusCode = jSONObject.optInt("StatusCode");
                    switch (statusCode)
                    {
                        case 200:
                            // getJSONArray throws when "Items" is absent, which sends control to
                            // the catch and then to the unavailable dialog. Rows added before a
                            // failing element stay in items, but the adapter is not notified of
                            // them.
                            JSONArray jsonArray = jSONObject.getJSONArray("Items");
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                HashMap<String,String> map = new HashMap<String,String>();
                                JSONObject json = jsonArray.getJSONObject(i);
                                // Server fields map onto the adapter's keys: ItemType goes to
                                // Name, Quantity to StatusName, Date to Date, and Notes to
                                // Description. getString turns numbers into text, so
                                // {"Quantity":3} is stored as "3". A missing field throws
                                // JSONException, which ends the loop.
                                String itemType = json.getString("ItemType");
                                map.put("Name",itemType);
                                String quantity = json.getString("Quantity");
                                map.put("StatusName",quantity);
                                String date = json.getString("Date");
                                map.put("Date",date);
                                String notes = json.getString("Notes");
                                map.put("Description",notes);
                                items.add(map);
                            }
                            // Called once after the whole array has been added, rather than once
                            // per row.
                            adapter.notifyDataSetChanged();
                            return;
                        case 400:
                            // A 400 reply shows the server's own StatusMessage text, with an OK
                            // button.
                            DialogUtils.showDialog(RequestItems.this,statusMessage,"OK");
                            return;
                        case 401:
                            // A 401 reply is answered by refreshing the tokens. Without network
                            // the branch returns with no request and no error dialog, and the wait
                            // dialog has already been closed.
                            if (NetworkUtils.isNetworkAvailable(RequestItems.this, true))
                            {
                                String accessToken;
                                String refreshToken;
                                SharedPreferences locationLang = RequestItems.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences idPref = RequestItems.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences typePref = RequestItems.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences accessTokenPref = RequestItems.this.getSharedPreferences(AppState.accessTokenKey,Context.MODE_PRIVATE);
                                SharedPreferences refreshTokenPref = RequestItems.this.getSharedPreferences(AppState.refreshTokenKey,Context.MODE_PRIVATE);
                                SharedPreferences namePref = RequestItems.this.getSharedPreferences(AppState.nameKey,Context.MODE_PRIVATE);
                                SharedPreferences mobilePref = RequestItems.this.getSharedPreferences(AppState.mobileKey,Context.MODE_PRIVATE);
                                SharedPreferences defaultPref = RequestItems.this.getSharedPreferences(AppState.defaultKey,Context.MODE_PRIVATE);
                                SharedPreferences emailPref = RequestItems.this.getSharedPreferences(AppState.emailKey,Context.MODE_PRIVATE);
                                SharedPreferences verifiedPref = RequestItems.this.getSharedPreferences(AppState.verifiedKey,Context.MODE_PRIVATE);
                                SharedPreferences countryPref = RequestItems.this.getSharedPreferences(AppState.countryKey,Context.MODE_PRIVATE);
                                SharedPreferences servicesPref = RequestItems.this.getSharedPreferences(AppState.servicesKey,Context.MODE_PRIVATE);
                                SharedPreferences addressesPref = RequestItems.this.getSharedPreferences(AppState.addressesKey,Context.MODE_PRIVATE);
                                SharedPreferences cancelTicketPref = RequestItems.this.getSharedPreferences(AppState.cancelTicketKey,Context.MODE_PRIVATE);
                                SharedPreferences statusTicketPref = RequestItems.this.getSharedPreferences(AppState.statusTicketKey,Context.MODE_PRIVATE);
                                SharedPreferences usersPref = RequestItems.this.getSharedPreferences(AppState.usersKey,Context.MODE_PRIVATE);
                                SharedPreferences unitTypePref = RequestItems.this.getSharedPreferences(AppState.unitTypeKey,Context.MODE_PRIVATE);
                                SharedPreferences colorsPref = RequestItems.this.getSharedPreferences(AppState.colorsKey,Context.MODE_PRIVATE);
                                SharedPreferences carTypesPref = RequestItems.this.getSharedPreferences(AppState.carTypesKey,Context.MODE_PRIVATE);
                                SharedPreferences declineReasonsPref = RequestItems.this.getSharedPreferences(AppState.declineReasonKey,Context.MODE_PRIVATE);
                                SharedPreferences showJobsPref = RequestItems.this.getSharedPreferences(AppState.showJobsKey,Context.MODE_PRIVATE);
                                SharedPreferences updatePreferences = RequestItems.this.getSharedPreferences(AppState.updatePrefKey,Context.MODE_PRIVATE);
                                SharedPreferences imagePreferences = RequestItems.this.getSharedPreferences("ProImagePref",Context.MODE_PRIVATE);
                                SharedPreferences ticketIdPreferences = RequestItems.this.getSharedPreferences(AppState.ticketIdKey,Context.MODE_PRIVATE);
                                SharedPreferences messagePreferences = RequestItems.this.getSharedPreferences(AppState.showMessageKey,Context.MODE_PRIVATE);
                                SharedPreferences showTrackingPref = RequestItems.this.getSharedPreferences(AppState.showTrackingKey,Context.MODE_PRIVATE);
                                SharedPreferences showTripsPref = RequestItems.this.getSharedPreferences(AppState.showTripKey,Context.MODE_PRIVATE);
                                SharedPreferences tripPref = RequestItems.this.getSharedPreferences(AppState.tripKey,Context.MODE_PRIVATE);
                                SharedPreferences howPref = RequestItems.this.getSharedPreferences(AppState.howKey,Context.MODE_PRIVATE);
                                SharedPreferences showservicesPref = RequestItems.this.getSharedPreferences(AppState.showServicesKey,Context.MODE_PRIVATE);
                                SharedPreferences offdaysPref = RequestItems.this.getSharedPreferences(AppState.offDaysKey,Context.MODE_PRIVATE);
                                SharedPreferences changePasswordPref = RequestItems.this.getSharedPreferences(AppState.changePasswordKey,Context.MODE_PRIVATE);
                                SharedPreferences rememberPreferences = RequestItems.this.getSharedPreferences(AppState.rememberKey,Context.MODE_PRIVATE);
                                SharedPreferences passwordPreferences = RequestItems.this.getSharedPreferences(AppState.passwordKey,Context.MODE_PRIVATE);
                                SharedPreferences logNumberPreferences = RequestItems.this.getSharedPreferences(AppState.logNumKey,Context.MODE_PRIVATE);
                                SharedPreferences appLanguagePreferences = RequestItems.this.getSharedPreferences(AppState.appLanguageKey,Context.MODE_PRIVATE);
                                SharedPreferences appTelephonePreferences = RequestItems.this.getSharedPreferences(AppState.contactTelephoneKey,Context.MODE_PRIVATE);
                                SharedPreferences appEmailPreferences = RequestItems.this.getSharedPreferences(AppState.contactEmailKey,Context.MODE_PRIVATE);
                                SharedPreferences appWebsitePreferences = RequestItems.this.getSharedPreferences(AppState.contactWebsiteKey,Context.MODE_PRIVATE);
                                SharedPreferences paymentsPreferences = RequestItems.this.getSharedPreferences(AppState.paymentsKey,Context.MODE_PRIVATE);
                                SharedPreferences showInvoicesPreferences = RequestItems.this.getSharedPreferences(AppState.showInvoicesKey,Context.MODE_PRIVATE);
                                SharedPreferences maxfilesizePreferences = RequestItems.this.getSharedPreferences("MaxFileSize",Context.MODE_PRIVATE);
                                String accessTokenKey = AppState.accessTokenKey;
                                // Each token is kept in its own preference file, named by the same
                                // key as the entry inside it. A missing entry reads as an empty
                                // string.
                                if(accessTokenPref != null)
                                {
                                    accessToken = accessTokenPref.getString(accessTokenKey,"");
                                }
                                else
                                {
                                    accessToken = "";
                                }
                                String refreshTokenKey = AppState.refreshTokenKey;
                                if(refreshTokenPref != null)
                                {
                                    refreshToken = refreshTokenPref.getString(refreshTokenKey,"");
                                }
                                else
                                {
                                    refreshToken = "";
                                }
                                // The refresh request sends both the current access token and the
                                // refresh token as plain query values.
                                String url = "https://portal.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                                // TokenRefreshTask drives the retry. On success it calls loadItems
                                // again, so this activity issues a second ItemsTask.
                                new TokenRefreshTask().execute(url);
                            }
                            return;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(RequestItems.this,getString(R.string.service_not_available),"OK");
        }
    }
    /**
     * Sends the refresh request off the main thread. Like ItemsTask, it passes the body to
     * onPostExecute through responseBody, and its return value stays null.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String>
    {
        public String responseBody;
        @Override
        public String doInBackground(String... strings)
        {
            String result = null;
            try
            {
                URL url = new URL(strings[0]);
                HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
                // As in ItemsTask, a code other than 200 or an IOException leaves responseBody
                // null, and onPostExecute then shows the simple unavailable dialog.
                int responseCode = httpsURLConnection.getResponseCode();
                if(responseCode == 200)
                {
                    InputStream responseBody = httpsURLConnection.getInputStream();
                    this.responseBody = readStream(RequestItems.this,responseBody);
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        public void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }
            if(responseBody != null)
            {
                try
                {
                    JSONObject jSONObject = new JSONObject(responseBody);
                    int statusCode = jSONObject.optInt("StatusCode");
                    String statusMessage = jSONObject.optString("StatusMessage");
                    switch (statusCode)
                    {
                        case 200:
                            // Both tokens are read before anything is written. If RefreshToken is
                            // missing, getString throws and neither token is stored.
                            String accessToken = jSONObject.getString("AccessToken");
                            String refreshToken = jSONObject.getString("RefreshToken");
                            SharedPreferences locationLang = RequestItems.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPref = RequestItems.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePref = RequestItems.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref = RequestItems.this.getSharedPreferences(AppState.accessTokenKey,Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = RequestItems.this.getSharedPreferences(AppState.refreshTokenKey,Context.MODE_PRIVATE);
                            SharedPreferences namePref = RequestItems.this.getSharedPreferences(AppState.nameKey,Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = RequestItems.this.getSharedPreferences(AppState.mobileKey,Context.MODE_PRIVATE);
                            SharedPreferences defaultPref = RequestItems.this.getSharedPreferences(AppState.defaultKey,Context.MODE_PRIVATE);
                            SharedPreferences emailPref = RequestItems.this.getSharedPreferences(AppState.emailKey,Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = RequestItems.this.getSharedPreferences(AppState.verifiedKey,Context.MODE_PRIVATE);
                            SharedPreferences countryPref = RequestItems.this.getSharedPreferences(AppState.countryKey,Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = RequestItems.this.getSharedPreferences(AppState.servicesKey,Context.MODE_PRIVATE);
                            SharedPreferences addressesPref = RequestItems.this.getSharedPreferences(AppState.addressesKey,Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPref = RequestItems.this.getSharedPreferences(AppState.cancelTicketKey,Context.MODE_PRIVATE);
                            SharedPreferences statusTicketPref = RequestItems.this.getSharedPreferences(AppState.statusTicketKey,Context.MODE_PRIVATE);
                            SharedPreferences usersPref = RequestItems.this.getSharedPreferences(AppState.usersKey,Context.MODE_PRIVATE);
                            SharedPreferences unitTypePref = RequestItems.this.getSharedPreferences(AppState.unitTypeKey,Context.MODE_PRIVATE);
                            SharedPreferences colorsPref = RequestItems.this.getSharedPreferences(AppState.colorsKey,Context.MODE_PRIVATE);
                            SharedPreferences carTypesPref = RequestItems.this.getSharedPreferences(AppState.carTypesKey,Context.MODE_PRIVATE);
                            SharedPreferences declineReasonsPref = RequestItems.this.getSharedPreferences(AppState.declineReasonKey,Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref = RequestItems.this.getSharedPreferences(AppState.showJobsKey,Context.MODE_PRIVATE);
                            SharedPreferences updatePreferences = RequestItems.this.getSharedPreferences(AppState.updatePrefKey,Context.MODE_PRIVATE);
                            SharedPreferences imagePreferences = RequestItems.this.getSharedPreferences("ProImagePref",Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPreferences = RequestItems.this.getSharedPreferences(AppState.ticketIdKey,Context.MODE_PRIVATE);
                            SharedPreferences messagePreferences = RequestItems.this.getSharedPreferences(AppState.showMessageKey,Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPref = RequestItems.this.getSharedPreferences(AppState.showTrackingKey,Context.MODE_PRIVATE);
                            SharedPreferences showTripsPref = RequestItems.this.getSharedPreferences(AppState.showTripKey,Context.MODE_PRIVATE);
                            SharedPreferences tripPref = RequestItems.this.getSharedPreferences(AppState.tripKey,Context.MODE_PRIVATE);
                            SharedPreferences howPref = RequestItems.this.getSharedPreferences(AppState.howKey,Context.MODE_PRIVATE);
                            SharedPreferences showservicesPref = RequestItems.this.getSharedPreferences(AppState.showServicesKey,Context.MODE_PRIVATE);
                            SharedPreferences offdaysPref = RequestItems.this.getSharedPreferences(AppState.offDaysKey,Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPref = RequestItems.this.getSharedPreferences(AppState.changePasswordKey,Context.MODE_PRIVATE);
                            SharedPreferences rememberPreferences = RequestItems.this.getSharedPreferences(AppState.rememberKey,Context.MODE_PRIVATE);
                            SharedPreferences passwordPreferences = RequestItems.this.getSharedPreferences(AppState.passwordKey,Context.MODE_PRIVATE);
                            SharedPreferences logNumberPreferences = RequestItems.this.getSharedPreferences(AppState.logNumKey,Context.MODE_PRIVATE);
                            SharedPreferences appLanguagePreferences = RequestItems.this.getSharedPreferences(AppState.appLanguageKey,Context.MODE_PRIVATE);
                            SharedPreferences appTelephonePreferences = RequestItems.this.getSharedPreferences(AppState.contactTelephoneKey,Context.MODE_PRIVATE);
                            SharedPreferences appEmailPreferences = RequestItems.this.getSharedPreferences(AppState.contactEmailKey,Context.MODE_PRIVATE);
                            SharedPreferences appWebsitePreferences = RequestItems.this.getSharedPreferences(AppState.contactWebsiteKey,Context.MODE_PRIVATE);
                            SharedPreferences paymentsPreferences = RequestItems.this.getSharedPreferences(AppState.paymentsKey,Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPreferences = RequestItems.this.getSharedPreferences(AppState.showInvoicesKey,Context.MODE_PRIVATE);
                            SharedPreferences maxfilesizePreferences = RequestItems.this.getSharedPreferences("MaxFileSize",Context.MODE_PRIVATE);
                            String accessTokenKey = AppState.accessTokenKey;
                            // commit writes synchronously, so both entries are already saved when
                            // loadItems builds its next URL just below.
                            SharedPreferences.Editor editor = accessTokenPref.edit();
                            editor.putString(accessTokenKey,accessToken);
                            editor.commit();
                            String refreshTokenKey = AppState.refreshTokenKey;
                            SharedPreferences.Editor editor1 = refreshTokenPref.edit();
                            editor1.putString(refreshTokenKey,refreshToken);
                            editor1.commit();
                            // This retries the item fetch with the new token. A new ItemsTask is
                            // needed because an AsyncTask instance can run only once.
                            loadItems();
                            return;
                        case 400:
                            // Refresh rejected: clear the stored id and send the user back to login
                            RequestItems.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences loginIdPref = RequestItems.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.accessTokenKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.refreshTokenKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.nameKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.mobileKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.defaultKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.emailKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.verifiedKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.countryKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.servicesKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.addressesKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.cancelTicketKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.statusTicketKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.usersKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.unitTypeKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.colorsKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.carTypesKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.declineReasonKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.showJobsKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.updatePrefKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences("ProImagePref",Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.ticketIdKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.showMessageKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.showTrackingKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.showTripKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.tripKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.howKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.showServicesKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.offDaysKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.changePasswordKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.rememberKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.passwordKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.logNumKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.appLanguageKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.contactTelephoneKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.contactEmailKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.contactWebsiteKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.paymentsKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences(AppState.showInvoicesKey,Context.MODE_PRIVATE);
                            RequestItems.this.getSharedPreferences("MaxFileSize",Context.MODE_PRIVATE);
                            String idKey = AppState.idKey;
                            // Only the id entry is blanked here. The token entries keep the values
                            // they held before this reply.
                            SharedPreferences.Editor editor2 = loginIdPref.edit();
                            editor2.putString(idKey,"");
                            editor2.commit();
                            Intent intent = new Intent(RequestItems.this,LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes this activity and the rest
                            // of the back stack, so pressing Back on the login screen does not
                            // return here.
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
            // Reached after a null body or a JSONException. It uses the single-argument dialog
            // helper instead of the one with an OK label that ItemsTask uses.
            DialogUtils.showSimpleDialog(RequestItems.this, getString(R.string.service_not_available));
        }
    }
    /**
     * The progress dialog shown while items load. Its layout is set up in onCreate, which Dialog
     * runs on the first show.
     */
    public class WaitDialog extends Dialog
    {
        public WaitDialog(Context context, String message)
        {
            super(context);
        }
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The window feature has to be requested before setContentView, because Android
            // rejects feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar progressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            // The logo bitmap is decoded from the activity's resources when the dialog is first
            // created and handed to the progress bar as its centre image.
            Bitmap logoImage = BitmapFactory.decodeResource(RequestItems.this.getResources(), R.drawable.logo);
            progressBar.setProgressImage(logoImage, 18f);
            progressBar.setCircleSize(24f);
            progressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF",progressBar,"#3C3F41",210,8.85f,6);
        }

    }
}
