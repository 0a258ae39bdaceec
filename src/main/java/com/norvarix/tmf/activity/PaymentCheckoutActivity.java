/*
 * Runs a checkout screen that shows a price breakdown computed by the server and takes a cash or
 * card payment for one of three cases, chosen by the "Subscription" and "invoiceID" extras: a new
 * callout ticket, an existing invoice, or a subscription. Each server call is an AsyncTask inner
 * class. Its onPostExecute branches on the JSON StatusCode: 200 moves on, 400 shows the server
 * message, and 401 refreshes the tokens and repeats the step. Card payments pass through
 * startPayment, NewInvoicePaymentTask and startCardPayment into the payment SDK, whose
 * onPaymentFinish callback completes the booking. The steps hand data to each other through the
 * activity's public fields, so each task expects earlier ones to have filled them.
 */
package com.norvarix.tmf.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.ui.handlers.PaymentHideListener;
import app.ui.handlers.PaymentHideListenerAlt;

import com.payment.paymentsdk.PaymentSdkActivity;
import com.payment.paymentsdk.PaymentSdkConfigBuilder;
import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkError;
import com.payment.paymentsdk.integrationmodels.PaymentSdkLanguageCode;
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionType;
import com.payment.paymentsdk.sharedclasses.interfaces.CallbackPaymentInterface;
import com.norvarix.tmf.InvoicesNew;
import com.norvarix.tmf.R;
import com.norvarix.tmf.Tickets;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CallbackPaymentInterface makes the payment SDK report back to this same instance
 * through onPaymentFinish, onPaymentCancel and onError. That instance still holds paymentToken,
 * successCodes and the mode fields that were set before the SDK screen opened, and the callbacks
 * depend on them.
 */
public class PaymentCheckoutActivity extends androidx.appcompat.app.AppCompatActivity implements CallbackPaymentInterface {

    /**
     * PrefStore wrapper built in onCreate and rebuilt in onActivityResult. It supplies the
     * language, user id and tokens. RefreshTokenForInvoiceTask and RefreshTokenForPaymentTask
     * write refreshed tokens through it, while the other tasks open the per-key SharedPreferences
     * files directly with getSharedPreferences.
     */
    public PrefStore prefs;
    /**
     * Language name read once in onCreate. applyLocale uses it later, so a language change made
     * while this screen is open does not reach applyLocale.
     */
    public String appLanguage;
    /**
     * subscriptionFlag holds the "Subscription" extra. The code branches on the exact strings "no"
     * and "yes". For any other value the pay button returns at once, and onCreate treats the
     * screen like a subscription when it sets up the payment options.
     */
    public String userId, accessToken, subscriptionFlag = "";
    /**
     * Static, so it always points at the title view of the most recently created instance of this
     * screen rather than at one per instance.
     */
    public static TextView titleText;
    public TextView payButton, nameText;
    public ImageView serviceImage;
    public ImageView cardIconAlt, cardIcon, cashIcon, calloutImage;
    public AppCompatCheckBox cardCheckBox, cashCheckBox;
    public TextView cardOption, cashOption;
    public EditText discountInput;
    public TextView applyDiscountButton;
    public View divider;
    public TextView noteLabel;
    /**
     * These label/value pairs are filled with server-supplied text by the charge tasks. In invoice
     * mode they are filled instead from the extras passed in by the caller, with fixed string
     * resources as labels.
     */
    public TextView subtotalLabel, discountLabel, totalLabel;
    public TextView subtotalValue, discountValue, totalValue;
    public TextView vatLabel, vatValue;
    /**
     * progressBar tracks the payment, token and refresh steps. It is shown by startPayment,
     * startQuotePayment and the refresh helpers, and hidden by their tasks. loadingBar tracks the
     * price requests. imageProgress belongs to the callout image and is hidden by
     * CalloutChargeTask when the server sends no image.
     */
    public ProgressBar progressBar, loadingBar, imageProgress;
    /**
     * Modal spinner for the ticket, verification and subscription requests. onCreate makes it
     * non-cancelable so the user cannot dismiss it while a request is in flight. The tasks dismiss
     * it in onPostExecute, and onDestroy dismisses it as well.
     */
    public LoaderDialog loaderDialog;
    public SuccessDialog successDialog;
    /**
     * netAmount keeps the server's NetAmount string, or the invoice Total extra, exactly as
     * received, because it is sent back unchanged as netAmount in the NewPayment request. periodId
     * and addressId come from the extras and travel with the charge and ticket requests.
     */
    public String discountCode = "", periodId = "", addressId = "", netAmount = "";
    public String paymentsJson = "";
    /**
     * Becomes true only on a 200 from CalculateCalloutCharge. It goes back to false on that task's
     * 400 while the discount field holds text. The pay button uses it to block payment when a code
     * has been typed but not accepted.
     */
    public Boolean discountApplied = false;
    /**
     * paymentMethodId is "1" for card, "2" for cash and "" before any choice. The pay button reads
     * it to choose a route. paymentMethod is the matching word sent as paymentMethod to
     * NewPayment. The remaining strings are booking details from the extras, posted by
     * NewTicketTask.
     */
    public String paymentMethodId = "", paymentMethod = "", serviceName = "", typeId = "", description = "", periodName = "", visitDateTime = "", typeName = "";
    /**
     * Names parsed from the stored payments JSON array. Only the entries "Cash" and "Card" are
     * looked at, to decide which options are shown and whether one is preselected.
     */
    public List<String> paymentMethods = new ArrayList<>();
    /**
     * Sent as the type parameter of every NewPayment request. No code in this class assigns it
     * after this initial value.
     */
    public String chargeType = "callout";
    /**
     * Rebuilt by NewInvoicePaymentTask from the SuccessCodes array before the SDK opens.
     * onPaymentFinish treats a result as successful when any entry contains the returned response
     * status.
     */
    public List<String> successCodes = new ArrayList<>();
    /**
     * Parsed form of netAmount. It drives the zero-amount check on the pay button and is the
     * amount handed to the payment SDK config in startCardPayment.
     */
    public Double netAmountValue = 0.0;

    /**
     * serviceId comes from the "ID" extra and goes into the charge, payment and ticket requests.
     * subscriptionId is read only in subscription mode; in the other modes it stays empty in the
     * NewPayment URL.
     */
    public String serviceId, subscriptionId = "";

    /**
     * SDK settings, filled by NewInvoicePaymentTask from the NewPayment response and read by
     * startCardPayment to build the billing, shipping and config objects. PaymentTokenTask also
     * sets paymentToken, and the ticket, verification and subscription requests send it.
     * onPaymentFinish sets transactionReference.
     */
    public String clientKey = "", serverKey = "", profileId = "", countryIso = "", paymentToken = "", transactionTitle = "",
            currencyCode = "", customerEmail = "", customerName = "", customerPhone = "", orderId = "", productName = "",
            billingAddress = "", billingCity = "", billingState = "", billingPostalCode = "",
            shippingAddress = "", shippingCity = "", shippingState = "", shippingPostalCode = "", transactionReference = "";

    /**
     * Response status from the last SDK result. onPaymentFinish compares it against successCodes.
     */
    public String responseStatus = "";

    /**
     * Comma-joined upload paths built in onCreate. It is only used to form attachments.
     */
    public String uploadPathsCsv = "";
    /**
     * Bracketed list of the uploaded paths, such as "[a.jpg,b.jpg]". NewTicketTask posts it as the
     * attachments field.
     */
    public String attachments = "";
    /**
     * Snapshot of the discount field taken when the pay button is pressed in callout mode.
     * NewTicketTask posts it as discountCode, so the ticket carries the code that was on screen at
     * payment time.
     */
    public String discountText = "";

    // Invoice
    public String invoiceId = "";

