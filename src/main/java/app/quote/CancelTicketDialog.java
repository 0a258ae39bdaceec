/*
 * Shows a full-screen dialog where the user picks a cancellation reason from a list kept in saved
 * preferences, types a comment, and asks the server to cancel the ticket whose id arrives in the
 * fragment arguments under "ID". The submit handler checks both inputs, then the static
 * cancelTicket builds a GET URL with URL-encoded query values and runs CancelTicketTask, which
 * parses the JSON reply and branches on its StatusCode. A 401 there starts RefreshTokenTask; if
 * the refresh reply has code 200, the new tokens are saved and the cancel request is sent again,
 * and if it has code 400, the stored user id is cleared and the login screen opens. Both tasks
 * share the progressBar field, shown before each request and hidden when a reply arrives, and both
 * use readStream to turn the response body into one string.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.norvarix.tmf.R;
import com.norvarix.tmf.Tickets;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkUtils;

/**
 * The fragment must be given an arguments Bundle holding the ticket id under "ID" before its view
 * is created, because onCreateView calls getArguments().getString("ID") directly and a null Bundle
 * throws there. The inner task classes read and write this fragment's fields, so the fragment, its
 * views and the tasks share one instance of state.
 */
public class CancelTicketDialog extends DialogFragment {

    public static final int NONE = 0;
    public ImageView closeIcon;
    public Dialog dialog;
    public Button submitButton, cancelButton;
    /**
     * The submit handler and the token-refresh retry both read this spinner's displayed text, not
     * a selected index, so whatever text it shows is what gets sent as the reason.
     */
    public MaterialSpinner reasonSpinner;
    /**
     * Set at the end of onCreateView. It is sent as the ticketID query value by the first submit
     * and by every retry after a token refresh.
     */
    public String ticketId;
    /**
     * Shared by both task classes: it is made visible just before a request starts and hidden in
     * each onPostExecute. A 401 refresh shows it again because the cancel reply has already hidden
     * it.
     */
    public ProgressBar progressBar;
    /**
     * Read at submit time and again when a refreshed token triggers a retry. The retry sends
     * whatever the field holds at that later moment.
     */
    public EditText commentInput;
    /**
     * Filled by onCreateView from the stored JSON array in array order and handed to the spinner
     * as its items. For example, a stored array ["Duplicate","Wrong address"] gives two items in
     * that order.
     */
    public List<String> reasons = new ArrayList<>();


