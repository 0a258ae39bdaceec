/*
 * Every server request goes through call, which records the request in lastCall, shows the
 * progress bar, disables the pay button and runs a PaymentTask tagged with the same constant. The
 * task's onPostExecute branches on that tag. A 200 from NewPayment leads straight to approveQuote
 * for cash, or to startCardPayment for card. The card SDK then calls back into onPaymentFinish,
 * onPaymentCancel or onError on this activity. The payment token, merchant settings and success
 * codes are filled from the NewPayment reply and read later by startCardPayment, onPaymentFinish
 * and approveQuote, so NewPayment must succeed before any of them. RefreshTokenTask reads lastCall
 * to choose whether to repeat approveQuote or newPayment after renewing the tokens.
 */
package com.norvarix.tmf.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.R;
import com.payment.paymentsdk.PaymentSdkActivity;
import com.payment.paymentsdk.PaymentSdkConfigBuilder;
import com.payment.paymentsdk.integrationmodels.PaymentSdkError;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionType;
import com.payment.paymentsdk.sharedclasses.interfaces.CallbackPaymentInterface;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays for a quote the customer approves (opened by PaymentQuoteClickListener with the extras
 * quoteid, ticketID, netAmount, vats, totals, DateTime, periodid and periodname). The customer
 * picks card or cash; NewPayment opens the payment for the quote's total. Cash approves the quote
 * at once; card goes through the payment SDK and approves the quote once the SDK reports a
 * success code. A 401 refreshes the tokens once and repeats the call.
 */
public class PaymentQuoteActivity extends AppCompatActivity implements CallbackPaymentInterface {
    /**
     * Tags passed to call and PaymentTask and kept in lastCall: 0 marks a NewPayment request and 1
     * an ApproveQuote request.
     */
    public static final int CALL_PAYMENT = 0, CALL_APPROVE = 1;

    public ImageView backButton;
    public TextView netAmountView, vatView, totalView;
    public CheckBox cardCheck, cashCheck;
    public Button payButton;
    public ProgressBar progressBar;
    public PrefStore prefs;

