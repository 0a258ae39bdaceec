/*
 * Shows a full-screen, searchable list of services fetched from the server and reports the one the
 * user taps. onCreateView wires the views and adapter, then calls fetchServices, which starts
 * ServiceFetchTask; that task fills services, the list the adapter shows until the first keystroke
 * replaces adapter.items with a filtered copy from search. A 401 reply starts TokenRefreshTask,
 * which on success stores new tokens and calls fetchServices again, and on 400 clears the stored
 * user id and opens the login screen. Taps go through ServiceClickListener to listener and then
 * dismiss the dialog.
 */
package app.quote;

import static android.content.Context.MODE_PRIVATE;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.callback.PairReceiver;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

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

public class ServiceSearchDialog2 extends DialogFragment {

    /**
     * Receives the chosen service's Name and ID. It is null when the fragment was built with the
     * no-argument constructor, and the click handler checks for that before calling it.
     */
    public PairReceiver listener;
    public PrefStore prefs;
    public ImageView closeButton;
    public RecyclerView recyclerView;
    public EditText searchField;
    public ProgressBar progressBar;
    /**
     * Master list filled by ServiceFetchTask; search reads it but never changes it. The adapter is
     * built around this same list object, so rows added here appear on notifyDataSetChanged until
     * the first text change points adapter.items at a filtered copy.
     */
    public ArrayList<HashMap<String, String>> services = new ArrayList<>();
    public ServiceAdapter adapter;
    /**
     * Window of the fragment, set in onStart from getDialog(). The close button uses it, so it is
     * null until onStart has run.
     */
    public Dialog dialog;

