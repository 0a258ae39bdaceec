/*
 * Shows a full-screen dialog where the user enters the current and a new password, checks the
 * input, and sends both to a remote change-password endpoint along with the stored user id and
 * access token. The request runs in ChangePasswordTask on a background thread, and its
 * onPostExecute branches on the JSON StatusCode: it shows the server message, shows SuccessDialog,
 * or starts TokenRefreshTask. A successful refresh writes the new access and refresh tokens to
 * SharedPreferences and then calls requestPasswordChange again, which rereads those stores and
 * reuses the passwords saved at submit time. Both tasks share the progress bar, which is shown
 * before each request and hidden when each one finishes. Confirming the success dialog resets the
 * in-memory and stored session values and opens LoginActivity.
 */
package app.quote;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.LocationDbHelper;
import app.common.PrefStore;

import app.network.NetworkUtils;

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

/**
 * The inner tasks, dialog and listeners all reach back into this fragment's fields through
 * ChangePasswordFragment.this, and each calls getActivity() on it when it runs.
 */
public class ChangePasswordFragment
extends DialogFragment {
    /**
     * Wired in onCreateView to SubmitClickListener, which validates the form before any request is
     * sent.
     */
    public Button submitButton;
    /**
     * Shared by requestPasswordChange, the 401 branch and both tasks: made visible just before a
     * request starts and set to GONE at the start of each onPostExecute.
     */
    public ProgressBar progressBar;
    public ImageView closeButton;
    /**
     * Set in onStart from getDialog() and read only by CloseClickListener to dismiss the
     * fragment's dialog.
     */
    public Dialog dialog;
    /**
     * Captured from the form by SubmitClickListener and read by requestPasswordChange, including
     * the retry after a token refresh, so a retry sends the values from the last submit.
     */
    public String currentPassword;
    public String newPassword;
    /**
     * Read only when the submit button is clicked; typing alone does not update currentPassword or
     * newPassword.
     */
    public EditText currentPasswordField;
    public EditText newPasswordField;
    /**
     * Assigned once in the static initializer and passed as the mode to every getSharedPreferences
     * call in this class.
     */
    public static final int PREF_MODE;

    /**
     * Builds the change request from the stored id and access token plus the two passwords last
     * captured by SubmitClickListener, then starts a fresh ChangePasswordTask. It is called both
     * from the submit button and after a successful token refresh, so it reads the token from
     * preferences on each call instead of keeping it.
     */
    public static void requestPasswordChange(ChangePasswordFragment changePasswordFragment) {
        String string = "";
        // Every store is opened with PREF_MODE; of these lookups, only the id store and the
        // access-token store feed the request below.
        SharedPreferences sharedPreferences = changePasswordFragment.getActivity().getSharedPreferences("Location", PREF_MODE);
        SharedPreferences sharedPreferences2 = changePasswordFragment.getActivity().getSharedPreferences(AppState.idKey, PREF_MODE);
        SharedPreferences sharedPreferences3 = changePasswordFragment.getActivity().getSharedPreferences(AppState.typeKey, PREF_MODE);
        SharedPreferences sharedPreferences4 = changePasswordFragment.getActivity().getSharedPreferences(AppState.accessTokenKey, PREF_MODE);
        SharedPreferences sharedPreferences5 = changePasswordFragment.getActivity().getSharedPreferences(AppState.refreshTokenKey, PREF_MODE);
        SharedPreferences sharedPreferences6 = changePasswordFragment.getActivity().getSharedPreferences(AppState.nameKey, PREF_MODE);
        SharedPreferences sharedPreferences7 = changePasswordFragment.getActivity().getSharedPreferences(AppState.mobileKey, PREF_MODE);
        SharedPreferences sharedPreferences8 = changePasswordFragment.getActivity().getSharedPreferences(AppState.defaultKey, PREF_MODE);
        SharedPreferences sharedPreferences9 = changePasswordFragment.getActivity().getSharedPreferences(AppState.emailKey, PREF_MODE);
        SharedPreferences sharedPreferences10 = changePasswordFragment.getActivity().getSharedPreferences(AppState.verifiedKey, PREF_MODE);
        SharedPreferences sharedPreferences11 = changePasswordFragment.getActivity().getSharedPreferences(AppState.countryKey, PREF_MODE);
        SharedPreferences sharedPreferences12 = changePasswordFragment.getActivity().getSharedPreferences(AppState.servicesKey, PREF_MODE);
        SharedPreferences sharedPreferences13 = changePasswordFragment.getActivity().getSharedPreferences(AppState.addressesKey, PREF_MODE);
        SharedPreferences sharedPreferences14 = changePasswordFragment.getActivity().getSharedPreferences(AppState.cancelTicketKey, PREF_MODE);
        SharedPreferences sharedPreferences15 = changePasswordFragment.getActivity().getSharedPreferences(AppState.statusTicketKey, PREF_MODE);
        SharedPreferences sharedPreferences16 = changePasswordFragment.getActivity().getSharedPreferences(AppState.usersKey, PREF_MODE);
        SharedPreferences sharedPreferences17 = changePasswordFragment.getActivity().getSharedPreferences(AppState.unitTypeKey, PREF_MODE);
        SharedPreferences sharedPreferences18 = changePasswordFragment.getActivity().getSharedPreferences(AppState.colorsKey, PREF_MODE);
        SharedPreferences sharedPreferences19 = changePasswordFragment.getActivity().getSharedPreferences(AppState.carTypesKey, PREF_MODE);
        SharedPreferences sharedPreferences20 = changePasswordFragment.getActivity().getSharedPreferences(AppState.declineReasonKey, PREF_MODE);
        SharedPreferences sharedPreferences21 = changePasswordFragment.getActivity().getSharedPreferences(AppState.showJobsKey, PREF_MODE);
        SharedPreferences sharedPreferences22 = changePasswordFragment.getActivity().getSharedPreferences(AppState.updatePrefKey, PREF_MODE);
        SharedPreferences sharedPreferences23 = changePasswordFragment.getActivity().getSharedPreferences("ProImagePref", PREF_MODE);
        SharedPreferences sharedPreferences24 = changePasswordFragment.getActivity().getSharedPreferences(AppState.ticketIdKey, PREF_MODE);
        SharedPreferences sharedPreferences25 = changePasswordFragment.getActivity().getSharedPreferences(AppState.showMessageKey, PREF_MODE);
        SharedPreferences sharedPreferences26 = changePasswordFragment.getActivity().getSharedPreferences(AppState.showTrackingKey, PREF_MODE);
        SharedPreferences sharedPreferences27 = changePasswordFragment.getActivity().getSharedPreferences(AppState.showTripKey, PREF_MODE);
        SharedPreferences sharedPreferences28 = changePasswordFragment.getActivity().getSharedPreferences(AppState.tripKey, PREF_MODE);
        SharedPreferences sharedPreferences29 = changePasswordFragment.getActivity().getSharedPreferences(AppState.howKey, PREF_MODE);
        SharedPreferences sharedPreferences30 = changePasswordFragment.getActivity().getSharedPreferences(AppState.showServicesKey, PREF_MODE);
        SharedPreferences sharedPreferences31 = changePasswordFragment.getActivity().getSharedPreferences(AppState.offDaysKey, PREF_MODE);
        SharedPreferences sharedPreferences32 = changePasswordFragment.getActivity().getSharedPreferences(AppState.changePasswordKey, PREF_MODE);
        SharedPreferences sharedPreferences33 = changePasswordFragment.getActivity().getSharedPreferences(AppState.rememberKey, PREF_MODE);
        SharedPreferences sharedPreferences34 = changePasswordFragment.getActivity().getSharedPreferences(AppState.passwordKey, PREF_MODE);
        SharedPreferences sharedPreferences35 = changePasswordFragment.getActivity().getSharedPreferences(AppState.logNumKey, PREF_MODE);
        SharedPreferences sharedPreferences36 = changePasswordFragment.getActivity().getSharedPreferences(AppState.appLanguageKey, PREF_MODE);
        SharedPreferences sharedPreferences37 = changePasswordFragment.getActivity().getSharedPreferences(AppState.contactTelephoneKey, PREF_MODE);
        SharedPreferences sharedPreferences38 = changePasswordFragment.getActivity().getSharedPreferences(AppState.contactEmailKey, PREF_MODE);
        SharedPreferences sharedPreferences39 = changePasswordFragment.getActivity().getSharedPreferences(AppState.contactWebsiteKey, PREF_MODE);
        SharedPreferences sharedPreferences40 = changePasswordFragment.getActivity().getSharedPreferences(AppState.paymentsKey, PREF_MODE);
        SharedPreferences sharedPreferences41 = changePasswordFragment.getActivity().getSharedPreferences(AppState.showInvoicesKey, PREF_MODE);
        SharedPreferences sharedPreferences42 = changePasswordFragment.getActivity().getSharedPreferences("MaxFileSize", PREF_MODE);
        String string2 = AppState.idKey;
        // Each value sits in a store named after its key and is read under that same key. A
        // missing key gives the empty string, and a null store reference also falls back to the
        // empty string.
        String string3 = (sharedPreferences2 != null ? sharedPreferences2.getString(string2, "") : string);
        String string4 = AppState.accessTokenKey;
        // This is the token that TokenRefreshTask overwrites on success. That is why the retry
        // path reaches this line again rather than reusing the earlier token.
        String string5 = (sharedPreferences4 != null ? sharedPreferences4.getString(string4, "") : string);
        // With no network the method returns without showing progress or starting a task; any
        // message to the user would come from NetworkUtils.
        if (NetworkUtils.isNetworkAvailable(changePasswordFragment.getActivity(), true)) {
            // Shown before the task starts so the user sees activity while it runs;
            // ChangePasswordTask.onPostExecute hides it in every outcome.
            changePasswordFragment.progressBar.setVisibility(View.VISIBLE);
            // The user id is appended as it is, while the token and both passwords pass through
            // encodeQueryValue, so a password such as "p&ss word" becomes "p%26ss+word" and cannot
            // split into extra parameters. The URL travels as the only varargs element and is read
            // back as urls[0]. A new task object is created on every call because an AsyncTask
            // instance can be executed only once.
            changePasswordFragment.new ChangePasswordTask().execute(new String[]{"https://api.service.example:8017/mobile/ChangePassword" + "?loggedInUserID=" + string3 + "&accessToken=" + ChangePasswordFragment.encodeQueryValue(string5) + "&oldPassword=" + ChangePasswordFragment.encodeQueryValue(changePasswordFragment.currentPassword) + "&newPassword=" + ChangePasswordFragment.encodeQueryValue(changePasswordFragment.newPassword)});
        }
    }

    /**
     * Reads the stream line by line and appends the lines with no separator, so a body of
     * "{\"StatusCode\":200," and "\"StatusMessage\":\"ok\"}" on two lines comes back as one JSON
     * string. The InputStreamReader is built without a charset, so bytes are decoded with the
     * platform default.
     */
    public static String readStream(ChangePasswordFragment changePasswordFragment, InputStream inputStream) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String string;
                // readLine returns null only at end of stream, which is the loop's sole exit apart
                // from an exception.
                if ((string = bufferedReader.readLine()) == null) break;
                stringBuffer.append(string);
            }
        }
        catch (IOException iOException) {
            // On a read error the lines gathered so far are kept, so the result may be partial or
            // empty but is never null. A partial body then usually fails JSON parsing in the
            // caller.
            iOException.printStackTrace();
        }
        finally {
            // Closing the BufferedReader also closes the wrapped reader and the connection's input
            // stream. A failure while closing is only printed and does not change the returned
            // text.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
        // Both network tasks store this string in their response field, where onPostExecute parses
        // it as JSON.
        return stringBuffer.toString();
    }

    // Percent-encodes a value so it can be placed in a query string.
    private static String encodeQueryValue(String value) {
        // String.valueOf turns a null argument into the four letters "null", so a null token or
        // password is encoded as that word instead of throwing.
        String text = String.valueOf(value);
        try {
            // Form encoding is used: letters, digits and ". - * _" stay as they are, a space
            // becomes "+", and every other character becomes %XX of its UTF-8 bytes, e.g. "é"
            // becomes "%C3%A9".
            return URLEncoder.encode(text, "UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            // Java platforms must support UTF-8, so this fallback, which returns the unencoded
            // text, is not reached in practice.
            return text;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is inflated with attachToRoot false because DialogFragment places the returned
        // view into its dialog itself.
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View view = layoutInflater.inflate(R.layout.dialog_customchangepassword, viewGroup, false);
        // These ids must exist in dialog_customchangepassword. findViewById returns null
        // otherwise, and the setOnClickListener calls below would then throw.
        this.closeButton = (ImageView)view.findViewById(R.id.imageView7);
        this.submitButton = (Button)view.findViewById(R.id.button4);
        this.progressBar = (ProgressBar)view.findViewById(R.id.progressBar22);
        this.currentPasswordField = (EditText)view.findViewById(R.id.editText14);
        this.newPasswordField = (EditText)view.findViewById(R.id.editText15);
        // Close and submit are the only listeners; the progress bar and the text fields are driven
        // from code.
        this.closeButton.setOnClickListener(new CloseClickListener());
        this.submitButton.setOnClickListener(new SubmitClickListener());
        return view;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // setStyle must run before the dialog is created, which is why it is here and not in
        // onCreateView or onStart. The full-screen theme then applies to the dialog built later.
        this.setStyle(0, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is captured here for CloseClickListener, since getDialog returns this
        // fragment's dialog once the fragment has started.
        this.dialog = this.getDialog();
        if (this.dialog != null) {
            // Sizing is done after super.onStart so that the window exists; the null check covers
            // the case where no dialog was created.
            this.dialog.getWindow().setLayout(-1, -1);
        }
    }

    static {
        // Runs once when the class loads, before any getSharedPreferences call can read PREF_MODE.
        PREF_MODE = 0;
    }

    /**
     * Runs the change request off the main thread and interprets the server's JSON reply on it.
     * Being an inner class, it uses the outer fragment's progress bar and activity.
     */
    public class ChangePasswordTask
    extends AsyncTask<String, Void, String> {
        /**
         * Carries the response body from doInBackground to onPostExecute; it stays null on a
         * non-200 HTTP status or any exception.
         */
        public String response;

        @Override
        public String doInBackground(String... urls) {
            try {
                // The URL is opened with the default GET method, and getResponseCode is what
                // actually sends the request and waits for the status line.
                HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(urls[0]).openConnection();
                // Only an HTTP 200 body is read. Any other HTTP status leaves response null, which
                // ends in the service-not-available dialog. The JSON StatusCode checked later is
                // separate from this HTTP status.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    // readStream joins all lines into one string, which is the form JSONObject
                    // parses in onPostExecute.
                    this.response = ChangePasswordFragment.readStream(ChangePasswordFragment.this, inputStream);
                }
            }
            catch (MalformedURLException malformedURLException) {
                // Both failures are only printed; response stays null, and onPostExecute turns
                // that into the generic error dialog.
                malformedURLException.printStackTrace();
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
            // The return value is always null; onPostExecute reads the response field instead.
            // AsyncTask runs onPostExecute on the main thread after this method completes, so the
            // field write is visible there.
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // Hidden before any branching so that every outcome, including silent returns, clears
            // the spinner.
            ChangePasswordFragment.this.progressBar.setVisibility(View.GONE);
            // A null response skips parsing and drops straight to the dialog at the end of the
            // method.
            if (this.response != null) {
                try {
                    JSONObject object = new JSONObject(this.response);
                    // optString returns "" if the key is absent, so a reply without StatusMessage
                    // shows an empty dialog in the 400 case.
                    String string2 = object.optString("StatusMessage");
                    // optInt returns 0 when StatusCode is missing or not numeric, and 0 falls to
                    // the default branch.
                    int n = object.optInt("StatusCode");
                    switch (n) {
                        default: {
                            // Status codes other than 200, 400 and 401 end here with no message;
                            // the progress bar is already hidden.
                            return;
                        }
                        case 400: {
                            // The server's own text is shown for a rejected change, and the form
                            // stays open with its fields unchanged.
                            DialogUtils.showSimpleDialog(ChangePasswordFragment.this.getActivity(), string2);
                            return;
                        }
                        case 200: {
                            // SuccessDialog is an inner class, so it can clear session state and
                            // start LoginActivity through this fragment.
                            Dialog successDialog = new SuccessDialog(ChangePasswordFragment.this.getActivity());
                            // Not cancelable, so back or an outside tap cannot close it; only its
                            // button leaves it, and that button logs the user out.
                            successDialog.setCancelable(false);
                            successDialog.show();
                            return;
                        }
                        case 401: {
                            // Access token expired: refresh it, then the change is retried.
                            SharedPreferences locationPreferences = ChangePasswordFragment.this.getActivity().getSharedPreferences("Location", PREF_MODE);
                            SharedPreferences sharedPreferences = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.idKey, PREF_MODE);
                            SharedPreferences sharedPreferences2 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.typeKey, PREF_MODE);
                            SharedPreferences sharedPreferences3 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.accessTokenKey, PREF_MODE);
                            SharedPreferences sharedPreferences4 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.refreshTokenKey, PREF_MODE);
                            SharedPreferences sharedPreferences5 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.nameKey, PREF_MODE);
                            SharedPreferences sharedPreferences6 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.mobileKey, PREF_MODE);
                            SharedPreferences sharedPreferences7 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.defaultKey, PREF_MODE);
                            SharedPreferences sharedPreferences8 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.emailKey, PREF_MODE);
                            SharedPreferences sharedPreferences9 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.verifiedKey, PREF_MODE);
                            SharedPreferences sharedPreferences10 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.countryKey, PREF_MODE);
                            SharedPreferences sharedPreferences11 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.servicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences12 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.addressesKey, PREF_MODE);
                            SharedPreferences sharedPreferences13 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.cancelTicketKey, PREF_MODE);
                            SharedPreferences sharedPreferences14 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.statusTicketKey, PREF_MODE);
                            SharedPreferences sharedPreferences15 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.usersKey, PREF_MODE);
                            SharedPreferences sharedPreferences16 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.unitTypeKey, PREF_MODE);
                            SharedPreferences sharedPreferences17 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.colorsKey, PREF_MODE);
                            SharedPreferences sharedPreferences18 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.carTypesKey, PREF_MODE);
                            SharedPreferences sharedPreferences19 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.declineReasonKey, PREF_MODE);
                            SharedPreferences sharedPreferences20 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showJobsKey, PREF_MODE);
                            SharedPreferences sharedPreferences21 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.updatePrefKey, PREF_MODE);
                            SharedPreferences sharedPreferences22 = ChangePasswordFragment.this.getActivity().getSharedPreferences("ProImagePref", PREF_MODE);
                            SharedPreferences sharedPreferences23 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.ticketIdKey, PREF_MODE);
                            SharedPreferences sharedPreferences24 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showMessageKey, PREF_MODE);
                            SharedPreferences sharedPreferences25 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showTrackingKey, PREF_MODE);
                            SharedPreferences sharedPreferences26 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showTripKey, PREF_MODE);
                            SharedPreferences sharedPreferences27 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.tripKey, PREF_MODE);
                            SharedPreferences sharedPreferences28 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.howKey, PREF_MODE);
                            SharedPreferences sharedPreferences29 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showServicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences30 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.offDaysKey, PREF_MODE);
                            SharedPreferences sharedPreferences31 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.changePasswordKey, PREF_MODE);
                            SharedPreferences sharedPreferences32 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.rememberKey, PREF_MODE);
                            SharedPreferences sharedPreferences33 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.passwordKey, PREF_MODE);
                            SharedPreferences sharedPreferences34 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.logNumKey, PREF_MODE);
                            SharedPreferences sharedPreferences35 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.appLanguageKey, PREF_MODE);
                            SharedPreferences sharedPreferences36 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactTelephoneKey, PREF_MODE);
                            SharedPreferences sharedPreferences37 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactEmailKey, PREF_MODE);
                            SharedPreferences sharedPreferences38 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactWebsiteKey, PREF_MODE);
                            SharedPreferences sharedPreferences39 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.paymentsKey, PREF_MODE);
                            SharedPreferences sharedPreferences40 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showInvoicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences41 = ChangePasswordFragment.this.getActivity().getSharedPreferences("MaxFileSize", PREF_MODE);
                            String string3 = AppState.accessTokenKey;
                            // Both current tokens are read from their same-named stores and sent
                            // to the refresh endpoint; a missing value is sent as the empty
                            // string.
                            String accessToken = sharedPreferences3 != null ? sharedPreferences3.getString(string3, "") : "";
                            string3 = AppState.refreshTokenKey;
                            String refreshToken = sharedPreferences4 != null ? sharedPreferences4.getString(string3, "") : "";
                            // Without a network the refresh is not attempted and nothing more is
                            // shown from here.
                            if (!NetworkUtils.isNetworkAvailable(ChangePasswordFragment.this.getActivity(), true)) {
                                return;
                            }
                            // Shown again because the spinner was hidden at the top of this
                            // method, and TokenRefreshTask hides it when it finishes.
                            ChangePasswordFragment.this.progressBar.setVisibility(View.VISIBLE);
                            // Both tokens are encoded like the change request's values.
                            // TokenRefreshTask is an inner class of the fragment, so its result
                            // handling can call requestPasswordChange on the same fragment.
                            new TokenRefreshTask().execute(new String[]{"https://api.service.example:8017/mobile/RefreshToken" + "?accessToken=" + encodeQueryValue(accessToken) + "&refreshToken=" + encodeQueryValue(refreshToken)});
                            return;
                        }
                    }
                }
                catch (JSONException jSONException) {
                    // A reply that is not valid JSON is printed and then falls through to the
                    // generic error dialog below.
                    jSONException.printStackTrace();
                }
            }
            // Reached only when response is null or parsing failed, because every switch branch
            // returns.
            DialogUtils.showDialog(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Confirmation shown after a successful change; its single button ends the session.
     */
    public class SuccessDialog
    extends Dialog {
        public Button yesButton;
        public TextView messageText;

        /**
         * The context comes from getActivity() on the fragment at the moment the 200 reply is
         * handled.
         */
        public SuccessDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // requestWindowFeature has to come before setContentView, which Android requires for
            // window features.
            this.requestWindowFeature(1);
            this.setContentView(R.layout.dialog_success_documents);
            this.yesButton = (Button)this.findViewById(R.id.btn_yes);
            this.messageText = (TextView)this.findViewById(R.id.txt_dia);
            // The message is set in code, so the success_documents layout can be shared with other
            // dialogs.
            this.messageText.setText(R.string.password_changed_please_login);
            // The button's listener is the only way out of this non-cancelable dialog.
            this.yesButton.setOnClickListener(new YesClickListener());
        }

        /**
         * Clears in-memory state, resets the stored session values and the saved locations, then
         * opens the login screen.
         */
        class YesClickListener
        implements View.OnClickListener {
            YesClickListener() {
            }

            @Override
            public void onClick(View view) {
                // PrefStore writes through its own setters, and each setter receives the AppState
                // key that names the value.
                PrefStore prefStore = new PrefStore(ChangePasswordFragment.this.getActivity());
                // The shared lists in AppState are emptied so that data from this session does not
                // remain in memory for the next login.
                AppState.carTypeList.clear();
                AppState.addressList.clear();
                AppState.colorList.clear();
                AppState.serviceList.clear();
                int n = AppState.selectedIndex;
                // The in-memory user id, name and trip status are set to empty strings rather than
                // null.
                AppState.currentUserId = "";
                AppState.userName = "";
                AppState.tripStatus = "";
                LocationDbHelper locationDbHelper = new LocationDbHelper(ChangePasswordFragment.this.getActivity());
                // Id and both tokens are blanked first, so no request made after this can reuse
                // the old session's credentials.
                prefStore.setIdPrefs(AppState.idKey, "");
                prefStore.setAccessTokenPrefs(AppState.accessTokenKey, "");
                prefStore.setRefreshTokenPrefs(AppState.refreshTokenKey, "");
                prefStore.setTicketIdPrefs(AppState.ticketIdKey, "");
                // Not every value is blanked: the update flag is reset to "false" here and the
                // remember flag to "0" further down.
                prefStore.setUpdatePrefs(AppState.updatePrefKey, "false");
                prefStore.setHowPrefs(AppState.howKey, "");
                prefStore.setTripPrefs(AppState.tripKey, "");
                prefStore.setShowServicesPrefs(AppState.showServicesKey, "");
                prefStore.setShowJobsPrefs(AppState.showJobsKey, "");
                prefStore.setTypePrefs(AppState.typeKey, "");
                prefStore.setVerifiedPrefs(AppState.verifiedKey, "");
                prefStore.setNamePrefs(AppState.nameKey, "");
                prefStore.setEmailPrefs(AppState.emailKey, "");
                prefStore.setCountryPrefs(AppState.countryKey, "");
                prefStore.setChangePasswordPrefs(AppState.changePasswordKey, "");
                prefStore.setServicesPrefs(AppState.servicesKey, "");
                prefStore.setAddressesPrefs(AppState.addressesKey, "");
                prefStore.setCancelTicketPrefs(AppState.cancelTicketKey, "");
                prefStore.setStatusTicketPrefs(AppState.statusTicketKey, "");
                prefStore.setUsersPrefs(AppState.usersKey, "");
                prefStore.setUnitTypePrefs(AppState.unitTypeKey, "");
                prefStore.setDeclineReasonPrefs(AppState.declineReasonKey, "");
                prefStore.setShowTrackingPrefs(AppState.showTrackingKey, "");
                prefStore.setShowMessagePrefs(AppState.showMessageKey, "");
                prefStore.setShowTripPrefs(AppState.showTripKey, "");
                prefStore.setOffDaysPrefs(AppState.offDaysKey, "");
                prefStore.setRememberPrefs(AppState.rememberKey, "0");
                // Locations stored through LocationDbHelper are removed along with the
                // preferences.
                locationDbHelper.clearLocations();
                // LoginActivity is started from the fragment after all values above have been
                // reset, so the login screen begins with a blank session.
                Intent intent = new Intent(ChangePasswordFragment.this.getActivity(), LoginActivity.class);
                intent.setFlags(268468224);
                ChangePasswordFragment.this.startActivity(intent);
            }
        }
    }

    /**
     * Exchanges the stored access and refresh tokens for a new pair after the change request gets
     * a 401. On success it saves the new pair and sends the change again.
     */
    public class TokenRefreshTask
    extends AsyncTask<String, Void, String> {
        /**
         * Filled only for an HTTP 200 reply, as in ChangePasswordTask.
         */
        public String response;

        @Override
        public String doInBackground(String... urls) {
            try {
                // Same GET flow as ChangePasswordTask: getResponseCode sends the request, and only
                // a 200 body is read.
                HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(urls[0]).openConnection();
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    // readStream returns the body as one string, which onPostExecute parses on the
                    // main thread.
                    this.response = ChangePasswordFragment.readStream(ChangePasswordFragment.this, inputStream);
                }
            }
            catch (MalformedURLException malformedURLException) {
                // Errors are printed and leave response null, which produces the
                // service-not-available dialog.
                malformedURLException.printStackTrace();
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
            // Always null; onPostExecute uses the response field instead of this value.
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // Hidden first so the spinner shown by the 401 branch is cleared whatever the outcome.
            ChangePasswordFragment.this.progressBar.setVisibility(View.GONE);
            if (this.response != null) {
                try {
                    JSONObject object = new JSONObject(this.response);
                    object.optString("StatusMessage");
                    // optInt gives 0 for a missing or non-numeric StatusCode, which goes to the
                    // silent default branch.
                    int n = object.optInt("StatusCode");
                    switch (n) {
                        default: {
                            // Unknown codes end here without a message and without retrying the
                            // change.
                            return;
                        }
                        case 400: {
                            // Refresh rejected: clear the stored user id and return to login.
                            SharedPreferences locationPreferences = ChangePasswordFragment.this.getActivity().getSharedPreferences("Location", PREF_MODE);
                            SharedPreferences sharedPreferences = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.idKey, PREF_MODE);
                            SharedPreferences sharedPreferences2 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.typeKey, PREF_MODE);
                            SharedPreferences sharedPreferences3 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.accessTokenKey, PREF_MODE);
                            SharedPreferences sharedPreferences4 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.refreshTokenKey, PREF_MODE);
                            SharedPreferences sharedPreferences5 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.nameKey, PREF_MODE);
                            SharedPreferences sharedPreferences6 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.mobileKey, PREF_MODE);
                            SharedPreferences sharedPreferences7 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.defaultKey, PREF_MODE);
                            SharedPreferences sharedPreferences8 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.emailKey, PREF_MODE);
                            SharedPreferences sharedPreferences9 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.verifiedKey, PREF_MODE);
                            SharedPreferences sharedPreferences10 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.countryKey, PREF_MODE);
                            SharedPreferences sharedPreferences11 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.servicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences12 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.addressesKey, PREF_MODE);
                            SharedPreferences sharedPreferences13 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.cancelTicketKey, PREF_MODE);
                            SharedPreferences sharedPreferences14 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.statusTicketKey, PREF_MODE);
                            SharedPreferences sharedPreferences15 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.usersKey, PREF_MODE);
                            SharedPreferences sharedPreferences16 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.unitTypeKey, PREF_MODE);
                            SharedPreferences sharedPreferences17 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.colorsKey, PREF_MODE);
                            SharedPreferences sharedPreferences18 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.carTypesKey, PREF_MODE);
                            SharedPreferences sharedPreferences19 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.declineReasonKey, PREF_MODE);
                            SharedPreferences sharedPreferences20 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showJobsKey, PREF_MODE);
                            SharedPreferences sharedPreferences21 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.updatePrefKey, PREF_MODE);
                            SharedPreferences sharedPreferences22 = ChangePasswordFragment.this.getActivity().getSharedPreferences("ProImagePref", PREF_MODE);
                            SharedPreferences sharedPreferences23 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.ticketIdKey, PREF_MODE);
                            SharedPreferences sharedPreferences24 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showMessageKey, PREF_MODE);
                            SharedPreferences sharedPreferences25 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showTrackingKey, PREF_MODE);
                            SharedPreferences sharedPreferences26 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showTripKey, PREF_MODE);
                            SharedPreferences sharedPreferences27 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.tripKey, PREF_MODE);
                            SharedPreferences sharedPreferences28 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.howKey, PREF_MODE);
                            SharedPreferences sharedPreferences29 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showServicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences30 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.offDaysKey, PREF_MODE);
                            SharedPreferences sharedPreferences31 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.changePasswordKey, PREF_MODE);
                            SharedPreferences sharedPreferences32 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.rememberKey, PREF_MODE);
                            SharedPreferences sharedPreferences33 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.passwordKey, PREF_MODE);
                            SharedPreferences sharedPreferences34 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.logNumKey, PREF_MODE);
                            SharedPreferences sharedPreferences35 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.appLanguageKey, PREF_MODE);
                            SharedPreferences sharedPreferences36 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactTelephoneKey, PREF_MODE);
                            SharedPreferences sharedPreferences37 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactEmailKey, PREF_MODE);
                            SharedPreferences sharedPreferences38 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactWebsiteKey, PREF_MODE);
                            SharedPreferences sharedPreferences39 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.paymentsKey, PREF_MODE);
                            SharedPreferences sharedPreferences40 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showInvoicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences41 = ChangePasswordFragment.this.getActivity().getSharedPreferences("MaxFileSize", PREF_MODE);
                            // Only the stored user id is blanked here; the tokens and other values
                            // keep their contents.
                            String string2 = AppState.idKey;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(string2, "");
                            // commit writes synchronously, so the id is already cleared on disk
                            // when the login screen starts.
                            editor.commit();
                            // The login screen is opened from the fragment right after the id is
                            // cleared.
                            Intent intent = new Intent(ChangePasswordFragment.this.getActivity(), LoginActivity.class);
                            intent.setFlags(268468224);
                            ChangePasswordFragment.this.startActivity(intent);
                            return;
                        }
                        case 200: {
                            // getString throws JSONException if either key is missing. The catch
                            // then shows the generic error dialog, and neither token is saved
                            // because the throw happens before any write.
                            String accessToken = object.getString("AccessToken");
                            String refreshToken = object.getString("RefreshToken");
                            SharedPreferences locationPreferences = ChangePasswordFragment.this.getActivity().getSharedPreferences("Location", PREF_MODE);
                            SharedPreferences sharedPreferences = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.idKey, PREF_MODE);
                            SharedPreferences sharedPreferences2 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.typeKey, PREF_MODE);
                            SharedPreferences sharedPreferences3 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.accessTokenKey, PREF_MODE);
                            SharedPreferences sharedPreferences4 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.refreshTokenKey, PREF_MODE);
                            SharedPreferences sharedPreferences5 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.nameKey, PREF_MODE);
                            SharedPreferences sharedPreferences6 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.mobileKey, PREF_MODE);
                            SharedPreferences sharedPreferences7 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.defaultKey, PREF_MODE);
                            SharedPreferences sharedPreferences8 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.emailKey, PREF_MODE);
                            SharedPreferences sharedPreferences9 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.verifiedKey, PREF_MODE);
                            SharedPreferences sharedPreferences10 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.countryKey, PREF_MODE);
                            SharedPreferences sharedPreferences11 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.servicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences12 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.addressesKey, PREF_MODE);
                            SharedPreferences sharedPreferences13 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.cancelTicketKey, PREF_MODE);
                            SharedPreferences sharedPreferences14 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.statusTicketKey, PREF_MODE);
                            SharedPreferences sharedPreferences15 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.usersKey, PREF_MODE);
                            SharedPreferences sharedPreferences16 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.unitTypeKey, PREF_MODE);
                            SharedPreferences sharedPreferences17 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.colorsKey, PREF_MODE);
                            SharedPreferences sharedPreferences18 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.carTypesKey, PREF_MODE);
                            SharedPreferences sharedPreferences19 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.declineReasonKey, PREF_MODE);
                            SharedPreferences sharedPreferences20 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showJobsKey, PREF_MODE);
                            SharedPreferences sharedPreferences21 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.updatePrefKey, PREF_MODE);
                            SharedPreferences sharedPreferences22 = ChangePasswordFragment.this.getActivity().getSharedPreferences("ProImagePref", PREF_MODE);
                            SharedPreferences sharedPreferences23 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.ticketIdKey, PREF_MODE);
                            SharedPreferences sharedPreferences24 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showMessageKey, PREF_MODE);
                            SharedPreferences sharedPreferences25 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showTrackingKey, PREF_MODE);
                            SharedPreferences sharedPreferences26 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showTripKey, PREF_MODE);
                            SharedPreferences sharedPreferences27 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.tripKey, PREF_MODE);
                            SharedPreferences sharedPreferences28 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.howKey, PREF_MODE);
                            SharedPreferences sharedPreferences29 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showServicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences30 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.offDaysKey, PREF_MODE);
                            SharedPreferences sharedPreferences31 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.changePasswordKey, PREF_MODE);
                            SharedPreferences sharedPreferences32 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.rememberKey, PREF_MODE);
                            SharedPreferences sharedPreferences33 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.passwordKey, PREF_MODE);
                            SharedPreferences sharedPreferences34 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.logNumKey, PREF_MODE);
                            SharedPreferences sharedPreferences35 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.appLanguageKey, PREF_MODE);
                            SharedPreferences sharedPreferences36 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactTelephoneKey, PREF_MODE);
                            SharedPreferences sharedPreferences37 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactEmailKey, PREF_MODE);
                            SharedPreferences sharedPreferences38 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.contactWebsiteKey, PREF_MODE);
                            SharedPreferences sharedPreferences39 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.paymentsKey, PREF_MODE);
                            SharedPreferences sharedPreferences40 = ChangePasswordFragment.this.getActivity().getSharedPreferences(AppState.showInvoicesKey, PREF_MODE);
                            SharedPreferences sharedPreferences41 = ChangePasswordFragment.this.getActivity().getSharedPreferences("MaxFileSize", PREF_MODE);
                            String string2 = AppState.accessTokenKey;
                            // The access token is written to its same-named store and committed
                            // synchronously before the retry below reads it back.
                            SharedPreferences.Editor editor = sharedPreferences3.edit();
                            editor.putString(string2, accessToken);
                            editor.commit();
                            String string3 = AppState.refreshTokenKey;
                            // The refresh token is stored the same way, so a later 401 refreshes
                            // with this new pair.
                            SharedPreferences.Editor editor2 = sharedPreferences4.edit();
                            editor2.putString(string3, refreshToken);
                            editor2.commit();
                            // The retry reads the id and the just-committed access token from
                            // preferences and reuses the passwords from the last submit. It starts
                            // a new ChangePasswordTask, and that task handles the reply again from
                            // the top.
                            ChangePasswordFragment.requestPasswordChange(ChangePasswordFragment.this);
                            return;
                        }
                    }
                }
                catch (JSONException jSONException) {
                    // A malformed reply, or a 200 reply without the token keys, is printed and
                    // then falls through to the dialog below.
                    jSONException.printStackTrace();
                }
            }
            // Reached only when response is null or JSON handling threw, because every switch
            // branch returns.
            DialogUtils.showDialog(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Validates the form on submit and sends the request only when every check passes.
     */
    class SubmitClickListener
    implements View.OnClickListener {
        SubmitClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The text is copied into fields instead of passed along, because
            // requestPasswordChange and a later retry after a token refresh both read these
            // fields.
            ChangePasswordFragment.this.currentPassword = ChangePasswordFragment.this.currentPasswordField.getText().toString();
            ChangePasswordFragment.this.newPassword = ChangePasswordFragment.this.newPasswordField.getText().toString();
            // The checks run in order (current password, then new password, then length), so only
            // the first failing check's message is shown.
            if (!ChangePasswordFragment.this.currentPassword.equals("")) {
                if (!ChangePasswordFragment.this.newPassword.equals("")) {
                    // The length test is greater than 7, so 8 or more characters are required:
                    // "abcdefg" (7) is rejected and "abcdefgh" (8) is accepted. The current
                    // password has no length check.
                    if (ChangePasswordFragment.this.newPassword.length() > 7) {
                        // The passwords are sent only after all three checks pass; the network
                        // check happens inside requestPasswordChange.
                        ChangePasswordFragment.requestPasswordChange(ChangePasswordFragment.this);
                    } else {
                        // The form stays open with its contents, so the user can correct the new
                        // password and submit again.
                        DialogUtils.showSimpleDialog(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.password_more_than_8_characters));
                    }
                } else {
                    DialogUtils.showSimpleDialog(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.please_enter_new_password));
                }
            } else {
                DialogUtils.showSimpleDialog(ChangePasswordFragment.this.getActivity(), ChangePasswordFragment.this.getString(R.string.please_enter_current_password));
            }
        }
    }

    /**
     * Closes the change-password dialog without sending anything.
     */
    class CloseClickListener
    implements View.OnClickListener {
        CloseClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Dismisses the dialog captured in onStart, which removes the fragment from the
            // screen.
            ChangePasswordFragment.this.dialog.dismiss();
        }
    }

}
