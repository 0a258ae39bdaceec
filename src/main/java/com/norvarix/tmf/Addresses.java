/*
 * An Android screen that lists the user's saved addresses from a remote service, page by page and
 * filtered by a search box, and lets the user either pick one or add a new one. loadAddresses
 * builds a GET request from the stored access token, the paging offset currentIndex and the
 * encoded search text, and runs it in AddressFetchTask. That task's onPostExecute parses the JSON
 * and appends one string map per address to the addresses list, which the adapter displays. A 401
 * status starts TokenRefreshTask, which saves new tokens and calls loadAddresses again; a rejected
 * refresh clears the stored id and opens the login screen. The adapter calls back into onSelected
 * to load the next page and into refresh to broadcast the chosen address and close, while the add
 * button leads through the location picker, geocoding and AddressFormDialog.
 */
package com.norvarix.tmf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.Refreshable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.list.AddressAdapter2;
import app.listeners.FinishActivityListener;
import app.listeners.LocationSettingsListener;
import app.listeners.DialogDismissListener;
import app.network.NetworkUtils;
import app.quote.AddressFormDialog;
import app.util.StringUtils;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.shivtechs.maplocationpicker.LocationPickerActivity;
import com.norvarix.tmf.activity.LoginActivity;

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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Refreshable and OnSelectionListener so the adapter can be handed refresh and
 * onSelected as method references at construction. refresh delivers the chosen row and onSelected
 * requests the next page.
 */
public class Addresses extends AppCompatActivity implements Refreshable, OnSelectionListener {

    /**
     * Request code given to startActivityForResult when the location picker is opened, and matched
     * in onActivityResult so that only the picker's result is handled there.
     */
    public int locationRequestCode = 1;
    /**
     * Offset of the first page sent as startIndex. Both the search button and refreshReceiver set
     * currentIndex back to this value before reloading.
     */
    public static final int INITIAL_OFFSET = 0;

    public RecyclerView addressList;
    public EditText searchBox;
    public ImageView iconView;
    public Button searchButton;
    public AppCompatButton newAddressButton;
    public PrefStore tokenStore;
    /**
     * Filled from the location picker result and then copied into AppState, because
     * showAddressDialog reads the coordinates from AppState rather than from these fields.
     */
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    /**
     * Shown just before each address request and dismissed in AddressFetchTask.onPostExecute and
     * in onDestroy. It is made non-cancelable so the user cannot dismiss it while a page is
     * loading.
     */
    public PleaseWaitDialog loadingDialog;

    /**
     * Backing list shared by reference with the adapter, so rows appended here appear once
     * notifyDataSetChanged is called. Each row maps the keys ID, LocationString, Tower, Unit,
     * Latitude, Longitude, ContactName, ContactMobile, ContractEndDate, BorderColor, Notes and
     * Name to string values.
     */
    public ArrayList<HashMap<String, String>> addresses = new ArrayList<>();

