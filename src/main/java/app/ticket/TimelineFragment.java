/*
 * Fetches the action log of one ticket from a remote service and shows it as a timeline list.
 * onCreateView inflates the layout, reads the stored user id and access token, and calls
 * loadActionLogs with AppState.searchQuery as the ticket id. ActionLogTask downloads the log off
 * the main thread, parses the JSON and rebuilds the fragment's shared lists and adapter on the
 * main thread. A JSON status of 401 starts TokenRefreshTask, which stores the new tokens and calls
 * loadActionLogs again, or on 400 blanks the stored user id and opens the login screen. Both tasks
 * read response bodies through readStream and share the fragment's progress bar, lists and list
 * view.
 */
package app.ticket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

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
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.network.NetworkUtils;
import app.timeline.TimelineAdapter;
import app.timeline.TimelineItem;

/**
 * Holds the session values used to build request URLs and the lists that every response refills;
 * the inner task classes read and write these fields directly through TimelineFragment.this.
 */
public class TimelineFragment extends Fragment {

    /**
     * Set from preferences in onCreateView and replaced after a successful token refresh, so a
     * reload started later from onResume sends the newest token.
     */
    public String accessToken;
    /**
     * Read once in onCreateView; the refresh path reads the id from preferences again instead of
     * using this field.
     */
    public String userId;

    /**
     * Parallel to actionDates: index i of both lists comes from the same JSON entry, and both are
     * reversed together so each comment stays paired with its date.
     */
    public List<String> comments = new ArrayList<>();
    public List<String> actionDates = new ArrayList<>();
    /**
     * The list handed to each new TimelineAdapter; cleared and rebuilt on every response that
     * reaches the parsing step.
     */
    public ArrayList<TimelineItem> timelineItems = new ArrayList<>();