    /**
     * Copied from the launch extras in onCreate; each stays "" when there are no extras or the key
     * is absent. totals is both shown and sent as the amount, while dateTime and periodId are sent
     * only with ApproveQuote.
     */
    public String quoteId = "", ticketId = "", netAmount = "", vats = "", totals = "", dateTime = "", periodId = "", periodName = "";
    /**
     * "card" or "cash"; "" until the customer picks one.
     */
    public String paymentMethod = "";
    /**
     * paymentToken comes from the NewPayment reply and transactionReference from the SDK's
     * transaction details; both are sent with ApproveQuote. For cash, transactionReference keeps
     * its earlier value, which is "" on a first payment.
     */
    public String paymentToken = "", transactionReference = "";
    /**
     * Merchant settings from a card NewPayment reply, read only by startCardPayment to build the
     * SDK configuration.
     */
    public String clientKey = "", serverKey = "", profileId = "", currencyCode = "", orderId = "", productName = "", transactionTitle = "";
    /**
     * Response statuses that count as a paid card transaction; rebuilt from each card NewPayment
     * reply and checked in onPaymentFinish.
     */
    public List<String> successCodes = new ArrayList<>();
    /**
     * The request sent last, so that RefreshTokenTask can repeat it after a 401.
     */
    public int lastCall = CALL_PAYMENT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_quote);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        backButton = findViewById(R.id.imageView7);
        netAmountView = findViewById(R.id.netAmount);
        vatView = findViewById(R.id.vatAmount);
        totalView = findViewById(R.id.totalAmount);
        cardCheck = findViewById(R.id.checkBoxCard);
        cashCheck = findViewById(R.id.checkBoxCash);
        payButton = findViewById(R.id.button28);
        progressBar = findViewById(R.id.progressBar18);

        prefs = new PrefStore(this);
        // getExtras can return null when the screen is started without extras; in that case every
        // field keeps its "" default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            quoteId = extras.getString("quoteid", "");
            ticketId = extras.getString("ticketID", "");
            netAmount = extras.getString("netAmount", "");
            vats = extras.getString("vats", "");
            totals = extras.getString("totals", "");
            dateTime = extras.getString("DateTime", "");
            periodId = extras.getString("periodid", "");
            periodName = extras.getString("periodname", "");
        }
        netAmountView.setText(netAmount);
        vatView.setText(vats);
        totalView.setText(totals);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The two boxes behave like radio buttons: a click sets paymentMethod, forces the clicked
        // box on and clears the other, so a second click on a checked box leaves it checked.
        cardCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMethod = "card";
                cardCheck.setChecked(true);
                cashCheck.setChecked(false);
            }
        });

        cashCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMethod = "cash";
                cashCheck.setChecked(true);
                cardCheck.setChecked(false);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent until one of the two boxes has been picked.
                if (paymentMethod.equals("")) {
                    DialogUtils.showSimpleDialog(PaymentQuoteActivity.this, getString(R.string.select_a_payment_method));
                    return;
                }
                newPayment();
            }
        });
    }

    /**
     * URL-encodes a query value as UTF-8, so that "10:30 am" becomes "10%3A30+am"; if encoding
     * fails, the value comes back unchanged.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    public final void newPayment() {
        // totals, not netAmount, goes into the netAmount parameter, so the payment is opened for
        // the quote's full total, VAT included.
        call(CALL_PAYMENT, "NewPayment?loggedInUserID=" + prefs.getIdPrefs(AppState.idKey)
                + "&accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                + "&netAmount=" + totals + "&type=quote&paymentMethod=" + paymentMethod
                + "&quoteID=" + quoteId + "&ticketID=" + ticketId);
    }

    public final void approveQuote() {
        // Runs after a cash NewPayment or after a card payment whose status is in successCodes; it
        // sends the token from NewPayment and, for card, the reference from the SDK.
        call(CALL_APPROVE, "ApproveQuote?accessToken=" + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                + "&quoteID=" + quoteId + "&dateTime=" + encode(dateTime) + "&periodID=" + periodId
                + "&paymentMethod=" + paymentMethod + "&paymentToken=" + paymentToken
                + "&refNumber=" + transactionReference);
    }

    /**
     * Sets lastCall before starting the task so a later token refresh repeats the right request.
     * The pay button stays disabled until the task's onPostExecute enables it again, which blocks
     * a second tap while a request is running.
     */
    public final void call(int which, String pathAndQuery) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        lastCall = which;
        progressBar.setVisibility(View.VISIBLE);
        payButton.setEnabled(false);
        new PaymentTask(which).execute("https://service.example:8017/mobile/" + pathAndQuery);
    }

    /**
     * Starts the SDK's card screen for the quote's total with the merchant data NewPayment gave.
     */
    public final void startCardPayment() {
        // If totals does not parse as a number, amount stays 0 and the SDK is still started with
        // it.
        double amount = 0;
        try {
            amount = Double.parseDouble(totals);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        PaymentSdkActivity.startCardPayment(this, new PaymentSdkConfigBuilder(profileId, serverKey, clientKey, amount, currencyCode)
                .setCartDescription(productName)
                .setCartId(orderId)
                .setTransactionType(PaymentSdkTransactionType.SALE)
                .setScreenTitle(transactionTitle)
                .build(), this);
    }

    @Override
    public void onPaymentFinish(PaymentSdkTransactionDetails details) {
        // The reference is saved before the status check so that approveQuote can send it.
        transactionReference = details.getTransactionReference();
        String responseStatus = details.getPaymentResult().getResponseStatus();
        // Only a status listed in the last NewPayment reply's SuccessCodes approves the quote;
        // when that list is empty, every finished transaction is reported as failed.
        if (successCodes.contains(responseStatus)) {
            approveQuote();
        } else {
            DialogUtils.showDialog(this, getString(R.string.transaction_failed), "OK");
        }
    }

    /**
     * A cancelled card screen does nothing; the pay button was already enabled again after
     * NewPayment, so the customer can pay again.
     */
    @Override
    public void onPaymentCancel() {
    }

    @Override
    public void onError(PaymentSdkError error) {
        DialogUtils.showDialog(this, getString(R.string.transaction_failed), "OK");
    }

    @SuppressLint("StaticFieldLeak")
    public class PaymentTask extends AsyncTask<String, Void, String> {
        /**
         * The request this task reports on; onPostExecute branches on this value rather than on
         * lastCall.
         */
        public final int which;

        public PaymentTask(int which) {
            this.which = which;
        }

        @Override
        public String doInBackground(String... urls) {
            try {
                // Runs off the main thread; a null result marks a failed request and leads to the
                // not-available dialog in onPostExecute.
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            payButton.setEnabled(true);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    String message = json.optString("StatusMessage");
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // A 200 for ApproveQuote ends the flow. The button is disabled again
                            // before the screen closes, and the toast shows the server's message,
                            // or a default text when the message is empty.
                            if (which == CALL_APPROVE) {
                                payButton.setEnabled(false);
                                Toast.makeText(PaymentQuoteActivity.this,
                                        message.equals("") ? getString(R.string.saved_successfully) : message, Toast.LENGTH_LONG).show();
                                // Back to the ticket of the quote.
                                finish();
                            } else {
                                // A 200 for NewPayment: cash goes straight to approval, while card
                                // first stores the merchant settings and success codes and then
                                // opens the SDK.
                                paymentToken = json.optString("PaymentToken");
                                if (paymentMethod.equals("cash")) {
                                    approveQuote();
                                } else {
                                    clientKey = json.optString("CLIENT_KEY");
                                    serverKey = json.optString("SERVER_KEY");
                                    profileId = json.optString("PROFILE_ID");
                                    currencyCode = json.optString("CURRENCY_CODE");
                                    orderId = json.optString("ORDER_ID");
                                    productName = json.optString("PRODUCT_NAME");
                                    transactionTitle = json.optString("TRANSACTION_TITLE");
                                    successCodes.clear();
                                    JSONArray codes = json.optJSONArray("SuccessCodes");
                                    if (codes != null) {
                                        for (int i = 0; i < codes.length(); i++) {
                                            // Each code is kept as its string form, so numeric and
                                            // text entries both compare with the SDK's string
                                            // status.
                                            successCodes.add(codes.get(i).toString());
                                        }
                                    }
                                    startCardPayment();
                                }
                            }
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(PaymentQuoteActivity.this, message);
                            break;
                        case 401:
                            // A 401 starts a token refresh, and RefreshTokenTask then repeats the
                            // request named by lastCall. Without network the method returns here
                            // and skips the not-available dialog below.
                            if (!NetworkUtils.isNetworkAvailable(PaymentQuoteActivity.this, true)) {
                                return;
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            break;
                        default:
                            break;
                    }
                    // Every reply that parses returns here, unknown status codes included, so the
                    // dialog below follows only a null response or a body that is not valid JSON.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(PaymentQuoteActivity.this, getString(R.string.service_not_available));
        }
    }

    /**
     * On 200 stores the new tokens and repeats the call that got the 401; on 400 clears the stored
     * id and opens login.
     */
    @SuppressLint("StaticFieldLeak")
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // getString throws JSONException when a token is missing; that case
                            // falls through to the not-available dialog and the request is not
                            // repeated.
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            if (lastCall == CALL_APPROVE) {
                                approveQuote();
                            } else {
                                newPayment();
                            }
                            break;
                        case 400:
                            // A 400 from RefreshToken clears the stored user id and starts login
                            // in a new task that clears the current one.
                            prefs.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(PaymentQuoteActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(PaymentQuoteActivity.this, getString(R.string.service_not_available));
        }
    }
}
