/*
 * Shows the details of one subscription read from the server. onCreate binds the views and takes
 * the id from the intent, then loadSubscription sends a GET with the stored access token.
 * SubscriptionFetchTask fills the text views and makes the address row clickable. A 401 reply goes
 * through refreshToken, whose task stores new tokens and calls loadSubscription again, or signs
 * the user out when the refresh is refused. applyLocale restores the stored app language whenever
 * the screen is closed by its own back button or by system back.
 */
package com.norvarix.tmf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.activity.LoginActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.listeners.SubscriptionAddressClickListener;
import app.network.NetworkUtils;

/**
 * One subscription (its id comes in the "ID" extra, from SubscriptionClickListener): the plan, its
 * type and description, status, period, fees and address. Tapping the address opens its details
 * (SubscriptionAddressClickListener).
 */
public class SubscriptionDetail extends AppCompatActivity {
    public ImageView backButton;
    public TextView nameText, typeText, statusText, startDateText, endDateText, feesText, descriptionText, addressText;
    public LinearLayout addressLayout;
    public LoadingDialog loadingDialog;
    public PrefStore prefs;
    /**
     * Replaced in onCreate by the intent's ID extra and sent as subscriptionID with each request.
     */
    public String subscriptionId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_detail);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.back);
        nameText = findViewById(R.id.name);
        typeText = findViewById(R.id.plan_type);
        statusText = findViewById(R.id.status);
        startDateText = findViewById(R.id.start_date);
        endDateText = findViewById(R.id.end_date);
        feesText = findViewById(R.id.fees);
        descriptionText = findViewById(R.id.description);
        addressText = findViewById(R.id.address_name);
        addressLayout = findViewById(R.id.address_layout);

        prefs = new PrefStore(getApplicationContext());
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        subscriptionId = getIntent().getStringExtra("ID");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale is put back before finish here, while system back puts it back after
                // finishing.
                applyLocale();
                finish();
            }
        });

        loadSubscription();
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first and the locale is applied afterwards, which is the
        // reverse of the back button's order.
        super.onBackPressed();
        applyLocale();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load may still be running when the screen goes, so its dialog is closed here.
        loadingDialog.dismiss();
    }

    public final void loadSubscription() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Shown before the request and dismissed first thing in SubscriptionFetchTask; with no
        // network neither happens.
        loadingDialog.show();
        // The access token is read at each call, so the call made after a refresh sends the new
        // one.
        new SubscriptionFetchTask().execute("https://service.example:8017/mobile/GetSubscriptionDetails?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&subscriptionID=" + subscriptionId);
    }

    /** Refreshes the tokens, then reads the subscription again; a rejected refresh signs the user out. */
    public final void refreshToken() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    /**
     * Puts the stored app language ("Arabic" or "English") back into the resources before another
     * screen opens or this one closes; any other stored value leaves them as they are.
     */
    public final void applyLocale() {
        String language = prefs.getAppLanguagePrefs(AppState.appLanguageKey);
        String code;
        if ("Arabic".equals(language)) {
            // The stored value is a language name, which is turned here into its two-letter code.
            code = "ar";
        } else if ("English".equals(language)) {
            code = "en";
        } else {
            return;
        }
        // A fresh Configuration carries only the locale into updateConfiguration.
        Configuration config = new Configuration();
        config.setLocale(new Locale(code));
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public class SubscriptionFetchTask extends AsyncTask<String, Void, String> {
        /**
         * The screen this task belongs to; the address listener below is handed the task itself,
         * not the activity.
         */
        public final SubscriptionDetail outer = SubscriptionDetail.this;

        @Override
        public String doInBackground(String... urls) {
            return Services.fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Dismissed before anything else, so the wait ends on every reply.
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(SubscriptionDetail.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // A missing StatusCode reads as 0; codes other than 200, 400 and 401 change
                // nothing on screen.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONObject subscription = json.getJSONObject("Subscription");
                        // Name, Status, StartDate, EndDate, AddressName and AddressID are
                        // required: a missing one throws, the fields set before it stay shown and
                        // the error notice follows. Type, Fees and Description fall back to an
                        // empty string.
                        nameText.setText(subscription.getString("Name"));
                        typeText.setText(subscription.optString("Type"));
                        statusText.setText(subscription.getString("Status"));
                        startDateText.setText(subscription.getString("StartDate"));
                        endDateText.setText(subscription.getString("EndDate"));
                        feesText.setText(subscription.optString("Fees"));
                        descriptionText.setText(subscription.optString("Description"));
                        addressText.setText(subscription.getString("AddressName"));
                        // The listener takes the address id from this reply and is set again on
                        // each successful load.
                        addressLayout.setOnClickListener(new SubscriptionAddressClickListener(this, subscription.getString("AddressID")));
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(SubscriptionDetail.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The refresh task calls loadSubscription itself once the new tokens are
                        // stored.
                        refreshToken();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(SubscriptionDetail.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return Services.fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // The refresh shows no loading dialog, so a failure only shows the notice.
            if (response == null) {
                DialogUtils.showDialog(SubscriptionDetail.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        // Both tokens are stored before the reload, so it sends the new access
                        // token.
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        loadSubscription();
                        break;
                    case 400:
                        // A refused refresh clears the stored id and starts login in a new task
                        // that replaces the current one, so back cannot reach this screen.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(SubscriptionDetail.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(SubscriptionDetail.this, getString(R.string.service_not_available), "OK");
            }
        }
    }
}
