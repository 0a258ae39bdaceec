/*
 * Runs the sign-up screen. It collects a name, a nationality, a mobile number with its dial code,
 * an email, a password, a customer type and acceptance of the terms. The register button checks
 * these in a fixed order and shows only the first failure in a non-cancelable dialog. When every
 * check passes, SendOtpTask asks the server for a one-time code over HTTP. The JSON status in the
 * reply decides the next step: 200 opens OTPActivity with the entered values, 400 shows the
 * server's message, and 426 offers an app update. The listeners share state through the public
 * fields: the picker sets countryCode, the spinner sets customerType, the checkbox sets
 * termsAccepted, and the register click fills the form strings that onPostExecute later reads.
 */
package com.norvarix.tmf.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.network.NetworkUtils;

/**
 * Implements OnItemSelectedListener so that the customer-type spinner reports its selection to
 * onItemSelected below.
 */
public class RegisterActivity extends androidx.appcompat.app.AppCompatActivity implements AdapterView.OnItemSelectedListener {

    public EditText nameInput;
    public EditText countryInput;
    public EditText mobileInput;
    public EditText emailInput;
    public EditText passwordInput;
    /**
     * mobile, name, password and email are copied from the inputs on each register click, and
     * SendOtpTask.onPostExecute reads them when it builds the OTPActivity intent; password holds
     * its URL-encoded form.
     */
    public String mobile ;
    public String name;
    public String password ;
    public String email;
    /**
     * Set only by the picker opened from countryInput, so it stays null until a country is chosen
     * there; it is passed on as the "CODE" extra.
     */
    public String countryCode;
    /**
     * The country name as typed or picked in countryInput; it is not validated before being passed
     * on.
     */
    public String nationality;
    public CheckBox termsCheckBox;
    public Spinner customerTypeSpinner;
    public TextView countryCodeView;
    public ImageView flagImage;
    public TextView backButton;
    public Button registerButton;
    public Button verifyButton;
    public ProgressBar progressBar;
    public String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.+[a-zA-Z0-9-]+)*\\.+[a-zA-Z]+";
    public Boolean termsAccepted = false;
    public List<String>customerTypes = new ArrayList<String>();
    /**
     * -1 means no real type is chosen; onItemSelected sets it to the spinner position, so 1 or 2
     * for the two real entries.
     */
    public int customerType = -1;
    /**
     * Sent as currentVersion in the OTP request; a 426 StatusCode in reply opens VersionDialog.
     */
    public String appVersion = "";
    /**
     * Read by VersionDialog to build the store page address for the update.
     */
    public String packageName="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws;
        // the action bar is hidden again a few lines below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_register_new);

        // Keeps the keyboard closed when the screen opens; touching the password field switches
        // this back to unspecified.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        backButton = (TextView) findViewById(R.id.txt_back);
        registerButton  = (Button) findViewById(R.id.bt_register);
        verifyButton = (Button) findViewById(R.id.button31);
        passwordInput = (EditText) findViewById(R.id.editText4);
        nameInput = (EditText)findViewById(R.id.editText18);
        mobileInput = (EditText)findViewById(R.id.editText22);
        emailInput = (EditText)findViewById(R.id.editText23);
        countryInput = (EditText)findViewById(R.id.editText29);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ImageView eyeImage = (ImageView) findViewById(R.id.imageView21);
        termsCheckBox = (CheckBox)  findViewById(R.id.checkBox3);
        customerTypeSpinner = (Spinner) findViewById(R.id.spinner);
        countryCodeView = (TextView)findViewById(R.id.countryCode);
        flagImage = (ImageView)findViewById(R.id.flag);
        if(getSupportActionBar()!=null)
        getSupportActionBar().hide();

        Context context = getApplicationContext();

        SharedPreferences location = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences pId = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences pType = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences pToken = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences pRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences pName = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences pMobile = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences pDefault = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences pEmail = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences pVerified = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences pCountry = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);

        SharedPreferences pServices = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences pAddress = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences pCancel = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences pDeclineReason = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences pSTicket = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences pUnits = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences pColors = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences pCarTypes = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);

        SharedPreferences pJobsAccess = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences pUpdate = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences pSettings = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences pImage = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);

        SharedPreferences pTicketId = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences pMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences pTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences pMyJobHome = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences pTrip = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences pHowPages = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences pServicesPage = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences pOfficialDaysPage = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences pChangePassword = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

        SharedPreferences prefsRem = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences prefsPass = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences logNum      = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);

        SharedPreferences appLanguage = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

        SharedPreferences pContactNumber = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences pContactEmail = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences pContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences pPayments = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences pShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);

        SharedPreferences tMaxSize = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

         // Index 0 is a prompt entry rather than a real type, and onItemSelected treats position 0
         // as no selection.
         customerTypes.add(getString(R.string.customer_type));

         customerTypes.add(getString(R.string.landlord));
         customerTypes.add(getString(R.string.tenant));



        customerTypeSpinner.getBackground().setColorFilter(getResources().getColor(R.color.bagGrey), PorterDuff.Mode.SRC_ATOP);

        // The listener is attached before the adapter, so the spinner's first report of position 0
        // runs onItemSelected and keeps customerType at -1.
        customerTypeSpinner.setOnItemSelectedListener(this);

        // ArrayAdapter needs a layout whose root is a TextView, which is also why onItemSelected
        // can cast the item view to TextView.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, customerTypes);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        customerTypeSpinner.setAdapter(adapter);

        appVersion = String.valueOf(47);
        packageName="com.norvarix.tmf";

        // Fills countryInput with the picked country name and keeps the picker's code in
        // countryCode; the dial code and flag passed here are ignored, and countryCodeView is left
        // alone.
        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final app.country.CountryPickerDialog picker = app.country.CountryPickerDialog.newInstance("Select Country");
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");

