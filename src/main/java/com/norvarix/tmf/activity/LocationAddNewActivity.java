/*
 * Lets the user pick one of their saved addresses from a paged, searchable list fetched from a web
 * service, or start adding a new one through a map picker. onCreate wires the views, reads the
 * user id and access token from PrefStore and loads the first page. loadAddresses builds the
 * request, and LoadAddressesTask parses the JSON reply into HashMap rows in the shared addresses
 * list that the adapter shows. Paging is driven by startIndex and hasMoreAddresses, which are
 * reset together with the list whenever creation, a search or a broadcast starts over. A reply
 * status of 401 goes through refreshToken and RefreshTokenTask, which store new tokens and repeat
 * the load, and a chosen row is broadcast before the activity finishes.
 */
package com.norvarix.tmf.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.dialog.handlers.DismissDialogListener;
import app.ui.handlers.LocationSettingsClickListener;
import app.callback.Refreshable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.list.AddressAdapter3;
import app.quote.AddressFormDialog;
import app.network.NetworkUtils;

import com.shivtechs.maplocationpicker.LocationPickerActivity;
import com.norvarix.tmf.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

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
 * Receives the adapter's callbacks through Refreshable.refresh and OnSelectionListener.onSelected,
 * which are passed to the adapter as method references in onCreate.
 */
public class LocationAddNewActivity extends AppCompatActivity implements Refreshable, OnSelectionListener{

    public RecyclerView recyclerView;
    public AddressAdapter3 adapter;
    public LinearLayout addLocationLayout;

    /**
     * Request code for the map picker; onActivityResult compares against this field as
     * this.requestCode because a parameter of the same name shadows it there.
     */
    public int requestCode = 1;
    /**
     * Coordinates of the last point picked on the map, 0.0 when the picker result lacks them; they
     * are also copied into AppState for showAddressDialog.
     */
    public Double latitude = 0.0;
    public Double longitude = 0.0;

    public ProgressBar progressBar;

    /**
     * One map per address, keyed by names such as ID, Tower, Unit and LocationString; the adapter
     * receives this same reference, so the list is cleared and appended in place, and
     * notifyDataSetChanged follows once a load finishes.
     */
    public ArrayList<HashMap<String, String>> addresses = new ArrayList<>();
    /**
     * Server offset of the next page: 0 for the first page and the current row count when more
     * rows are asked for, for example 10 after a first page of 10 rows.
     */
    public int startIndex = 0;
    /**
     * Turned false when a page comes back empty, which stops onSelected from asking for more;
     * every restart of the list sets it back to true.
     */
    public Boolean hasMoreAddresses = true;

    public String userId = "";
    public String accessToken = "";
    /**
     * Filter text sent with every page request; it changes only when the search button is tapped,
     * so later pages keep the same filter.
     */
    public String searchKeyword = "";

    public EditText searchField;
    public ImageView searchButton;

    public TextView titleView;

