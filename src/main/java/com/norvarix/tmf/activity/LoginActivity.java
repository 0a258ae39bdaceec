/*
 * Signs a user in: onCreate fills the form from saved preferences and wires the buttons, the login
 * button checks the number and password and starts LoginTask, and LoginTask's onPostExecute either
 * stores the session through storeSession and opens MainActivity or shows the server's message.
 * The task hands its answer back through its responseBody field rather than its return value, so
 * null there covers every failed request. storeSession and jsonText are static, so OTPActivity can
 * store a new registration the same way. The remember flag, number and password live in PrefStore
 * and are rewritten after each successful sign-in.
 */
package com.norvarix.tmf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.LoadingDialog;
import com.norvarix.tmf.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Signs the user in with mobile number and password. On success the session (id, tokens, profile,
 * flags and the lists the other screens read) is stored and MainActivity opens; a "remember me"
 * tick keeps the number and password for the next start.
 */
public class LoginActivity extends AppCompatActivity {

    public EditText mobileInput;
    public EditText passwordInput;
    public TextView countryCodeView;
    public CheckBox rememberCheckBox;
    public Button loginButton;
    public TextView registerLink;
    public LoadingDialog loadingDialog;
    public PrefStore prefs;
    public String mobile = "";
    public String password = "";
    /**
     * Sent as currentVersion with every sign-in request.
     */
    public String appVersion = "47";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // getSupportActionBar() is null when the theme has no action bar, hence the check before
        // hiding it.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Keeps the keyboard closed when the screen opens, even if the mobile field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mobileInput = (EditText) findViewById(R.id.login_mobile);
        passwordInput = (EditText) findViewById(R.id.login_password);
        countryCodeView = (TextView) findViewById(R.id.login_country_code);
        rememberCheckBox = (CheckBox) findViewById(R.id.login_remember);
        loginButton = (Button) findViewById(R.id.login_button);
        registerLink = (TextView) findViewById(R.id.login_register);