    public static final int INITIAL_STATE = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.dialog_search_service, container, false);
        // closeButton and progressBar come from the inflated layout, so they exist only after this
        // method runs; fetchServices and both tasks rely on progressBar being set.
        closeButton = v.findViewById(R.id.imageView7);
        progressBar = v.findViewById(R.id.progressBar16);
        // The lambda reads dialog when tapped, not now, so it sees the value onStart assigns
        // later.
        closeButton.setOnClickListener(view -> dialog.dismiss());
        recyclerView = v.findViewById(R.id.list);
        searchField = v.findViewById(R.id.search);
        // prefs must be set before fetchServices runs below, because that method reads the user id
        // and access token through it.
        prefs = new PrefStore(getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Passing services itself rather than a copy makes the adapter rows follow the fetched
        // list.
        adapter = new ServiceAdapter(getActivity(), services);
        recyclerView.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change rebuilds the result from the full services list, so deleting
                // characters widens it again; an empty query matches every service.
                ArrayList<HashMap<String, String>> filtered = search(s.toString());

                // From here on the adapter shows its own filtered list rather than services.
                adapter.items = filtered;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs on every view creation, after the adapter exists, because the fetch callbacks
        // notify that adapter.
        fetchServices();

        return v;
    }

    /**
     * No-argument constructor, used when the framework recreates the fragment; listener stays null
     * in that case.
     */
    public ServiceSearchDialog2() {
    }

    public ServiceSearchDialog2(PairReceiver listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is created, for the full-screen style to
        // take effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is non-null only while the fragment shows as a dialog. By onStart the window
        // exists, so MATCH_PARENT for both sides makes it fill the screen.
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Starts one service request with the stored user id and access token as query parameters.
     * When NetworkUtils reports no connection, it returns before showing the progress bar or
     * starting the task. Otherwise the bar stays visible until ServiceFetchTask's onPostExecute
     * hides it. TokenRefreshTask also calls this after saving new tokens, and the records from
     * that request are added to services.
     */
    public final void fetchServices() {

        String idPref = prefs.getIdPrefs(AppState.idKey);
        String token = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        if(!NetworkUtils.isConnected(getActivity(), true)) return;
        progressBar.setVisibility(View.VISIBLE);
        new ServiceFetchTask().execute("https://api.example:8017/mobile/GetServices?loggedInUserID="+idPref+"&accessToken="+token);
    }

    /**
     * Case-insensitive substring match on each service's Name, returning new records that copy ID
     * and Name. For example, a query of WASH lowercases to wash and matches a service named Car
     * Wash but not one named Towing. The result keeps the order of services and leaves that list
     * unchanged.
     */
    private ArrayList<HashMap<String, String>> search(String newText) {

        ArrayList<HashMap<String, String>> filtered = new ArrayList<>();

        for (int i = 0; i < services.size(); i++) {

            final String text = services.get(i).get("Name").toLowerCase();

            if(text.contains(newText.toLowerCase())) {

                HashMap<String, String> record = new HashMap<>();
                record.put("ID", services.get(i).get("ID"));
                record.put("Name", services.get(i).get("Name"));

                filtered.add(record);
            }
        }

        return filtered;
    }

    /**
     * Reads the whole stream as text, joining lines with no separator between them, which leaves
     * JSON content intact. On an IOException it prints the trace and returns whatever was read
     * before the failure, possibly an empty string. The reader, and the stream under it, is closed
     * in finally.
     */
    private static String readStream(InputStream is) {

        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fetches the service list off the main thread and handles the reply on it. doInBackground
     * always returns null; the body travels in the response field instead. That field stays null
     * on a non-200 HTTP code, a malformed URL or an I/O failure.
     */
    public class ServiceFetchTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] params) {

            try {
                // params[0] is the full request URL built by fetchServices.
                URL url = new URL( (String) params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request. Only a 200 reply body is read, so error
                // bodies never reach onPostExecute.
                int responsecode = urlConnection.getResponseCode();
                if(responsecode == 200)
                    response = readStream(urlConnection.getInputStream());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            // o is always null here, so the cast cannot fail.
            super.onPostExecute((String) o);

            // The bar is hidden first so every exit below leaves it off. The 401 branch is the
            // exception: it shows the bar again for the refresh.
            progressBar.setVisibility(View.GONE);
            String message = null;

            // A body that parses as JSON ends at the return after the switch, whatever its
            // StatusCode. Only a missing body or a JSONException from parsing it reaches the
            // generic service-not-available dialog at the end.
            if(response != null) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    message = jsonObject.optString("StatusMessage");
                    // optInt yields 0 when StatusCode is absent or not a number. That falls to the
                    // default branch, which shows nothing.
                    int status = jsonObject.optInt("StatusCode");

                    switch (status) {
                        case 200:

                            try {

                                // getJSONArray and getString throw when Services, ID or Name is
                                // missing. The inner catch keeps the records added before the
                                // failure and still returns without the generic dialog.
                                JSONArray servicesArray = jsonObject.getJSONArray("Services");
                                for (int i = 0; i < servicesArray.length(); i++) {

                                    JSONObject serviceObject = servicesArray.getJSONObject(i);
                                    HashMap<String, String> record = new HashMap<>();
                                    record.put("ID", serviceObject.getString("ID"));
                                    record.put("Name", serviceObject.getString("Name"));
                                    services.add(record);
                                    // Runs after each record. The new rows appear only while
                                    // adapter.items is still the services list.
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;
                        case 400:
                            // Shows the server's StatusMessage; optString makes it an empty string
                            // when that field is absent.
                            DialogUtils.showSimpleDialog(getActivity(), message);
                            break;

                        case 401:
                            // refresh the token
                            if (getActivity() == null) return;
                            // Offline, this returns with no dialog and leaves the list as it is.
                            if (!NetworkUtils.isConnected(getActivity(), true)) return;
                            // Shown again because it was hidden above and the refresh request is
                            // now pending; TokenRefreshTask hides it when that request ends.
                            progressBar.setVisibility(View.VISIBLE);

                            Context context = getActivity();

                            // Opens every preference file the app keeps
                            SharedPreferences locationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences acessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = context.getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicePref = context.getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = context.getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitTypePref = context.getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = context.getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences jobsPref = context.getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences picPref = context.getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences messagePref = context.getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = context.getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = context.getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences languagePref = context.getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telPref = context.getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences emPref = context.getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences webPref = context.getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences payPref = context.getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicePref = context.getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences filePref = context.getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // Each token falls back to an empty string when nothing is stored
                            // under its key.
                            String access = AppState.refreshTokenKey;
                            String refreshToken = refreshTokenPref != null ? refreshTokenPref.getString(access, "") : "";

                            access = AppState.accessTokenKey;
                            String accessToken = acessTokenPref != null ? acessTokenPref.getString(access, "") : "";

                            // The refresh call carries both tokens as query parameters. Its
                            // outcome decides whether the service request is retried or the user
                            // is logged out.
                            new TokenRefreshTask().execute("https://api.example:8017/mobile/RefreshToken?accessToken="+accessToken+"&refreshToken="+refreshToken);

                            break;
                        default:
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached only without a usable JSON body. The check avoids building a dialog on a
            // detached fragment.
            if (getActivity() == null) return;
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            return;
        }
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones. It uses the same HTTP pattern
     * as ServiceFetchTask: the body is kept in response only for a 200 code.
     */
    public class TokenRefreshTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] params) {

            try {
                URL url = new URL( (String) params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responsecode = urlConnection.getResponseCode();
                if(responsecode == 200)
                    response = readStream(urlConnection.getInputStream());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);

            // Hidden before the activity check so the bar does not stay on if the fragment has
            // been detached.
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) return;

            if(response != null) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    jsonObject.optString("StatusMessage");
                    // As in ServiceFetchTask, a missing StatusCode reads as 0 and ends in the
                    // default branch with no message.
                    int status = jsonObject.optInt("StatusCode");

                    switch (status) {
                        case 200: {
                            // getString throws if either token is missing. The outer catch then
                            // lets control fall through to the generic dialog, so nothing is
                            // stored and no retry happens.
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");
                            Context context = getActivity();

                            // Opens every preference file the app keeps
                            SharedPreferences locationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences acessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = context.getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicePref = context.getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = context.getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitTypePref = context.getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = context.getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences jobsPref = context.getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences picPref = context.getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences messagePref = context.getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = context.getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = context.getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences languagePref = context.getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telPref = context.getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences emPref = context.getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences webPref = context.getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences payPref = context.getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicePref = context.getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences filePref = context.getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            String access = AppState.accessTokenKey;
                            // commit writes synchronously, so both tokens are saved before
                            // fetchServices starts the next request.
                            SharedPreferences.Editor accessEditor = acessTokenPref.edit();
                            accessEditor.putString(access, accessToken);
                            accessEditor.commit();

                            access = AppState.refreshTokenKey;
                            SharedPreferences.Editor refreshEditor = refreshTokenPref.edit();
                            refreshEditor.putString(access, refreshToken);
                            refreshEditor.commit();

                            // Retries the service request once with the new tokens. If that
                            // request answers 401 again, another refresh begins.
                            fetchServices();

                            break;
                        }
                        case 400: {
                            Context context = getActivity();

                            // Opens every preference file the app keeps
                            SharedPreferences locationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                            SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                            SharedPreferences acessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = context.getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, MODE_PRIVATE);
                            SharedPreferences servicePref = context.getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                            SharedPreferences addressesPref = context.getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                            SharedPreferences unitTypePref = context.getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = context.getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                            SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                            SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);
                            SharedPreferences jobsPref = context.getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                            SharedPreferences picPref = context.getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                            SharedPreferences messagePref = context.getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = context.getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = context.getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                            SharedPreferences languagePref = context.getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                            SharedPreferences telPref = context.getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences emPref = context.getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                            SharedPreferences webPref = context.getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences payPref = context.getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicePref = context.getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences filePref = context.getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // Log out: clear the stored user id and go back to the login screen
                            String access = AppState.idKey;
                            // The user id is overwritten with an empty string rather than removed;
                            // every other stored value is left as it is.
                            SharedPreferences.Editor editor = idPref.edit();
                            editor.putString(access, "");
                            editor.commit();

                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK finishes the existing task's
                            // activities, so Back from the login screen does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            break;
                        }
                        default:
                            break;
                    }
                    // As with ServiceFetchTask, any reply that parses ends here without the
                    // generic dialog.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached when the refresh body is missing or is not valid JSON, and also for a 200
            // reply that lacks either token.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            return;

        }
    }

    /**
     * Shows one row per entry of items and attaches a ServiceClickListener to each. items starts
     * as the fragment's services list and is replaced by the filtered copies that search returns.
     */
    public class ServiceAdapter extends RecyclerView.Adapter {

        public Context context;

        /**
         * The enclosing fragment; ServiceClickListener reaches its listener and dismiss through
         * this field.
         */
        ServiceSearchDialog2 dialog;
        /**
         * This initial empty list is replaced in the constructor.
         */
        public ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public class ServiceViewHolder extends RecyclerView.ViewHolder {

            public TextView nameText;
            public ConstraintLayout itemLayout;

            /**
             * Looks up the name text and the clickable row layout once per inflated view, so each
             * bind reuses them.
             */
            public ServiceViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.textView72);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Rows are inflated with the Context passed to the constructor, which is getActivity()
            // at the time the adapter was built.
            View v = LayoutInflater.from(context).inflate(R.layout.item_search, parent,false);
            return new ServiceViewHolder(v);

        }

        public ServiceAdapter(Context ctx, ArrayList<HashMap<String, String>> items) {

            this.context = ctx;
            this.dialog = ServiceSearchDialog2.this;
            this.items = items;

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ServiceViewHolder viewHolder = (ServiceViewHolder) holder;

            viewHolder.nameText.setText(items.get(position).get("Name"));
            // Each bind creates a new listener that captures this position. The listener looks the
            // row up in items at tap time, so a tap reports whatever items holds at that index
            // then.
            viewHolder.itemLayout.setOnClickListener(new ServiceClickListener(this, position));
        }

        @Override
        public int getItemCount() {

            // Counts items, not services, so the row count follows the current filter.
            return items.size();
        }
    }
}
