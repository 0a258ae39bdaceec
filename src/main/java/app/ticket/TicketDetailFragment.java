/*
 * Loads one ticket from the server on every resume, fills its fields, and lets the user rate it
 * when the server allows. loadTicket, submitReview and refreshToken each start an AsyncTask that
 * fetches off the main thread; its onPostExecute then acts on the app StatusCode inside the JSON
 * body. A 401 from the ticket or the review request goes through refreshToken with a Runnable that
 * repeats the same request. That Runnable reads the credentials from prefs again, so it sends the
 * new token. The progress bar is shown before each ticket or review request and hidden when its
 * answer arrives.
 */
package app.ticket;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.TicketDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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
 * The "Details" tab of TicketFragment: the fields of the ticket whose id is in AppState.searchQuery
 * and, when the ticket allows it (ShowSubmitReview), a review form with four ratings and a
 * feedback text. A submitted review is confirmed by a dialog whose button (DialogConfirmListener)
 * reloads the ticket.
 */
public class TicketDetailFragment extends Fragment {
    public TextView numberView, statusView, typeView, servicesView, customerView, addressView, descriptionView,
            assignedView, visitView, periodView, feedbackView;
    public LinearLayout reviewLayout;
    /**
     * Each bar shows the stored rating and, when the ticket is reviewable, also takes the user's
     * new one.
     */
    public RatingBar priceBar, serviceBar, responseBar, materialBar;
    public EditText feedbackInput;
    public Button submitButton;
    /**
     * Static, so it refers to the view of the most recently created instance.
     */
    public static ProgressBar progressBar;
    public PrefStore prefs;

