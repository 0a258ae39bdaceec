/*
 * Shows a list of jobs, each row a map of string fields, and sends start-job requests to the
 * mobile service. onBindViewHolder fills the rows and attaches click listeners. startJob builds
 * the request URL and runs ApiTask, which fetches it off the main thread and then acts on the
 * StatusCode in the JSON body. A 401 status starts SaveTokensTask, which stores fresh tokens and
 * calls startJob again; a 400 from the refresh clears the stored id and opens LoginActivity. Both
 * tasks read the reply body through readStream.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.Startable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

public class JobAdapter2 extends RecyclerView.Adapter<JobAdapter2.JobViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, so getItemCount and every
     * bind read the caller's list directly.
     */
    public ArrayList<HashMap<String, String>> jobs = new ArrayList<>();
    public Context context;
    /**
     * jobId starts empty and userId and ticketId start null. No code in this class assigns them,
     * so they have to be set from outside before SaveTokensTask retries a job.
     */
    public String jobId = "", userId, ticketId;
    public PrefStore prefs;

    public JobAdapter2(Context context, ArrayList<HashMap<String, String>> jobs, Startable callback) {

        this.jobs = jobs;
        this.context = context;

    }

    /**
     * Holds the six views of one item_jobs row so a recycled row is refilled without looking its
     * views up again.
     */
    public class JobViewHolder extends RecyclerView.ViewHolder {

        public Button endButton, startButton;
        public TextView nameText, startText, endText, doneByText;

        public JobViewHolder(View view) {

            super(view);

            endButton = view.findViewById(R.id.button18);
            nameText = view.findViewById(R.id.textView135);
            startText = view.findViewById(R.id.textView137);
            endText = view.findViewById(R.id.textView136);
            startButton = view.findViewById(R.id.button12);
            doneByText = view.findViewById(R.id.textView97);

        }

    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = StringUtils.inflate(parent, R.layout.item_jobs, parent, false);

        return new JobViewHolder(view);

    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, @SuppressLint("RecyclerView") int position) {

        int itemPosition = position;
        JobViewHolder jobViewHolder2 = holder;

        // Only the exact string "true" shows a button; any other value hides it. A missing
        // ShowStartJob or ShowEndJob key gives null, and the equals call then throws
        // NullPointerException.
        if (jobs.get(position).get("ShowStartJob").equals("true")) {
            jobViewHolder2.startButton.setVisibility(View.VISIBLE);
        } else {
            jobViewHolder2.startButton.setVisibility(View.GONE);
        }

        if (jobs.get(position).get("ShowEndJob").equals("true")) {
            jobViewHolder2.endButton.setVisibility(View.VISIBLE);
        } else {
            jobViewHolder2.endButton.setVisibility(View.GONE);
        }

        // A missing text key passes null to setText, and the TextView then shows empty text.
        jobViewHolder2.nameText.setText(jobs.get(position).get("Name"));
        jobViewHolder2.startText.setText(jobs.get(position).get("StartDateTime"));
        jobViewHolder2.endText.setText(jobs.get(position).get("EndDateTime"));
        jobViewHolder2.doneByText.setText(jobs.get(position).get("DoneBy"));
        // Holders are recycled, so new listeners are attached on each bind with this bind's
        // position. A listener keeps that index even if the list later changes without a rebind.
        jobViewHolder2.endButton.setOnClickListener(new WorkersClickListener(this, itemPosition));
        jobViewHolder2.startButton.setOnClickListener(new StartJobDialogListener(this, itemPosition));

    }

    @Override
    public int getItemCount() {

        return jobs.size();

    }

    /**
     * Static and given the adapter explicitly, so SaveTokensTask can call it again after a token
     * refresh. With no network it does nothing and starts no task.
     */
    public static void startJob(JobAdapter2 adapter, String userId, String token, String ticketId, String jobId) {

        JobAdapter2 jobAdapter2 = adapter;
        String userId2 = userId;
        String token2 = token;
        String ticketId2 = ticketId;
        String jobId2 = jobId;

        if (NetworkUtils.isNetworkAvailable(jobAdapter2.context, true)) {

            // The pieces go in query order: loggedInUserID, accessToken, ticketID, jobID. For
            // example, user 7, token abc, ticket 12 and job 3 give
            // StartTicketJob?loggedInUserID=7&accessToken=abc&ticketID=12&jobID=3.
            jobAdapter2.new ApiTask().execute(StringUtils.finishWithThree(StringUtils.appendFive("https://service.example:8017/mobile/StartTicketJob?loggedInUserID=", userId2, "&accessToken=", token2, "&ticketID="), ticketId2, "&jobID=", jobId2));

        }

    }

    /**
     * Sends one start-job request in the background, then on the main thread either broadcasts
     * success, shows the service message, or starts a token refresh.
     */
    public class ApiTask extends AsyncTask<String, Void, Void> {

        /**
         * Stays null unless the HTTP status was 200 and the body was read; onPostExecute treats
         * null as service unavailable.
         */
        public String response;

        @Override
        public Void doInBackground(String... strings) {

            // Only the first argument is used, and it is the full request URL.
            String requestType = strings[0];

            HttpURLConnection connection;
            URL url;

            try {

                url = new URL(requestType);
                connection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request. Any HTTP status other than 200, or any
                // exception, leaves response null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = readStream(JobAdapter2.this, connection.getInputStream());
                }

            } catch (MalformedURLException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }

            return null;

        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (response != null) {

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    String statusMsg = jsonObject.optString("StatusMessage");
                    // The StatusCode field in the JSON decides the outcome, not the HTTP status.
                    // optInt gives 0 when the key is missing or not a number, and 0 reaches
                    // default, which returns with no dialog.
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {

                        case HttpURLConnection.HTTP_OK:

                            // Success is signalled only by the storesupdate broadcast; this
                            // adapter does not change its own rows here.
                            Intent intent = new Intent("storesupdate");
                            context.sendBroadcast(intent);
                            return;

                        case HttpURLConnection.HTTP_BAD_REQUEST:

                            // optString gives an empty string when StatusMessage is missing, so
                            // the dialog can show no text.
                            DialogUtils.showSimpleDialog(context, statusMsg);
                            return;

                        case HttpURLConnection.HTTP_UNAUTHORIZED:

                            // On 401 with no network, the task returns with no dialog and no
                            // refresh.
                            if (!NetworkUtils.isNetworkAvailable(context, true)) {
                                return;
                            }

                            // load all preference files of the app
                            context.getSharedPreferences("Location", 0);
                            context.getSharedPreferences(AppState.idKey, 0);
                            context.getSharedPreferences(AppState.typeKey, 0);
                            // Of these files, only the access-token and refresh-token files are
                            // read; the other calls just open or create their files in mode 0,
                            // which is MODE_PRIVATE.
                            SharedPreferences accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            context.getSharedPreferences(AppState.nameKey, 0);
                            context.getSharedPreferences(AppState.mobileKey, 0);
                            context.getSharedPreferences(AppState.defaultKey, 0);
                            context.getSharedPreferences(AppState.emailKey, 0);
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
                            context.getSharedPreferences(AppState.passwordKey, 0);
                            context.getSharedPreferences(AppState.logNumKey, 0);
                            context.getSharedPreferences(AppState.appLanguageKey, 0);
                            context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            context.getSharedPreferences(AppState.contactEmailKey, 0);
                            context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            context.getSharedPreferences(AppState.paymentsKey, 0);
                            context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            context.getSharedPreferences("MaxFileSize", 0);

                            // A missing token reads as an empty string, and the refresh request is
                            // still sent with it.
                            String accessToken = accessTokenPrefs != null ? accessTokenPrefs.getString(AppState.accessTokenKey, "") : "";
                            String refreshToken = refreshTokenPrefs != null ? refreshTokenPrefs.getString(AppState.refreshTokenKey, "") : "";

                            new SaveTokensTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + accessToken + "&refreshToken=" + refreshToken);
                            return;

                        default:

                            return;

                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

            // Reached only when response is null or the JSON failed to parse, because every switch
            // case returns before this line.
            DialogUtils.showSimpleDialog(context, context.getString(R.string.service_not_available));

        }

    }

    /**
     * Sends the token-refresh request in the background. On the main thread it either stores the
     * new tokens and retries startJob, or clears the stored id and opens the login screen.
     */
    public class SaveTokensTask extends AsyncTask<String, Void, Void> {

        public String response;

        @Override
        public Void doInBackground(String... strings) {

            String requestType = strings[0];

            HttpURLConnection connection;

            URL url;

            try {

                url = new URL(requestType);
                connection = (HttpURLConnection) url.openConnection();
                // As in ApiTask, only an HTTP 200 body is read; any other status leaves response
                // null and leads to the service-unavailable dialog.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = readStream(JobAdapter2.this, connection.getInputStream());
                }

            } catch (MalformedURLException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }

            return null;

        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (response != null) {

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");

                    switch (statusCode) {

                        case HttpURLConnection.HTTP_OK:

                            // getString throws JSONException when either token is missing. The
                            // catch below then skips storing and the retry, and the
                            // service-unavailable dialog shows.
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            // load all preference files of the app
                            context.getSharedPreferences("Location", 0);
                            context.getSharedPreferences(AppState.idKey, 0);
                            context.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            context.getSharedPreferences(AppState.nameKey, 0);
                            context.getSharedPreferences(AppState.mobileKey, 0);
                            context.getSharedPreferences(AppState.defaultKey, 0);
                            context.getSharedPreferences(AppState.emailKey, 0);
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
                            context.getSharedPreferences(AppState.passwordKey, 0);
                            context.getSharedPreferences(AppState.logNumKey, 0);
                            context.getSharedPreferences(AppState.appLanguageKey, 0);
                            context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            context.getSharedPreferences(AppState.contactEmailKey, 0);
                            context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            context.getSharedPreferences(AppState.paymentsKey, 0);
                            context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            context.getSharedPreferences("MaxFileSize", 0);

                            // Each token lives in its own preferences file under a key with the
                            // same name as the file. commit writes before returning, so the read
                            // below gets the value just stored.
                            SharedPreferences.Editor accessTokenEditor = accessTokenPrefs.edit();
                            accessTokenEditor.putString(AppState.accessTokenKey, accessToken);
                            accessTokenEditor.commit();

                            SharedPreferences.Editor refreshTokenEditor = refreshTokenPrefs.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, refreshToken);
                            refreshTokenEditor.commit();

                            // Every 401 from StartTicketJob starts one refresh, and every
                            // successful refresh starts one retry. The cycle therefore runs again
                            // each time the retried request also returns 401.
                            String newAccessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                            // The retry uses AppState.searchQuery and this adapter's jobId field. It
                            // does not reuse the ids passed to the first startJob call, so those
                            // fields must hold the intended job.
                            startJob(JobAdapter2.this, userId, newAccessToken, AppState.searchQuery, jobId);
                            return;

                        case HttpURLConnection.HTTP_BAD_REQUEST:

                            // load all preference files of the app
                            context.getSharedPreferences("Location", 0);
                            // Of these files, only the id file is used in this branch.
                            SharedPreferences idPrefs = context.getSharedPreferences(AppState.idKey, 0);
                            context.getSharedPreferences(AppState.typeKey, 0);
                            context.getSharedPreferences(AppState.accessTokenKey, 0);
                            context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            context.getSharedPreferences(AppState.nameKey, 0);
                            context.getSharedPreferences(AppState.mobileKey, 0);
                            context.getSharedPreferences(AppState.defaultKey, 0);
                            context.getSharedPreferences(AppState.emailKey, 0);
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
                            context.getSharedPreferences(AppState.passwordKey, 0);
                            context.getSharedPreferences(AppState.logNumKey, 0);
                            context.getSharedPreferences(AppState.appLanguageKey, 0);
                            context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            context.getSharedPreferences(AppState.contactEmailKey, 0);
                            context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            context.getSharedPreferences(AppState.paymentsKey, 0);
                            context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            context.getSharedPreferences("MaxFileSize", 0);

                            // navigate user to login activity
                            SharedPreferences.Editor idEditor = idPrefs.edit();
                            // A 400 from the refresh ends the session: the stored id becomes an
                            // empty string before LoginActivity opens.
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();

                            Intent intent2 = new Intent(context, LoginActivity.class);
                            // NEW_TASK lets the context start an activity even when it is not an
                            // Activity. CLEAR_TASK together with it removes the existing
                            // activities in the task, so Back does not return to the job list.
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent2);
                            return;

                        default:

                            // Any other StatusCode, including 0 for a missing code, returns
                            // without a dialog and without changing the stored tokens.
                            return;

                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

            // Same fallback as ApiTask: shown only when response is null or could not be parsed.
            DialogUtils.showSimpleDialog(context, context.getString(R.string.service_not_available));

        }

    }

    /**
     * Joins the lines of the stream with no separators, so the lines "{"a":" and "1}" become
     * {"a":1}. On an IOException it returns whatever was read so far, possibly an empty string,
     * and never null. Closing the reader in finally also closes the stream. The adapter argument
     * is not read.
     */
    public static String readStream(JobAdapter2 adapter, InputStream is) {

        BufferedReader in = null;
        StringBuffer data = new StringBuffer();

        try {

            in = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = in.readLine()) != null) {
                data.append(line);
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (in != null) {

                try {

                    in.close();

                } catch (IOException e2) {

                    e2.printStackTrace();

                }

            }

        }

        return data.toString();

    }

}
