/*
 * Lets the user choose items from a service list passed in the arguments and starts a job for them
 * on the server. onCreateView turns the "servList" JSON into ServiceItem rows for JobAdapter. The
 * start button reads the chosen items from the shared AppState.tripHistory list, asks for
 * confirmation and calls startJob. startJob runs StartJobTask, whose result opens TicketDetail,
 * shows the server message, or on a 401 status starts RefreshTokenTask. RefreshTokenTask stores
 * the new tokens and calls startJob again with the saved selectedIds, or on a 400 status clears
 * the stored user id and returns to LoginActivity.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.common.ServiceItem;
import app.list.JobAdapter;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Shown as a full-screen dialog (see onCreate and onStart), and handles both of its own buttons
 * through onClick.
 */
public class StartJobDialog extends DialogFragment implements View.OnClickListener {

    /**
     * One ServiceItem per entry of the "servList" argument, each starting unselected; rebuilt on
     * each onCreateView and handed to JobAdapter.
     */
    public ArrayList<ServiceItem> jobs = new ArrayList<ServiceItem>();
    /**
     * selectedIds keeps the bracketed id list from the last confirmation so RefreshTokenTask can
     * resend the same request. userId and accessToken are read once when the view is created, and
     * a refreshed token is passed straight to startJob rather than stored here.
     */
    public String servicesJson = "",userId,accessToken,selectedIds = "";
    public TextView titleView;
    public RecyclerView recyclerView;
    public JobAdapter adapter;
    public Button cancelButton,startButton;
    public PrefStore prefs;
    /**
     * Set in onStart from getDialog(); it can stay null when getDialog() returns null.
     */
    public Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_newjob, container, false);
        // button27 is the cancel button and button28 the start button, matching the cases in
        // onClick.
        cancelButton =  rootView.findViewById(R.id.button27);
        startButton =  rootView.findViewById(R.id.button28);
        recyclerView = rootView.findViewById(R.id.rvView);
        titleView = rootView.findViewById(R.id.textView110);
        titleView.setText(R.string.start_job_for);

        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Both values are read now and reused for every start request this dialog sends, except
        // the retry after a token refresh, which uses the new token.
        prefs = new PrefStore(getActivity());
        userId = prefs.getIdPrefs(AppState.idKey);
        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        // Clearing both lists means a reopened dialog starts with no rows from an earlier opening
        // and no item counted as chosen; the start button checks AppState.tripHistory, not the
        // selected flags in jobs.
        jobs.clear();
        AppState.tripHistory.clear();

        // Precondition: the dialog must be created with arguments holding "servList", a JSON array
        // of objects with "ID" and "Name" fields; for example [{"ID":"7","Name":"Wash"}] yields
        // one row with id 7.
        servicesJson = getArguments().getString("servList");
        try {
            JSONArray jArray = new JSONArray(servicesJson);
            // getString throws if an entry lacks "ID" or "Name"; the loop then stops and the rows
            // parsed before that entry remain in jobs.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject scoreObject = jArray.getJSONObject(i);
                ServiceItem serviceItem = new ServiceItem();
                serviceItem.id = scoreObject.getString("ID");
                serviceItem.name = scoreObject.getString("Name");
                serviceItem.selected = false;
                jobs.add(serviceItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter gets this same list, so the rows shown are exactly those parsed above, in
        // array order.
        adapter = new JobAdapter(getActivity(), jobs);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager1);
        StringUtils.setupRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; only the cancel and start buttons are registered with this
        // listener.
        switch (v.getId()) {
            case R.id.button27:
                // Cancel closes the dialog without sending anything.
                dismiss();
                break;
            case R.id.button28 :
                // An empty AppState.tripHistory means nothing has been chosen, so a prompt is
                // shown instead of the confirmation.
                if (AppState.tripHistory.size() > 0) {
                    final Dialog alertDialog = new Dialog(getActivity());
                    TextView titleTextView = (TextView) StringUtils.setupDialog(alertDialog,1,false, R.layout.dialog_adapters, R.id.textView185);
                    TextView infoTextView = alertDialog.findViewById(R.id.txt_dia);
                    titleTextView.setText(R.string.start_jobs);
                    infoTextView.setText(R.string.are_you_sure_start_job);
                    final Button yesButton = alertDialog.findViewById(R.id.btn_no);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The prompt closes first, then the id of every chosen item is
                            // appended followed by a comma.
                            alertDialog.dismiss();
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int i = 0; i < AppState.tripHistory.size(); i++) {
                                stringBuilder.append(AppState.tripHistory.get(i).id);
                                stringBuilder.append(',');
                            }
                            // Drops the trailing comma and wraps the ids in brackets: ids 4 and 9
                            // give "4,9," and then "[4,9]". The outer size check guarantees at
                            // least one id, so the substring end is never negative. The result is
                            // kept in selectedIds so a token refresh can resend the same list.
                            selectedIds = StringUtils.builderOf("[").append(stringBuilder.substring(0,stringBuilder.length() - 1)).append("]").toString();
                            // AppState.searchQuery is sent as the ticket id; the request goes out
                            // only if startJob finds a network.
                            startJob(StartJobDialog.this,userId,accessToken,AppState.searchQuery,selectedIds);
                        }
                    });
                    final Button noButton = alertDialog.findViewById(R.id.button40);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Declining only closes the prompt; the chosen items stay in
                            // AppState.tripHistory, so pressing start again asks again.
                            alertDialog.dismiss();
                        }
                    });
                    // Shown only after both button handlers are attached.
                    alertDialog.show();

                } else {
                    DialogUtils.showSimpleDialog(getContext(), getString(R.string.please_select_job));
                }
                break;
        }
    }

    /**
     * Sends the start request off the main thread and handles the server's answer on it. The body
     * reaches onPostExecute through the responseBody field; the value returned from doInBackground
     * is always null.
     */
    public class StartJobTask extends AsyncTask {

        /**
         * Stays null unless the HTTP response code is 200; onPostExecute treats null as the
         * service being unavailable.
         */
        public String responseBody;

        @Override
        public Object doInBackground(Object[] params) {
            // The cast works because startJob passes a String[] as the whole varargs array; its
            // first element is the full request URL.
            String fUrl = ((String[]) params)[0];
            try {
                URL url = new URL(fUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Any other HTTP code, a malformed URL or an IO failure leaves responseBody null.
                if (urlConnection.getResponseCode() == 200) {
                    InputStream responseBody = urlConnection.getInputStream();
                    this.responseBody = readStream(StartJobDialog.this, responseBody);
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs on the main thread. The StatusCode inside the JSON body, not the HTTP code,
            // picks the branch; optInt yields 0 when it is missing, and 0 or any code other than
            // 200, 400 and 401 does nothing.
            if (responseBody != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String serverMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            try {
                                // On success the dialog closes, AppState.retryCount is set to 3,
                                // TicketDetail opens and the host activity finishes; an exception
                                // at any step is caught and the remaining steps are skipped
                                // without a message.
                                dismiss();
                                AppState.retryCount = 3;
                                Intent i = new Intent(getActivity(),TicketDetail.class);
                                getContext().startActivity(i);
                                getActivity().finish();
                            } catch (Exception e) {
                            }
                            break;
                        case 400:
                            // Shows the server's StatusMessage as sent; optString gives an empty
                            // string when it is absent.
                            DialogUtils.showSimpleDialog(getActivity(), serverMessage);
                            break;
                        case 401:
                            // A 401 tries to renew the tokens; without a network nothing further
                            // happens in this method.
                            if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                // read the stored tokens and call refresh token
                                Context context = getActivity();
                                SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                SharedPreferences defaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                SharedPreferences colorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                SharedPreferences carTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                SharedPreferences jobPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                SharedPreferences proPref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                SharedPreferences showTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                SharedPreferences appLanguagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                SharedPreferences telephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                SharedPreferences contactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                SharedPreferences paymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                SharedPreferences showInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                // Each token lives in its own preference file named by the same
                                // key it is stored under; a missing key gives an empty string,
                                // which is still sent.
                                String accessToken = accessTokenPref != null ? accessTokenPref.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken = refreshTokenPref != null ? refreshTokenPref.getString(AppState.refreshTokenKey, "") : "";
                                RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                                // Both current tokens go in the query; if the refresh succeeds,
                                // RefreshTokenTask retries the start with the saved selectedIds.
                                refreshTokenTask.execute(new String[]{"https://service.example:8017/mobile/RefreshToken?accessToken="
                                        + accessToken + "&refreshToken=" + refreshToken});
                            }
                            break;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    // A body that is not valid JSON is reported the same way as no body at all.
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                }
            } else {
                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
            }
        }
    }

    /**
     * Renews the tokens after a 401 from StartJobTask, using the same pattern: responseBody is
     * filled only for HTTP 200 and is read on the main thread.
     */
    public class RefreshTokenTask extends AsyncTask {

        public String responseBody;

        @Override
        public Object doInBackground(Object[] params) {
            // Same varargs cast as in StartJobTask; the single element is the refresh URL.
            String fUrl = ((String[]) params)[0];
            try {
                URL url = new URL(fUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == 200) {
                    InputStream responseBody = urlConnection.getInputStream();
                    this.responseBody = readStream(StartJobDialog.this, responseBody);
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (responseBody != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String serverMessage = jsonObject.optString("StatusMessage");
                    // Branches on the body's StatusCode; codes other than 200 and 400, including a
                    // missing one read as 0, do nothing.
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // getString throws if either token is absent; that lands in the
                            // JSONException handler, which shows the unavailable message and
                            // stores nothing.
                            String newAccessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            Context context = getContext();
                            SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences jobPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proPref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences telephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            final SharedPreferences.Editor accessTokenPrefsEditor = accessTokenPref.edit();
                            accessTokenPrefsEditor.putString(AppState.accessTokenKey, newAccessToken);
                            // commit() writes synchronously, so the value read back below is the
                            // token just stored.
                            accessTokenPrefsEditor.commit();

                            final SharedPreferences.Editor refreshTokenPrefsEditor = refreshTokenPref.edit();
                            refreshTokenPrefsEditor.putString(AppState.refreshTokenKey, refreshToken);
                            // The refresh token is replaced too, so a later refresh sends the new
                            // pair.
                            refreshTokenPrefsEditor.commit();

                            // Reads back newAccessToken from the file just written and retries
                            // with the selectedIds saved at confirmation; userId is still the
                            // value read in onCreateView.
                            String accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
                            startJob(StartJobDialog.this,userId,accessToken,AppState.searchQuery,selectedIds);
                            break;

                        case 400:
                            context = getContext();
                            locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            idPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            namePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            mobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            defaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            emailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            verifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            countryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            servicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            addressPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            statusPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            usersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            unitPref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            colorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            carTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            declinePref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            jobPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            updatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            proPref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            showMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            showTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            showTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            tripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            howPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            showServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            offDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            rememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            passwordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            logNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            appLanguagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            telephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            contactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            paymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            showInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            maxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                            // clear the stored user id and go back to the login screen
                            final SharedPreferences.Editor idPrefsEditor = idPref.edit();
                            // The id is overwritten with an empty string rather than removed from
                            // the file.
                            idPrefsEditor.putString(AppState.idKey, "");
                            idPrefsEditor.commit();
                            Intent i = new Intent(getContext(), LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK removes the existing activities, so Back
                            // cannot return here once the login screen opens.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Fragment.startActivity needs the fragment to still be attached to
                            // its host activity.
                            startActivity(i);
                            break;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
                }
            } else {
                // Reached when the refresh call failed at the HTTP level or the URL could not be
                // opened.
                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
            }
        }
    }

    /**
     * Shared by the confirmation handler and RefreshTokenTask. StartJobTask is an inner class, so
     * it is created through the given dialog, which its result handler uses to dismiss, reach the
     * activity and show messages. Nothing is sent when no network is available.
     */
    public static void startJob(StartJobDialog startJobDialog, String userId, String accessToken, String ticketId, String selectedIds) {
        if (NetworkUtils.isNetworkAvailable(startJobDialog.getActivity(), true)) {
            StartJobDialog.StartJobTask startJobTask = startJobDialog.new StartJobTask();
            // Query parameters in order: user id, access token, ticket id, then the bracketed id
            // list exactly as built, e.g. "[4,9]".
            startJobTask.execute(new String[]{StringUtils.appendAndBuild(StringUtils.concat("https://service.example:8017/mobile/StartTicketJob?loggedInUserID=",
                    userId,"&accessToken=",accessToken,"&ticketID=")
                    ,ticketId,"&quoteItemsIDs=",selectedIds)});
        }
    }

    /**
     * Reads the whole body as text on the calling background thread, decoding with the platform
     * default charset. Lines are appended without a separator, so line breaks are dropped; a JSON
     * body keeps its meaning because whitespace between JSON tokens is optional.
     */
    public static String readStream(StartJobDialog startJobDialog, InputStream responseBody) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(responseBody));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // reader is null only if building it failed; closing it also closes the response
            // stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is built, for it to take effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is not shown as a dialog, hence the check.
        dialog = getDialog();
        if (dialog != null) {
            // Sizing is done in onStart because the dialog's window is in place by then;
            // MATCH_PARENT on both sides makes it fill the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