// Set listener
                picker. listener = new app.country.CountryPickedListener() {
                    @Override
                    public void onCountrySelected(String name, String code, String dialCode,
                                               int flagDrawableResID) {
                        countryInput.setText(name);
                        countryCode = code;
                        picker.dismiss();
                    }
                };
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Validates in this order: name, mobile length, mobile first character, email, password
        // presence, password length, customer type, terms; the first failing check picks the
        // message.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameInput.getText().toString();
                nationality = countryInput .getText().toString();
                // All whitespace is removed, so "50 123 4567" becomes "501234567", which is 9
                // characters and passes the length check below.
                mobile = mobileInput.getText().toString().replaceAll("\\s+","");
                email = emailInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();
                try {
                    // Encoding happens before the length check, so length is counted on the
                    // encoded text: "p@ss12!" has 7 characters but encodes to "p%40ss12%21" (11)
                    // and passes.
                    password = URLEncoder.encode(password, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so in practice this
                    // branch keeps the trimmed, unencoded password.
                    e.printStackTrace();
                }
                // Stays null only on the two paths that return early (no network, or OTP request
                // sent); every other branch assigns it before it is shown at the end.
                Dialog dialog  = null;
                if(!name.equals("")) {
                    // At least 9 characters after whitespace removal.
                    if (mobile.length() > 8) {
                        String begin = mobile.substring(0, 1);
                        // Rejects numbers that start with '+', '0', '*', '#' or '.', so the number
                        // must be entered without a trunk or international prefix.
                        if (!begin.equals("+") && !begin.equals("0") && !begin.equals("*") && !begin.equals("#") && !begin.equals(".")) {
                            if (!email.equals("") && email.matches(emailPattern)) {
                                if (!password.equals("")) {
                                    // At least 8 characters, counted on the encoded password.
                                    if (password.length() > 7){
                                        if (customerType != -1) {
                                            if (termsAccepted) {
                                                //send SMS
                                                if(!NetworkUtils.isNetworkAvailable(RegisterActivity.this,true)) {
                                                    return;
                                                }
                                                progressBar.setVisibility(View.VISIBLE);
                                                // The query carries the dial code shown in
                                                // countryCodeView, not the countryCode field. The
                                                // password is not part of this request; it only
                                                // travels to OTPActivity later.
                                                String url = "https://portal.example:8017/mobile/SendOTP?mobile="+mobile+"&email="+email+"&type=registration&osType=android&currentVersion="+appVersion+"&countryCode="+countryCodeView.getText().toString(); ;
                                                // Runs off the UI thread; onPostExecute hides the
                                                // progress bar and acts on the reply.
                                                new SendOtpTask().execute(url);
                                                // No message dialog on this path: the task answers.
                                                return;
                                            } else {
                                                dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.read_terms_conditions),"");
                                            }
                                        } else {
                                            dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.select_customer_type),"");
                                        }
                                    } else {
                                        dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.password_more_than_8_characters),"");
                                    }
                                } else {
                                    dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.enter_password),"");
                                }

                            } else {
                                dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.valid_mail_id),"");
                            }
                        } else {
                            dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.enter_a_valid_mobile_number),"");

                        }
                    } else {
                        dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.enter_a_valid_mobile_number),"");

                    }
                } else {
                    dialog = new DialogUtils.SoonDialog(RegisterActivity.this,getString(R.string.enter_name),"");

                }
                // Turns off dismissal by the back key and by touches outside the dialog.
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        // Returning false lets the EditText still handle the touch (focus, cursor), after the
        // keyboard mode has been relaxed.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                return false;
            }
        });

        // Opens OTPActivity with no extras when the whitespace-stripped number is all digits and
        // longer than 3 characters; otherwise the click does nothing.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Strips every whitespace character, so "12 34" becomes "1234", which passes the
                // check below.
                String mob = mobileInput.getText().toString().replaceAll("\\s","");

                if (mob.matches(  "[0-9]+") && mob.length()>3 ){

                    Intent intent = new Intent(getApplicationContext(), OTPActivity.class);
                    startActivity(intent);

                }
            }

        });


        // Updates only the dial code and the flag; countryInput and countryCode are not touched
        // here.
        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final app.country.CountryPickerDialog picker = app.country.CountryPickerDialog.newInstance("");
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");