        // Not cancelable, so the back key cannot close it while LoginTask runs; it is closed by
        // onPostExecute and by onDestroy.
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        prefs = new PrefStore(getApplicationContext());
        // "1" means the user ticked remember me at the last sign-in: the number and password
        // saved then are filled in again.
        if (prefs.getRememberPrefs(AppState.rememberKey).equals("1")) {
            // Both reads fall back to "" when nothing was saved under the key, which leaves the
            // field empty while the box is still ticked.
            mobileInput.setText(prefs.logNumPrefs.getString(AppState.logNumKey, ""));
            passwordInput.setText(prefs.passwordPrefs.getString(AppState.passwordKey, ""));
            rememberCheckBox.setChecked(true);
        }

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker only changes the dial code shown in countryCodeView; the login button
                // reads that text at the tap and sends it as countryCode.
                final app.country.CountryPickerDialog picker = app.country.CountryPickerDialog.newInstance("");
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                // The listener is assigned after show(); on a pick the picker is dismissed first,
                // then its dial code, such as "+971", replaces the text shown.
                picker.listener = new app.country.CountryPickedListener() {
                    @Override
                    public void onCountrySelected(String name, String code, String dialCode, int flagDrawableResID) {
                        picker.dismiss();
                        countryCodeView.setText(dialCode);
                    }
                };
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All whitespace is removed, not only at the ends: "50 123 4567" becomes
                // "501234567", nine characters, which passes the length check below.
                mobile = mobileInput.getText().toString().replaceAll("\\s+", "");
                // Only the ends are trimmed, so spaces inside the password stay part of it.
                password = passwordInput.getText().toString().trim();
                // The number is checked as on the registration screen: more than 8 characters,
                // without a leading +, 0, *, # or dot (the country code is picked apart).
                if (mobile.length() <= 8 || "+0*#.".indexOf(mobile.charAt(0)) >= 0) {
                    DialogUtils.showDialog(LoginActivity.this, getString(R.string.enter_a_valid_mobile_number), "OK");
                    return;
                }
                if (password.equals("")) {
                    DialogUtils.showDialog(LoginActivity.this, getString(R.string.enter_password), "OK");
                    return;
                }
                // When this returns false nothing is sent and the loading dialog is never shown.
                if (!NetworkUtils.isNetworkAvailable(LoginActivity.this, true)) {
                    return;
                }
                // The raw values are the fallback if encoding throws; Java always supports UTF-8,
                // so in practice the encoded forms are sent.
                String encodedPassword = password;
                String encodedCode = countryCodeView.getText().toString();
                try {
                    // Encoding turns "a b&c" into "a+b%26c", so an & in the password cannot split
                    // the form body, and "+971" into "%2B971", so the plus is not read as a space.
                    encodedPassword = URLEncoder.encode(password, "UTF-8");
                    encodedCode = URLEncoder.encode(encodedCode, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loadingDialog.show();
                // The password goes in the request's form body, never in the URL that servers log.
                String url = "https://api.example:8017/mobile/Login?mobile=" + mobile
                        + "&countryCode=" + encodedCode + "&osType=android&currentVersion=" + appVersion;
                // params[0] is the URL and params[1] the form body that doInBackground writes to
                // the connection.
                new LoginTask().execute(url, "password=" + encodedPassword);
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Stores a sign-in answer (from Login or from the registration that OTPActivity completes)
     * under the preference keys the other screens read. Lists are kept as their JSON text.
     */
    public static void storeSession(Context context, JSONObject response) {
        PrefStore prefs = new PrefStore(context);
        // optString gives "" for a missing field, so an answer without an ID stores an empty id
        // instead of failing.
        prefs.setIdPrefs(AppState.idKey, response.optString("ID"));
        prefs.setAccessTokenPrefs(AppState.accessTokenKey, response.optString("AccessToken"));
        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, response.optString("RefreshToken"));
        prefs.setTypePrefs(AppState.typeKey, response.optString("Type"));
        prefs.setNamePrefs(AppState.nameKey, response.optString("Name"));
        StringUtils.putString(prefs.mobilePrefs, AppState.mobileKey, response.optString("Mobile"));
        prefs.setEmailPrefs(AppState.emailKey, response.optString("Email"));
        // optBoolean gives false for a missing field; ChangePassword is the exception and defaults
        // to true.
        prefs.setVerifiedPrefs(AppState.verifiedKey, String.valueOf(response.optBoolean("Verified")));
        prefs.setCountryPrefs(AppState.countryKey, response.optString("Country"));
        prefs.setChangePasswordPrefs(AppState.changePasswordKey, String.valueOf(response.optBoolean("ChangePassword", true)));

        // Flags are kept as "true" or "false"; the screens compare with the exact string "true".
        prefs.setShowMessagePrefs(AppState.showMessageKey, String.valueOf(response.optBoolean("ShowMessage")));
        StringUtils.putString(prefs.showInvoicesPrefs, AppState.showInvoicesKey, String.valueOf(response.optBoolean("ShowInvoices")));
        prefs.setShowJobsPrefs(AppState.showJobsKey, String.valueOf(response.optBoolean("ShowJobs")));
        prefs.setShowTripPrefs(AppState.showTripKey, String.valueOf(response.optBoolean("ShowTrip")));
        prefs.setShowTrackingPrefs(AppState.showTrackingKey, String.valueOf(response.optBoolean("ShowTracking")));
        prefs.setShowServicesPrefs(AppState.showServicesKey, String.valueOf(response.optBoolean("ShowServices")));

        // Through jsonText, a missing list and a field that is not an array are both stored as ""
        // rather than "[]".
        prefs.setServicesPrefs(AppState.servicesKey, jsonText(response, "Services"));
        prefs.setAddressesPrefs(AppState.addressesKey, jsonText(response, "Addresses"));
        prefs.setCancelTicketPrefs(AppState.cancelTicketKey, jsonText(response, "CancelReasons"));
        prefs.setStatusTicketPrefs(AppState.statusTicketKey, jsonText(response, "TicketStatuses"));
        prefs.setUsersPrefs(AppState.usersKey, jsonText(response, "Users"));
        prefs.setUnitTypePrefs(AppState.unitTypeKey, jsonText(response, "UnitTypes"));
        StringUtils.putString(prefs.colorsPrefs, AppState.colorsKey, jsonText(response, "Colors"));
        StringUtils.putString(prefs.carTypesPrefs, AppState.carTypesKey, jsonText(response, "CarTypes"));
        prefs.setDeclineReasonPrefs(AppState.declineReasonKey, jsonText(response, "DeclineReasons"));
        prefs.setOffDaysPrefs(AppState.offDaysKey, jsonText(response, "OffDays"));
        StringUtils.putString(prefs.paymentsPrefs, AppState.paymentsKey, jsonText(response, "PaymentMethods"));

        StringUtils.putString(prefs.contactTelephonePrefs, AppState.contactTelephoneKey, response.optString("ContactTelephone"));
        StringUtils.putString(prefs.contactEmailPrefs, AppState.contactEmailKey, response.optString("ContactEmail"));
        StringUtils.putString(prefs.contactWebsitePrefs, AppState.contactWebsiteKey, response.optString("ContactWebsite"));
        // These two use literal keys instead of AppState constants; any reader has to use the same
        // literal strings.
        StringUtils.putString(prefs.proImagePrefs, "ProImagePref", response.optString("ProfilePictureGUID"));
        StringUtils.putString(prefs.maxFileSizePrefs, "MaxFileSize", response.optString("MaxFileSize"));
        // Set to "true" after every stored session, whatever the answer held.
        prefs.setUpdatePrefs(AppState.updatePrefKey, "true");
    }

    // The JSON text of an array field, or "" when the answer has none.
    public static String jsonText(JSONObject response, String key) {
        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, such as a string or an object; either case gives "".
        JSONArray array = response.optJSONArray(key);
        return array != null ? array.toString() : "";
    }

    /**
     * Reads the whole body line by line and joins the lines with no separator, so line breaks are
     * dropped; in JSON they can only be whitespace between tokens. Closing the reader closes the
     * stream too; a read error is printed and the text read so far is returned.
     */
    public static String readStream(LoginActivity activity, InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
        return sb.toString();
    }

    /**
     * Sends the sign-in request. As in the other screens, the body travels through the
     * responseBody field; it stays null unless the server answers HTTP 200.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * Written on the background thread in doInBackground and read in onPostExecute on the main
         * thread, which AsyncTask runs only after doInBackground has returned.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                // No request method is set; setDoOutput(true) makes HttpURLConnection send a POST.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // getResponseCode below sends the written body and waits for the status line.
                connection.getOutputStream().write(params[1].getBytes("UTF-8"));
                // Any HTTP status but 200, for example 500, leaves responseBody null and ends in
                // the service dialog; within a 200 answer, the body's own StatusCode decides the
                // outcome.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseBody = readStream(LoginActivity.this, connection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // null stands for a malformed URL, a network failure or a non-200 status alike.
            if (responseBody == null) {
                DialogUtils.showDialog(LoginActivity.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject response = new JSONObject(responseBody);
                String statusMessage = response.optString("StatusMessage");
                // optInt gives 0 when StatusCode is missing, which goes to default and shows
                // StatusMessage, itself "" when missing.
                int statusCode = response.optInt("StatusCode");
                switch (statusCode) {
                    case 200:
                        storeSession(getApplicationContext(), response);
                        // The remember choice is saved only after a successful sign-in; an
                        // unticked box clears the saved number and password to "".
                        if (rememberCheckBox.isChecked()) {
                            prefs.setRememberPrefs(AppState.rememberKey, "1");
                            prefs.setLogNumPrefs(AppState.logNumKey, mobile);
                            prefs.setPasswordPrefs(AppState.passwordKey, password);
                        } else {
                            prefs.setRememberPrefs(AppState.rememberKey, "0");
                            prefs.setLogNumPrefs(AppState.logNumKey, "");
                            prefs.setPasswordPrefs(AppState.passwordKey, "");
                        }
                        // MainActivity opens on its home tab.
                        AppState.selectedIndex = 0;
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes this screen and any below it,
                        // so the back key in MainActivity does not return to sign-in.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        // 400 (wrong number or password), 426 (old version) and the rest carry
                        // their reason in StatusMessage.
                        DialogUtils.showDialog(LoginActivity.this, statusMessage, "OK");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(LoginActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here too, so a dialog still showing when the screen closes is not left
        // attached to the destroyed activity.
        loadingDialog.dismiss();
    }
}