    /**
     * startIndex for the next request. onSelected sets it to the number of rows already loaded, so
     * with 30 rows on screen the next request asks for startIndex=30.
     */
    public int currentIndex = INITIAL_OFFSET;
    /**
     * Cleared when a page comes back with zero addresses, after which onSelected stops requesting.
     * A new search or a refresh broadcast sets it back to true.
     */
    public Boolean hasMoreResults = true;
    public AddressAdapter2 adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);

        // The action bar is hidden, and the status bar is painted black.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));


        addressList = findViewById(R.id.list);
        LinearLayout llProfile = (LinearLayout) findViewById(R.id.linearLayout);
        searchBox = findViewById(R.id.search);
        iconView = findViewById(R.id.imageView7);
        searchButton = findViewById(R.id.button20);
        newAddressButton = findViewById(R.id.new_address);

        // The empty second argument is ignored by the PleaseWaitDialog constructor.
        loadingDialog = new PleaseWaitDialog(Addresses.this, "");
        loadingDialog.setCancelable(false);

        // tokenStore is kept as a field because loadAddresses reads the access token from it again
        // on every request, so a token saved by TokenRefreshTask is sent on the next request.
        tokenStore = new PrefStore(Addresses.this);
        String accessToken = tokenStore.getAccessTokenPrefs(AppState.accessTokenKey);

        addressList.setLayoutManager(new LinearLayoutManager(Addresses.this, LinearLayoutManager.VERTICAL, false));
        // The first page is requested before the adapter exists. This is fine because the task's
        // onPostExecute runs on the main thread only after onCreate returns, and by then adapter
        // has been assigned at the next statement.
        loadAddresses();

        adapter = new AddressAdapter2(this, addresses, this::refresh, this::onSelected);
        addressList.setAdapter(adapter);

        iconView.setOnClickListener(new FinishActivityListener(Addresses.this));

        // Starts a new search. The old rows are cleared and the adapter is notified at once, so
        // stale results vanish before the first page of the new search arrives. The offset and end
        // flag are reset, and loadAddresses reads and encodes the search box text itself.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchBox.getText().toString();
                DialogUtils.hideKeyboard(Addresses.this);
                addresses.clear();
                adapter.notifyDataSetChanged();
                currentIndex = INITIAL_OFFSET;
                hasMoreResults = true;
                loadAddresses();

            }
        });

        newAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When location services are off, a custom dialog asks the user to turn them on
                // and the picker is not opened. Otherwise the permission check decides between
                // requesting permission and launching the picker.
                if (!isLocationEnabled()) {
                    final Dialog dialog = new Dialog(Addresses.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_adapters);

                    TextView title = (TextView) dialog.findViewById(R.id.textView185);
                    TextView txtDia = (TextView) dialog.findViewById(R.id.txt_dia);

                    title.setText(Addresses.this.getString(R.string.location_service));
                    txtDia.setText(Addresses.this.getString(R.string.please_enable_location));

                    Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
                    btnNo.setOnClickListener(new LocationSettingsListener(Addresses.this, dialog));

                    Button btnCall = (Button) dialog.findViewById(R.id.button40);
                    btnCall.setOnClickListener(new DialogDismissListener(Addresses.this, dialog));
                    dialog.show();
                } else {
                    // Permission is requested only when both fine and coarse location are denied,
                    // so having either one is enough to open the picker. This branch only asks for
                    // permission, so the user has to tap the button again after granting it.
                    if (ContextCompat.checkSelfPermission(Addresses.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(Addresses.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Addresses.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

                    } else {
                        int selectedIndex = AppState.selectedIndex;
                        Intent intent = new Intent(Addresses.this, LocationPickerActivity.class);
                        // The picker's result comes back in onActivityResult with the extras
                        // address, lat, long and name.
                        startActivityForResult(intent, locationRequestCode);
                    }
                }
            }
        });
    }


    /**
     * Blocking progress dialog. The layout and the arched progress bar with the app logo are set
     * up in onCreate, which Dialog runs the first time the dialog is shown. The theme argument is
     * not used.
     */
    public class PleaseWaitDialog extends Dialog {
        public PleaseWaitDialog(Context context, String theme) {
            super(context);
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar progressBar = (ArchedImageProgressBar)findViewById(R.id.progressBar9);
            progressBar.setProgressImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo), 18f);
            progressBar.setCircleSize(24f);
            progressBar.setArchSize(26.75f);
            StringUtils.applyStyle("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }

    /**
     * Reverse-geocodes the coordinates stored in AppState, asking for at most one result, and then
     * shows AddressFormDialog full screen. It must run after onActivityResult has stored the
     * picked latitude and longitude. An IOException from the geocoder is logged and no form is
     * shown. An empty result list makes get(0) throw, which propagates to the catch in
     * onActivityResult.
     */
    public final void showAddressDialog() {
        Geocoder geocoder = new Geocoder(Addresses.this, Locale.ENGLISH);
        List<Address> addressList = null;
        try {
            addressList = geocoder.getFromLocation(AppState.latitude, AppState.longitude, 1);
            String subAreaCity = addressList.get(0).getAdminArea();
            String countryCode = addressList.get(0).getCountryName();
            String location = addressList.get(0).getSubLocality();

            int selectedIndex = AppState.selectedIndex;
            AddressFormDialog dialog = new AddressFormDialog();
            final FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The form is shown through a fragment transaction from this activity's support
            // fragment manager, under the given tag.
            dialog.show(ft, "FullScreenDialogSubmitLogin");
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fetches one page of addresses. doInBackground stores the body in the response field instead
     * of returning it, and onPostExecute reads that field. This works because both methods run on
     * the same task instance and onPostExecute starts only after doInBackground has finished.
     */
    public class AddressFetchTask extends AsyncTask<String, Void, String> {

        public String response;

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            // Dismissed before any branching, so the spinner goes away on success, on a server
            // error and on a failed request alike.
            loadingDialog.dismiss();
            // response stays null when the HTTP status was not 200 or the connection failed. That
            // case, and a JSONException, both fall through to the "service not available" dialog
            // at the end.
            if (response != null) {
                String statusMessage = "";
                int statusCode = 0;

                try {
                    JSONObject json = new JSONObject(response);
                    statusMessage = json.optString("StatusMessage");
                    statusCode = json.optInt("StatusCode");

                    // Branches on the StatusCode field inside the JSON body, not on the HTTP
                    // status, which had to be 200 for a body to be read at all. A missing
                    // StatusCode gives 0 from optInt and reaches default, which returns without
                    // any message.
                    switch (statusCode) {
                        case 200:
                            JSONArray jsonArray = json.getJSONArray("addresses");
                            // Only an empty page ends paging. A short last page leaves the flag
                            // true, so the next onSelected sends one more request, gets zero
                            // addresses and only then stops.
                            if (jsonArray.length() == 0) {
                                hasMoreResults = false;
                            }
                            // Every item must carry all twelve fields, because getString throws
                            // JSONException on a missing key. That aborts the loop, leaves the
                            // rows already added in the list without a notify, and shows the
                            // "service not available" dialog. The server's Description is stored
                            // under the key LocationString, which refresh reads.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jo = jsonArray.getJSONObject(i);
                                map.put("ID", jo.getString("ID"));
                                map.put("LocationString", jo.getString("Description"));
                                map.put("Tower", jo.getString("Tower"));
                                map.put("Unit", jo.getString("Unit"));
                                map.put("Latitude", jo.getString("Latitude"));
                                map.put("Longitude", jo.getString("Longitude"));
                                map.put("ContactName", jo.getString("ContactName"));
                                map.put("ContactMobile", jo.getString("ContactMobile"));
                                map.put("ContractEndDate", jo.getString("ContractEndDate"));
                                map.put("BorderColor", jo.getString("BorderColor"));
                                map.put("Notes", jo.getString("Notes"));
                                map.put("Name", jo.getString("Name"));
                                addresses.add(map);
                            }
                            // Notified once after the whole page is appended, so the list redraws
                            // once per page rather than once per row.
                            adapter.notifyDataSetChanged();
                            return;
                        case 400:
                            // A 400 shows the server's own StatusMessage to the user.
                            DialogUtils.showDialog(Addresses.this, statusMessage, "OK");
                            return;
                        case 401:
                            // On 401 the stored access and refresh tokens are read and sent to
                            // TokenRefreshTask. If the connection check fails, nothing is
                            // requested and the method still returns, skipping the fallback
                            // dialog.
                            if (NetworkUtils.checkConnection(Addresses.this, true)) {
                                Context context = Addresses.this;
                                context.getSharedPreferences("Location", 0);
                                context.getSharedPreferences(AppState.idKey, 0);
                                context.getSharedPreferences(AppState.typeKey, 0);
                                // Each token lives in its own preferences file named by its key
                                // and is stored under that same key. Mode 0 is MODE_PRIVATE.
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

                                // Both tokens default to the empty string when nothing has been
                                // stored.
                                String accessToken = "";
                                if (accessTokenPrefs != null) {
                                    accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                                }

                                String refreshToken = "";
                                if (refreshTokenPrefs != null) {
                                    refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                                }

                                // Both tokens travel as query parameters of a GET request to the
                                // refresh endpoint.
                                String url = "https://api.service.example:8017/mobile/RefreshToken?accessToken="+accessToken+"&refreshToken="+refreshToken;
                                new TokenRefreshTask().execute(url);
                            }
                            return;
                        default:
                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when no body was read or the body could not be parsed.
            DialogUtils.showDialog(Addresses.this, getString(R.string.service_not_available), "OK");
        }

        /**
         * Opens a plain GET connection and reads the body only for HTTP 200, so any other status,
         * a malformed URL or an IOException leaves response null. The return value is always null
         * and onPostExecute ignores it.
         */
        @Override
        public String doInBackground(String... params) {

            String uri = params[0];

            try {
                URL url = new URL(uri);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(urlConnection.getInputStream());
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Exchanges the stored tokens for new ones, using the same fetch pattern as AddressFetchTask
     * but without showing the loading dialog.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {

        public String response;

        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            if (response != null) {
                String statusMessage = "";
                int statusCode = 0;

                try {
                    JSONObject json = new JSONObject(response);
                    statusMessage = json.optString("StatusMessage");
                    statusCode = json.optInt("StatusCode");

                    switch (statusCode) {
                        case 200: {
                            // getString throws if AccessToken or RefreshToken is missing. The
                            // catch then logs the error and the "service not available" dialog is
                            // shown instead of saving anything.
                            String accessToken = json.getString("AccessToken");
                            String refreshToken = json.getString("RefreshToken");

                            Context context = Addresses.this;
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

                            // commit writes synchronously, so both new tokens are stored before
                            // loadAddresses runs and reads the access token again.
                            SharedPreferences.Editor editorAccessToken = accessTokenPrefs.edit();
                            editorAccessToken.putString(AppState.accessTokenKey, accessToken);
                            editorAccessToken.commit();

                            SharedPreferences.Editor editorRefreshToken = refreshTokenPrefs.edit();
                            editorRefreshToken.putString(AppState.refreshTokenKey, refreshToken);
                            editorRefreshToken.commit();

                            // Retries with the current offset, so the same page that failed with
                            // 401 is requested again. For example, a 401 at startIndex=20 leads to
                            // a second request at startIndex=20.
                            loadAddresses();
                            return;
                        }
                        // The refresh was rejected. The stored id is blanked and the login screen
                        // is started with NEW_TASK and CLEAR_TASK, which removes this screen and
                        // the rest of the task so Back cannot return here.
                        case 400: {
                            Context context = Addresses.this;
                            context.getSharedPreferences("Location", 0);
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

                            SharedPreferences.Editor editorId = idPrefs.edit();
                            editorId.putString(AppState.idKey, "");
                            editorId.commit();

                            Intent loginIntent = new Intent(Addresses.this, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                            return;
                        }
                        default:
                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown when no body was read or it could not be parsed. Unknown status codes return
            // silently instead.
            DialogUtils.showSimpleDialog(Addresses.this, getString(R.string.service_not_available));
        }

        /**
         * Same request logic as AddressFetchTask.doInBackground: only an HTTP 200 body is kept in
         * response, and the return value is always null.
         */
        @Override
        public String doInBackground(String... params) {

            String uri = params[0];

            try {
                URL url = new URL(uri);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(urlConnection.getInputStream());
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Reads the whole stream into one string, joining lines without separators. That is harmless
     * for JSON, because line breaks between tokens are only whitespace. An IOException partway
     * through returns what was read so far. Closing the reader in finally also closes the
     * underlying stream.
     */
    public static String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(is));
            String read;

            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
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
     * Called by the adapter to load more. selectedPosition is ignored, and the offset becomes the
     * count of rows already held, so 10 loaded rows make the next request startIndex=10. Once
     * hasMoreResults is false the call does nothing.
     */
    @Override
    public void onSelected(int selectedPosition) {
        currentIndex = addresses.size();
        if (hasMoreResults) {
            loadAddresses();
        }
    }

    /**
     * Sends the chosen address back through the package-local "pushLocationString" broadcast and
     * closes the screen. AppState.requestCode is used as the row index and must be within 0 to
     * size minus 1. AppState.currentPosition equal to 1 marks that a row has been picked.
     */
    @Override
    public void refresh() {
        // Any other value of AppState.currentPosition shows a prompt to choose an address and
        // keeps the screen open.
        if (AppState.currentPosition == 1) {
            String tower = addresses.get(AppState.requestCode).get("Tower");
            String unit = addresses.get(AppState.requestCode).get("Unit");
            String locs = addresses.get(AppState.requestCode).get("LocationString");
            String id = addresses.get(AppState.requestCode).get("ID");
            // The broadcast is limited to this app's package by setPackage. The address id travels
            // under the extra key ID and the description under locs.
            Intent intent = new Intent("pushLocationString");
            intent.setPackage(getPackageName());
            intent.putExtra("tower",tower);
            intent.putExtra("unit",unit);
            intent.putExtra("locs",locs);
            intent.putExtra("ID",id);
            sendBroadcast(intent);
            finish();
        } else {
            DialogUtils.showDialog(Addresses.this, getString(R.string.select_an_address), "Ok");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == locationRequestCode && data != null) {
            try {
                if (data.getStringExtra("address") != null) {
                    String address = data.getStringExtra("address");
                    latitude = data.getDoubleExtra("lat", 0);
                    longitude = data.getDoubleExtra("long", 0);
                    String name = data.getStringExtra("name");
                    // The picked address text is kept in AppState.pendingMessage alongside the
                    // coordinates.
                    AppState.pendingMessage = address;
                    int selectedIndex = AppState.selectedIndex;
                    AppState.latitude = latitude;
                    AppState.longitude = longitude;
                    showAddressDialog();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismissing here stops the dialog from leaking its window when the activity is destroyed
     * while a request is still in flight.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
    }

    /**
     * Registered here and unregistered in onPause, so refresh broadcasts are received only while
     * this screen is in the foreground; any sent while it is paused are missed.
     * RECEIVER_NOT_EXPORTED limits senders to this app.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(refreshReceiver, new IntentFilter("addrr"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(refreshReceiver);
    }

    // Reloads the address list from the first page
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Handles the "addrr" action registered in onResume.
        @Override
        public void onReceive(Context context, Intent intent) {

            String Id = "";

            intent.getStringExtra("action");

            Context activityContext = Addresses.this;
            activityContext.getSharedPreferences("Location", 0);
            SharedPreferences idPrefs = activityContext.getSharedPreferences(AppState.idKey, 0);
            activityContext.getSharedPreferences(AppState.typeKey, 0);
            SharedPreferences accessTokenPrefs = activityContext.getSharedPreferences(AppState.accessTokenKey, 0);
            activityContext.getSharedPreferences(AppState.refreshTokenKey, 0);
            activityContext.getSharedPreferences(AppState.nameKey, 0);
            activityContext.getSharedPreferences(AppState.mobileKey, 0);
            activityContext.getSharedPreferences(AppState.defaultKey, 0);
            activityContext.getSharedPreferences(AppState.emailKey, 0);
            activityContext.getSharedPreferences(AppState.verifiedKey, 0);
            activityContext.getSharedPreferences(AppState.countryKey, 0);
            activityContext.getSharedPreferences(AppState.servicesKey, 0);
            activityContext.getSharedPreferences(AppState.addressesKey, 0);
            activityContext.getSharedPreferences(AppState.cancelTicketKey, 0);
            activityContext.getSharedPreferences(AppState.statusTicketKey, 0);
            activityContext.getSharedPreferences(AppState.usersKey, 0);
            activityContext.getSharedPreferences(AppState.unitTypeKey, 0);
            activityContext.getSharedPreferences(AppState.colorsKey, 0);
            activityContext.getSharedPreferences(AppState.carTypesKey, 0);
            activityContext.getSharedPreferences(AppState.declineReasonKey, 0);
            activityContext.getSharedPreferences(AppState.showJobsKey, 0);
            activityContext.getSharedPreferences(AppState.updatePrefKey, 0);
            activityContext.getSharedPreferences("ProImagePref", 0);
            activityContext.getSharedPreferences(AppState.ticketIdKey, 0);
            activityContext.getSharedPreferences(AppState.showMessageKey, 0);
            activityContext.getSharedPreferences(AppState.showTrackingKey, 0);
            activityContext.getSharedPreferences(AppState.showTripKey, 0);
            activityContext.getSharedPreferences(AppState.tripKey, 0);
            activityContext.getSharedPreferences(AppState.howKey, 0);
            activityContext.getSharedPreferences(AppState.showServicesKey, 0);
            activityContext.getSharedPreferences(AppState.offDaysKey, 0);
            activityContext.getSharedPreferences(AppState.changePasswordKey, 0);
            activityContext.getSharedPreferences(AppState.rememberKey, 0);
            activityContext.getSharedPreferences(AppState.passwordKey, 0);
            activityContext.getSharedPreferences(AppState.logNumKey, 0);
            activityContext.getSharedPreferences(AppState.appLanguageKey, 0);
            activityContext.getSharedPreferences(AppState.contactTelephoneKey, 0);
            activityContext.getSharedPreferences(AppState.contactEmailKey, 0);
            activityContext.getSharedPreferences(AppState.contactWebsiteKey, 0);
            activityContext.getSharedPreferences(AppState.paymentsKey, 0);
            activityContext.getSharedPreferences(AppState.showInvoicesKey, 0);
            activityContext.getSharedPreferences("MaxFileSize", 0);

            if (idPrefs != null) {
                Id = idPrefs.getString(AppState.idKey, "");
            }

            if (accessTokenPrefs != null) {
                String accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
            }

            // Reset order matters: the offset and end flag are reset and the list is cleared and
            // notified before loading, so the fresh first page replaces the old rows instead of
            // being appended after them. The current search box text still applies.
            currentIndex = INITIAL_OFFSET;
            hasMoreResults = true;
            addresses.clear();
            adapter.notifyDataSetChanged();
            loadAddresses();
        }
    };

    /**
     * LocationManagerCompat gives the location-enabled state across Android versions. It returns
     * false when location services are switched off, and the add-address button then shows its
     * prompt instead of the picker.
     */
    public final boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }


    /**
     * Starts one page request using the current offset and search text. When the connection check
     * fails, no request is sent and the loading dialog is not shown. A new AddressFetchTask is
     * created on every call because an AsyncTask instance can be executed only once.
     */
    public final void loadAddresses() {

        // The token is read on every call, so a token saved by TokenRefreshTask is used by the
        // retry.
        String accessToken = tokenStore.getAccessTokenPrefs(AppState.accessTokenKey);

        if (NetworkUtils.checkConnection(Addresses.this, true)) {
            // Shown before the task starts and dismissed in its onPostExecute, whatever the
            // outcome.
            loadingDialog.show();
            AddressFetchTask loadAddressTask = new AddressFetchTask();

            String baseUrl = "https://api.service.example:8017/mobile/";
            String key = searchBox.getText().toString();
            try {
                // The search text is URL-encoded as UTF-8, so a search for "Tower 5" is sent as
                // key=Tower+5. UTF-8 is always supported, so the catch branch is not expected to
                // run.
                key = URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The URL combines the access token, startIndex from currentIndex and the encoded
            // search key. With currentIndex 0 and an empty search box, the request is GetAddresses
            // with startIndex=0 and an empty key.
            String url = baseUrl + "GetAddresses?accessToken=" + accessToken + "&startIndex=" + currentIndex + "&key="+key;
            loadAddressTask.execute(url);
        }
    }
}
