/*
 * Shows a bottom sheet that asks a web service for the periods available for a visit date and
 * ticket, and lists each period as a button. Tapping a button passes the period's name, numeric ID
 * and charge percentage to the TripleRecorder, then closes the sheet. onCreateView reads the user
 * ID and access token through PrefStore and calls loadPeriods, which starts a PeriodsTask; that
 * task stores the reply body and then builds the buttons on the UI thread. A service status of 401
 * hands the stored tokens to refreshToken, whose RefreshTokenTask either saves new tokens and
 * calls loadPeriods again, or on status 400 blanks the stored user ID and opens LoginActivity.
 * Both tasks share progressBar, container and the periods list with the sheet.
 */
package app.ticket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.callback.TripleRecorder;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.quote.TransferTicketDialog;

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
 * The sheet keeps its request inputs in public fields so the inner tasks can reach them, and it
 * rebuilds the button list from the periods field on each successful reply.
 */
public class PeriodSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Holds the period buttons. The onCreateView parameter of the same name shadows it, which is
     * why the code there and in PeriodsTask writes this.container or PeriodSheet.this.container.
     */
    public LinearLayout container;
    /**
     * Parsed periods in server order. A button's view ID equals its index in this list, which is
     * how the click handler finds its period, so the list must not be reordered while the buttons
     * are shown.
     */
    public ArrayList<HashMap<String, String>> periods = new ArrayList<>();
    public ImageView closeButton;
    public PrefStore prefs;
    public String userId, accessToken;
    public ProgressBar progressBar;
    /**
     * Nothing in this class ever assigns addressId, so every request sends -1 for the address.
     * visitDate and ticketId keep the empty and -1 defaults until a constructor or the arguments
     * set them.
     */
    public String visitDate = "", addressId = "-1", ticketId = "-1";
    /**
     * Set only by the three-argument constructor and read only in the button click handler.
     */
    public TripleRecorder listener;

    /**
     * Copies the date and ticket into both the fields and the argument bundle. onCreate can then
     * restore them when the framework rebuilds the fragment with the empty constructor.
     */
    public PeriodSheet(TripleRecorder listener, String visitDate, String ticketId) {
        this.listener = listener;
        this.visitDate = visitDate;
        this.ticketId = ticketId;
        Bundle args = new Bundle();
        args.putString("visitDate", visitDate);
        args.putString("ticketId", ticketId);
        setArguments(args);
    }

    /** Used when the framework recreates the sheet; the date and ticket come from the arguments. */
    public PeriodSheet() {
    }

    /**
     * Runs before onCreateView, so the fields are settled before the first request is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Argument values take priority over the fields, and the current field value is only the
        // fallback when a key is absent. A sheet rebuilt with no arguments therefore keeps an
        // empty visitDate and a ticketId of -1.
        if (getArguments() != null) {
            visitDate = getArguments().getString("visitDate", visitDate);
            ticketId = getArguments().getString("ticketId", ticketId);
        }
    }

    /**
     * Binds the views and starts the first request each time the view is created. A view that is
     * created again sends a fresh request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The parent is passed only for layout parameters; attachToRoot is false because the
        // fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.bottom_sheet_period, container, false);
        closeButton = view.findViewById(R.id.button13);
        this.container = view.findViewById(R.id.conLayout);
        progressBar = view.findViewById(R.id.progressBar36);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // PrefStore is built from the activity, so this runs only once the fragment is attached,
        // and the credentials are read again on every view creation.
        prefs = new PrefStore(getActivity());
        userId = prefs.getIdPrefs(AppState.idKey);
        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        // progressBar must already be bound above, because loadPeriods makes it visible before
        // starting the task.
        loadPeriods(userId, accessToken, addressId, visitDate, ticketId);
        return view;
    }

    /**
     * Returns without a request when NetworkUtils reports no connection. Otherwise it shows the
     * progress bar and starts a PeriodsTask with a GET query built by plain concatenation, sending
     * each value exactly as given. For example, userId 7, token abc and ticketId 3 give
     * loggedInUserID=7&accessToken=abc&addressID=-1&...&ticketID=3. RefreshTokenTask also calls
     * it, passing freshly read credentials instead of the fields.
     */
    public final void loadPeriods(String userId, String accessToken, String addressId, String visitDate, String ticketId) {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new PeriodsTask().execute("https://app.example:8017/mobile/GetAvailablePeriods?" +
                "loggedInUserID=" + userId +
                "&accessToken=" + accessToken +
                "&addressID=" + addressId +
                "&visitDate=" + visitDate +
                "&ticketID=" + ticketId);
    }

    /**
     * Fetches the period list off the UI thread and turns it into buttons on the UI thread.
     * doInBackground always returns null and keeps the body in the response field, so
     * onPostExecute reads that field and ignores its parameter s.
     */
    public class PeriodsTask extends AsyncTask<String, Void, String> {
        public String response;

        /**
         * Runs on a background thread and touches no views; its only output is the response field.
         */
        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 body is read. Any other HTTP status, a bad URL or an I/O
                // failure leaves response null, which onPostExecute reports as service not
                // available.
                if (connection.getResponseCode() == 200) {
                    InputStream responseBody = connection.getInputStream();
                    response = readStream(PeriodSheet.this, responseBody);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. Its branches depend on StatusCode inside the
         * JSON body, which is separate from the HTTP status checked earlier.
         */
        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // The bar is hidden before any other check, so every outcome below, including the
            // early return, leaves it hidden.
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the sheet was closed is ignored.
            if (getActivity() == null) {
                return;
            }
            // Cleared before parsing so the indexes restart at 0 and match the view IDs given to
            // the new buttons.
            periods.clear();
            if (response != null) {
                try {
                    JSONObject root = new JSONObject(response);
                    // optString and optInt tolerate missing keys. A body without StatusCode yields
                    // 0 and falls to the default branch, which does nothing visible.
                    String msg = root.optString("StatusMessage");
                    int code = root.optInt("StatusCode");
                    switch (code) {
                        case 200:
                            try {
                                // getJSONArray and each getString throw JSONException when a key
                                // is missing. The inner catch then ends the loop early: periods
                                // parsed so far stay in the list, but no buttons are added,
                                // because button creation comes after the loop.
                                JSONArray array = root.getJSONArray("Periods");
                                for (int i = 0; i < array.length(); i++) {
                                    HashMap<String, String> period = new HashMap<>();
                                    JSONObject object = array.getJSONObject(i);
                                    period.put("ID", object.getString("ID"));
                                    period.put("Name", object.getString("Name"));
                                    period.put("StartTime", object.getString("StartTime"));
                                    period.put("EndTime", object.getString("EndTime"));
                                    period.put("Active", object.getString("Active"));
                                    period.put("Type", object.getString("Type"));
                                    period.put("SortOrder", object.getString("SortOrder"));
                                    period.put("Comment", object.getString("Comment"));
                                    // ChargePercentage uses optInt, so a missing or non-numeric
                                    // value becomes 0 and the listener receives the string "0". A
                                    // value such as 12.5 is truncated to 12.
                                    String pc = String.valueOf(object.optInt("ChargePercentage"));
                                    period.put("ChargePercentage", pc);

                                    periods.add(period);
                                }
                                Button[] doneButton = new Button[periods.size()];
                                //add buttons dynamically
                                for (int i = 0; i < periods.size(); i++) {
                                    doneButton[i] = new Button(getActivity());
                                    // The view ID is the list index, for example 0, 1 and 2 for
                                    // three periods. The click handler uses v.getId() to index
                                    // periods.
                                    doneButton[i].setId(i);
                                    CharSequence name;
                                    name = periods.get(i).get("Name");
                                    String comment = periods.get(i).get("Comment");
                                    // A non-empty Comment turns the label into HTML: the name, a
                                    // line break, then the comment in small red text. For Name
                                    // "Morning" and Comment "Full", the button shows Morning with
                                    // Full on the next line. An empty comment leaves the plain
                                    // name. getString never returns null, so equals is safe to
                                    // call here.
                                    if (!comment.equals("")) {
                                        SpannableString spannableString = new SpannableString(comment);
                                        name = Html.fromHtml(name + "<small><br><font color='red'>" + spannableString + "</font></br></small>");
                                    }
                                    doneButton[i].setText(name);
                                    doneButton[i].setTextSize(14);
                                    doneButton[i].setBackground(getResources().getDrawable(R.drawable.button_border_period));
                                    // Each button is appended after whatever the conLayout view
                                    // already holds, in list order.
                                    PeriodSheet.this.container.addView(doneButton[i]);
                                    doneButton[i].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Integer.parseInt throws at click time if the
                                            // server's ID is not an integer string. The sheet
                                            // closes only after the listener has been told; a
                                            // recreated sheet has no listener.
                                            if (listener != null) {
                                                listener.record(periods.get(v.getId()).get("Name"), Integer.parseInt(periods.get(v.getId()).get("ID")), periods.get(v.getId()).get("ChargePercentage"));
                                            }
                                            dismiss();
                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Status 400 shows the server's StatusMessage as it is, in a simple
                        // dialog.
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), msg);
                            break;
                        // Status 401 reads both tokens again from PrefStore and starts a refresh.
                        // The period request is repeated only if that refresh succeeds, and
                        // RefreshTokenTask does the repeating.
                        case 401:
                            String token = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refToken = prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);
                            refreshToken(PeriodSheet.this, token, refToken);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not a JSON object, including an empty body from
                    // readStream. A malformed Periods entry is caught by the inner handler instead
                    // and shows no dialog.
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                // A null response means a non-200 HTTP status or an I/O failure in doInBackground.
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
        }
    }

    /**
     * Reads the stream line by line with the platform default charset and joins the lines with no
     * separator, so line breaks in the body are dropped. For example, the lines {"a": and 1}
     * become {"a":1}. An IOException part-way through returns whatever was read so far, which may
     * be empty. Closing the reader in finally also closes the wrapped stream.
     */
    public static String readStream(PeriodSheet alert, InputStream is) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Entry point for the 401 path. It checks connectivity through the given sheet's activity,
     * shows that sheet's progress bar, and starts a RefreshTokenTask bound to that sheet. The
     * sheet.new form is needed because the task is an inner class. Both tokens go into the query
     * as given.
     */
    public static void refreshToken(PeriodSheet sheet, String token, String refToken) {
        if (!NetworkUtils.isNetworkAvailable(sheet.getActivity(), true)) {
            return;
        }
        sheet.progressBar.setVisibility(View.VISIBLE);
        sheet.new RefreshTokenTask().execute("https://app.example:8017/mobile/RefreshToken?accessToken=" + token + "&refreshToken=" + refToken);
    }

    /**
     * Exchanges the stored tokens for new ones. It handles the reply the same way PeriodsTask
     * does: the body goes into the response field, and onPostExecute reads it.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // As in PeriodsTask, only an HTTP 200 body is read; every other outcome leaves
                // response null.
                if (connection.getResponseCode() == 200) {
                    InputStream responseBody = connection.getInputStream();
                    response = readStream(PeriodSheet.this, responseBody);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. Status 200 stores the tokens and repeats the period request,
         * status 400 sends the user to login, and anything else does nothing.
         */
        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress bar shown by refreshToken is not hidden here. The repeated period
            // request hides it when it finishes. A reply that arrives after the sheet was closed
            // is ignored.
            if (getActivity() == null) {
                return;
            }
            // A null response means a non-200 HTTP status or an I/O failure; it gets the same
            // dialog as a body that is not JSON.
            if (response != null) {
                try {
                    JSONObject root = new JSONObject(response);
                    String message = root.optString("StatusMessage");
                    int errCode = root.optInt("StatusCode");
                    switch (errCode) {
                        case 200: {
                            // getString throws if either token is missing. The outer catch then
                            // shows the service dialog and neither token is saved.
                            String accessToken = root.getString("AccessToken");
                            String refreshToken = root.getString("RefreshToken");
                            SharedPreferences location = getContext().getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences id = getContext().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences type = getContext().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences access = getContext().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refresh = getContext().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences name = getContext().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobile = getContext().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences address = getContext().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences email = getContext().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verified = getContext().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences country = getContext().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences services = getContext().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addresses = getContext().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancel = getContext().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences status = getContext().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences users = getContext().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences units = getContext().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colors = getContext().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences cars = getContext().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences reasons = getContext().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences jobs = getContext().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences update = getContext().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences image = getContext().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketId = getContext().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences isAlert = getContext().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences isTick = getContext().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowTrip = getContext().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences isTrip = getContext().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences isTripDisplayed = getContext().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServices = getContext().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDays = getContext().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePass = getContext().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences remember = getContext().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences password = getContext().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences vehice = getContext().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguage = getContext().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTel = getContext().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmail = getContext().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWeb = getContext().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences payments = getContext().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoices = getContext().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSize = getContext().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                            String taId = AppState.accessTokenKey;
                            SharedPreferences sp = access;
                            // Each token is written under its own key, in a preferences file of
                            // the same name. commit is synchronous, so the new values are on disk
                            // before they are read back below for the repeated request.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(taId, accessToken);
                            editor.commit();

                            String trId = AppState.refreshTokenKey;
                            SharedPreferences sp2 = refresh;
                            SharedPreferences.Editor editor2 = sp2.edit();
                            editor2.putString(trId, refreshToken);
                            editor2.commit();

                            // The user ID is read straight from its preferences file rather than
                            // through PrefStore. The request then repeats with the sheet's own
                            // addressId and visitDate. The local ticketId preferences variable
                            // shadows the field, hence PeriodSheet.this.ticketId.
                            String id1 = id != null ? id.getString(AppState.idKey, "") : "";
                            String ac = access.getString(AppState.accessTokenKey, "");
                            loadPeriods(id1, ac, addressId, visitDate, PeriodSheet.this.ticketId);
                            break;
                        }
                        // A 400 from the refresh ends the session: the stored user ID is set to
                        // empty, and LoginActivity starts with flags that clear the current task,
                        // so this sheet's activity is dropped from the back stack. Any exception
                        // in this block is caught and ignored, leaving the user on the current
                        // screen.
                        case 400:
                            try {
                                SharedPreferences location = getContext().getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences id = getContext().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences type = getContext().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences access = getContext().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences refresh = getContext().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences name = getContext().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                SharedPreferences mobile = getContext().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                SharedPreferences address = getContext().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                SharedPreferences email = getContext().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                SharedPreferences verified = getContext().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                SharedPreferences country = getContext().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                SharedPreferences services = getContext().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                SharedPreferences addresses = getContext().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                SharedPreferences cancel = getContext().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences status = getContext().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences users = getContext().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                SharedPreferences units = getContext().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                SharedPreferences colors = getContext().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                SharedPreferences cars = getContext().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                SharedPreferences reasons = getContext().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                SharedPreferences jobs = getContext().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                SharedPreferences update = getContext().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                SharedPreferences image = getContext().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                SharedPreferences ticketId = getContext().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                SharedPreferences isAlert = getContext().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                SharedPreferences isTick = getContext().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                SharedPreferences isShowTrip = getContext().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                SharedPreferences isTrip = getContext().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                SharedPreferences isTripDisplayed = getContext().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                SharedPreferences showServices = getContext().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                SharedPreferences offDays = getContext().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                SharedPreferences changePass = getContext().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                SharedPreferences remember = getContext().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                SharedPreferences password = getContext().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                SharedPreferences vehice = getContext().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                SharedPreferences appLanguage = getContext().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                SharedPreferences contactTel = getContext().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                SharedPreferences contactEmail = getContext().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                SharedPreferences contactWeb = getContext().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                SharedPreferences payments = getContext().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                SharedPreferences showInvoices = getContext().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                SharedPreferences maxFileSize = getContext().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                                String key = AppState.idKey;
                                SharedPreferences sp = id;
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString(key, "");
                                editor.commit();

                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            break;
                        // Other statuses, including 0 for a missing StatusCode, neither store
                        // tokens nor repeat the period request.
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not a JSON object or a token is missing from a 200
                    // reply.
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                // Reached when the refresh call got a non-200 HTTP status or failed on I/O.
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }

        }
    }
}