    public PrefStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationdetails_newfragment);

        recyclerView = findViewById(R.id.rvView);

        addLocationLayout = findViewById(R.id.linearLayout);

        progressBar =  findViewById(R.id.progressBar4);
        searchField = findViewById(R.id.editTextTextPersonName2);
        searchButton = findViewById(R.id.imageView13);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom);


        View v = getSupportActionBar().getCustomView();
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.select_address);

        prefs = new PrefStore(getApplicationContext());

        String language = prefs.getAppLanguagePrefs(AppState.appLanguageKey);

        // For the stored language "Arabic" the negative padding goes on the right edge instead of
        // the left, mirroring the title's offset for that layout direction.
        if (language.equals("Arabic")) {
            titleView.setPadding(0, 0, -150, 0);
        } else {
            titleView.setPadding(-150, 0, 0, 0);
        }

        // Starts with no row chosen, so refresh shows the select-an-address prompt until the
        // adapter marks a choice.
        AppState.requestCode = -1;
        AppState.currentPosition = 0;

        // set layoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // create an adapter
        adapter = new AddressAdapter3(this, addresses, this::refresh, this::onSelected);
        // set adapter
        recyclerView.setAdapter(adapter);

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With location services off, the settings dialog is shown instead of the picker.
                if(isLocationEnabled()) {
                    // The picker opens only when fine or coarse location is granted; with neither,
                    // fine location is requested and the tap ends without opening the picker, so a
                    // further tap is needed once permission is given.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(LocationAddNewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(LocationAddNewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        androidx.core.app.ActivityCompat.requestPermissions(LocationAddNewActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                        return;
                    }

                    // The picked place comes back in onActivityResult under requestCode.
                    Intent intent = new Intent(LocationAddNewActivity.this, LocationPickerActivity.class);
                    //start activity for result
                    startActivityForResult(intent, requestCode);
                }else {
                    openLocationSettings();
                }
            }
        });

        // The picker library reads its map key from this static field; it is set here, before any
        // tap can launch the picker, because click handlers run only after onCreate returns.
        com.shivtechs.maplocationpicker.MapUtility.apiKey = getResources().getString(R.string.map_api_key);

        userId = prefs.getIdPrefs(AppState.idKey);
        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        // First load: paging state is reset so the request asks for offset 0.
        startIndex = 0;
        hasMoreAddresses = true;
        addresses.clear();
        loadAddresses(userId,accessToken);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword is captured only here, so text typed without tapping the button does
                // not affect any load.
                searchKeyword = searchField.getText().toString();

                startIndex = 0;
                hasMoreAddresses = true;
                addresses.clear();
                // Notifying before the load makes the old rows disappear at once instead of
                // staying until the reply arrives.
                adapter.notifyDataSetChanged();
                loadAddresses(userId,accessToken);
            }
        });
    }

    /**
     * Asks LocationManagerCompat whether location is switched on system-wide; permissions are
     * checked separately by the caller.
     */
    public final boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return androidx.core.location.LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Shows a title-less dialog asking the user to enable location; being non-cancelable, back
     * presses and outside taps do not close it, leaving its two buttons and the listeners set
     * below to act on it.
     */
    private void openLocationSettings() {
        Dialog dialogL = new Dialog(LocationAddNewActivity.this);
        dialogL.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogL.setCancelable(false);

        dialogL.setContentView(R.layout.dialog_adapters);
        TextView text = (TextView) dialogL.findViewById(R.id.textView185);
        TextView containerText = (TextView) dialogL.findViewById(R.id.txt_dia);
        text.setText(getString(R.string.location_service));
        containerText.setText(R.string.please_enable_location);

        Button dialogButtonCancel = (Button) dialogL.findViewById(R.id.btn_no);
        dialogButtonCancel.setOnClickListener(new LocationSettingsClickListener(LocationAddNewActivity.this, dialogL));
        Button dialogButtonOK = (Button) dialogL.findViewById(R.id.button40);
        dialogButtonOK.setOnClickListener(new DismissDialogListener(LocationAddNewActivity.this, dialogL));
        dialogL.show();
    }

    /**
     * Reverse-geocodes AppState.latitude and AppState.longitude, which onActivityResult sets just
     * before calling this, and then shows AddressFormDialog; place names are asked for in English
     * whatever the device locale, and an IOException from the geocoder skips the dialog.
     */
    public final void showAddressDialog() {
        String city = "";
        String country = "";
        String district = "";

        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(LocationAddNewActivity.this, Locale.ENGLISH);
        try {
            // 1 is the maximum number of results
            addresses = geocoder.getFromLocation(AppState.latitude, AppState.longitude, 1);
            city = addresses.get(0).getAdminArea();
            country = addresses.get(0).getCountryName();
            district = addresses.get(0).getSubLocality();

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Create and show the dialog.
            AddressFormDialog addressFormDialog = new AddressFormDialog();
            // The tag names the dialog fragment inside the fragment manager.
            addressFormDialog.show(fragmentManager.beginTransaction(), "FullScreenDialogSubmitLogin");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called through the adapter; either broadcasts the chosen row and closes, or asks the user to
     * pick a row.
     */
    @Override
    public void refresh() {

        // AppState.currentPosition == 1 marks that a row was picked, and AppState.requestCode then holds
        // that row's index into addresses. Both are reset in onCreate to 0 and -1, so reaching
        // this branch depends on the adapter having set them.
        if(AppState.currentPosition == 1) {

            // AppState.requestCode must be a valid index into the current list, for example 3 when
            // the fourth row was chosen, or get throws.
            String location = addresses.get(AppState.requestCode).get("Tower");
            String residence = addresses.get(AppState.requestCode).get("Unit");
            String locs = addresses.get(AppState.requestCode).get("LocationString");
            String id = addresses.get(AppState.requestCode).get("ID");

            // Broadcast with action pushLocationString carrying tower, unit, description and id,
            // so whatever registered for that action receives the choice; the activity finishes
            // right after.
            Intent locationInntent = new Intent("pushLocationString");
            locationInntent.putExtra("tower", location);
            locationInntent.putExtra("unit", residence);
            locationInntent.putExtra("locs", locs);
            locationInntent.putExtra("ID", id);

            sendBroadcast(locationInntent);
            this.finish();
        }else{

            DialogUtils.showDialog(LocationAddNewActivity.this, getString(R.string.select_an_address), "Ok");
        }
    }

    /**
     * Reloads the list from the first page whenever an "addrr" broadcast arrives while this
     * activity is resumed.
     */
    public BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("action");

            SharedPreferences locationPrefs = LocationAddNewActivity.this.getSharedPreferences("Location", Context.MODE_PRIVATE);

            SharedPreferences idPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
            SharedPreferences typePrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
            SharedPreferences accessTokenPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
            SharedPreferences refreshTokenPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
            SharedPreferences nameKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
            SharedPreferences mobileKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
            SharedPreferences defaultKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
            SharedPreferences emailKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
            SharedPreferences verifiedKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
            SharedPreferences countryKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
            SharedPreferences servicesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
            SharedPreferences addressesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
            SharedPreferences cancelTicketKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
            SharedPreferences statusTicketKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
            SharedPreferences usersKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
            SharedPreferences unitTypeKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
            SharedPreferences colorsKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
            SharedPreferences carTypesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
            SharedPreferences declineReasonKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
            SharedPreferences showJobsKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
            SharedPreferences updatePrefKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
            SharedPreferences imagePrefs = LocationAddNewActivity.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
            SharedPreferences ticketIdKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
            SharedPreferences showMessageKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
            SharedPreferences showTrackKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
            SharedPreferences showTripPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
            SharedPreferences tripPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
            SharedPreferences howKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
            SharedPreferences showServicesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
            SharedPreferences offDaysKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
            SharedPreferences changePasswordKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
            SharedPreferences rememberKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
            SharedPreferences passwordKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
            SharedPreferences logNumKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
            SharedPreferences appLanguageKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
            SharedPreferences contactTelKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
            SharedPreferences contactEmailKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
            SharedPreferences contactWebsiteKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
            SharedPreferences paymentKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
            SharedPreferences invoicesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
            SharedPreferences fileSizePrefs = LocationAddNewActivity.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

            // Id and token are read straight from preference files named after their keys, falling
            // back to empty strings, rather than from the fields.
            String userId = "";
            if (idPrefs != null) {
                userId = idPrefs.getString(AppState.idKey, "");
            }

            String accessToken = "";
            if (accessTokenPrefs != null) {
                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
            }

            // Same restart as a new search: offset 0, paging re-enabled, rows cleared and shown
            // empty before the reload.
            startIndex = 0;
            hasMoreAddresses = true;
            addresses.clear();
            adapter.notifyDataSetChanged();
            loadAddresses(userId, accessToken);
        }
    };

    /**
     * Handles the map picker's reply: only results for requestCode whose data carries an address
     * extra continue, and the coordinates default to 0.0 when missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode){
            if (data != null) {
                try {
                    if (data.getStringExtra("address") != null) {

                        String address = data.getStringExtra("address");
                        latitude = data.getDoubleExtra("lat", 0.0);
                        longitude = data.getDoubleExtra("long", 0.0);
                        String locName = data.getStringExtra("name");


                        // Stored in AppState because showAddressDialog reads the coordinates from
                        // there, so these assignments must come before that call.
                        AppState.pendingMessage = address;
                        AppState.latitude = latitude;
                        AppState.longitude = longitude;

                        showAddressDialog();

                    }
                }catch (Exception e){
                    // Any exception from reading the extras or from showAddressDialog ends here
                    // and is only printed, leaving the screen as it was.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The up arrow enabled in onCreate finishes the activity, returning to the screen beneath it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                LocationAddNewActivity.this.finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pairs with registration in onResume; unregistering a receiver that is not registered throws
     * IllegalArgumentException, so the two calls must stay balanced.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.unregisterReceiver(addressReceiver);
    }

    /**
     * The receiver listens for the "addrr" action only while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("addrr");

        registerReceiver(addressReceiver, filter);
    }

    /**
     * startIndex becomes the row count before the check, so 20 loaded rows give offset 20; the
     * next page is asked for only when at least 10 rows are loaded and no empty page has been
     * seen.
     */
    @Override
    public void onSelected(int position) {
        startIndex = addresses.size();

        if(addresses.size() >= 10 && hasMoreAddresses == true) {
            SharedPreferences locationPrefs = LocationAddNewActivity.this.getSharedPreferences("Location", Context.MODE_PRIVATE);

            SharedPreferences idPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
            SharedPreferences typePrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
            SharedPreferences accessTokenPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
            SharedPreferences refreshTokenPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
            SharedPreferences nameKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
            SharedPreferences mobileKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
            SharedPreferences defaultKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
            SharedPreferences emailKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
            SharedPreferences verifiedKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
            SharedPreferences countryKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
            SharedPreferences servicesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
            SharedPreferences addressesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
            SharedPreferences cancelTicketKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
            SharedPreferences statusTicketKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
            SharedPreferences usersKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
            SharedPreferences unitTypeKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
            SharedPreferences colorsKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
            SharedPreferences carTypesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
            SharedPreferences declineReasonKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
            SharedPreferences showJobsKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
            SharedPreferences updatePrefKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
            SharedPreferences imagePrefs = LocationAddNewActivity.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
            SharedPreferences ticketIdKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
            SharedPreferences showMessageKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
            SharedPreferences showTrackKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
            SharedPreferences showTripPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
            SharedPreferences tripPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
            SharedPreferences howKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
            SharedPreferences showServicesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
            SharedPreferences offDaysKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
            SharedPreferences changePasswordKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
            SharedPreferences rememberKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
            SharedPreferences passwordKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
            SharedPreferences logNumKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
            SharedPreferences appLanguageKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
            SharedPreferences contactTelKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
            SharedPreferences contactEmailKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
            SharedPreferences contactWebsiteKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
            SharedPreferences paymentKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
            SharedPreferences invoicesKeyPrefs = LocationAddNewActivity.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
            SharedPreferences fileSizePrefs = LocationAddNewActivity.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

            // As in the receiver, id and token come from preference files named after their keys,
            // empty when absent.
            String userId = "";
            if(idPrefs != null){
                userId = idPrefs.getString(AppState.idKey, "");
            }

            String accessToken = "";
            if(accessTokenPrefs != null){
                accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
            }
            // The list is not cleared here, so the reply's rows are appended after the existing
            // ones.
            loadAddresses(userId, accessToken);
        }
    }

    /**
     * Returns without loading when NetworkUtils reports no network; otherwise shows the progress
     * bar and starts LoadAddressesTask with the current startIndex and searchKeyword.
     */
    public final void loadAddresses(String UserID, String accessToken){
        if (!NetworkUtils.isNetworkAvailable(this, true))
            return;

        progressBar.setVisibility(View.VISIBLE);
        LoadAddressesTask getAddressesTask = new LoadAddressesTask();

        // the search text is user input, so it is encoded before going into the query
        String key;
        try {
            // URLEncoder applies form encoding, which turns spaces into "+"; replacing them gives
            // %20, so "Tower 5" becomes "Tower%205".
            key = URLEncoder.encode(searchKeyword, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Fallback that escapes only spaces; UTF-8 is a charset every Java platform must
            // support.
            key = searchKeyword.replaceAll(" ", "%20");
        }

        String url = "https://api.example:8017/mobile/GetUserAddresses?loggedInUserID="+UserID+
                "&accessToken="+accessToken+
                "&startIndex="+startIndex+
                "&key="+key;

        // The request runs on AsyncTask's background executor and the reply is handled in
        // onPostExecute on the main thread.
        getAddressesTask.execute(url);
    }

    /**
     * Raw AsyncTask: doInBackground leaves the body in the response field and returns null, and
     * onPostExecute reads that field instead of its result argument.
     */
    public class LoadAddressesTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] objects) {
            String url = (String) objects[0];

            try {
                // open a URL connection
                URL urlconnection = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlconnection.openConnection();

                // Only HTTP 200 stores a body; any other status or an exception leaves response
                // null, which onPostExecute reports as service not available.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = readStream(LocationAddNewActivity.this, conn.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread; hides the progress bar first, then branches on the StatusCode
         * inside the JSON body, which is separate from the HTTP status.
         */
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String)result);
            progressBar.setVisibility(View.GONE);
            if(response != null){
                try{

                    String jsonstring = response;
                    JSONObject jsonObject = new JSONObject(jsonstring);
                    String StatusMessage = jsonObject.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is missing or not a number, which falls to
                    // the default case and changes nothing.
                    int StatusCode = jsonObject.optInt("StatusCode");

                    switch (StatusCode){
                        case 200:
                            try{
                                JSONArray userAddresses = jsonObject.getJSONArray("addresses");

                                // An empty page ends paging; a non-empty page leaves
                                // hasMoreAddresses as it was.
                                if(userAddresses.length() == 0)
                                    hasMoreAddresses = false;

                                for(int i = 0; i < userAddresses.length(); i ++){
                                    HashMap<String, String> map = new HashMap<>();
                                    //gets particular object
                                    JSONObject innerObject = userAddresses.getJSONObject(i);
                                    // getString throws when a field is missing; rows added before
                                    // that stay in the list, but the notify call after the loop is
                                    // skipped.
                                    map.put("ID", innerObject.getString("ID"));
                                    // The server's Description is kept under the key
                                    // LocationString, which refresh reads back when broadcasting a
                                    // choice.
                                    map.put("LocationString", innerObject.getString("Description"));
                                    map.put("Tower", innerObject.getString("Tower"));
                                    map.put("Unit", innerObject.getString("Unit"));
                                    map.put("Latitude", innerObject.getString("Latitude"));
                                    map.put("Longitude", innerObject.getString("Longitude"));
                                    map.put("ContactName", innerObject.getString("ContactName"));
                                    map.put("ContactMobile", innerObject.getString("ContactMobile"));
                                    map.put("ContractEndDate", innerObject.getString("ContractEndDate"));
                                    map.put("Name", innerObject.getString("Name"));
                                    map.put("BorderColor", innerObject.getString("BorderColor"));
                                    map.put("Notes", innerObject.getString("Notes"));

                                    addresses.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            }catch (JSONException err){
                                err.printStackTrace();
                            }

                            break;
                        case 400:
                            // A 400 reply shows the server's StatusMessage as it is.
                            DialogUtils.showSimpleDialog(LocationAddNewActivity.this, StatusMessage);
                            break;
                        case 401:
                            // A 401 triggers a token refresh with the stored tokens; on success
                            // RefreshTokenTask repeats the load with the same startIndex and
                            // keyword.
                            String token = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refreshToken = prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);
                            refreshToken(LocationAddNewActivity.this, token, refreshToken);
                            break;
                        default:
                            break;
                    }

                } catch ( JSONException e) {
                    // Malformed JSON, including an empty body, ends in the same
                    // service-not-available dialog as a missing reply.
                    e.printStackTrace();

                    DialogUtils.showDialog(LocationAddNewActivity.this, LocationAddNewActivity.this.getString(R.string.service_not_available), "OK");
                }
            }else{
                DialogUtils.showDialog(LocationAddNewActivity.this, LocationAddNewActivity.this.getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Reads the stream line by line and joins the lines without separators, which does not change
     * JSON; after an IOException it returns what was read so far, and closing the reader also
     * closes the wrapped stream.
     */
    public static String readStream(LocationAddNewActivity activity, InputStream is) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                response.append(line);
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
        return response.toString();
    }

    /**
     * Same request pattern as LoadAddressesTask: the body goes into response and onPostExecute
     * parses it on the main thread.
     */
    public class RefreshTokenTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] objects) {
            String url = (String) objects[0];

            try {
                // open a URL connection
                URL urlconnection = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlconnection.openConnection();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = readStream(LocationAddNewActivity.this, conn.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Does not hide the progress bar itself; on a 200 reply the repeated loadAddresses call
         * hides it when its own reply arrives.
         */
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String)result);

            if(response != null){
                try{
                    String jsonstring = response;
                    JSONObject jsonObject = new JSONObject(jsonstring);
                    String StatusMessage = jsonObject.optString("StatusMessage");
                    int StatusCode = jsonObject.optInt("StatusCode");

                    switch (StatusCode){
                        case 200:
                            // getString throws here if either token is missing, which leads to the
                            // service-not-available dialog.
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            // Tokens are saved before the retry so the repeated load and any later
                            // refresh use the new pair.
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, accessToken);
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, refreshToken);

                            String userId = prefs.getIdPrefs(AppState.idKey);
                            String accessToken2 = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                            // The field is updated as well, so loads started later from the search
                            // button send the new token.
                            LocationAddNewActivity.this.accessToken = accessToken2;

                            loadAddresses(userId, accessToken2);
                            break;
                        case 400:
                            try {
                                // A 400 from the refresh clears the stored user id and opens
                                // LoginActivity in a new task, with the current task cleared so
                                // back does not return here.
                                prefs.setIdPrefs(AppState.idKey, "");

                                Intent intent = new Intent(LocationAddNewActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }catch (Exception e){
                            }
                            break;
                        default:
                            break;
                    }
                } catch ( JSONException e) {
                    e.printStackTrace();

                    DialogUtils.showDialog(LocationAddNewActivity.this, LocationAddNewActivity.this.getString(R.string.service_not_available), "OK");
                }
            }else{
                DialogUtils.showDialog(LocationAddNewActivity.this, LocationAddNewActivity.this.getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Static helper that uses the given activity to build the inner RefreshTokenTask; it skips the
     * call when no network is available and otherwise shows the progress bar and sends both
     * tokens.
     */
    public static void refreshToken(LocationAddNewActivity activity, String accessToken, String refreshToken){
        if (!NetworkUtils.isNetworkAvailable(activity, true))
            return;

        activity.progressBar.setVisibility(View.VISIBLE);

        RefreshTokenTask refreshTokenTask = activity.new RefreshTokenTask();

        String url = "https://api.example:8017/mobile/RefreshToken?accessToken="+accessToken+
                "&refreshToken="+refreshToken;

        refreshTokenTask.execute(url);
    }
}