    /**
     * Builds the dialog content in a fixed order: inflate the layout, bind the views, load the
     * reason list from preferences, give it to the spinner, attach the click and selection
     * listeners, and finally read the ticket id. Reading the id last is enough, because no
     * listener can fire before the returned view is shown.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Passes false for attachToRoot because DialogFragment adds the returned view to its
        // dialog itself; attaching it here as well would give the view two parents.
        View v = inflater.inflate(R.layout.dialog_customcancelticket, container, false);

        closeIcon = v.findViewById(R.id.imageView7);
        reasonSpinner = v.findViewById(R.id.editText14);
        submitButton = v.findViewById(R.id.button4);
        cancelButton = v.findViewById(R.id.button6);
        commentInput = v.findViewById(R.id.editText15);
        progressBar = v.findViewById(R.id.progressBar8);

        SharedPreferences locationPref = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences usernamePref = getActivity().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences addressPref = getActivity().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        // This preference file stores, under a key equal to its own name, the JSON array text of
        // cancellation reasons that fills the spinner below.
        SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences statusCodePref = getActivity().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences unitTypePref = getActivity().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences carTypePref = getActivity().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences proImagePref = getActivity().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences showMsgPref = getActivity().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences showTripModePref = getActivity().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences tripModePref = getActivity().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences howUpdatePref = getActivity().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences changePassPref = getActivity().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences AppLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // Starts as an empty string so the parse below still runs when the preference object is
        // absent. In that case the parse fails and the catch leaves the list as it is.
        String reasonsString = "";
        if (cancelTicketPref != null)
            reasonsString = cancelTicketPref.getString(AppState.cancelTicketKey, "");
        // A malformed stored value makes the JSONArray constructor throw. The exception is printed
        // and the spinner opens with whatever entries the list already holds, so a bad value
        // produces an empty or short list instead of a crash.
        try {
            JSONArray jsonArray = new JSONArray(reasonsString);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is added in array order, so the spinner's item positions match the
                // stored array's indexes.
                reasons.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Items are set before the listener is attached, so setting the list does not trigger a
        // selection callback from this code.
        reasonSpinner.setItems(reasons);
        reasonSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {

                // The cast holds because the spinner was given only the String list above. Copying
                // the item into the spinner text keeps getText() equal to the chosen reason, and
                // that text is what the submit handler reads.
                String reason = (String) item;
                reasonSpinner.setText(reason);
            }
        });

        // Validates the inputs and starts the cancel request. The user id and access token are
        // read from preferences at click time, so a token saved by an earlier refresh is picked up
        // on the next submit without reopening the dialog.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the keyboard first, so a validation dialog or the progress bar is not
                // hidden behind it.
                DialogUtils.hideKeyboard(getActivity());

                SharedPreferences locationPref = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
                SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                SharedPreferences usernamePref = getActivity().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                SharedPreferences addressPref = getActivity().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                SharedPreferences statusCodePref = getActivity().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                SharedPreferences unitTypePref = getActivity().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                SharedPreferences carTypePref = getActivity().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                SharedPreferences proImagePref = getActivity().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                SharedPreferences showMsgPref = getActivity().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                SharedPreferences showTripModePref = getActivity().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                SharedPreferences tripModePref = getActivity().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                SharedPreferences howUpdatePref = getActivity().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                SharedPreferences changePassPref = getActivity().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                SharedPreferences AppLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                // Both values default to the empty string when nothing is stored. They are still
                // URL-encoded and sent, and the server's StatusCode decides what happens next.
                String userId = "", token = "";
                if (idPref != null)
                    userId = idPref.getString(AppState.idKey, "");

                if (accessTokenPref != null)
                    token = accessTokenPref.getString(AppState.accessTokenKey, "");

                // Reads the text the spinner displays. Before any selection this is its hint text,
                // which the next check treats as no choice.
                String reasonsString = reasonSpinner.getText().toString();
                String commentString = commentInput.getText().toString();

                // Only the exact text "Select reason" counts as no reason chosen. Any other
                // non-empty text is accepted as the reason, with no check against the loaded list.
                if (reasonsString.equals("Select reason")) {
                    reasonsString = "";
                }
                // The reason is checked before the comment, so one click shows at most one
                // message, and it is about the reason when both are missing. Only the exact empty
                // string fails: a comment of a single space passes and is sent encoded as %20.
                if (!reasonsString.equals("")) {
                    if (!commentString.equals("")) {

                        // Passes this fragment in so the static cancelTicket can reach its
                        // activity for the connectivity check and its progress bar, and can create
                        // the inner task bound to it.
                        cancelTicket(CancelTicketDialog.this, userId, token, ticketId, reasonsString, commentString);
                    } else {

                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_enter_comments));
                    }
                } else {

                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_Select_reason));
                }
            }

        });

        // Closes the dialog without any request. A task already running still delivers its reply,
        // and the activity check in onPostExecute handles a reply that arrives after the dialog
        // has closed.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // Does the same as the cancel button: the close icon only dismisses the dialog.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // Runs after all the listeners are attached but before the view is returned, so ticketId
        // is set before any click can reach cancelTicket. A Bundle without "ID" leaves it null,
        // and encodeQueryValue then sends the text "null".
        ticketId = getArguments().getString("ID");


        return v;
    }

    /**
     * setStyle must be called before the dialog is created, and onCreate runs before
     * onCreateDialog, so the full-screen style takes effect here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

    }

    /**
     * After super.onStart the dialog window exists, and it is stretched to match its parent in
     * both directions to fill the screen. getDialog() returns null when the fragment is shown as
     * an embedded fragment, and the null check skips resizing in that case.
     */
    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Joins the body lines with no separators: for a body of "{\"StatusCode\":" and "200}" on two
     * lines it returns {"StatusCode":200}, which still parses as JSON. Bytes are decoded with the
     * platform default charset. If an IOException happens partway through, the text read so far is
     * returned. Such text usually fails to parse, and the caller then shows the
     * service-not-available dialog.
     */
    public static String readStream(CancelTicketDialog fragment, InputStream in) {
        StringBuffer response = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped InputStreamReader and the connection's
            // input stream beneath it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Asks the server for new tokens after a cancel reply with status 401. The body comes back
     * through the responseJson field, not the return value. doInBackground fills that field off
     * the main thread, and onPostExecute reads it on the main thread after the background step has
     * finished.
     */
    public class RefreshTokenTask extends AsyncTask<String, String, String> {

        /**
         * Stays null unless the HTTP status was 200 and the body was read, and onPostExecute
         * treats null as the service being unavailable.
         */
        public String responseJson;

        @Override
        public String doInBackground(String... strings) {

            try {

                // Only the first argument is used. It must be the complete refresh URL with both
                // tokens already encoded by the caller.
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request, a GET because no method is set, and waits for
                // the status line. Network failures surface here as IOException.
                int responseCode = urlConnection.getResponseCode();

                // Any HTTP status other than 200 leaves responseJson null and the body unread,
                // which later shows the service-not-available dialog.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream in = urlConnection.getInputStream();
                    responseJson = readStream(CancelTicketDialog.this, in);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            // The progress bar is hidden before the activity check, so it does not stay visible on
            // a view that is still attached after the request ends.
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }

            if (responseJson != null) {
                try {

                    JSONObject jsonObject;

                    jsonObject = new JSONObject(responseJson);
                    // StatusCode comes from the JSON body and is separate from the HTTP status
                    // checked earlier. optInt returns 0 when it is missing, 0 matches no case
                    // below, and the reply is then dropped with only the progress bar hidden.
                    String message = jsonObject.optString("StatusMessage");
                    int code = jsonObject.optInt("StatusCode");

                    switch (code) {
                        case 200: {

                            // getString throws JSONException if either token is missing. The catch
                            // below then shows the service-not-available dialog, and no tokens are
                            // saved.
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationPref = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences usernamePref = getActivity().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressPref = getActivity().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusCodePref = getActivity().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePref = getActivity().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePref = getActivity().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = getActivity().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMsgPref = getActivity().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripModePref = getActivity().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripModePref = getActivity().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howUpdatePref = getActivity().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePassPref = getActivity().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences AppLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // commit writes to storage synchronously and returns after the value
                            // is in memory, so the getString a few lines down reads back the new
                            // access token instead of the old one.
                            SharedPreferences.Editor editor = accessTokenPref.edit();
                            editor.putString(AppState.accessTokenKey, accessToken);
                            editor.commit();

                            SharedPreferences.Editor editor2 = refreshTokenPref.edit();
                            editor2.putString(AppState.refreshTokenKey, refreshToken);
                            editor2.commit();

                            // The user id is read again from preferences because the refresh reply
                            // does not carry it.
                            String userId = "", token = "";
                            if (idPref != null)
                                userId = idPref.getString(AppState.idKey, "");

                            // This equals the accessToken just saved, read back through the same
                            // preference so the retry uses the stored value.
                            token = accessTokenPref.getString(AppState.accessTokenKey, "");

                            // The retry uses the spinner and comment as they are now, without the
                            // submit handler's checks. If the user changed either while the
                            // refresh was running, the new text is sent.
                            String reasonsString = reasonSpinner.getText().toString();
                            String commentString = commentInput.getText().toString();

                            // Sends the cancel request again with the new token. If that reply is
                            // also 401, another refresh starts, so a cancel and a refresh follow
                            // each other for as long as the server answers 401 and then 200.
                            cancelTicket(CancelTicketDialog.this, userId, token, ticketId, reasonsString, commentString);

                            break;
                        }

                        // The server refused the refresh. The stored user id is set to the empty
                        // string and the login screen opens.
                        case 400: {

                            SharedPreferences locationPref = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences usernamePref = getActivity().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressPref = getActivity().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusCodePref = getActivity().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePref = getActivity().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePref = getActivity().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = getActivity().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMsgPref = getActivity().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripModePref = getActivity().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripModePref = getActivity().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howUpdatePref = getActivity().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePassPref = getActivity().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences AppLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Only the user id is overwritten here, and commit writes it
                            // synchronously before the login screen starts.
                            SharedPreferences.Editor editor_user = idPref.edit();
                            editor_user.putString(AppState.idKey, "");
                            editor_user.commit();

                            // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK
                            // removes every activity in the current task, so Back from the login
                            // screen cannot return to this dialog or its host.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply body that is not valid JSON, or a 200 reply without a token field,
                    // ends here.
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");

        }

    }

    /**
     * Does nothing when NetworkUtils.isConnected returns false, so the progress bar is shown only
     * when a request really starts. Each value is encoded separately: a reason of "Wrong address &
     * time" becomes Wrong%20address%20%26%20time, so the ampersand cannot start a new query
     * parameter.
     */
    public static void cancelTicket(CancelTicketDialog fragment, String userId, String token, String ticketId, String reason, String comment) {
        if (NetworkUtils.isConnected(fragment.getActivity(), true)) {

            fragment.progressBar.setVisibility(View.VISIBLE);

            String url = "https://portal.example:8017/mobile/CancelTicket" + "?loggedInUserID=" + encodeQueryValue(userId) + "&accessToken=" + encodeQueryValue(token) + "&ticketID="
                    + encodeQueryValue(ticketId) + "&reason=" + encodeQueryValue(reason) + "&comment=" + encodeQueryValue(comment);
            // The task is created through the fragment instance because it is an inner class, and
            // its onPostExecute uses that fragment's progressBar, views and activity.
            CancelTicketTask task = fragment.new CancelTicketTask();
            task.execute(url);
        }
    }

    /**
     * String.valueOf turns null into the text "null", so a null value is sent as that word and
     * does not throw. URLEncoder writes spaces as '+', and those become %20; a literal '+' in the
     * input is already %2B, so the replace leaves it alone. UTF-8 is a charset every Java platform
     * must support, so the catch only rethrows the checked exception unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the cancel request and acts on the StatusCode in the reply. It returns its body
     * through responseJson in the same way RefreshTokenTask does.
     */
    public class CancelTicketTask extends AsyncTask<String, String, String> {

        public String responseJson;

        @Override
        public String doInBackground(String... strings) {

            try {

                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();

                // As in the refresh task, only an HTTP 200 reply has its body read. Every other
                // status leads to the service-not-available dialog.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream in = urlConnection.getInputStream();
                    responseJson = readStream(CancelTicketDialog.this, in);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }

            if (responseJson != null) {
                try {

                    JSONObject jsonObject;

                    jsonObject = new JSONObject(responseJson);
                    // optString returns an empty string when StatusMessage is absent, so a 400
                    // reply without a message shows an empty dialog.
                    String message = jsonObject.optString("StatusMessage");
                    int code = jsonObject.optInt("StatusCode");

                    // Codes other than 200, 400 and 401, including the 0 that optInt gives for a
                    // missing StatusCode, do nothing beyond hiding the progress bar.
                    switch (code) {
                        case 200:
                            // The ticket was cancelled. A separate confirmation dialog is shown,
                            // and this fragment is left open behind it.
                            showCancelledDialog();
                            break;
                        case 400:
                            // The server's own message explains the rejection. The dialog stays
                            // open, so the user can change the reason or comment and submit again.
                            DialogUtils.showSimpleDialog(getActivity(), message);
                            break;
                        // The access token was rejected. When the device is connected, a refresh
                        // is started and its handler retries the cancel. Without a connection
                        // nothing more happens on this reply.
                        case 401:

                            if (NetworkUtils.isConnected(getActivity(), true)) {

                                // Shown again because onPostExecute hid it at the start; it stays
                                // visible until the refresh reply is handled.
                                progressBar.setVisibility(View.VISIBLE);

                                SharedPreferences locationPref = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences idPref = getActivity().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences usernamePref = getActivity().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences accessTokenPref = getActivity().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences refreshTokenPref = getActivity().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences namePref = getActivity().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                SharedPreferences mobilePref = getActivity().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                SharedPreferences defaultPref = getActivity().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                SharedPreferences emailPref = getActivity().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                SharedPreferences verifiedPref = getActivity().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                SharedPreferences countryPref = getActivity().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                SharedPreferences servicesPref = getActivity().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                SharedPreferences addressPref = getActivity().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                SharedPreferences cancelTicketPref = getActivity().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences statusCodePref = getActivity().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences usersPref = getActivity().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                SharedPreferences unitTypePref = getActivity().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                SharedPreferences colorPref = getActivity().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                SharedPreferences carTypePref = getActivity().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                SharedPreferences declineReasonPref = getActivity().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                SharedPreferences showJobsPref = getActivity().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                SharedPreferences updatePref = getActivity().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                SharedPreferences proImagePref = getActivity().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                SharedPreferences ticketIdPref = getActivity().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                SharedPreferences showMsgPref = getActivity().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                SharedPreferences showTrackingPref = getActivity().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                SharedPreferences showTripModePref = getActivity().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                SharedPreferences tripModePref = getActivity().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                SharedPreferences howUpdatePref = getActivity().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                SharedPreferences showServicesPref = getActivity().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                SharedPreferences offDaysPref = getActivity().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                SharedPreferences changePassPref = getActivity().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                SharedPreferences rememberPref = getActivity().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                SharedPreferences passwordPref = getActivity().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                SharedPreferences logNumPref = getActivity().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                SharedPreferences AppLanguagePref = getActivity().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                SharedPreferences contactTelephonePref = getActivity().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                SharedPreferences contactEmailPref = getActivity().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                SharedPreferences contactWebsitePref = getActivity().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                SharedPreferences paymentsPref = getActivity().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                SharedPreferences showInvoicesPref = getActivity().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                SharedPreferences maxFileSizePref = getActivity().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                // Both tokens default to the empty string when nothing is stored,
                                // and they are still sent encoded. The refresh reply then decides
                                // the outcome.
                                String accessToken = "", refreshToken = "";

                                if (accessTokenPref != null)
                                    accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");

                                if (refreshTokenPref != null)
                                    refreshToken = refreshTokenPref.getString(AppState.refreshTokenKey, "");

                                // The refresh URL carries the current access token and the refresh
                                // token, each encoded with encodeQueryValue so characters such as
                                // '+' or '&' in a token reach the server unchanged.
                                String refreshTokenUrl = "https://portal.example:8017/mobile/RefreshToken" + "?accessToken=" + encodeQueryValue(accessToken) + "&refreshToken=" + encodeQueryValue(refreshToken);
                                // Created from inside this inner task, so the new RefreshTokenTask
                                // belongs to the same fragment and uses the same progress bar and
                                // input fields.
                                RefreshTokenTask task = new RefreshTokenTask();
                                task.execute(refreshTokenUrl);
                            }

                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");

        }

        /**
         * Builds a plain Dialog from the host activity with the close-ticket layout, sets its
         * texts to the app-name string and the ticket-cancelled string, and wires its one button.
         * It needs getActivity() to be non-null, which onPostExecute has already checked before
         * calling it.
         */
        public final void showCancelledDialog() {

            Dialog dialog = new Dialog(getActivity());

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and taps outside do not close it, so the button is the only way out of
            // the confirmation.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_close_ticket);
            TextView mine = dialog.findViewById(R.id.textView185);

            TextView title = dialog.findViewById(R.id.txt_dia);
            mine.setText(getString(R.string.app_name_mine));
            title.setText(R.string.ticket_cancelled);
            Button no = dialog.findViewById(R.id.btn_no);

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the Tickets screen and then finishes the host activity, so Back from
                    // Tickets does not return to the screen this dialog was shown over.
                    Intent intent = new Intent(getActivity(), Tickets.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            dialog.show();
        }
    }

}