    /**
     * Binds views and reads the mode extras, then wires the click handlers and shows the payment
     * options found in stored settings. For callout and subscription modes it starts the first
     * price request. Invoice mode shows the totals passed in the extras and makes no price
     * request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With adjust-resize the window shrinks when the keyboard opens for the discount field,
        // instead of the keyboard covering the lower part of the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.serviceprice_fragment);
        cardIcon = findViewById(R.id.imageView26);
        cardIconAlt = findViewById(R.id.imageView31);
        cashIcon = findViewById(R.id.imageView32);
        calloutImage = findViewById(R.id.imageView110);

        payButton = findViewById(R.id.textView75);
        nameText = findViewById(R.id.textView51);
        serviceImage = findViewById(R.id.imageView17);
        progressBar = findViewById(R.id.progressBar3);
        imageProgress = findViewById(R.id.progressBar30);
        loadingBar = findViewById(R.id.progressBar32);

        discountInput = findViewById(R.id.editTextTextPersonName);
        applyDiscountButton = findViewById(R.id.textView54);

        subtotalLabel = findViewById(R.id.textView80);
        discountLabel = findViewById(R.id.textView85);
        totalLabel = findViewById(R.id.textView83);

        subtotalValue = findViewById(R.id.textView81);
        discountValue = findViewById(R.id.textView86);
        totalValue = findViewById(R.id.textView84);

        vatLabel = findViewById(R.id.textView27);
        vatValue = findViewById(R.id.textView114);

        cardCheckBox = findViewById(R.id.radioButton3);
        cashCheckBox = findViewById(R.id.radioButton4);
        cardOption = findViewById(R.id.textView73);
        cashOption = findViewById(R.id.textView74);

        divider = findViewById(R.id.view13);
        noteLabel = findViewById(R.id.textView50);

        // Language, user id and access token are read once here and reused by the pay button. The
        // refresh tasks later replace the tokens in storage, and the retried calls read them
        // again.
        prefs = new PrefStore(getApplicationContext());
        appLanguage = prefs.getAppLanguagePrefs(AppState.appLanguageKey);
        userId = prefs.getIdPrefs(AppState.idKey);
        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        // getExtras() is dereferenced without a null check, so this screen must be started with an
        // extras bundle that contains "Subscription".
        subscriptionFlag = getIntent().getExtras().getString("Subscription");

        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom);
        titleText = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleText.setText(R.string.payment_details);

        // The title gets negative padding on the right in Arabic and on the left otherwise,
        // shifting it in the reading direction of the language.
        if(prefs.getAppLanguagePrefs(AppState.appLanguageKey).equals("Arabic")){
            titleText.setPadding(0,0,-150,0);
        } else {
            titleText.setPadding(-150,0,0,0);
        }

        // A single dialog instance is reused by every step that shows the loader, so repeated show
        // and dismiss calls act on the same window.
        loaderDialog = new LoaderDialog(this);
        loaderDialog.setCancelable(false);

        // The service and address ids are read in every mode. loadCalloutCharge,
        // calculateCalloutCharge, startPayment, startQuotePayment, NewTicketTask and
        // NewSubscription all send them.
        serviceId = getIntent().getStringExtra("ID");
        addressId = getIntent().getStringExtra("addID");

        // Mode selection: "no" with an empty invoiceID is a new callout ticket, "no" with an
        // invoiceID pays an existing invoice, and "yes" is a subscription.
        if (subscriptionFlag.equals("no")) {
            invoiceId = getIntent().getExtras().getString("invoiceID");

            // New callout ticket. The extras read below are the booking details that NewTicketTask
            // posts once payment succeeds or when nothing is due.
            if (invoiceId.equals("")) {
                // No invoice id
                String imgs = getIntent().getStringExtra("imgs");
                serviceName = getIntent().getStringExtra("name");
                typeId = getIntent().getStringExtra("TYPE");
                description = getIntent().getStringExtra("DESC");
                visitDateTime = getIntent().getStringExtra("DAY");
                periodName = getIntent().getStringExtra("PER");
                periodId = getIntent().getStringExtra("PER_ID");
                typeName = getIntent().getStringExtra("TYPE_NAME");

                // Both bars start visible. The Picasso callbacks hide progressBar.
                // CalloutChargeTask hides imageProgress when the server returns no callout image.
                progressBar.setVisibility(View.VISIBLE);
                imageProgress.setVisibility(View.VISIBLE);

                // An empty type is replaced with "-1", so NewTicketTask always posts some typeID
                // value even when the caller picked no type.
                if (typeId.equals("")) {
                    typeId = "-1";
                }

                // An empty image URL skips loading, and the service image keeps whatever the
                // layout defines.
                if (!imgs.equals("")) {
                    // Both memory and network caching are turned off, so the image is downloaded
                    // fresh each time the screen opens. Success and error both hide the progress
                    // bar so it never spins forever on a failed load.
                    RequestCreator request = Picasso.get().load(imgs);
                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                    request.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
                    request.into(serviceImage, new Callback() {
                        @Override
                        public void onError(Exception exception) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                // Builds the attachment list from the shared upload slots. Non-empty paths are
                // appended each with a trailing comma. For example, slots {"a.jpg", "", "b.jpg"}
                // give "a.jpg,b.jpg,".
                StringBuilder uploadSt = new StringBuilder();

                for (int i = 0; i < AppState.uploadPaths.length; i++) {
                    if (!AppState.uploadPaths[i].equals("") && AppState.uploadPaths[i] != null) {
                        uploadSt.append(AppState.uploadPaths[i]).append(',');
                    }
                }

                // Dropping the last character removes the trailing comma, turning "a.jpg,b.jpg,"
                // into "a.jpg,b.jpg". When nothing was appended, substring(0, -1) throws, and the
                // catch leaves uploadPathsCsv at its initial value.
                try {
                    uploadPathsCsv = uploadSt.substring(0, uploadSt.length() - 1);
                } catch (Exception ignored) {

                }

                // Wraps the joined paths in brackets, so "a.jpg,b.jpg" becomes "[a.jpg,b.jpg]".
                // With no uploads the result is "[]".
                if (uploadPathsCsv != null) {
                    attachments = "[".concat(uploadPathsCsv).concat("]");
                } else {
                    attachments = "";
                }
            } else {
                // Invoice mode. The caller supplies all four amounts, and they are shown as given
                // with fixed labels instead of server text, because no price request is made for
                // invoices.
                String calloutOfCharge = getIntent().getExtras().getString("CalloutOfCharge");
                String discount = getIntent().getExtras().getString("Discount");
                String vat = getIntent().getExtras().getString("VAT");
                String total = getIntent().getExtras().getString("Total");

                subtotalLabel.setText(getString(R.string.subtotal));
                subtotalValue.setText(calloutOfCharge);
                discountLabel.setText(getString(R.string.discount));
                discountValue.setText(discount);
                vatLabel.setText(getString(R.string.vat_amount));
                vatValue.setText(vat);
                totalLabel.setText(getString(R.string.total));
                // Only the total line gets the currency suffix. The Total extra also becomes
                // netAmount below, so the exact same string is later sent to NewPayment.
                totalValue.setText(total + " AED");

                // netAmount must hold the invoice total before the pay button is pressed, because
                // that handler re-parses it and startPayment sends it.
                netAmount = total;

                // Hide the discount section

                discountInput.setVisibility(View.GONE);
                applyDiscountButton.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                noteLabel.setVisibility(View.GONE);

                // Parses the total, for example "150.00" to 150.0. A value that does not parse is
                // swallowed here and netAmountValue stays at its earlier value.
                try {
                    netAmountValue = Double.parseDouble(netAmount);
                } catch (Exception ignored) {

                }
            }
        } else if (subscriptionFlag.equals("yes")) {
            // Subscription mode reads only the subscription id. The price lines are filled later
            // by SubscriptionChargeTask through loadSubscriptionCharge.
            subscriptionId = getIntent().getExtras().getString("subID");
        }

        // serviceName is filled only in callout mode, so in invoice and subscription modes the
        // name view shows the field's initial value.
        nameText.setText(serviceName);

        // Selection is driven by the text labels. The check boxes only mirror the choice, and
        // exactly one is checked after each tap, with the chosen label coloured green.
        cardOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMethodId = "1";
                paymentMethod = "card";
                cardCheckBox.setChecked(true);
                cashCheckBox.setChecked(false);
                cardOption.setTextColor(getResources().getColor(R.color.navGreen));
                cashOption.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        });

        // The cash label mirrors the card handler with id "2" and the word "cash", which the pay
        // button routes to startQuotePayment instead of the card SDK.
        cashOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMethodId = "2";
                paymentMethod = "cash";
                cashCheckBox.setChecked(true);
                cardCheckBox.setChecked(false);
                cashOption.setTextColor(getResources().getColor(R.color.navGreen));
                cardOption.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        });

        // Pay button decision tree. In callout mode with a positive amount, cash goes to
        // startQuotePayment and card falls through to startPayment. A zero amount posts the ticket
        // directly. Invoice and subscription modes re-parse netAmount and go to startPayment.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subscriptionFlag.equals("no")) {
                    // An empty invoiceId means a new callout ticket. In that case the amount,
                    // discount state and chosen method decide the route.
                    if (invoiceId.equals("")) {
                        // No invoice ID
                        if (netAmountValue > 0) {
                            // Only a positive amount needs a method. A NetAmount of "0.00" parses
                            // to 0.0 and goes to the else branch, which posts the ticket without
                            // any payment.
                            discountText = discountInput.getText().toString();

                            // The discount field is read at press time. Text that was typed but
                            // never applied blocks payment, because the server price would not
                            // reflect it.
                            if (!discountText.equals("")) {
                                // Discount entered

                                if (!discountApplied) {
                                    // The entered code was not applied: offer to clear it
                                    final Dialog dialog = new Dialog(PaymentCheckoutActivity.this);
                                    // Built fresh on each press. The dialog is non-cancelable, so
                                    // the user has to pick one of its two buttons.
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setCancelable(false);
                                    dialog.setContentView(R.layout.dialog_reset);


                                    TextView discount_label = dialog.findViewById(R.id.textView185);
                                    discount_label.setText(R.string.discount_codes);
                                    TextView txt_diag = dialog.findViewById(R.id.txt_dia);
                                    txt_diag.setText(R.string.click_clear);

                                    Button d_no = dialog.findViewById(R.id.btn_no);
                                    d_no.setText(R.string.ok);

                                    d_no.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    // The second button carries the clear action. The first only
                                    // dismisses the dialog and leaves the typed code in place,
                                    // which will block payment again on the next press.
                                    Button d_yes = dialog.findViewById(R.id.button40);
                                    d_yes.setText(R.string.clear);
                                    // Clearing the field makes discountText empty on the next
                                    // press, so the flow then takes the no-discount branch and
                                    // payment can proceed at the current price.
                                    d_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            discountInput.getText().clear();
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();

                                    // Returning keeps any payment from starting while the dialog
                                    // is open.
                                    return;
                                } else {
                                    // An accepted code still needs a method. Without one the user
                                    // gets a prompt and nothing is sent.
                                    if (paymentMethodId.equals("")) {
                                        DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.please_select_payment_method),"");

                                        return;
                                    } else {
                                        // Cash goes to startQuotePayment, which ends in
                                        // NewTicketTask. Card skips this block and drops through
                                        // to the startPayment call at the end of the handler.
                                        if (!paymentMethodId.equals("1")) {
                                            // Cash
                                            startQuotePayment(PaymentCheckoutActivity.this, userId, accessToken, serviceId, addressId, netAmount, chargeType, paymentMethod);

                                            return;
                                        }
                                    }
                                }
                            } else {
                                // No discount
                                if (paymentMethodId.equals("")) {
                                    // The same method check as the discounted path, for presses
                                    // with an empty discount field.
                                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.please_select_payment_method),"");

                                    return;
                                } else {
                                    // As in the discounted path, only cash returns here, and card
                                    // continues to startPayment below.
                                    if (!paymentMethodId.equals("1")) {
                                        // Cash
                                        startQuotePayment(PaymentCheckoutActivity.this, userId, accessToken, serviceId, addressId, netAmount, chargeType, paymentMethod);

                                        return;
                                    }
                                }
                            }
                        } else {
                            // Nothing to pay
                            if (loaderDialog != null) {
                                // The loader stays up until NewTicketTask's onPostExecute
                                // dismisses it.
                                loaderDialog.show();
                            }

                            String url = "https://portal.example:8017/mobile/NewTicket?";

                            // With nothing to pay, the ticket is posted straight away. No
                            // NewPayment or SDK step takes place, and paymentToken and
                            // transactionReference keep whatever values they already hold.
                            new NewTicketTask().execute(url);

                            return;
                        }
                    } else {
                        // Invoice mode re-parses the invoice total here so that netAmountValue
                        // matches netAmount right before the card SDK is configured.
                        netAmountValue = Double.parseDouble(netAmount);
                    }
                } else if (subscriptionFlag.equals("yes")) {
                    // Subscription mode takes the amount from netAmount as set by the last
                    // SubscriptionChargeTask success. That includes any discount applied through
                    // the apply button.
                    netAmountValue = Double.parseDouble(netAmount);
                } else {
                    // Any Subscription extra other than "no" or "yes" makes the button do nothing.
                    return;
                }

                // Reached by card callout payments, by invoices and by subscriptions. NewPayment
                // is always requested with testMode "no", and the result goes to
                // NewInvoicePaymentTask, which opens the card SDK.
                startPayment(PaymentCheckoutActivity.this, userId, accessToken, serviceId, addressId, netAmount, chargeType, paymentMethod, invoiceId, "no");
            }
        });

        // Applies a discount code. Callout mode asks CalculateCalloutCharge, which also records
        // whether the code was accepted. Subscription mode reruns loadSubscriptionCharge, which
        // reads the same discountCode field. An empty field does nothing.
        applyDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so the updated totals are not covered when the
                // response arrives.
                DialogUtils.hideKeyboard(PaymentCheckoutActivity.this);

                discountCode = discountInput.getText().toString();
                if (!discountCode.equals("")) {
                    if (subscriptionFlag.equals("no")) {
                        calculateCalloutCharge(PaymentCheckoutActivity.this, discountCode);
                    } else if (subscriptionFlag.equals("yes")) {
                        loadSubscriptionCharge();
                    }
                }
            }
        });

        // The list is cleared before parsing, so the option checks below see only what the stored
        // payments setting holds.
        paymentMethods.clear();

        // A missing preference store yields an empty string. new JSONArray("") then throws, the
        // catch logs it, the list stays empty, and both options are hidden below.
        SharedPreferences paymentsPreferences = prefs.paymentsPrefs;
        paymentsJson = paymentsPreferences != null ? paymentsPreferences.getString(AppState.paymentsKey, "") : "";
        // For example, a stored ["Cash","Card"] shows both options with neither preselected, while
        // ["Card"] hides cash and preselects card in the size check further down.
        try {
            JSONArray jsonArray = new JSONArray(paymentsJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                paymentMethods.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cash label, its check box and its icon are all hidden when the stored list has no
        // "Cash" entry, so the user cannot pick it.
        if (!paymentMethods.contains("Cash")) {
            cashCheckBox.setVisibility(View.GONE);
            cashOption.setVisibility(View.GONE);
            cashIcon.setVisibility(View.GONE);
        }

        // Both card icons and the card controls are hidden when "Card" is absent from the stored
        // list.
        if (!paymentMethods.contains("Card")) {
            cardCheckBox.setVisibility(View.GONE);
            cardOption.setVisibility(View.GONE);
            cardIconAlt.setVisibility(View.GONE);
            cardIcon.setVisibility(View.GONE);
        }

        // With exactly one allowed method, it is preselected the same way the label tap would
        // select it, so the user never hits the "select a payment method" prompt. A single unknown
        // name selects nothing.
        if (paymentMethods.size() == 1) {
            if (paymentMethods.contains("Cash")) {
                paymentMethodId = "2";
                paymentMethod = "cash";
                cashCheckBox.setChecked(true);
                cardCheckBox.setChecked(false);
                cashOption.setTextColor(getResources().getColor(R.color.navGreen));
                cardOption.setTextColor(getResources().getColor(R.color.dark_gray));
            } else {
                if (paymentMethods.contains("Card")) {
                    paymentMethodId = "1";
                    paymentMethod = "card";
                    cardCheckBox.setChecked(true);
                    cashCheckBox.setChecked(false);
                    cardOption.setTextColor(getResources().getColor(R.color.navGreen));
                    cashOption.setTextColor(getResources().getColor(R.color.dark_gray));
                }
            }
        }

        // Starts the first price request. Callout mode loads the plain callout charge with an
        // empty discount code, and invoice mode needs none. Every other mode hides cash, checks
        // the card box and loads the subscription charge.
        if (subscriptionFlag.equals("no")) {
            if (invoiceId.equals("")) {
                loadCalloutCharge();
            }
        } else {
            // Cash is hidden in this branch whatever the stored payment list says. Only the card
            // check box is set; the method fields keep any value the single-method preselection
            // gave them.
            cashCheckBox.setVisibility(View.GONE);
            cashOption.setVisibility(View.GONE);
            cashIcon.setVisibility(View.GONE);
            cardCheckBox.setChecked(true);

            loadSubscriptionCharge();
        }
    }

    /**
     * Runs when another activity returns a result to this one. It re-reads the stored language and
     * pushes the matching locale into the resources, so strings fetched afterwards match the saved
     * language.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fresh PrefStore replaces the field, so later reads through prefs (the refresh tasks,
        // the token reads in PaymentTokenTask) use this new instance.
        prefs = new PrefStore(getApplicationContext());
        String language = prefs.getAppLanguagePrefs(AppState.appLanguageKey);
        if (language.equals("Arabic")) {
            String languageToLoad  = "ar";
            Locale locale = new Locale(languageToLoad);
            Configuration config = new Configuration();
            // Above SDK level N a new Configuration carrying only the locale is applied to the
            // base context's resources. On older levels the current configuration is edited in
            // place and re-applied.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.setLocale(locale);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                } else {
                    resources.updateConfiguration(configuration, displayMetrics);
                }
            }
        } else if (language.equals("English")) {
            String languageToLoad  = "en";
            Locale locale = new Locale(languageToLoad);
            Configuration config = new Configuration();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.setLocale(locale);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                } else {
                    resources.updateConfiguration(configuration, displayMetrics);
                }
            }
        } else {
            // Any stored language other than Arabic or English falls back to English, and the
            // stored value is then overwritten, so the next read finds "English".
            String languageToLoad  = "en";
            Locale locale = new Locale(languageToLoad);
            Configuration config = new Configuration();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.setLocale(locale);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                } else {
                    resources.updateConfiguration(configuration, displayMetrics);
                }
            }
            prefs.setAppLanguagePrefs(AppState.appLanguageKey, "English");
        }
    }

    /**
     * super.onBackPressed runs first, so the screen is already finishing when applyLocale pushes
     * the locale from appLanguage back into the resources.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        applyLocale();
    }

    /**
     * Requests the callout charge with the current discountCode, which is empty on the first load
     * from onCreate. RefreshTokenForChargeTask also calls this again after renewing tokens. The
     * response is handled by CalloutChargeTask.
     */
    public final void loadCalloutCharge() {
        SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

        SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
        // User id and token default to empty strings when their store is missing, so the request
        // is still built with blank credentials.
        String userId = "", accessToken = "";
        if (idPrefs != null) {
            userId = idPrefs.getString(AppState.idKey, "");
        }

        if (accessTokenPrefs != null) {
            accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
        }

        // The loading bar is shown before the network check, which returns without building a
        // request when NetworkUtils reports no network.
        loadingBar.setVisibility(View.VISIBLE);

        if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
            return;
        }

