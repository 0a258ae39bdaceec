/*
 * Checks a registration code and completes the registration. onCreate reads the form values from
 * the intent extras; the verify button compares the typed code with verifyId before RegisterTask
 * posts the registration through fetch, and on success LoginActivity.storeSession stores the
 * answer and MainActivity opens. The resend link runs ResendTask, which replaces verifyId with the
 * code from its answer, so after a resend only the latest code matches. Both tasks pass their
 * answer through a responseBody field that stays null for any failed request.
 */
package com.norvarix.tmf.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.network.NetworkUtils;

/**
 * Second step of the registration. RegisterActivity asked the server to send a code and passes it
 * here with the form's values; the code typed must match it, then the registration is sent and the
 * new user's session is stored as LoginActivity stores a sign-in.
 */
public class OTPActivity extends AppCompatActivity {

    public EditText codeInput;
    public TextView mobileText;
    public TextView resendText;
    public TextView backButton;
    public Button verifyButton;
    public LoadingDialog loadingDialog;

    /**
     * The code to match: first the "verifyid" extra, later the code from each successful resend
     * answer.
     */
    public String verifyId = "";
    public String mobile = "";
    public String name = "";
    // RegisterActivity has already URL-encoded the password.
    public String password = "";
    public String email = "";
    public String isoCode = "";
    public String nationality = "";
    public String customerType = "";
    public String dialCode = "";
    /**
     * Sent as currentVersion with both the registration and the resend request.
     */
    public String appVersion = "47";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // Opens the keyboard straight away for typing the code.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Intent intent = getIntent();
        // Every extra goes through valueOf, so a missing one becomes "" and the comparisons and
        // URL building below never meet null.
        verifyId = valueOf(intent.getStringExtra("verifyid"));
        mobile = valueOf(intent.getStringExtra("MOB"));
        name = valueOf(intent.getStringExtra("NAME"));
        password = valueOf(intent.getStringExtra("PASSWORD"));
        email = valueOf(intent.getStringExtra("MAIL"));
        isoCode = valueOf(intent.getStringExtra("CODE"));
        nationality = valueOf(intent.getStringExtra("nationality"));
        customerType = valueOf(intent.getStringExtra("custype"));
        dialCode = valueOf(intent.getStringExtra("countryCode"));

        codeInput = (EditText) findViewById(R.id.otp_code);
        mobileText = (TextView) findViewById(R.id.otp_mobile);
        resendText = (TextView) findViewById(R.id.otp_resend);
        backButton = (TextView) findViewById(R.id.otp_back);
        verifyButton = (Button) findViewById(R.id.otp_verify);

        // Shows the dial code and number together, for example "+971 501234567".
        mobileText.setText(dialCode + " " + mobile);
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the typed code are ignored; otherwise the match is exact, so
                // "4821" matches only a verifyId of "4821".
                String code = codeInput.getText().toString().trim();
                // An empty extra (the verify button of RegisterActivity opens this screen without
                // one) never matches, so a code has to be requested first.
                if (code.equals("") || verifyId.equals("") || !code.equals(verifyId)) {
                    DialogUtils.showDialog(OTPActivity.this, "Invalid verification code", "OK");
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(OTPActivity.this, true)) {
                    return;
                }
                loadingDialog.show();
                // Name, email, nationality, ISO code and dial code go through encode, so "Al Noor"
                // is sent as "Al+Noor".
                String url = "https://portal.example:8017/mobile/Register?name=" + encode(name)
                        + "&mobile=" + mobile + "&email=" + encode(email)
                        + "&nationality=" + encode(nationality) + "&nationalityCode=" + encode(isoCode)
                        + "&countryCode=" + encode(dialCode) + "&customerType=" + customerType
                        + "&verificationCode=" + code + "&osType=android&currentVersion=" + appVersion;
                // As at sign-in, the password goes in the form body, not in the URL.
                new RegisterTask().execute(url, "password=" + password);
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(OTPActivity.this, true)) {
                    return;
                }
                loadingDialog.show();
                // Sends the same number, email and dial code as the registration; with no form
                // body, fetch makes this a GET.
                String url = "https://portal.example:8017/mobile/SendOTP?mobile=" + mobile + "&email=" + encode(email)
                        + "&type=registration&osType=android&currentVersion=" + appVersion + "&countryCode=" + encode(dialCode);
                new ResendTask().execute(url);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Null-safe read of an extra: null becomes "", any other value is returned unchanged.
     */
    public static String valueOf(String extra) {
        return extra != null ? extra : "";
    }

    /**
     * URL-encodes as UTF-8, which Java always supports, so the catch branch that returns the raw
     * value is not reached in practice. Callers pass fields set through valueOf, never null, which
     * URLEncoder would reject with an exception.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Works as LoginActivity.readStream: lines are joined without separators, and a read error
     * returns the text read so far.
     */
    public static String readStream(OTPActivity activity, InputStream is) {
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

    // GET of the given URL, or a POST of the given form body; the answer is kept only on HTTP 200.
    public String fetch(String address, String... form) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (form.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form[0].getBytes("UTF-8"));
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(this, connection.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Completes the registration. On 200 the answer carries the new user's session, stored as a
     * sign-in, and MainActivity opens in a fresh task.
     */
    public class RegisterTask extends AsyncTask<String, Void, String> {

        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            // params[1] is the form body "password=..." built by the verify button.
            responseBody = fetch(params[0], params[1]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (responseBody == null) {
                DialogUtils.showDialog(OTPActivity.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject response = new JSONObject(responseBody);
                String statusMessage = response.optString("StatusMessage");
                // A missing StatusCode reads as 0 and leads to the StatusMessage dialog.
                int statusCode = response.optInt("StatusCode");
                if (statusCode == 200) {
                    // Stored through the same method as a sign-in, so the new user's session lands
                    // under the same preference keys.
                    LoginActivity.storeSession(getApplicationContext(), response);
                    AppState.selectedIndex = 0;
                    Intent intent = new Intent(OTPActivity.this, MainActivity.class);
                    // As after sign-in, the whole task is cleared, so the back key in MainActivity
                    // reaches none of the registration screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    DialogUtils.showDialog(OTPActivity.this, statusMessage, "OK");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(OTPActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Asks for a new code; the code in the answer replaces the one to match.
     */
    public class ResendTask extends AsyncTask<String, Void, String> {

        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            // No form argument, so fetch sends a GET.
            responseBody = fetch(params[0]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (responseBody == null) {
                DialogUtils.showDialog(OTPActivity.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject response = new JSONObject(responseBody);
                if (response.optInt("StatusCode") == 200) {
                    // The new code is kept as the decimal text of the integer, for example 4821 as
                    // "4821"; a missing field gives "0". From here on the earlier code no longer
                    // matches.
                    verifyId = String.valueOf(response.optInt("VerificationCode"));
                    // Clears the code typed for the old request.
                    codeInput.setText("");
                } else {
                    DialogUtils.showDialog(OTPActivity.this, response.optString("StatusMessage"), "OK");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(OTPActivity.this, getString(R.string.service_not_available), "OK");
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