    public TicketDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticketdetail_details_fragment, container, false);
        numberView = view.findViewById(R.id.ticketNumber);
        statusView = view.findViewById(R.id.ticketStatus);
        typeView = view.findViewById(R.id.ticketType);
        servicesView = view.findViewById(R.id.ticketServices);
        customerView = view.findViewById(R.id.ticketCustomer);
        addressView = view.findViewById(R.id.ticketAddress);
        descriptionView = view.findViewById(R.id.ticketDescription);
        assignedView = view.findViewById(R.id.ticketAssigned);
        visitView = view.findViewById(R.id.ticketVisit);
        periodView = view.findViewById(R.id.ticketPeriod);
        feedbackView = view.findViewById(R.id.ticketFeedback);
        reviewLayout = view.findViewById(R.id.reviewLayout);
        priceBar = view.findViewById(R.id.priceRating);
        serviceBar = view.findViewById(R.id.serviceRating);
        responseBar = view.findViewById(R.id.responseRating);
        materialBar = view.findViewById(R.id.materialRating);
        feedbackInput = view.findViewById(R.id.feedbackInput);
        submitButton = view.findViewById(R.id.submitReview);
        progressBar = view.findViewById(R.id.progressBar19);
        prefs = new PrefStore(getActivity());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id, token and ticket id are read at click time, so a token refreshed since the
                // screen opened is the one sent.
                submitReview(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load also happens here rather than in onCreateView, and coming back to the
        // screen loads the ticket afresh.
        loadTicket(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
    }

    public final void loadTicket(String userId, String accessToken, String ticketId) {
        // Skips the request when detached or offline, before the progress bar is shown.
        if (getActivity() == null || !NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new TicketTask().execute("https://service.example:8017/mobile/GetTicketByID?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&ticketID=" + ticketId);
    }

    /** Sends the four ratings (1 to 5) and the feedback text for the ticket. */
    public final void submitReview(String userId, String accessToken, String ticketId) {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Each float rating is rounded to a whole number: 3.5 stars sends 4, 2.4 sends 2. An
        // untouched bar sends its current value, which after TicketTask is the stored rating or 0.
        new SubmitReviewTask(userId, accessToken).execute("https://service.example:8017/mobile/SubmitReview?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&ticketID=" + ticketId
                + "&priceRating=" + Math.round(priceBar.getRating()) + "&serviceRating=" + Math.round(serviceBar.getRating())
                + "&responseRating=" + Math.round(responseBar.getRating()) + "&materialRating=" + Math.round(materialBar.getRating())
                + "&feedback=" + encode(feedbackInput.getText().toString()));
    }

    /**
     * URL-encodes the feedback so spaces and symbols cannot break the query: "ok & fine" becomes
     * "ok+%26+fine". Every Java platform supports UTF-8, so the fallback to the raw value is not
     * reached in practice.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Turns a rating string into stars. optString gives "" for a missing rating, which does not
     * parse and yields 0; "4.5" gives 4.5.
     */
    public static float ratingOf(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Joins the lines without their line breaks; on a read error it returns what was read so far.
     */
    public static String readStream(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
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
        return buffer.toString();
    }

    /**
     * Returns the body only for HTTP 200; any other status or an I/O failure gives null, shown by
     * callers as the service-not-available dialog.
     */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        // Sends both current tokens; RefreshTokenTask runs retry only after it has stored the new
        // pair.
        new RefreshTokenTask(retry).execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    public class TicketTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Hidden before the detached check so the bar never stays up; a detached fragment has
            // no activity for getString or dialogs.
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Ticket and QuoteServiceTypes are required: if either is missing,
                        // getJSONObject or getJSONArray throws and the error dialog is shown.
                        // QuoteServiceTypes is kept on the host activity as a JSON string, so the
                        // host must be a TicketDetail.
                        JSONObject ticket = json.getJSONObject("Ticket");
                        ((TicketDetail) getActivity()).quoteServiceTypesJson = json.getJSONArray("QuoteServiceTypes").toString();
                        // optString fills an absent field with an empty string, so missing data
                        // blanks the view rather than failing.
                        numberView.setText(ticket.optString("Number"));
                        statusView.setText(ticket.optString("Status"));
                        typeView.setText(ticket.optString("TypeName"));
                        customerView.setText(ticket.optString("CustomerName"));
                        addressView.setText(ticket.optString("AddressName"));
                        descriptionView.setText(ticket.optString("Description"));
                        assignedView.setText(ticket.optString("AssignedToName"));
                        visitView.setText(ticket.optString("VisitDateTime"));
                        periodView.setText(ticket.optString("PeriodName"));
                        // Joins the service names with commas: entries named A and B show "A, B";
                        // a missing Services array shows nothing.
                        StringBuilder services = new StringBuilder();
                        JSONArray serviceArray = ticket.optJSONArray("Services");
                        if (serviceArray != null) {
                            for (int i = 0; i < serviceArray.length(); i++) {
                                if (i > 0) {
                                    services.append(", ");
                                }
                                services.append(serviceArray.getJSONObject(i).optString("Name"));
                            }
                        }
                        servicesView.setText(services.toString());
                        // Stored ratings are shown even when reviewing is not allowed; a missing
                        // rating shows 0 stars.
                        priceBar.setRating(ratingOf(ticket.optString("PriceRating")));
                        serviceBar.setRating(ratingOf(ticket.optString("ServiceRating")));
                        responseBar.setRating(ratingOf(ticket.optString("ResponseRating")));
                        materialBar.setRating(ratingOf(ticket.optString("MaterialRating")));
                        feedbackView.setText(ticket.optString("Feedback"));
                        // Comparing optString with "true" accepts either a JSON boolean true or
                        // the string "true"; anything else, including a missing key, counts as
                        // false.
                        boolean canReview = ticket.optString("ShowSubmitReview").equals("true");
                        boolean showFeedback = ticket.optString("ShowFeedback").equals("true");
                        // Example: ShowSubmitReview false and ShowFeedback true show the past
                        // ratings and feedback read-only, with no input or button. Both false hide
                        // the whole section.
                        reviewLayout.setVisibility(canReview || showFeedback ? View.VISIBLE : View.GONE);
                        // An indicator bar ignores touch, so the ratings can be changed only on a
                        // reviewable ticket.
                        priceBar.setIsIndicator(!canReview);
                        serviceBar.setIsIndicator(!canReview);
                        responseBar.setIsIndicator(!canReview);
                        materialBar.setIsIndicator(!canReview);
                        feedbackInput.setVisibility(canReview ? View.VISIBLE : View.GONE);
                        submitButton.setVisibility(canReview ? View.VISIBLE : View.GONE);
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(getActivity(), json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The retry reads the credentials from prefs when it runs, which is after
                        // the refresh has stored the new token.
                        refreshToken(new Runnable() {
                            @Override
                            public void run() {
                                loadTicket(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Posts the review. On success a dialog shows the server's message; its button is a
     * DialogConfirmListener holding the credentials the review was sent with, which reloads the
     * ticket.
     */
    public class SubmitReviewTask extends AsyncTask<String, Void, String> {
        /**
         * Gives holders of this task, such as the DialogConfirmListener it is passed to, access to
         * the enclosing fragment.
         */
        public final TicketDetailFragment outer = TicketDetailFragment.this;
        /**
         * The credentials this review was sent with, passed on to the confirm button.
         */
        public final String userId, accessToken;

        public SubmitReviewTask(String userId, String accessToken) {
            this.userId = userId;
            this.accessToken = accessToken;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // Read once for both the success dialog and the 400 dialog; it is empty when
                // absent.
                String statusMessage = json.optString("StatusMessage");
                switch (json.optInt("StatusCode")) {
                    case 200:
                        Dialog dialog = new Dialog(getActivity());
                        // The dialog_success layout supplies the message view and the btn_yes
                        // button that is looked up next.
                        TextView message = (TextView) StringUtils.prepareDialog(dialog, 1, false, R.layout.dialog_success, R.id.txt_dia);
                        message.setText(statusMessage);
                        Button ok = dialog.findViewById(R.id.btn_yes);
                        ok.setOnClickListener(new DialogConfirmListener(this, dialog, userId, accessToken));
                        dialog.show();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                        break;
                    case 401:
                        // Unlike the confirm button, the retry does not use this task's userId and
                        // accessToken: those hold the token the server just rejected, so it
                        // rereads prefs instead.
                        refreshToken(new Runnable() {
                            @Override
                            public void run() {
                                submitReview(prefs.getIdPrefs(AppState.idKey), prefs.getAccessTokenPrefs(AppState.accessTokenKey), AppState.searchQuery);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        /**
         * Repeats the failed request; it is run only after both new tokens are saved.
         */
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        // retry runs here on the main thread and starts a new task of its own.
                        retry.run();
                        break;
                    case 400:
                        // The stored user id is emptied and the task stack cleared, so Back cannot
                        // return here once login is open.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }
}