        // Only the discount code passes through Uri.encode, so a code such as "SAVE 10" is sent as
        // "SAVE%2010" and cannot break the query string.
        String url = "https://portal.example:8017/mobile/CalculateCallOutCharge?" +
                "loggedInUserID=" + userId +
                "&accessToken=" + accessToken +
                "&serviceID=" + serviceId +
                "&discountCode=" + Uri.encode(discountCode) +
                "&periodID=" + periodId +
                "&addressID=" + addressId;

        // CalloutChargeTask fills the breakdown on 200, and on 401 starts the refresh chain that
        // ends back in this method.
        new CalloutChargeTask().execute(url);
    }

    /**
     * Requests the subscription price for subscriptionId with the current discountCode. onCreate
     * calls it, the apply button in subscription mode calls it, and
     * RefreshTokenForSubscriptionTask calls it after renewing tokens. SubscriptionChargeTask
     * handles the response.
     */
    public final void loadSubscriptionCharge() {
        SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

        SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
        // Unlike the callout request, this one sends no user id, only the token, subscription id
        // and discount code.
        String accessToken = "";
        if (accessTokenPrefs != null) {
            accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
        }

        loadingBar.setVisibility(View.VISIBLE);

        if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
            return;
        }

        // The discount code is encoded here as well, so user-typed text cannot add extra query
        // parameters.
        String url = "https://portal.example:8017/mobile/CalculateSubscriptionCharge?" +
                "accessToken=" + accessToken +
                "&subscriptionID=" + subscriptionId +
                "&discountCode=" + Uri.encode(discountCode);

        new SubscriptionChargeTask().execute(url);
    }

    /**
     * The action bar's up arrow hides the keyboard and finishes the screen. Returning true marks
     * the event as handled, so the default handling does not also run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                DialogUtils.hideKeyboard(this);
                finish();

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * super.onDestroy runs first, then both dialogs are dismissed if they exist, so a dialog that
     * is still showing is not left attached to the destroyed activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loaderDialog != null) {
            loaderDialog.dismiss();
        }
        if (successDialog != null) {
            successDialog.dismiss();
        }
    }

    /**
     * Pushes the locale for appLanguage into the resources using the same two SDK-level paths as
     * onActivityResult. Any value other than "Arabic" or "English" leaves the locale unchanged.
     */
    public final void applyLocale() {
        if (appLanguage.equals("Arabic")) {
            String languageToLoad  = "ar";
            Locale locale = new Locale(languageToLoad);
            Configuration config = new Configuration();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.setLocale(locale);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                } else {
                    resources.updateConfiguration(configuration, displayMetrics);
                }
            }
        } else if (appLanguage.equals("English")) {
            String languageToLoad  = "en";
            Locale locale = new Locale(languageToLoad);
            Configuration config = new Configuration();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                configuration.setLocale(locale);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                } else {
                    resources.updateConfiguration(configuration, displayMetrics);
                }
            }
        }
    }

    /**
     * Handles CalculateSubscriptionCharge responses. On 200 it fills the breakdown and updates
     * netAmount and netAmountValue for the pay button. On 400 it shows the server message. On 401
     * it asks for new tokens through RefreshTokenForSubscriptionTask, which reloads the charge
     * when it succeeds.
     */
    public class SubscriptionChargeTask extends AsyncTask {

        /**
         * Written on the background thread and read in onPostExecute. It stays null unless the
         * server answered HTTP 200.
         */
        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            // The varargs arrive as Object[] because the task is untyped. They are copied into a
            // String[] so the first element can be used as the URL.
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // The body is read only for HTTP 200. Any other code, or an IOException, leaves
                // response null, which onPostExecute reports with the service-unavailable dialog.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // doInBackground returns null, so the result argument is always null here. The real
            // body is taken from the response field instead.
            super.onPostExecute((String) result);
            loadingBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // optInt gives 0 when StatusCode is missing. 0 matches no case in the switch
                    // below, so such a reply changes nothing on screen.
                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    // Status codes come from the JSON body, not from HTTP: this task only reaches
                    // here after an HTTP 200.
                    switch (statusCode) {
                        case 200: {
                            // getString throws JSONException if any of these keys is missing. The
                            // catch below then shows the service-unavailable dialog and the
                            // previous totals stay on screen.
                            String feesText = jsonObject.getString("FeesText");
                            String feesAmount = jsonObject.getString("FeesAmount");
                            String discountText = jsonObject.getString("DiscountText");
                            String discountAmount = jsonObject.getString("DiscountAmount");
                            String netText = jsonObject.getString("NetText");
                            String netAmountText = jsonObject.getString("NetAmountText");
                            String vatText = jsonObject.getString("VATText");
                            String vatAmount = jsonObject.getString("VATAmount");
                            // Stored as received so that the pay button sends exactly the server's
                            // value to NewPayment. It is parsed separately for the numeric uses.
                            netAmount = jsonObject.getString("NetAmount");

                            subtotalLabel.setText(feesText);
                            subtotalValue.setText(feesAmount);
                            discountLabel.setText(discountText);
                            discountValue.setText(discountAmount);
                            totalLabel.setText(netText);
                            totalValue.setText(netAmountText);

                            vatLabel.setText(vatText);
                            vatValue.setText(vatAmount);

                            netAmountValue = Double.valueOf(netAmount);
                            break;
                        }
                        // A 400 shows the server's message, for example a rejected subscription
                        // discount code, and leaves the current totals untouched.
                        case 400: {
                            DialogUtils.showDialog(PaymentCheckoutActivity.this, statusMessage, "OK");
                            break;
                        }
                        // 401 means the stored access token was refused. Both tokens are sent to
                        // RefreshToken, and on success the reply handler stores the new pair and
                        // calls loadSubscriptionCharge again.
                        case 401: {
                            if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
                                return;
                            }

                            // progressBar is shown for the refresh.
                            // RefreshTokenForSubscriptionTask hides only loadingBar when it
                            // completes.
                            progressBar.setVisibility(View.VISIBLE);

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
                            // Both tokens default to empty strings when their store is missing,
                            // and the refresh request is still sent.
                            String accessToken = "", refreshToken = "";
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }

                            String url = "https://portal.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessToken +
                                    "&refreshToken=" + refreshToken;

                            // RefreshTokenForSubscriptionTask stores the new tokens and retries
                            // loadSubscriptionCharge. Its 400 branch clears the user id and sends
                            // the user to login.
                            new RefreshTokenForSubscriptionTask().execute(url);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                // Reached when the HTTP status was not 200 or the connection failed, since
                // response is then still null.
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Handles the first callout charge request from loadCalloutCharge. It fills the breakdown,
     * sets netAmount and shows the callout image. Unlike CalculateCalloutCharge it never touches
     * discountApplied. On 401 it goes through RefreshTokenForChargeTask, which calls
     * loadCalloutCharge again.
     */
    public class CalloutChargeTask extends AsyncTask {
        public final PaymentCheckoutActivity outer = PaymentCheckoutActivity.this;

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Every outcome hides loadingBar, which loadCalloutCharge showed.
            loadingBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    // The switch has a default that ignores unlisted codes, so for example a
                    // missing StatusCode (optInt gives 0) leaves the screen as it was.
                    switch (statusCode) {
                        case 200: {
                            // The callout endpoint uses the keys imageURL, DiscountValue and
                            // VATValue, which differ from the subscription endpoint's
                            // DiscountAmount and VATAmount.
                            String imageUrl = jsonObject.getString("imageURL");
                            String calloutChargeText = jsonObject.getString("CalloutChargeText");
                            String calloutChargeValue = jsonObject.getString("CalloutChargeValue");
                            String discountText = jsonObject.getString("DiscountText");
                            String discountAmount = jsonObject.getString("DiscountValue");
                            String netCalloutChargeText = jsonObject.getString("NetCalloutChargeText");
                            String netCalloutChargeValue = jsonObject.getString("NetCalloutChargeValue");
                            String vatText = jsonObject.getString("VATText");
                            String vatAmount = jsonObject.getString("VATValue");
                            // After this, netAmount holds the undiscounted server total until an
                            // apply press replaces it through CalculateCalloutCharge.
                            netAmount = jsonObject.getString("NetAmount");

                            subtotalLabel.setText(calloutChargeText);
                            subtotalValue.setText(calloutChargeValue);
                            discountLabel.setText(discountText);
                            discountValue.setText(discountAmount);
                            totalLabel.setText(netCalloutChargeText);
                            totalValue.setText(netCalloutChargeValue);

                            vatLabel.setText(vatText);
                            vatValue.setText(vatAmount);

                            netAmountValue = Double.valueOf(netAmount);

                            // The image step has its own catch, so an image problem cannot undo
                            // the totals already shown above.
                            try {
                                // Android's JSONObject.getString turns a JSON null into the text
                                // "null", so both an empty string and that literal text count as
                                // having no image.
                                if (!imageUrl.equals("") && !imageUrl.equals("null") && !imageUrl.equals(null)) {
                                    calloutImage.setVisibility(View.VISIBLE);
                                    RequestCreator request = Picasso.get().load(imageUrl);
                                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                                    request.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
                                    request.into(calloutImage, new PaymentHideListenerAlt(this));
                                } else {
                                    // With no image, both the image view and its progress bar are
                                    // hidden, so no empty space or spinner remains.
                                    imageProgress.setVisibility(View.GONE);
                                    calloutImage.setVisibility(View.GONE);
                                }
                            } catch (Exception ignored) {

                            }
                            break;
                        }
                        case 400: {
                            DialogUtils.showDialog(PaymentCheckoutActivity.this, statusMessage, "OK");
                            break;
                        }
                        case 401: {
                            if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
                                return;
                            }

                            progressBar.setVisibility(View.VISIBLE);

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
                            String accessToken = "", refreshToken = "";
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }

                            String url = "https://portal.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessToken +
                                    "&refreshToken=" + refreshToken;

                            new RefreshTokenForChargeTask().execute(url);
                            break;
                        }
                        // Codes other than 200, 400 and 401 are ignored, and the breakdown keeps
                        // its previous values.
                        default: {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // JSON that does not parse, or a missing key on the 200 path, ends here with
                    // the generic service-unavailable dialog.
                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Confirmation dialog shown with the server's message after a 200 from NewTicket,
     * VerifyPayment or NewSubscription. The creating tasks make it non-cancelable, so only its OK
     * button closes it, and that button also leaves the screen.
     */
    public class SuccessDialog extends Dialog {
        public Button okButton;
        public TextView messageView;
        public String message;

        /**
         * The message is only stored here. onCreate sets it into the view, because the layout is
         * not inflated until the dialog is first shown.
         */
        public SuccessDialog(Context context, String message) {
            super(context);

            this.message = message;
        }

        /**
         * Dialog.onCreate runs on the first show(). The window feature has to be requested before
         * setContentView, because Android rejects feature requests once content has been added.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);

            okButton = (Button) findViewById(R.id.btn_yes);
            messageView = (TextView) findViewById(R.id.txt_dia);

            messageView.setText(message);

            // OK chooses where to go by mode. An invoice payment opens InvoicesNew, a callout
            // ticket opens Tickets, and a subscription simply finishes. Each path calls
            // applyLocale before finish.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    // Both checks read the activity's fields at tap time. They still hold the
                    // values set in onCreate because nothing in this class reassigns them
                    // afterwards.
                    if (subscriptionFlag.equals("no")) {
                        if (!invoiceId.equals("")) {
                            Intent i = new Intent(PaymentCheckoutActivity.this, InvoicesNew.class);
                            startActivity(i);

                            applyLocale();

                            finish();
                        } else {
                            Intent i = new Intent(PaymentCheckoutActivity.this, Tickets.class);
                            startActivity(i);

                            applyLocale();

                            finish();
                        }
                    } else if (subscriptionFlag.equals("yes")) {
                        // The subscription path only finishes the screen. Any exception there is
                        // logged with the tag "payment" and the dialog stays dismissed.
                        try {
                            applyLocale();

                            finish();
                        } catch (Exception e) {
                            Log.d("payment", e.getMessage().toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Token refresh started by CalculateCalloutCharge, NewSubscriptionTask and VerifyPaymentTask
     * after a 401. On 200 it saves the new pair and reruns calculateCalloutCharge with the current
     * discountCode. On 400 it clears the stored user id and opens LoginActivity in a fresh task.
     */
    public class RefreshTokenForCalloutTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Hides loadingBar on completion, whatever the outcome.
            super.onPostExecute((String) result);
            loadingBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        // The reply carries both new tokens. They are written to the same per-key
                        // preference files that calculateCalloutCharge reads before it builds its
                        // URL.
                        case 200: {
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                            SharedPreferences.Editor accessTokenEditor;
                            // commit writes synchronously, so the calculateCalloutCharge call
                            // right after this reads the new access token and not the one the
                            // server just refused.
                            accessTokenEditor = accessTokenPrefs.edit();
                            accessTokenEditor.putString(AppState.accessTokenKey, accessToken);
                            accessTokenEditor.commit();

                            SharedPreferences.Editor refreshTokenEditor;
                            refreshTokenEditor = refreshTokenPrefs.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, refreshToken);
                            refreshTokenEditor.commit();

                            // The retry uses the activity's discountCode field, which holds the
                            // last code sent from the apply button.
                            calculateCalloutCharge(PaymentCheckoutActivity.this, discountCode);
                            break;
                        }
                        // A 400 from RefreshToken means the refresh token was refused too. The
                        // session is dropped by blanking the stored user id, and the user is sent
                        // to log in. Any exception in this block is swallowed.
                        case 400: {
                            try {
                                SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                                SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                                SharedPreferences.Editor idEditor;
                                idEditor = idPrefs.edit();
                                idEditor.putString(AppState.idKey, "");
                                idEditor.commit();

                                Intent intent = new Intent(PaymentCheckoutActivity.this, LoginActivity.class);
                                // NEW_TASK combined with CLEAR_TASK clears the whole back stack,
                                // including this checkout screen, so back from login cannot return
                                // to a screen that holds stale tokens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                            } catch (Exception ignored) {

                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Token refresh started by NewTicketTask on 401. On 200 it stores the new pair, checks the
     * network and posts the ticket again with NewTicketTask, which reads the fresh token from
     * storage itself. On 400 it clears the user id and opens login.
     */
    public class RefreshTokenForTicketTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // NewTicketTask's 401 path shows progressBar before starting this task, so this task
            // hides it again.
            progressBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        // The new tokens are committed before the retried NewTicketTask starts.
                        // Its doInBackground reads the access-token file on the worker thread and
                        // picks up the new value.
                        case 200: {
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                            SharedPreferences.Editor accessTokenEditor;
                            accessTokenEditor = accessTokenPrefs.edit();
                            accessTokenEditor.putString(AppState.accessTokenKey, accessToken);
                            accessTokenEditor.commit();

                            SharedPreferences.Editor refreshTokenEditor;
                            refreshTokenEditor = refreshTokenPrefs.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, refreshToken);
                            refreshTokenEditor.commit();

                            String loggedInUserId = "";
                            if (idPrefs != null) {
                                loggedInUserId = idPrefs.getString(AppState.idKey, "");
                            }

                            accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");

                            // Without a network the retry is skipped and the user stays on the
                            // checkout screen with the pay button enabled.
                            if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
                                return;
                            }

                            // Create (new ticket)
                            if (loaderDialog != null) {
                                // The loader covers the retried post, and NewTicketTask dismisses
                                // it when its reply arrives.
                                loaderDialog.show();
                            }

                            String url = "https://portal.example:8017/mobile/NewTicket?";

                            new NewTicketTask().execute(url);
                            break;
                        }
                        // Unlike the callout and charge refresh tasks, this 400 path has no
                        // surrounding try, so it relies on the id store opening normally.
                        case 400: {
                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                            SharedPreferences.Editor idEditor;
                            idEditor = idPrefs.edit();
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();

                            Intent intent = new Intent(PaymentCheckoutActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Creates the subscription after the card SDK reports success in subscription mode. On 200 it
     * shows the success dialog, on 400 it re-enables the pay button and shows the message, and on
     * 401 it starts RefreshTokenForCalloutTask.
     */
    public class NewSubscriptionTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            // Dismisses the loader that onPaymentFinish showed before it started this request.
            if (loaderDialog != null) {
                loaderDialog.dismiss();
            }

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // The server's StatusMessage becomes the dialog text. The dialog's OK
                            // button then finishes the screen in subscription mode.
                            successDialog = new SuccessDialog(PaymentCheckoutActivity.this, statusMessage);
                            successDialog.setCancelable(false);
                            successDialog.show();
                            break;
                        }
                        case 400: {
                            // The pay button was disabled in onPaymentFinish. It is re-enabled on
                            // failure so the user can try again.
                            payButton.setEnabled(true);

                            DialogUtils.showDialog(PaymentCheckoutActivity.this, statusMessage, "OK");
                            break;
                        }
                        // A missing network on the 401 path returns at once and leaves the pay
                        // button disabled.
                        case 401: {
                            if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
                                return;
                            }

                            payButton.setEnabled(true);

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
                            String accessToken = "", refreshToken = "";
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }

                            String url = "https://portal.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessToken +
                                    "&refreshToken=" + refreshToken;

                            // The refresh result is handled by RefreshTokenForCalloutTask. Its
                            // success branch runs calculateCalloutCharge, not another
                            // NewSubscription request.
                            new RefreshTokenForCalloutTask().execute(url);

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Token refresh started by CalloutChargeTask on 401. On 200 it stores the new pair and calls
     * loadCalloutCharge again, which rebuilds its URL from the updated token file. On 400 it
     * clears the user id and opens login.
     */
    public class RefreshTokenForChargeTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // loadingBar was left showing by the failed charge request, so completing the refresh
            // hides it.
            loadingBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        // The new access and refresh tokens replace the stored pair before the
                        // charge request is repeated.
                        case 200: {
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                            SharedPreferences.Editor accessTokenEditor;
                            accessTokenEditor = accessTokenPrefs.edit();
                            accessTokenEditor.putString(AppState.accessTokenKey, accessToken);
                            accessTokenEditor.commit();

                            SharedPreferences.Editor refreshTokenEditor;
                            refreshTokenEditor = refreshTokenPrefs.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, refreshToken);
                            refreshTokenEditor.commit();

                            // The retried request goes through loadCalloutCharge again, so the
                            // reply is handled by CalloutChargeTask and the callout image logic
                            // runs once more.
                            loadCalloutCharge();
                            break;
                        }
                        // Same session reset as the other refresh tasks: a blank user id and a
                        // cleared back stack on the way to LoginActivity.
                        case 400: {
                            try {
                                SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                                SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                                SharedPreferences.Editor idEditor;
                                idEditor = idPrefs.edit();
                                idEditor.putString(AppState.idKey, "");
                                idEditor.commit();

                                Intent intent = new Intent(PaymentCheckoutActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                            } catch (Exception ignored) {

                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Token refresh started by SubscriptionChargeTask on 401. On 200 it saves the new tokens and
     * reruns loadSubscriptionCharge. On 400 it clears the user id and opens login in a new,
     * cleared task.
     */
    public class RefreshTokenForSubscriptionTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Hides the loadingBar that loadSubscriptionCharge showed before the 401 was received.
            loadingBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                            SharedPreferences.Editor accessTokenEditor;
                            accessTokenEditor = accessTokenPrefs.edit();
                            accessTokenEditor.putString(AppState.accessTokenKey, accessToken);
                            accessTokenEditor.commit();

                            SharedPreferences.Editor refreshTokenEditor;
                            refreshTokenEditor = refreshTokenPrefs.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, refreshToken);
                            refreshTokenEditor.commit();

                            // loadSubscriptionCharge reads the access token from the preference
                            // file just committed above, so the retried request carries the new
                            // token.
                            loadSubscriptionCharge();
                            break;
                        }
                        // Any exception while resetting the session is swallowed, and the user
                        // then stays on this screen.
                        case 400: {
                            try {
                                SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                                SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                                SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                                SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                                SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                                SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                                SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                                SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                                SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                                SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                                SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                                SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                                SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                                SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                                SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                                SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                                SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                                SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                                SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                                SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                                SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                                SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                                SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                                SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                                SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                                SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                                SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                                SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                                SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                                SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                                SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                                SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                                SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                                SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                                SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                                SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                                SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                                SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                                SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                                SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                                SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                                SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);

                                SharedPreferences.Editor idEditor;
                                idEditor = idPrefs.edit();
                                idEditor.putString(AppState.idKey, "");
                                idEditor.commit();

                                Intent intent = new Intent(PaymentCheckoutActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                            } catch (Exception ignored) {

                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Token refresh started through refreshTokenForInvoice when NewPayment returns 401, which can
     * happen in any of the three modes. On 200 it saves the tokens through PrefStore and calls
     * startPayment again. On 400 it clears the id and opens login.
     */
    public class RefreshTokenForInvoiceTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // progressBar was shown by refreshTokenForInvoice, so completing the refresh hides it.
            progressBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            // The tokens go through PrefStore and not through the raw preference
                            // files, and they are read back through the same wrapper just below.
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, accessToken);
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, refreshToken);

                            // Start payment
                            String loggedInUserId = prefs.getIdPrefs(AppState.idKey);
                            String accessToken1 = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                            // Retries NewPayment with the same fields as the pay button. An empty
                            // invoiceId is passed as before, so callout and subscription payments
                            // retry too, with testMode "no".
                            startPayment(PaymentCheckoutActivity.this, loggedInUserId, accessToken1, serviceId, addressId, netAmount, chargeType, paymentMethod, invoiceId, "no");
                            break;
                        }
                        // A refused refresh clears the user id through PrefStore and sends the
                        // user to a fresh login task.
                        case 400: {
                            prefs.setIdPrefs(AppState.idKey, "");

                            Intent intent = new Intent(PaymentCheckoutActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Token refresh started through refreshTokenForPayment when the cash NewPayment request gets a
     * 401. On 200 it stores the tokens through PrefStore and repeats startQuotePayment. On 400 it
     * logs out to LoginActivity.
     */
    public class RefreshTokenForPaymentTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Hides the progressBar that refreshTokenForPayment showed.
            progressBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        // The new pair is saved first and then read back, so the retried quote
                        // payment uses the refreshed access token.
                        case 200: {
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, accessToken);
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, refreshToken);

                            // Start payment
                            String loggedInUserId = prefs.getIdPrefs(AppState.idKey);
                            String accessToken1 = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                            // Repeats the cash request. Its reply goes back to PaymentTokenTask,
                            // which posts the ticket once a PaymentToken is received.
                            startQuotePayment(PaymentCheckoutActivity.this, loggedInUserId, accessToken1, serviceId, addressId, netAmount, chargeType, paymentMethod);
                            break;
                        }
                        // The session is cleared here too when the refresh token itself is
                        // refused.
                        case 400: {
                            prefs.setIdPrefs(AppState.idKey, "");

                            Intent intent = new Intent(PaymentCheckoutActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Verifies an invoice card payment after the SDK reports success. It sends paymentToken and
     * the SDK's transaction reference. On 200 it shows the success dialog, on 400 it re-enables
     * pay and shows the message, and on 401 it starts RefreshTokenForCalloutTask.
     */
    public class VerifyPaymentTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            // Closes the loader that onPaymentFinish opened for the verification request.
            if (loaderDialog != null) {
                loaderDialog.dismiss();
            }

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        // On success the dialog's OK button opens InvoicesNew, because invoiceId
                        // is non-empty in this mode.
                        case 200: {
                            successDialog = new SuccessDialog(PaymentCheckoutActivity.this, statusMessage);
                            successDialog.setCancelable(false);
                            successDialog.show();
                            break;
                        }
                        // The server rejected the verification. The pay button comes back so the
                        // user can retry, and the server text explains why.
                        case 400: {
                            payButton.setEnabled(true);

                            DialogUtils.showDialog(PaymentCheckoutActivity.this, statusMessage, "OK");
                            break;
                        }
                        // With no network the 401 path returns before re-enabling the pay button.
                        case 401: {
                            if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
                                return;
                            }

                            payButton.setEnabled(true);

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
                            String accessToken = "", refreshToken = "";
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }

                            String url = "https://portal.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessToken +
                                    "&refreshToken=" + refreshToken;

                            // The refreshed tokens are followed by calculateCalloutCharge in
                            // RefreshTokenForCalloutTask. No VerifyPayment request is sent again
                            // by that path.
                            new RefreshTokenForCalloutTask().execute(url);

                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Plain spinner dialog used as loaderDialog. It has no title bar and uses the dialog_loader
     * layout. onCreate in the activity makes it non-cancelable.
     */
    public class LoaderDialog extends Dialog {
        public LoaderDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requested before setContentView because a window feature cannot be added after the
            // content view is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_loader);
        }
    }

    /**
     * Reads the whole response body into one string. Lines are joined without separators, which is
     * harmless for JSON, where line breaks are only whitespace: the lines "{" and "}" become "{}".
     */
    public static String readStream(PaymentCheckoutActivity activity, InputStream is) {
        BufferedReader bufferedReader = null;
        // StringBuffer collects the lines. An IOException partway through returns whatever was
        // read before the failure, and the JSON parse in the caller then decides whether that
        // partial text is usable.
        StringBuffer sb = new StringBuffer();

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(is));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed in finally, whether reading succeeded or failed. Closing a
            // BufferedReader also closes the InputStreamReader and the stream it wraps.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Requests a card payment session from NewPayment. NewInvoicePaymentTask handles the reply: on
     * 200 it loads the SDK settings and opens the card screen. It is used for card callouts,
     * invoices and subscriptions, with subscriptionId and invoiceId left empty where they do not
     * apply.
     */
    public static void startPayment(PaymentCheckoutActivity activity, String loggedInUserId, String accessToken, String serviceId, String addressId, String netAmount, String chargeType, String paymentMethod, String invoiceId, String testMode) {
        if (!NetworkUtils.isNetworkAvailable(activity, true)) {
            return;
        }

        // The progress bar stays visible until NewInvoicePaymentTask's onPostExecute hides it.
        // Without a network it is never shown.
        activity.progressBar.setVisibility(View.VISIBLE);

        // quoteID and ticketID are always sent empty. subscriptionID is read from the activity
        // rather than from a parameter, so it is only filled in subscription mode.
        String url = "https://portal.example:8017/mobile/NewPayment?" +
                "loggedInUserID=" + loggedInUserId +
                "&accessToken=" + accessToken +
                "&serviceID=" + serviceId +
                "&addressID=" + addressId +
                "&netAmount=" + netAmount +
                "&type=" + chargeType +
                "&paymentMethod=" + paymentMethod +
                "&quoteID=" +
                "&ticketID=" +
                "&subscriptionID=" + activity.subscriptionId +
                "&testMode=" + testMode +
                "&invoiceID=" + invoiceId;

        // A static method needs an outer instance to create an inner task, which the activity.new
        // syntax provides.
        activity.new NewInvoicePaymentTask().execute(url);
    }

    /**
     * Cash path: registers the payment with NewPayment without opening the card SDK.
     * PaymentTokenTask takes the returned PaymentToken and posts the ticket straight away.
     */
    public static void startQuotePayment(PaymentCheckoutActivity activity, String loggedInUserId, String accessToken, String serviceId, String addressId, String netAmount, String chargeType, String paymentMethod) {
        if (!NetworkUtils.isNetworkAvailable(activity, true)) {
            return;
        }

        activity.progressBar.setVisibility(View.VISIBLE);

        // Same endpoint as startPayment, but without the subscriptionID, testMode and invoiceID
        // parameters.
        String url = "https://portal.example:8017/mobile/NewPayment?" +
                "loggedInUserID=" + loggedInUserId +
                "&accessToken=" + accessToken +
                "&serviceID=" + serviceId +
                "&addressID=" + addressId +
                "&netAmount=" + netAmount +
                "&type=" + chargeType +
                "&paymentMethod=" + paymentMethod +
                "&quoteID=" +
                "&ticketID=";

        // Its 401 reply leads through refreshTokenForPayment back into this method.
        activity.new PaymentTokenTask().execute(url);
    }

    /**
     * Recalculates the callout charge for a discount code from the apply button, or for the stored
     * code after a token refresh. It has the same URL as loadCalloutCharge, but the reply goes to
     * CalculateCalloutCharge, which records whether the code was accepted.
     */
    public static void calculateCalloutCharge(PaymentCheckoutActivity activity, String discountCode) {
        SharedPreferences locationPrefs = activity.getSharedPreferences("Location", 0);

        SharedPreferences idPrefs = activity.getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePrefs = activity.getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences accessTokenPrefs = activity.getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPrefs = activity.getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePrefs = activity.getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences mobilePrefs = activity.getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultAddressPrefs = activity.getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPrefs = activity.getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPrefs = activity.getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPrefs = activity.getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences servicesPrefs = activity.getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPrefs = activity.getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketPrefs = activity.getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketPrefs = activity.getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPrefs = activity.getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypesPrefs = activity.getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorTypesPrefs = activity.getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPrefs = activity.getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declineReasonPrefs = activity.getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobTitlePrefs = activity.getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePrefPrefs = activity.getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences proPicPrefs = activity.getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPrefs = activity.getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePrefs = activity.getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPrefs = activity.getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPrefs = activity.getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripOutPrefs = activity.getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howPrefs = activity.getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServPrefs = activity.getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPrefs = activity.getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePassPrefs = activity.getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberPrefs = activity.getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences passwordPrefs = activity.getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences logNumPrefs = activity.getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences appLanguagePrefs = activity.getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences phonePrefs = activity.getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPrefs = activity.getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences websitePrefs = activity.getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences paymentsPrefs = activity.getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPrefs = activity.getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxPrefs = activity.getSharedPreferences("MaxFileSize", 0);
        String userId = "", accessToken = "";
        if (idPrefs != null) {
            userId = idPrefs.getString(AppState.idKey, "");
        }

        if (accessTokenPrefs != null) {
            accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
        }

        // loadingBar appears before the network check. With no network the method returns without
        // sending anything.
        activity.loadingBar.setVisibility(View.VISIBLE);

        if (!NetworkUtils.isNetworkAvailable(activity, true)) {
            return;
        }

        // The code passed in is encoded, while the ids come from the activity's fields, which
        // onCreate filled from the extras.
        String url = "https://portal.example:8017/mobile/CalculateCallOutCharge?" +
                "loggedInUserID=" + userId +
                "&accessToken=" + accessToken +
                "&serviceID=" + activity.serviceId +
                "&discountCode=" + Uri.encode(discountCode) +
                "&periodID=" + activity.periodId +
                "&addressID=" + activity.addressId;

        // Results arrive in CalculateCalloutCharge, not CalloutChargeTask, so discountApplied gets
        // updated.
        activity.new CalculateCalloutCharge().execute(url);
    }

    /**
     * SDK callback after the card screen closes with a result. It records the reference and
     * status, decides success against successCodes, then starts the step for the current mode:
     * verify an invoice, post a callout ticket, or create a subscription.
     */
    @Override
    public void onPaymentFinish(PaymentSdkTransactionDetails paymentSdkTransactionDetails) {
        // The reference is kept in a field because NewTicketTask posts it later as
        // paymentRefNumber from its background thread.
        transactionReference = paymentSdkTransactionDetails.getTransactionReference();
        responseStatus = paymentSdkTransactionDetails.getPaymentResult().getResponseStatus();

        boolean success = false;
        // A result counts as success when any success code contains the returned status. With
        // codes ["A","H"], status "A" succeeds and "D" fails. A code "AH" would also match the
        // status "H", because contains is used rather than equals.
        for(String val : successCodes) {
            if (val.contains(responseStatus)) {
                success = true;
            }
        }

        // Everything after the success check is inside a try, so an exception here is only logged
        // and the screen stays open.
        try {
            if (!success) {
                // Transaction failed
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.transaction_failed), "");
            } else {
                // Verify payment
                if (loaderDialog != null) {
                    // The loader is shown and pay is disabled until the follow-up request replies.
                    // The 400 and 401 branches of NewTicketTask, VerifyPaymentTask and
                    // NewSubscriptionTask re-enable the button.
                    loaderDialog.show();
                }

                payButton.setEnabled(false);

                // The follow-up depends on the mode: an invoiceId means verification, an empty one
                // means a new callout ticket, and "yes" means a new subscription.
                if (subscriptionFlag.equals("no")) {
                    if (!invoiceId.equals("")) {
                        // Invoice payment
                        String authorization = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                        // The access token comes from PrefStore, and paymentToken comes from the
                        // NewPayment reply that NewInvoicePaymentTask stored before the card
                        // screen opened.
                        String url = "https://portal.example:8017/mobile/VerifyPayment?" +
                                "&accessToken=" + authorization +
                                "&paymentToken=" + paymentToken +
                                "&refNumber=" + transactionReference;

                        new VerifyPaymentTask().execute(url);
                    } else {
                        // Callout payment
                        String url = "https://portal.example:8017/mobile/NewTicket?";

                        // The callout ticket is posted only after a successful card payment. Its
                        // body carries the paymentToken and transactionReference gathered along
                        // the way.
                        new NewTicketTask().execute(url);
                    }
                } else if (subscriptionFlag.equals("yes")) {
                    String authorization = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                    String url = "https://portal.example:8017/mobile/NewSubscription?" +
                            "&accessToken=" + authorization +
                            "&addressID=" + addressId +
                            "&subscriptionID=" + subscriptionId +
                            "&paymentToken=" + paymentToken +
                            "&paymentRefNumber=" + transactionReference +
                            "&discountCode=" + Uri.encode(discountCode);

                    // The subscription request repeats the encoded discountCode, so the server can
                    // apply the same discount it priced in SubscriptionChargeTask.
                    new NewSubscriptionTask().execute(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentCancel() {

    }

    /**
     * Any SDK error shows the generic transaction-failed dialog. onPaymentFinish has not disabled
     * the pay button at this point, so the user can press it again.
     */
    @Override
    public void onError(PaymentSdkError paymentSdkError) {
        DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.transaction_failed), "");
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Posts a new callout ticket as a form-encoded POST. It sends the booking details from the
     * extras together with the payment token and reference. On 200 it shows the success dialog, on
     * 400 it re-enables pay, and on 401 it refreshes through RefreshTokenForTicketTask, which
     * posts again.
     */
    public class NewTicketTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            // Unlike the GET tasks, this one reads the body without checking the HTTP code. An
            // HTTP error status makes getInputStream throw, the catch-all handles it, and response
            // stays null.
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);

            try {
                // Set up variables for POST
                URL url = new URL(strings[0]);
                HttpURLConnection client = null;

                client = (HttpURLConnection) url.openConnection();

                // Allow inputs & outputs
                client.setDoInput(true);
                // setDoOutput must be true before a request body can be written, and the method is
                // switched to POST before the stream is opened.
                client.setDoOutput(true);

                // Set HTTP method to POST
                client.setRequestMethod("POST");

                // Attach data
                String poststr = "";

                // The application context is used here because this code runs on the background
                // thread and only needs to read preference files.
                Context context = getApplicationContext();
                SharedPreferences locationPrefs = context.getSharedPreferences("Location", 0);

                SharedPreferences idPrefs = context.getSharedPreferences(AppState.idKey, 0);
                SharedPreferences typePrefs = context.getSharedPreferences(AppState.typeKey, 0);
                SharedPreferences accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, 0);
                SharedPreferences refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                SharedPreferences namePrefs = context.getSharedPreferences(AppState.nameKey, 0);
                SharedPreferences mobilePrefs = context.getSharedPreferences(AppState.mobileKey, 0);
                SharedPreferences defaultAddressPrefs = context.getSharedPreferences(AppState.defaultKey, 0);
                SharedPreferences emailPrefs = context.getSharedPreferences(AppState.emailKey, 0);
                SharedPreferences verifiedPrefs = context.getSharedPreferences(AppState.verifiedKey, 0);
                SharedPreferences countryPrefs = context.getSharedPreferences(AppState.countryKey, 0);
                SharedPreferences servicesPrefs = context.getSharedPreferences(AppState.servicesKey, 0);
                SharedPreferences addressesPrefs = context.getSharedPreferences(AppState.addressesKey, 0);
                SharedPreferences cancelTicketPrefs = context.getSharedPreferences(AppState.cancelTicketKey, 0);
                SharedPreferences statusTicketPrefs = context.getSharedPreferences(AppState.statusTicketKey, 0);
                SharedPreferences usersPrefs = context.getSharedPreferences(AppState.usersKey, 0);
                SharedPreferences unitTypesPrefs = context.getSharedPreferences(AppState.unitTypeKey, 0);
                SharedPreferences colorTypesPrefs = context.getSharedPreferences(AppState.colorsKey, 0);
                SharedPreferences carTypesPrefs = context.getSharedPreferences(AppState.carTypesKey, 0);
                SharedPreferences declineReasonPrefs = context.getSharedPreferences(AppState.declineReasonKey, 0);
                SharedPreferences showJobTitlePrefs = context.getSharedPreferences(AppState.showJobsKey, 0);
                SharedPreferences updatePrefPrefs = context.getSharedPreferences(AppState.updatePrefKey, 0);
                SharedPreferences proPicPrefs = context.getSharedPreferences("ProImagePref", 0);
                SharedPreferences ticketIdPrefs = context.getSharedPreferences(AppState.ticketIdKey, 0);
                SharedPreferences showMessagePrefs = context.getSharedPreferences(AppState.showMessageKey, 0);
                SharedPreferences showTrackingPrefs = context.getSharedPreferences(AppState.showTrackingKey, 0);
                SharedPreferences showTripPrefs = context.getSharedPreferences(AppState.showTripKey, 0);
                SharedPreferences tripOutPrefs = context.getSharedPreferences(AppState.tripKey, 0);
                SharedPreferences howPrefs = context.getSharedPreferences(AppState.howKey, 0);
                SharedPreferences showServPrefs = context.getSharedPreferences(AppState.showServicesKey, 0);
                SharedPreferences offDaysPrefs = context.getSharedPreferences(AppState.offDaysKey, 0);
                SharedPreferences changePassPrefs = context.getSharedPreferences(AppState.changePasswordKey, 0);
                SharedPreferences rememberPrefs = context.getSharedPreferences(AppState.rememberKey, 0);
                SharedPreferences passwordPrefs = context.getSharedPreferences(AppState.passwordKey, 0);
                SharedPreferences logNumPrefs = context.getSharedPreferences(AppState.logNumKey, 0);
                SharedPreferences appLanguagePrefs = context.getSharedPreferences(AppState.appLanguageKey, 0);
                SharedPreferences phonePrefs = context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                SharedPreferences contactEmailPrefs = context.getSharedPreferences(AppState.contactEmailKey, 0);
                SharedPreferences websitePrefs = context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                SharedPreferences paymentsPrefs = context.getSharedPreferences(AppState.paymentsKey, 0);
                SharedPreferences showInvoicesPrefs = context.getSharedPreferences(AppState.showInvoicesKey, 0);
                SharedPreferences maxPrefs = context.getSharedPreferences("MaxFileSize", 0);
                // The name and mobile number are read from their own preference files and sent as
                // the contact for the ticket.
                String userId = "", name = "", accessToken = "", contactMobile = "";
                if (idPrefs != null) {
                    userId = idPrefs.getString(AppState.idKey, "");
                }

                if (accessTokenPrefs != null) {
                    accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                }

                if (mobilePrefs != null) {
                    contactMobile = mobilePrefs.getString(AppState.mobileKey, "");
                }

                if (namePrefs != null) {
                    name = namePrefs.getString(AppState.nameKey, "");
                }

                // Uri.Builder is used only to produce a percent-encoded query string. A
                // serviceName of "AC Repair" becomes "serviceName=AC%20Repair", which keeps spaces
                // and ampersands in free text from corrupting the form body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("loggedInUserID", userId)
                        .appendQueryParameter("accessToken", accessToken)
                        .appendQueryParameter("serviceName", serviceName)
                        .appendQueryParameter("serviceID", serviceId)
                        .appendQueryParameter("typeID", typeId)
                        .appendQueryParameter("Description", description)
                        .appendQueryParameter("periodID", periodId)
                        .appendQueryParameter("contactMobile", contactMobile)
                        .appendQueryParameter("typeName", typeName)
                        .appendQueryParameter("attachments", attachments)
                        .appendQueryParameter("discountCode", discountText)
                        .appendQueryParameter("periodName", periodName)
                        .appendQueryParameter("contactName", name)
                        .appendQueryParameter("VisitDateTime", visitDateTime)
                        .appendQueryParameter("paymentToken", paymentToken)
                        .appendQueryParameter("paymentRefNumber", transactionReference)
                        .appendQueryParameter("addressID", addressId);

                // getEncodedQuery returns only the "key=value&..." part, which is exactly the
                // format of a form-encoded POST body.
                poststr = builder.build().getEncodedQuery();

                // The body is written as UTF-8 and the writer is closed, which finishes the
                // request body before the response is read.
                OutputStream os = client.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(poststr);
                writer.flush();
                writer.close();
                os.close();

                client.connect();

                InputStream in = null;
                in = new BufferedInputStream(client.getInputStream());
                // The response lines are joined without separators, like readStream, and stored in
                // the field that onPostExecute reads.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                response = result.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The return value is passed on as the onPostExecute argument, but onPostExecute reads
            // the response field.
            return response;
        }

        @Override
        public void onPostExecute(Object result) {
            // Casting result works because doInBackground returns the response string or null.
            super.onPostExecute((String) result);

            // Dismisses the loader shown by the pay button, by PaymentTokenTask, by
            // onPaymentFinish or by RefreshTokenForTicketTask, whichever started this post.
            if (loaderDialog != null) {
                loaderDialog.dismiss();
            }

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        // The success dialog's OK button opens Tickets, because invoiceId is empty
                        // whenever this task runs.
                        case 200: {
                            successDialog = new SuccessDialog(PaymentCheckoutActivity.this, statusMessage);
                            successDialog.setCancelable(false);
                            successDialog.show();
                            break;
                        }
                        // The server refused the ticket. Pay is re-enabled and the reason is shown
                        // through showSimpleDialog.
                        case 400: {
                            payButton.setEnabled(true);

                            DialogUtils.showSimpleDialog(PaymentCheckoutActivity.this, statusMessage);
                            break;
                        }
                        case 401: {
                            // No authorization
                            payButton.setEnabled(true);

                            SharedPreferences locationPrefs = getApplicationContext().getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getApplicationContext().getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getApplicationContext().getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getApplicationContext().getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getApplicationContext().getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getApplicationContext().getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getApplicationContext().getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getApplicationContext().getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getApplicationContext().getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getApplicationContext().getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getApplicationContext().getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getApplicationContext().getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getApplicationContext().getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getApplicationContext().getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getApplicationContext().getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getApplicationContext().getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getApplicationContext().getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getApplicationContext().getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getApplicationContext().getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getApplicationContext().getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getApplicationContext().getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getApplicationContext().getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getApplicationContext().getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getApplicationContext().getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getApplicationContext().getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getApplicationContext().getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getApplicationContext().getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getApplicationContext().getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getApplicationContext().getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getApplicationContext().getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getApplicationContext().getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getApplicationContext().getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getApplicationContext().getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getApplicationContext().getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getApplicationContext().getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getApplicationContext().getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getApplicationContext().getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getApplicationContext().getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getApplicationContext().getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getApplicationContext().getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getApplicationContext().getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getApplicationContext().getSharedPreferences("MaxFileSize", 0);
                            String accessToken = "", refreshToken = "";
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }

                            // progressBar marks the refresh. RefreshTokenForTicketTask hides it
                            // and shows the loader again for the repeated post.
                            progressBar.setVisibility(View.VISIBLE);

                            String url = "https://portal.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessToken +
                                    "&refreshToken=" + refreshToken;

                            // On success the refresh task repeats the whole ticket post. The form
                            // fields are rebuilt from the activity's fields at that time.
                            new RefreshTokenForTicketTask().execute(url);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Handles the cash NewPayment reply. On 200 it keeps the PaymentToken and posts the ticket at
     * once, with no card step. On 400 it shows the message. On 401 it refreshes through
     * refreshTokenForPayment, which repeats startQuotePayment.
     */
    public class PaymentTokenTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Hides the progressBar that startQuotePayment showed.
            progressBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // optString does not throw for a missing key, so a 200 without
                            // PaymentToken still goes on to post the ticket.
                            paymentToken = jsonObject.optString("PaymentToken");

                            if (loaderDialog != null) {
                                loaderDialog.show();
                            }

                            String url = "https://portal.example:8017/mobile/NewTicket?";

                            // Posting straight away makes the cash flow a single step.
                            // NewTicketTask sends transactionReference too, which only
                            // onPaymentFinish sets.
                            new NewTicketTask().execute(url);

                            break;
                        }
                        case 400: {
                            DialogUtils.showSimpleDialog(PaymentCheckoutActivity.this, statusMessage);
                            break;
                        }
                        case 401: {
                            String authorization = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refresh = prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);

                            // Both tokens come from PrefStore. The refresh result goes to
                            // RefreshTokenForPaymentTask, whose success branch calls
                            // startQuotePayment again.
                            refreshTokenForPayment(PaymentCheckoutActivity.this, authorization, refresh);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Handles recalculation with a discount code from the apply button or after a refresh. It
     * fills the breakdown like CalloutChargeTask, but also records acceptance in discountApplied.
     * An empty image URL clears the view. On 401 it refreshes through RefreshTokenForCalloutTask.
     */
    public class CalculateCalloutCharge extends AsyncTask {
        public final PaymentCheckoutActivity outer = PaymentCheckoutActivity.this;

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Hides the loadingBar that calculateCalloutCharge showed.
            loadingBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            discountInput.getText().toString();
                            // A 200 marks the code as accepted, so the pay button stops blocking
                            // on the discount field.
                            discountApplied = true;

                            String imageUrl = jsonObject.getString("imageURL");
                            String calloutChargeText = jsonObject.getString("CalloutChargeText");
                            String calloutChargeValue = jsonObject.getString("CalloutChargeValue");
                            String discountText = jsonObject.getString("DiscountText");
                            String discountAmount = jsonObject.getString("DiscountValue");
                            String netCalloutChargeText = jsonObject.getString("NetCalloutChargeText");
                            String netCalloutChargeValue = jsonObject.getString("NetCalloutChargeValue");
                            String vatText = jsonObject.getString("VATText");
                            String vatAmount = jsonObject.getString("VATValue");
                            // netAmount and netAmountValue now hold the discounted total, which
                            // the pay button sends and checks against zero.
                            netAmount = jsonObject.getString("NetAmount");

                            netAmountValue = Double.valueOf(netAmount);

                            subtotalLabel.setText(calloutChargeText);
                            subtotalValue.setText(calloutChargeValue);
                            discountLabel.setText(discountText);
                            discountValue.setText(discountAmount);
                            totalLabel.setText(netCalloutChargeText);
                            totalValue.setText(netCalloutChargeValue);

                            vatLabel.setText(vatText);
                            vatValue.setText(vatAmount);

                            try {
                                // Only an empty URL is treated as no image here. The literal text
                                // "null" checked by CalloutChargeTask is not tested.
                                if (!imageUrl.equals("")) {
                                    RequestCreator request = Picasso.get().load(imageUrl);
                                    request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                                    request.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
                                    request.into(calloutImage, new PaymentHideListener(this));
                                } else {
                                    // Resource id 0 clears the drawable, so an image from an
                                    // earlier response does not stay on screen.
                                    calloutImage.setImageResource(0);
                                }
                            } catch (Exception ignored) {

                            }
                            break;
                        }
                        // A rejected code shows the server's reason. The previous totals stay on
                        // screen.
                        case 400: {
                            DialogUtils.showDialog(PaymentCheckoutActivity.this, statusMessage, "OK");

                            // With text still in the field, discountApplied becomes false. For
                            // example, after entering "BAD" and getting a 400, pressing pay shows
                            // the clear-code dialog rather than paying.
                            if (!discountInput.getText().toString().equals("")) {
                                discountApplied = false;
                            }
                            break;
                        }
                        // With no network the 401 path returns and loadingBar is already hidden.
                        case 401: {
                            if (!NetworkUtils.isNetworkAvailable(PaymentCheckoutActivity.this, true)) {
                                return;
                            }

                            progressBar.setVisibility(View.VISIBLE);

                            SharedPreferences locationPrefs = getSharedPreferences("Location", 0);

                            SharedPreferences idPrefs = getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePrefs = getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePrefs = getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePrefs = getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultAddressPrefs = getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPrefs = getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPrefs = getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPrefs = getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences servicesPrefs = getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPrefs = getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPrefs = getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPrefs = getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPrefs = getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypesPrefs = getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorTypesPrefs = getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPrefs = getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPrefs = getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobTitlePrefs = getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePrefPrefs = getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proPicPrefs = getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPrefs = getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePrefs = getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPrefs = getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPrefs = getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripOutPrefs = getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPrefs = getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServPrefs = getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPrefs = getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassPrefs = getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPrefs = getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPrefs = getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNumPrefs = getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePrefs = getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences phonePrefs = getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPrefs = getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences websitePrefs = getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences paymentsPrefs = getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPrefs = getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxPrefs = getSharedPreferences("MaxFileSize", 0);
                            String accessToken = "", refreshToken = "";
                            if (accessTokenPrefs != null) {
                                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            }

                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }

                            String url = "https://portal.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessToken +
                                    "&refreshToken=" + refreshToken;

                            // RefreshTokenForCalloutTask saves the new tokens and calls
                            // calculateCalloutCharge with discountCode again.
                            new RefreshTokenForCalloutTask().execute(url);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Handles the card NewPayment reply. On 200 it loads the SDK settings, customer details and
     * success codes into fields, then opens the card screen through startCardPayment. On 400 it
     * shows the message. On 401 it refreshes through refreshTokenForInvoice, which calls
     * startPayment again.
     */
    public class NewInvoicePaymentTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] strings = java.util.Arrays.copyOf(objects, objects.length, String[].class);
            try {
                URL url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    response = readStream(PaymentCheckoutActivity.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // Hides the progressBar that startPayment or the invoice refresh showed.
            progressBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // paymentToken is reset before the new reply is read, so a token from
                            // an earlier attempt cannot be sent with this payment.
                            paymentToken = "";
                            // The success codes are cleared so that repeated presses do not pile
                            // up codes from earlier replies.
                            successCodes.clear();

                            // optString does not throw for a missing key, so only the getJSONArray
                            // call below can stop this branch on a partial reply.
                            clientKey = jsonObject.optString("CLIENT_KEY");
                            serverKey = jsonObject.optString("SERVER_KEY");
                            profileId = jsonObject.optString("PROFILE_ID");
                            countryIso = jsonObject.optString("COUNTRY_ISO");
                            // This token is the one onPaymentFinish later passes to VerifyPayment,
                            // NewTicket or NewSubscription.
                            paymentToken = jsonObject.optString("PaymentToken");
                            String secretKey = jsonObject.optString("SECRET_KEY");
                            String merchantEMail = jsonObject.optString("MERCHANT_EMAIL");
                            transactionTitle = jsonObject.optString("TRANSACTION_TITLE");
                            // The reply's amount is read here, but startCardPayment passes
                            // netAmountValue to the SDK.
                            double amount = jsonObject.optDouble("AMOUNT");
                            currencyCode = jsonObject.optString("CURRENCY_CODE");
                            customerEmail = jsonObject.optString("CUSTOMER_EMAIL");
                            customerName = jsonObject.optString("CUSTOMER_NAME");
                            customerPhone = jsonObject.optString("CUSTOMER_PHONE_NUMBER");
                            orderId = jsonObject.optString("ORDER_ID");
                            productName = jsonObject.optString("PRODUCT_NAME");
                            billingAddress = jsonObject.optString("ADDRESS_BILLING");
                            billingCity = jsonObject.optString("CITY_BILLING");
                            billingState = jsonObject.optString("STATE_BILLING");
                            String billingCountry = jsonObject.optString("COUNTRY_BILLING");
                            billingPostalCode = jsonObject.optString("POSTAL_CODE_BILLING");
                            shippingAddress = jsonObject.optString("ADDRESS_SHIPPING");
                            shippingCity = jsonObject.optString("CITY_SHIPPING");
                            shippingState = jsonObject.optString("STATE_SHIPPING");
                            String shippingCountry = jsonObject.optString("COUNTRY_SHIPPING");
                            shippingPostalCode = jsonObject.optString("POSTAL_CODE_SHIPPING");

                            // getJSONArray throws when SuccessCodes is missing. The catch then
                            // shows the service-unavailable dialog and the card screen is never
                            // opened.
                            JSONArray jsonArray = jsonObject.getJSONArray("SuccessCodes");

                            // Each element is kept as its string form, for example ["A","H"]
                            // becomes the strings "A" and "H". onPaymentFinish matches them
                            // against the SDK's response status.
                            for (int i=0; i<jsonArray.length(); i++) {
                                successCodes.add(jsonArray.get(i).toString());
                            }

                            // Every field that startCardPayment reads has been set above, so the
                            // SDK config is built from this reply.
                            startCardPayment(PaymentCheckoutActivity.this);

                            break;
                        }
                        case 400: {
                            DialogUtils.showSimpleDialog(PaymentCheckoutActivity.this, statusMessage);
                            break;
                        }
                        // Both tokens come from PrefStore. RefreshTokenForInvoiceTask then repeats
                        // startPayment with the refreshed access token.
                        case 401: {
                            String authorization = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refresh = prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);

                            refreshTokenForInvoice(PaymentCheckoutActivity.this, authorization, refresh);

                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(PaymentCheckoutActivity.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Opens the payment SDK card screen as a SALE for netAmountValue in currencyCode. Billing and
     * shipping details come from the fields NewInvoicePaymentTask filled. The activity is passed
     * as the callback, so the result arrives in onPaymentFinish or onError.
     */
    public static void startCardPayment(PaymentCheckoutActivity activity) {
        PaymentSdkTransactionType transactionType = PaymentSdkTransactionType.SALE;

        // Billing and shipping both use countryIso as their country, together with the customer's
        // email, name and phone.
        PaymentSdkBillingDetails billingDetails = new PaymentSdkBillingDetails(
                activity.billingCity,
                activity.countryIso,
                activity.customerEmail,
                activity.customerName,
                activity.customerPhone,
                activity.billingState,
                activity.billingAddress,
                activity.billingPostalCode
        );
        PaymentSdkShippingDetails shippingDetails = new PaymentSdkShippingDetails(
                activity.shippingCity,
                activity.countryIso,
                activity.customerEmail,
                activity.customerName,
                activity.customerPhone,
                activity.shippingState,
                activity.shippingAddress,
                activity.shippingPostalCode
        );

        // The config shows the shipping form and requires it, hides the billing form, sets the
        // cart id and description from the reply, and fixes the SDK language to English.
        PaymentSdkActivity.startCardPayment(activity, new PaymentSdkConfigBuilder(
                activity.profileId,
                activity.serverKey,
                activity.clientKey,
                activity.netAmountValue,
                activity.currencyCode
        )
                .setCartDescription(activity.productName)
                .setLanguageCode(PaymentSdkLanguageCode.EN)
                .setBillingData(billingDetails)
                .setMerchantCountryCode(activity.countryIso)
                .setShippingData(shippingDetails)
                .setCartId(activity.orderId)
                .setTransactionType(transactionType)
                .showBillingInfo(false)
                .showShippingInfo(true)
                .forceShippingInfo(true)
                .setScreenTitle(activity.transactionTitle)
                .build(), activity);
    }

    /**
     * Asks for new tokens after NewPayment returned 401. It returns without sending anything when
     * there is no network. RefreshTokenForInvoiceTask handles the reply and repeats startPayment
     * on success.
     */
    public static void refreshTokenForInvoice(PaymentCheckoutActivity activity, String accessToken, String refreshToken) {
        if (!NetworkUtils.isNetworkAvailable(activity, true)) {
            return;
        }

        // The progress bar stays up until RefreshTokenForInvoiceTask hides it.
        activity.progressBar.setVisibility(View.VISIBLE);

        String url = "https://portal.example:8017/mobile/RefreshToken?" +
                "accessToken=" + accessToken +
                "&refreshToken=" + refreshToken;

        activity.new RefreshTokenForInvoiceTask().execute(url);
    }

    /**
     * Same refresh request for the cash path. RefreshTokenForPaymentTask handles the reply and
     * repeats startQuotePayment on success.
     */
    public static void refreshTokenForPayment(PaymentCheckoutActivity activity, String accessToken, String refreshToken) {
        if (!NetworkUtils.isNetworkAvailable(activity, true)) {
            return;
        }

        activity.progressBar.setVisibility(View.VISIBLE);

        String url = "https://portal.example:8017/mobile/RefreshToken?" +
                "accessToken=" + accessToken +
                "&refreshToken=" + refreshToken;

        // The activity.new form is needed because the inner task class must be created from this
        // static method.
        activity.new RefreshTokenForPaymentTask().execute(url);
    }

}