    /**
     * Made visible when a request starts and hidden at the start of each task's onPostExecute, so
     * it must be assigned before loadActionLogs is first called.
     */
    public ProgressBar progressBar;
    public ListView timelineList;

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks vanish:
     * a body of "{\"a\":" then "1}" on two lines comes back as "{\"a\":1}". JSON still parses
     * because a line break is only whitespace between tokens. On an IOException it returns
     * whatever was read before the error, which can be an empty string.
     */
    public static String readStream(TimelineFragment timelineFragment, InputStream inputStream) {
        // The fragment argument is only checked for null here; a null fragment throws
        // NullPointerException before anything is read.
        Objects.requireNonNull(timelineFragment);
        BufferedReader r = null;
        StringBuffer sb = new StringBuffer();
        try {
            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            r = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = r.readLine();
                // readLine returns null only at end of stream, which is the sole exit from the
                // loop.
                if (readLine == null) {
                    break;
                }
                sb.append(readLine);
            }
        } catch (IOException e) {
            // The error is only printed; the method still returns the partial text, so a caller
            // sees a truncated body rather than an exception.
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped reader and the
                    // connection's input stream.
                    r.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Inflates without attaching to the container, since the fragment manager attaches the
     * returned view itself; the two views are looked up before loadActionLogs runs because that
     * method uses progressBar right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticketdetail_timeline_fragment, container, false);
        this.progressBar = (ProgressBar) v.findViewById(R.id.progressBar12);
        this.timelineList = (ListView) v.findViewById(R.id.timeline_listView);
        // getActivity is non-null here because onCreateView runs only while the fragment is
        // attached.
        Context ctx = getActivity();
        SharedPreferences locationPref = ctx.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences userIdPref = ctx.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences typePref = ctx.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences accessTokenPref = ctx.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences refeshTokenPref = ctx.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences namePref = ctx.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences mobilePref = ctx.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences defaultPref = ctx.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences emailPref = ctx.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences verifiedPref = ctx.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences countryPref = ctx.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences servicesPref = ctx.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences addressesPref = ctx.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences cancelTicketPref = ctx.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences seasonsTicketPref = ctx.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences usersPref = ctx.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences unitTypePref = ctx.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences colorsPref = ctx.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences carTypesPref = ctx.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences declineReasonPref = ctx.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences showJobsPref = ctx.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences updatePref = ctx.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences proImagePref = ctx.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences ticketIdPref = ctx.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences messagePref = ctx.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences trackingPref = ctx.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences showTripPref = ctx.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences tripPref = ctx.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences howPref = ctx.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences showServicesPref = ctx.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences offDaysPref = ctx.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences changePasswordPref = ctx.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences remeberPref = ctx.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences passwordPref = ctx.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences logNumPref = ctx.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences languagePref = ctx.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences contactTelephonePref = ctx.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences contactEmailPref = ctx.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences contactWebsitePref = ctx.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences paymentsPref = ctx.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences showInvoicesPref = ctx.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences uploadMaxSize = ctx.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
        // Each value lives in a preferences file named by its AppState key and is stored under
        // that same key; a missing entry yields an empty string, which is then sent as is in the
        // request.
        this.accessToken = accessTokenPref != null ? accessTokenPref.getString(AppState.accessTokenKey, "") : "";
        this.userId = userIdPref != null ? userIdPref.getString(AppState.idKey, "") : "";
        // Whatever AppState.searchQuery holds at this moment is used as the ticket id for the
        // first load.
        loadActionLogs(this.userId, this.accessToken, AppState.searchQuery);
        return v;
    }

    /**
     * Does nothing when NetworkUtils.isConnected reports no connection, so the progress bar stays
     * hidden and no message is shown. Otherwise the three values are joined into the query string
     * of the request URL and a new ActionLogTask is started for each call.
     */
    public final void loadActionLogs(String userId, String accessToken, String ticketId) {
        if (NetworkUtils.isConnected(getActivity(), true)) {
            this.progressBar.setVisibility(View.VISIBLE);
            // execute runs doInBackground on a background thread and later onPostExecute on the
            // main thread; the single URL is read as uri[0].
            new ActionLogTask().execute(new String[]{"https://service.example:8017/mobile/GetActionLogs?loggedInUserID=" + userId + "&accessToken=" + accessToken + "&ticketID=" + ticketId});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates to Fragment; all setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Clears the three lists and notifies the current adapter so the old rows disappear before
        // new ones arrive.
        super.onResume();
        this.comments.clear();
        this.actionDates.clear();
        this.timelineItems.clear();
        // The first resume after onCreateView finds no adapter yet, because it is set only after a
        // successful response, so no second request is sent then. Later resumes, such as returning
        // from another screen, reload with the current accessToken field and AppState.searchQuery.
        // The cast requires the list's adapter to be a BaseAdapter subclass.
        if (this.timelineList != null && this.timelineList.getAdapter() != null) {
            ((BaseAdapter) this.timelineList.getAdapter()).notifyDataSetChanged();
            loadActionLogs(this.userId, this.accessToken, AppState.searchQuery);
        }
    }

    /**
     * The declared result is always null; the body travels to onPostExecute through responseString
     * instead of the result argument.
     */
    public class ActionLogTask extends AsyncTask<String, Void, String> {
        /**
         * Stays null unless the server answered HTTP 200 and the body was read.
         */
        public String responseString;

        @Override
        public String doInBackground(String... uri) {
            try {
                HttpURLConnection httpcon = (HttpURLConnection) new URL(uri[0]).openConnection();
                // getResponseCode connects and sends the request. Only HTTP 200 reads a body, so
                // an HTTP-level 401 ends in the generic dialog, unlike a StatusCode of 401 inside
                // a JSON body, which triggers the token refresh.
                if (httpcon.getResponseCode() == 200) {
                    this.responseString = TimelineFragment.readStream(TimelineFragment.this, httpcon.getInputStream());
                    return null;
                }
                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread after doInBackground finishes.
            super.onPostExecute(result);
            // The bar is hidden before the activity check so it does not stay visible when the
            // fragment is detached.
            TimelineFragment.this.progressBar.setVisibility(View.GONE);
            // Dialogs, resources and the adapter all need the activity, so nothing else runs once
            // the fragment has left it.
            if (TimelineFragment.this.getActivity() == null) {
                return;
            }
            // Clearing before parsing keeps a reload from appending to the previous rows; it
            // happens whatever the response turns out to be.
            TimelineFragment.this.comments.clear();
            TimelineFragment.this.actionDates.clear();
            TimelineFragment.this.timelineItems.clear();
            // Each switch case returns, so the dialog at the end is reached only when no body was
            // received or the JSON could not be parsed.
            if (this.responseString != null) {
                try {
                    JSONObject respJson = new JSONObject(this.responseString);
                    // optString gives an empty string when StatusMessage is absent, so a 400
                    // without one shows an empty dialog.
                    String statusMessage = respJson.optString("StatusMessage");
                    // This is the status inside the JSON body, not the HTTP code. optInt yields 0
                    // when StatusCode is missing or not a number, which falls to the default
                    // branch and ends silently with no rows and no dialog.
                    switch (respJson.optInt("StatusCode")) {
                        case 200:
                            // getJSONArray and getString throw JSONException when a key is
                            // missing; an entry without Comment stops the loop midway, leaves the
                            // lists partly filled and shows the dialog instead of a list.
                            JSONArray actionLogsArr = respJson.getJSONArray("ActionLogs");
                            for (int i = 0; i < actionLogsArr.length(); i++) {
                                JSONObject j = actionLogsArr.getJSONObject(i);
                                TimelineFragment.this.comments.add(j.getString("Comment"));
                                TimelineFragment.this.actionDates.add(j.getString("ActionDateTime"));
                            }
                            // Both lists are reversed together so pairs stay aligned: server
                            // entries A, B, C become rows C, B, A.
                            Collections.reverse(TimelineFragment.this.comments);
                            Collections.reverse(TimelineFragment.this.actionDates);
                            // comments.size() bounds the loop; actionDates always has the same
                            // length because each loop pass adds to both.
                            for (int i2 = 0; i2 < TimelineFragment.this.comments.size(); i2++) {
                                // The constructor argument 0 is passed as is; the fields are then
                                // filled one by one.
                                TimelineItem timelineItem = new TimelineItem(0);
                                timelineItem.date = TimelineFragment.this.actionDates.get(i2);
                                timelineItem.title = TimelineFragment.this.comments.get(i2);
                                // After the reversal, index 0 is the last entry the server sent;
                                // it alone gets the green marker and every other row the blue one.
                                // Each row decodes its own bitmap, so n entries decode n bitmaps
                                // on the main thread.
                                if (i2 == 0) {
                                    timelineItem.image = BitmapFactory.decodeResource(TimelineFragment.this.getResources(), R.drawable.circlegreen);
                                } else {
                                    timelineItem.image = BitmapFactory.decodeResource(TimelineFragment.this.getResources(), R.drawable.circleblue);
                                }
                                // lineColor receives the color resource id, while dateColor and
                                // titleColor below receive ARGB values.
                                timelineItem.lineColor = R.color.colorBlue;
                                timelineItem.lineSize = 2;
                                timelineItem.textSize = 12;
                                // Color.argb(255, 0, 0, 0) is opaque black for both the date and
                                // the title text.
                                timelineItem.dateColor = Color.argb(255, 0, 0, 0);
                                timelineItem.titleColor = Color.argb(255, 0, 0, 0);
                                TimelineFragment.this.timelineItems.add(timelineItem);
                            }
                            // A new adapter is built on every successful response around the
                            // shared timelineItems list; the 0 and false arguments are passed
                            // through unchanged. An empty ActionLogs array gives an adapter with
                            // no rows.
                            TimelineFragment.this.timelineList.setAdapter(new TimelineAdapter(TimelineFragment.this.getActivity(), 0, TimelineFragment.this.timelineItems, false));
                            return;
                        case 400:
                            // Shows the server's StatusMessage text as the only feedback; the list
                            // stays empty.
                            DialogUtils.showSimpleDialog(TimelineFragment.this.getActivity(), statusMessage);
                            return;
                        case 401:
                            // Access token expired: request a new one with the stored refresh token
                            if (NetworkUtils.isConnected(TimelineFragment.this.getActivity(), true)) {
                                // This task already hid the bar, so it is shown again while the
                                // refresh runs; TokenRefreshTask hides it when done. When offline
                                // the branch returns with the bar hidden and no message.
                                TimelineFragment.this.progressBar.setVisibility(View.VISIBLE);
                                Context ctx = TimelineFragment.this.getActivity();
                                SharedPreferences locationPref = ctx.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences userIdPref = ctx.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences typePref = ctx.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences accessTokenPref = ctx.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences refreshTokenPref = ctx.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences namePref = ctx.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                SharedPreferences mobilePref = ctx.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                SharedPreferences defaultPref = ctx.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                SharedPreferences emailPref = ctx.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                SharedPreferences verifiedPref = ctx.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                SharedPreferences countryPref = ctx.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                SharedPreferences servicesPref = ctx.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                SharedPreferences addressesPref = ctx.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                SharedPreferences cancelTicketPref = ctx.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences statusTicketPref = ctx.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences usersPref = ctx.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                SharedPreferences unitTypePref = ctx.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                SharedPreferences colorsTypePref = ctx.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                SharedPreferences carTypesPref = ctx.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                SharedPreferences declineReasonPref = ctx.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                SharedPreferences showJobsPref = ctx.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                SharedPreferences updatePref = ctx.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                SharedPreferences proImagePref = ctx.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                SharedPreferences ticketIdPref = ctx.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                SharedPreferences messagePref = ctx.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                SharedPreferences trackingPref = ctx.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                SharedPreferences showTripPref = ctx.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                SharedPreferences tripPref = ctx.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                SharedPreferences howPref = ctx.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                SharedPreferences showServicesPref = ctx.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                SharedPreferences offDaysPref = ctx.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                SharedPreferences changePasswordPref = ctx.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                SharedPreferences remeberPref = ctx.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                SharedPreferences passwordPref = ctx.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                SharedPreferences logNumPref = ctx.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                SharedPreferences languagePref = ctx.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                SharedPreferences contactTelephonePref = ctx.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                SharedPreferences contactEmailPref = ctx.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                SharedPreferences contactWebsitePref = ctx.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                SharedPreferences paymentsPref = ctx.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                SharedPreferences showInvoicesPref = ctx.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                SharedPreferences uploadMaxSize = ctx.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                                // Tokens are read fresh from preferences, not from the fragment's
                                // field. Both the current access token and the refresh token go
                                // into the query string; a missing value is sent as an empty
                                // string.
                                String accessToken = accessTokenPref != null ? accessTokenPref.getString(AppState.accessTokenKey, "") : "";
                                new TokenRefreshTask().execute(new String[]{"https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + (refreshTokenPref != null ? refreshTokenPref.getString(AppState.refreshTokenKey, "") : "")});
                                return;
                            }
                            return;
                        default:
                            // Any other status, including 0 for a missing StatusCode, ends without
                            // rows or a dialog.
                            return;
                    }
                } catch (JSONException e) {
                    // A parse error is only printed, then control falls through to the
                    // service-not-available dialog below.
                    e.printStackTrace();
                }
            }
            // Reached when no HTTP 200 body arrived or the body could not be parsed as the
            // expected JSON.
            DialogUtils.showDialog(TimelineFragment.this.getActivity(), TimelineFragment.this.getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Built like ActionLogTask: the body is passed to onPostExecute through refreshResponse and
     * the declared result is always null.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {
        /**
         * Stays null unless the refresh request answered HTTP 200.
         */
        public String refreshResponse;

        @Override
        public String doInBackground(String... uri) {
            try {
                HttpURLConnection httpcon = (HttpURLConnection) new URL(uri[0]).openConnection();
                if (httpcon.getResponseCode() == 200) {
                    this.refreshResponse = TimelineFragment.readStream(TimelineFragment.this, httpcon.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden before the activity check for the same reason as in ActionLogTask.
            TimelineFragment.this.progressBar.setVisibility(View.GONE);
            if (TimelineFragment.this.getActivity() == null) {
                return;
            }
            if (this.refreshResponse != null) {
                try {
                    JSONObject refreshJson = new JSONObject(this.refreshResponse);
                    String str = refreshJson.optString("StatusMessage");
                    // As before, optInt yields 0 when StatusCode is missing, which takes the
                    // silent default branch.
                    switch (refreshJson.optInt("StatusCode")) {
                        case 200:
                            // Both tokens are read before anything is stored, so if either key is
                            // missing getString throws and neither preference is changed.
                            String refreshToken = refreshJson.getString("RefreshToken");
                            String id = refreshJson.getString("AccessToken");
                            Context ctx = TimelineFragment.this.getActivity();
                            SharedPreferences locationPref = ctx.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences userIdPref = ctx.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePref = ctx.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref = ctx.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = ctx.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref = ctx.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = ctx.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultPref = ctx.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref = ctx.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = ctx.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref = ctx.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = ctx.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesPref = ctx.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPref = ctx.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusTicketPref = ctx.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref = ctx.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePref = ctx.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsTypePref = ctx.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypesPref = ctx.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineReasonPref = ctx.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref = ctx.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref = ctx.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = ctx.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref = ctx.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences messagePref = ctx.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences trackingPref = ctx.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPref = ctx.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPref = ctx.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPref = ctx.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref = ctx.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref = ctx.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPref = ctx.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences remeberPref = ctx.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref = ctx.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref = ctx.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences languagePref = ctx.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePref = ctx.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref = ctx.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = ctx.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref = ctx.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPref = ctx.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences uploadMaxSize = ctx.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                            // commit updates the preferences in memory and writes them to disk
                            // before returning, on the main thread; the access token goes first,
                            // then the refresh token.
                            SharedPreferences.Editor editorAccessToken = accessTokenPref.edit();
                            editorAccessToken.putString(AppState.accessTokenKey, id);
                            editorAccessToken.commit();
                            SharedPreferences.Editor editorRefreshToken = refreshTokenPref.edit();
                            editorRefreshToken.putString(AppState.refreshTokenKey, refreshToken);
                            editorRefreshToken.commit();
                            // The user id is read from preferences again rather than from the
                            // fragment's userId field.
                            String userid = userIdPref != null ? userIdPref.getString(AppState.idKey, "") : "";
                            // Reads back the value just committed, so this equals the AccessToken
                            // string from the response.
                            String accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
                            // Updating the field makes later reloads from onResume use the new
                            // token too.
                            TimelineFragment.this.accessToken = accessToken;
                            // Restarts the log request with the new token. If that request again
                            // gets a 401 body, another refresh starts, so the two tasks alternate
                            // for as long as the server keeps giving those two answers.
                            TimelineFragment.this.loadActionLogs(userid, accessToken, AppState.searchQuery);
                            return;
                        case 400:
                            // Refresh rejected: clear the stored user and go back to login
                            Context ctx2 = TimelineFragment.this.getActivity();
                            SharedPreferences locationPref2 = ctx2.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences userIdPref2 = ctx2.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePref2 = ctx2.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref2 = ctx2.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPref2 = ctx2.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref2 = ctx2.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref2 = ctx2.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultPref2 = ctx2.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref2 = ctx2.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref2 = ctx2.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref2 = ctx2.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref2 = ctx2.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesPref2 = ctx2.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPref2 = ctx2.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusTicketPref2 = ctx2.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref2 = ctx2.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePref2 = ctx2.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsTypePref2 = ctx2.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypesPref2 = ctx2.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineReasonPref2 = ctx2.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref2 = ctx2.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref2 = ctx2.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref2 = ctx2.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref2 = ctx2.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences messagePref2 = ctx2.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences trackingPref2 = ctx2.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPref2 = ctx2.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPref2 = ctx2.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPref2 = ctx2.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref2 = ctx2.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref2 = ctx2.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPref2 = ctx2.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences remeberPref2 = ctx2.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref2 = ctx2.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref2 = ctx2.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences languagePref2 = ctx2.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePref2 = ctx2.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref2 = ctx2.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePref2 = ctx2.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref2 = ctx2.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPref2 = ctx2.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences uploadMaxSize2 = ctx2.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                            // Only the user id is set to an empty string here; the access and
                            // refresh token entries keep their values.
                            SharedPreferences.Editor editorUserId = userIdPref2.edit();
                            editorUserId.putString(AppState.idKey, "");
                            editorUserId.commit();
                            // Opens LoginActivity with the given flags set as one combined integer
                            // instead of named constants.
                            Intent intent = new Intent(TimelineFragment.this.getActivity(), LoginActivity.class);
                            intent.setFlags(268468224);
                            // The fragment's own startActivity is used, which needs it to still be
                            // attached; the check at the top of this method ensures that.
                            TimelineFragment.this.startActivity(intent);
                            return;
                        default:
                            // Any other status ends silently, leaving the progress bar hidden and
                            // the list empty.
                            return;
                    }
                } catch (JSONException e) {
                    // A parse error is only printed, then control falls through to the dialog
                    // below.
                    e.printStackTrace();
                }
            }
            // Reached when no HTTP 200 body arrived or the refresh JSON could not be parsed;
            // stored tokens are unchanged in both cases.
            DialogUtils.showDialog(TimelineFragment.this.getActivity(), TimelineFragment.this.getString(R.string.service_not_available), "OK");
        }
    }
}
