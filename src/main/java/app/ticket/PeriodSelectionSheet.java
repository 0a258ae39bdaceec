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

import app.callback.TripleRecorder;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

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
 * Must be shown through the three-argument constructor or with arguments holding visitDate and
 * addressId; otherwise the request carries the defaults "" and "-1".
 */
public class PeriodSelectionSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    /**
     * Token read from PrefStore in onCreateView; a successful refresh does not update this field,
     * since RefreshTokenTask passes the new token straight to loadPeriods.
     */
    public String accessToken;

    public ImageView closeButton;
    public ProgressBar progressBar;
    public LinearLayout periodsLayout;
    /**
     * Created in onCreateView; the 401 branch of GetPeriodsTask reads tokens from it, so that
     * branch depends on onCreateView having run first.
     */
    public PrefStore preferences;
    public String userId;
    /**
     * Not stored in the arguments, so it is null after the framework recreates the sheet through
     * the no-argument constructor.
     */
    public TripleRecorder host;
    public String visitDate = "";
    public String addressId = "-1";
    /**
     * Sent as the ticketID query parameter; stays "-1" unless something assigns it.
     */
    public String ticketId = "-1";
    /**
     * One map per period from the last 200 reply, with keys ID, Name, StartTime, EndTime, Active,
     * Type, SortOrder, Comment and ChargePercentage, all values as strings; a map's list index
     * equals the view id of its button.
     */
    public ArrayList<HashMap<String, String>> periods = new ArrayList<>();

    /**
     * Starts an asynchronous fetch of the available periods and returns at once; nothing happens
     * when NetworkUtils reports no network. It takes the ids and token as arguments, which lets
     * RefreshTokenTask pass the token it has just stored.
     */
    public final void loadPeriods(String userId, String accessToken, String addressID, String visitDate, String ticketID) {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        // Hidden again at the start of GetPeriodsTask.onPostExecute.
        progressBar.setVisibility(View.VISIBLE);
        // Values are appended as they are, without URL encoding, so they must not contain
        // characters such as & or spaces; with addressID "3" and ticketID "-1" the query ends in
        // &addressID=3&visitDate=...&ticketID=-1.
        new GetPeriodsTask().execute(new String[]{"https://portal.example:8017/mobile/GetAvailablePeriods?loggedInUserID=" + userId + "&accessToken=" + accessToken + "&addressID=" + addressID + "&visitDate=" + visitDate + "&ticketID=" + ticketID});
    }

    // Reads the whole stream line by line (line breaks dropped) and always closes the reader.
    public static String readStream(final PeriodSelectionSheet recorder, final InputStream stream) {
        // Throws NullPointerException for a null sheet; the sheet plays no other part in reading.
        Objects.requireNonNull(recorder);
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            // No charset is given, so the bytes are decoded with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Line terminators are dropped, so a reply split into the lines {"a": and 1}
                // becomes {"a":1}; JSON parsing is unaffected.
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            // On a read failure the text gathered so far is still returned, which can be cut-off
            // JSON that the caller's parser then rejects.
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Sends the given access and refresh tokens to the RefreshToken endpoint, and is skipped when
     * there is no network. The method is static, but the task is created as an inner instance of
     * the given sheet so that its reply updates that sheet.
     */
    public static void refreshToken(final PeriodSelectionSheet recorder, final String accessToken, final String refreshToken) {
        if (NetworkUtils.isNetworkAvailable(recorder.getActivity(), true)) {
            recorder.progressBar.setVisibility(View.VISIBLE);
            // recorder.new binds the task to recorder, so PeriodSelectionSheet.this inside
            // RefreshTokenTask refers to that sheet.
            final RefreshTokenTask task = recorder.new RefreshTokenTask();
            final String[] array = new String[1];
            array[0] = "https://portal.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
            task.execute(array);
        }
    }

    /**
     * Keeps the date and address both in fields and in the arguments bundle; onCreate reads the
     * bundle back, so the values survive the framework rebuilding the sheet.
     */
    public PeriodSelectionSheet(final TripleRecorder host, final String visitDate, final String addressID) {
        this.host = host;
        this.visitDate = visitDate;
        this.addressId = addressID;
        final Bundle args = new Bundle();
        args.putString("visitDate", visitDate);
        args.putString("addressId", addressID);
        this.setArguments(args);
    }

    /** Used when the framework recreates the sheet; the date and address come from the arguments. */
    public PeriodSelectionSheet() {
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments the field values stay, which are "" and "-1" after the no-argument
        // constructor.
        if (this.getArguments() != null) {
            // The current field value is the fallback when a key is missing from the bundle.
            this.visitDate = this.getArguments().getString("visitDate", this.visitDate);
            this.addressId = this.getArguments().getString("addressId", this.addressId);
        }
    }

    /**
     * Inflates the layout, wires the close button, loads the user id and token, then starts the
     * first fetch. The fetch must follow the findViewById calls, because loadPeriods shows
     * progressBar and the reply adds buttons to periodsLayout.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.bottom_sheet_period, viewGroup, false);
        this.closeButton = inflate.findViewById(R.id.button13);
        this.periodsLayout = inflate.findViewById(R.id.conLayout);
        this.progressBar = inflate.findViewById(R.id.progressBar36);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PeriodSelectionSheet.this.dismiss();
            }
        });
        // preferences is assigned here and read later by both tasks, so it is set before any reply
        // can arrive.
        this.userId = (preferences = new PrefStore(this.getActivity())).getIdPrefs(AppState.idKey);
        this.accessToken = this.preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        this.loadPeriods(this.userId, this.accessToken, this.addressId, this.visitDate, this.ticketId);
        return inflate;
    }

    /**
     * Fetches the periods off the main thread and builds the period buttons on the main thread in
     * onPostExecute. It uses the raw AsyncTask type, so the URL arrives as an Object array and has
     * to be cast.
     */
    public class GetPeriodsTask extends AsyncTask {
        public final PeriodSelectionSheet sheet = PeriodSelectionSheet.this;
        public String responseBody;

        @Override
        public Object doInBackground(final Object[] array) {
            // The single URL passed by loadPeriods is at index 0.
            final String[] urls = (String[]) array;
            try {
                final HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Only an HTTP 200 reply has its body read; any other status or an IO error leaves
                // responseBody null, which onPostExecute reports as service not available.
                if (httpURLConnection.getResponseCode() == 200) {
                    this.responseBody = PeriodSelectionSheet.readStream(PeriodSelectionSheet.this, httpURLConnection.getInputStream());
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The body is kept in responseBody rather than returned, so onPostExecute receives
            // null and reads the field instead.
            return null;
        }

        @Override
        public void onPostExecute(final Object o) {
            // Casting null to String is allowed, so this simply passes null on.
            super.onPostExecute((String) o);
            // Hidden before the activity check, so the spinner also stops when the reply is
            // dropped.
            PeriodSelectionSheet.this.progressBar.setVisibility(View.GONE);
            // A reply that arrives after the sheet was closed is ignored.
            if (PeriodSelectionSheet.this.getActivity() == null) {
                return;
            }
            // Cleared before parsing so the list holds only the current reply's periods.
            PeriodSelectionSheet.this.periods.clear();

            if (this.responseBody != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(this.responseBody);
                    final String statusMessage = jsonObject.optString("StatusMessage");
                    // optInt yields 0 when StatusCode is missing or not a number; 0 goes to the
                    // default branch and ends without any dialog.
                    switch (jsonObject.optInt("StatusCode")) {
                        case 200:
                            try {
                                // A missing Periods array or a missing string field throws
                                // JSONException, caught below: no buttons are added and no dialog
                                // appears, though maps parsed before the failure stay in periods.
                                final JSONArray jsonArray = jsonObject.getJSONArray("Periods");
                                for (int n = 0; n < jsonArray.length(); ++n) {
                                    final HashMap<String, String> map = new HashMap<>();
                                    final JSONObject periodObject = jsonArray.getJSONObject(n);
                                    map.put("ID", periodObject.getString("ID"));
                                    map.put("Name", periodObject.getString("Name"));
                                    map.put("StartTime", periodObject.getString("StartTime"));
                                    map.put("EndTime", periodObject.getString("EndTime"));
                                    map.put("Active", periodObject.getString("Active"));
                                    map.put("Type", periodObject.getString("Type"));
                                    map.put("SortOrder", periodObject.getString("SortOrder"));
                                    map.put("Comment", periodObject.getString("Comment"));
                                    // optInt turns a missing or non-numeric ChargePercentage into
                                    // "0"; a value of 15 is stored as "15".
                                    map.put("ChargePercentage", String.valueOf(periodObject.optInt("ChargePercentage")));
                                    PeriodSelectionSheet.this.periods.add(map);
                                }
                                // Buttons are created only after every period has parsed, so a bad
                                // entry leaves the layout without new buttons.
                                final Button[] periodButtons = new Button[PeriodSelectionSheet.this.periods.size()];
                                for (int index = 0; index < PeriodSelectionSheet.this.periods.size(); ++index) {
                                    periodButtons[index] = new Button(PeriodSelectionSheet.this.getActivity());
                                    // The button id equals the period's index in periods, so the
                                    // second period's button gets id 1.
                                    periodButtons[index].setId(index);
                                    final CharSequence text = PeriodSelectionSheet.this.periods.get(index).get("Name");
                                    final CharSequence comment = PeriodSelectionSheet.this.periods.get(index).get("Comment");
                                    // Not null, because getString either returns a string or
                                    // throws; an empty comment gives a button showing just the
                                    // name.
                                    if (!comment.equals("")) {
                                        // Shows the comment in small red text under the period name
                                        final SpannableString spannableString = new SpannableString(comment);
                                        periodButtons[index].setText(Html.fromHtml(text + "<small><br><font color='red'>" + spannableString + "</font></br></small>"));
                                    } else {
                                        periodButtons[index].setText(text);
                                    }
                                    periodButtons[index].setTextSize(14.0f);
                                    // Every period button gets the same border drawable from the
                                    // sheet's resources.
                                    periodButtons[index].setBackground(PeriodSelectionSheet.this.getResources().getDrawable(R.drawable.button_border_period));
                                    // Buttons are appended to periodsLayout without clearing it
                                    // first, so each successful load adds to any buttons already
                                    // there.
                                    PeriodSelectionSheet.this.periodsLayout.addView(periodButtons[index]);
                                    // Each button gets its own listener, which receives this task.
                                    periodButtons[index].setOnClickListener(new PeriodOptionClickListener(this));
                                }
                                // Returning here skips the service-not-available dialog at the end
                                // of the method.
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        case 401:
                            // A 401 reads the tokens from PrefStore rather than from the fields;
                            // refreshToken then calls loadPeriods again when the refresh succeeds.
                            final String accessTokenPrefs = PeriodSelectionSheet.this.preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                            final String refreshTokenPrefs = PeriodSelectionSheet.this.preferences.getRefreshTokenPrefs(AppState.refreshTokenKey);
                            refreshToken(PeriodSelectionSheet.this, accessTokenPrefs, refreshTokenPrefs);
                            return;
                        case 400:
                            // A 400 shows the server's StatusMessage instead of the generic error.
                            DialogUtils.showSimpleDialog(PeriodSelectionSheet.this.getActivity(), statusMessage);
                            return;
                        default:
                            return;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached when the body is null or is not a valid JSON object.
            DialogUtils.showDialog(PeriodSelectionSheet.this.getActivity(), PeriodSelectionSheet.this.getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Exchanges the token pair. On status 200 it stores the new pair and reruns loadPeriods; on
     * 400 it clears the user id and opens LoginActivity; any other status ends without a dialog.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String responseBody;

        @Override
        public Object doInBackground(final Object[] array) {
            final String[] urls = (String[]) array;
            try {
                final HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Same rule as in GetPeriodsTask: only a 200 body is kept, and anything else
                // leaves responseBody null.
                if (httpURLConnection.getResponseCode() == 200) {
                    this.responseBody = PeriodSelectionSheet.readStream(PeriodSelectionSheet.this, httpURLConnection.getInputStream());
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(final Object o) {
            super.onPostExecute((String) o);
            // A reply that arrives after the sheet was closed is ignored.
            if (PeriodSelectionSheet.this.getActivity() == null) {
                return;
            }

            if (this.responseBody != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(this.responseBody);
                    jsonObject.optString("StatusMessage");
                    switch (jsonObject.optInt("StatusCode")) {
                        case 200:
                            // Both new tokens are required; a missing one throws JSONException,
                            // which shows the service-not-available dialog and stores nothing.
                            final String newAccessToken = jsonObject.getString("AccessToken");
                            final String newRefreshToken = jsonObject.getString("RefreshToken");
                            // The sheet is still attached here, so getContext() is not null.
                            final Context context = PeriodSelectionSheet.this.getContext();
                            // Opens every preference file of the store; only the id and token files are used below
                            context.getSharedPreferences("Location", 0);
                            final SharedPreferences idPrefs = context.getSharedPreferences(AppState.idKey, 0);
                            context.getSharedPreferences(AppState.typeKey, 0);
                            final SharedPreferences accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, 0);
                            final SharedPreferences refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            context.getSharedPreferences(AppState.emailKey, 0);
                            context.getSharedPreferences(AppState.mobileKey, 0);
                            context.getSharedPreferences(AppState.defaultKey, 0);
                            context.getSharedPreferences(AppState.nameKey, 0);
                            context.getSharedPreferences(AppState.verifiedKey, 0);
                            context.getSharedPreferences(AppState.countryKey, 0);
                            context.getSharedPreferences(AppState.servicesKey, 0);
                            context.getSharedPreferences(AppState.addressesKey, 0);
                            context.getSharedPreferences(AppState.cancelTicketKey, 0);
                            context.getSharedPreferences(AppState.statusTicketKey, 0);
                            context.getSharedPreferences(AppState.usersKey, 0);
                            context.getSharedPreferences(AppState.unitTypeKey, 0);
                            context.getSharedPreferences(AppState.colorsKey, 0);
                            context.getSharedPreferences(AppState.carTypesKey, 0);
                            context.getSharedPreferences(AppState.declineReasonKey, 0);
                            context.getSharedPreferences(AppState.showJobsKey, 0);
                            context.getSharedPreferences(AppState.updatePrefKey, 0);
                            context.getSharedPreferences("ProImagePref", 0);
                            context.getSharedPreferences(AppState.ticketIdKey, 0);
                            context.getSharedPreferences(AppState.showMessageKey, 0);
                            context.getSharedPreferences(AppState.showTrackingKey, 0);
                            context.getSharedPreferences(AppState.showTripKey, 0);
                            context.getSharedPreferences(AppState.tripKey, 0);
                            context.getSharedPreferences(AppState.howKey, 0);
                            context.getSharedPreferences(AppState.showServicesKey, 0);
                            context.getSharedPreferences(AppState.offDaysKey, 0);
                            context.getSharedPreferences(AppState.changePasswordKey, 0);
                            context.getSharedPreferences(AppState.rememberKey, 0);
                            context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            context.getSharedPreferences(AppState.logNumKey, 0);
                            context.getSharedPreferences(AppState.appLanguageKey, 0);
                            context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            context.getSharedPreferences(AppState.contactEmailKey, 0);
                            context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            context.getSharedPreferences(AppState.paymentsKey, 0);
                            context.getSharedPreferences(AppState.passwordKey, 0);
                            context.getSharedPreferences("MaxFileSize", 0);
                            final String accessKey = AppState.accessTokenKey;
                            final SharedPreferences.Editor edit = accessTokenPrefs.edit();
                            edit.putString(accessKey, newAccessToken);
                            // commit writes synchronously, so the value read back below is already
                            // the new token.
                            edit.commit();
                            final String refreshKey = AppState.refreshTokenKey;
                            final SharedPreferences.Editor refreshEdit = refreshTokenPrefs.edit();
                            refreshEdit.putString(refreshKey, newRefreshToken);
                            // The refresh token is stored only for the next refresh; the retry
                            // below needs just the access token.
                            refreshEdit.commit();
                            final String idKey = AppState.idKey;
                            // Reads the id and the token back from the files just written, giving
                            // loadPeriods the refreshed token; a missing id becomes "".
                            final String storedUserId = idPrefs != null ? idPrefs.getString(idKey, "") : "";
                            final String storedAccessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            // Retries with the sheet's current addressId, visitDate and ticketId.
                            PeriodSelectionSheet.this.loadPeriods(storedUserId, storedAccessToken, PeriodSelectionSheet.this.addressId, PeriodSelectionSheet.this.visitDate, PeriodSelectionSheet.this.ticketId);
                            return;
                        case 400:
                            // Refresh rejected: clear the stored user id and send the user back to login
                            try {
                                final Context loginContext = PeriodSelectionSheet.this.getContext();
                                loginContext.getSharedPreferences("Location", 0);
                                final SharedPreferences userIdPrefs = loginContext.getSharedPreferences(AppState.idKey, 0);
                                loginContext.getSharedPreferences(AppState.typeKey, 0);
                                loginContext.getSharedPreferences(AppState.accessTokenKey, 0);
                                loginContext.getSharedPreferences(AppState.refreshTokenKey, 0);
                                loginContext.getSharedPreferences(AppState.emailKey, 0);
                                loginContext.getSharedPreferences(AppState.mobileKey, 0);
                                loginContext.getSharedPreferences(AppState.defaultKey, 0);
                                loginContext.getSharedPreferences(AppState.nameKey, 0);
                                loginContext.getSharedPreferences(AppState.verifiedKey, 0);
                                loginContext.getSharedPreferences(AppState.countryKey, 0);
                                loginContext.getSharedPreferences(AppState.servicesKey, 0);
                                loginContext.getSharedPreferences(AppState.addressesKey, 0);
                                loginContext.getSharedPreferences(AppState.cancelTicketKey, 0);
                                loginContext.getSharedPreferences(AppState.statusTicketKey, 0);
                                loginContext.getSharedPreferences(AppState.usersKey, 0);
                                loginContext.getSharedPreferences(AppState.unitTypeKey, 0);
                                loginContext.getSharedPreferences(AppState.colorsKey, 0);
                                loginContext.getSharedPreferences(AppState.carTypesKey, 0);
                                loginContext.getSharedPreferences(AppState.declineReasonKey, 0);
                                loginContext.getSharedPreferences(AppState.showJobsKey, 0);
                                loginContext.getSharedPreferences(AppState.updatePrefKey, 0);
                                loginContext.getSharedPreferences("ProImagePref", 0);
                                loginContext.getSharedPreferences(AppState.ticketIdKey, 0);
                                loginContext.getSharedPreferences(AppState.showMessageKey, 0);
                                loginContext.getSharedPreferences(AppState.showTrackingKey, 0);
                                loginContext.getSharedPreferences(AppState.showTripKey, 0);
                                loginContext.getSharedPreferences(AppState.tripKey, 0);
                                loginContext.getSharedPreferences(AppState.howKey, 0);
                                loginContext.getSharedPreferences(AppState.showServicesKey, 0);
                                loginContext.getSharedPreferences(AppState.offDaysKey, 0);
                                loginContext.getSharedPreferences(AppState.changePasswordKey, 0);
                                loginContext.getSharedPreferences(AppState.rememberKey, 0);
                                loginContext.getSharedPreferences(AppState.showInvoicesKey, 0);
                                loginContext.getSharedPreferences(AppState.logNumKey, 0);
                                loginContext.getSharedPreferences(AppState.appLanguageKey, 0);
                                loginContext.getSharedPreferences(AppState.contactTelephoneKey, 0);
                                loginContext.getSharedPreferences(AppState.contactEmailKey, 0);
                                loginContext.getSharedPreferences(AppState.contactWebsiteKey, 0);
                                loginContext.getSharedPreferences(AppState.paymentsKey, 0);
                                loginContext.getSharedPreferences(AppState.passwordKey, 0);
                                loginContext.getSharedPreferences("MaxFileSize", 0);
                                final String userIdKey = AppState.idKey;
                                // Only the id file is written; the access and refresh token files
                                // are opened but left as they are.
                                final SharedPreferences.Editor idEdit = userIdPrefs.edit();
                                idEdit.putString(userIdKey, "");
                                idEdit.commit();
                                // LoginActivity is started from the sheet's activity, which the
                                // check at the top of this method has found to be present.
                                final Intent intent = new Intent(PeriodSelectionSheet.this.getActivity(), LoginActivity.class);
                                intent.setFlags(268468224);
                                PeriodSelectionSheet.this.startActivity(intent);
                            } catch (Exception ex) {
                            }
                            // Any exception in the steps above is ignored and the method returns,
                            // so no dialog follows.
                            return;
                        default:
                            // Other status codes end here without a dialog or a retry.
                            return;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    DialogUtils.showDialog(PeriodSelectionSheet.this.getActivity(), PeriodSelectionSheet.this.getString(R.string.service_not_available), "OK");
                    // Returning here keeps the dialog below from being shown a second time.
                    return;
                }
            }
            // Reached when the refresh reply had no body, after a non-200 HTTP status or an IO
            // error.
            DialogUtils.showDialog(PeriodSelectionSheet.this.getActivity(), PeriodSelectionSheet.this.getString(R.string.service_not_available), "OK");
        }
    }


}