// Set listener
                picker. listener = new app.country.CountryPickedListener() {
                    @Override
                    public void onCountrySelected(String name, String code, String dialCode, int flagDrawableResID) {
                        picker.dismiss();
                        countryCodeView.setText(dialCode);
                        flagImage.setImageResource(flagDrawableResID);

                    }
                };
            }
        });

        // Same picker behaviour as the dial-code view, so tapping either the flag or the code
        // changes both.
        flagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final app.country.CountryPickerDialog picker = app.country.CountryPickerDialog.newInstance("");
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");

// Set listener
                picker. listener = new app.country.CountryPickedListener() {
                    @Override
                    public void onCountrySelected(String name, String code, String dialCode, int flagDrawableResID) {
                        picker.dismiss();
                        countryCodeView.setText(dialCode);
                        flagImage.setImageResource(flagDrawableResID);

                    }
                };
            }
        });

        // termsAccepted follows the checkbox in both directions, but only checking it opens the
        // terms screen; unchecking only clears the flag.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                termsAccepted = b;
                if (b){
                    //show terms view
                    Intent mainIntent = new Intent(getApplicationContext(), TermsWebView.class);
                    startActivity(mainIntent);
                }
            }
        });

    }

    /**
     * Colours the prompt entry grey and resets customerType to -1; any other position is stored as
     * the type and shown in white.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String choice=  parent.getItemAtPosition(position).toString();
        TextView textView = (TextView) view;
        if(position==0){
            textView.setTextColor(getResources().getColor(R.color.colorlightGrey));
            customerType = -1;
        } else{
            textView.setTextColor(Color.WHITE);
            // The stored value is the list index, so it tracks the order in which customerTypes
            // was filled.
            customerType = position;
        }


    }

    /**
     * Leaves customerType at whatever value it last held.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow closes this screen the same way the back text does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins the lines with no separators, so a body of "a\nb" comes back as "ab". It decodes with
     * the platform default charset. If reading fails part way, it returns the text collected so
     * far.
     */
    public static String readStream(RegisterActivity activity, InputStream is) {
        String line = null;
        StringBuffer sb = new StringBuffer();
        BufferedReader bfReader = null;
        try {

            bfReader = new BufferedReader(new InputStreamReader(is));

            while ((line = bfReader.readLine()) != null) {

                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped response stream.
            if (bfReader != null)
                try {
                    bfReader.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
        }
        return sb.toString();
    }

    /**
     * Carries its result in responseBody rather than in the value returned from doInBackground,
     * and onPostExecute reads that field.
     */
    public class SendOtpTask extends AsyncTask<String, Integer, Object> {

        /**
         * Null unless the server answered HTTP 200 and the body was read; null leads to the
         * service-unavailable dialog.
         */
        public String  responseBody;

        @Override
        public Object doInBackground(String ...params) {
            Object ret = null;

            try {
                String  urlString=  params[0];
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Asking for the response code sends the request; with no method set,
                // HttpURLConnection uses GET.
                int responseCode = connection.getResponseCode();
                // Any status other than 200 leaves responseBody null, even when the server sent a
                // body.
                if (responseCode ==  HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = connection.getInputStream();
                    responseBody = readStream(RegisterActivity.this, responseStream);
                }


            } catch (MalformedURLException e) {
                // A bad URL or an I/O failure also leaves responseBody null, so the user sees the
                // same service-unavailable message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String)result);
            // Hidden before any branch, so it disappears whatever the outcome.
            progressBar.setVisibility(View.GONE);
            int statusCode = 0;
            String statusMessage = "";
            int verificationcode = 0;
            Dialog dialog = null;
            if (responseBody != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);

                    statusMessage = jsonObject.optString("StatusMessage");
                    statusCode = jsonObject.optInt("StatusCode");

                    // Switches on the StatusCode inside the JSON body, which is separate from the
                    // HTTP status; a missing key gives 0 through optInt and falls to default.
                    switch (statusCode) {
                        case 200:
                            // optInt yields 0 when the key is absent, so OTPActivity would then
                            // receive "0" as verifyid.
                            verificationcode = jsonObject.optInt("VerificationCode");

                            Intent intent = new Intent(getApplicationContext(), OTPActivity.class);

                            // These extras hand the whole form to OTPActivity; PASSWORD is the
                            // URL-encoded form, and CODE is null if no country was picked from
                            // countryInput.
                            intent.putExtra("verifyid",  String.valueOf(verificationcode));
                            intent.putExtra("MOB",  mobile);
                            intent.putExtra("NAME",  name);
                            intent.putExtra("PASSWORD",  password);
                            intent.putExtra("MAIL",  email);
                            intent.putExtra("CODE",  countryCode);
                            intent.putExtra("nationality",  nationality);
                            intent.putExtra("custype",  String.valueOf(customerType));
                            // Carries the dial code under "countryCode", separate from the "CODE"
                            // extra above.
                            intent.putExtra("countryCode",  countryCodeView.getText().toString());

                            startActivity(intent);

                            break;
                        case 400:
                            // Shows the server's own StatusMessage text.
                            DialogUtils.showDialog(RegisterActivity.this,statusMessage,"");
                            break;
                        case 426:
                            // Asks the user to update because the server rejected the version sent
                            // as currentVersion.
                            dialog = new VersionDialog(RegisterActivity.this);
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        // Any other StatusCode ends quietly: the progress bar is already hidden
                        // and no dialog appears.
                        default:
                            break;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    DialogUtils.showDialog(RegisterActivity.this,getString(R.string.service_not_available),"OK");

                }
            } else {
                DialogUtils.showDialog(RegisterActivity.this,getString(R.string.service_not_available),"OK");

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inner class, so it can read the activity's packageName and call the activity's
     * startActivity, since Dialog has no startActivity of its own.
     */
    public class VersionDialog extends Dialog {

        public Button updateButton,cancelButton;

        public VersionDialog(Context context) {
            super(context);

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before setContentView, otherwise the platform rejects the feature request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_version);
            updateButton = (Button) findViewById(R.id.button15);
            cancelButton = (Button) findViewById(R.id.button16);


            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    String packageId = packageName;
                    try {
                        // Tries the store app's market scheme first; if no app can handle it,
                        // ActivityNotFoundException is thrown and the store's web page opens
                        // instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only closes the dialog and leaves the registration screen open, so the user
                    // can submit again.
                    dismiss();
                }
            });


        }
    }
}
