/*
 * Collects a new service address in a full-screen dialog and sends it to the server's address
 * endpoint as query parameters on one URL. The country, city, area and unit type rows open search
 * dialogs that get this fragment as their listener. The building, car colour and car type rows
 * start separate activities, and the form copies their choices back out of the static AppState
 * fields in onResume. A map pick arrives in onActivityResult and is kept in AppState.latitude,
 * AppState.longitude and AppState.pendingMessage, which the request reads. SubmitAddressTask sends
 * the form, and on a 401 reply RetryAddressTask refreshes the tokens and resubmits, or sends the
 * user to login.
 */
package app.quote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.callback.AddressPickListener;
import app.callback.BuildingPickListener;
import app.callback.RefreshListener;
import app.callback.ResultListener;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import com.shivtechs.maplocationpicker.MapUtility;
import app.network.NetworkUtils;

import com.norvarix.tmf.Buildings;
import com.norvarix.tmf.CarColors;
import com.norvarix.tmf.CarTypes;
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
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog passes itself to UnitTypeDialog, CountrySearchDialog, CitySearchDialog and
 * AreaSearchDialog through their constructors, so those dialogs call back into this instance
 * through the listener interfaces it declares. Its network work runs in the two inner AsyncTask
 * classes, which reach the dialog's views and fields directly because they are inner classes.
 */
public class AddressFormDialog extends DialogFragment implements AddressPickListener , BuildingPickListener , RefreshListener, ResultListener {

    /**
     * Address text from the last accepted map result. The same string is copied into
     * AppState.pendingMessage so that a new instance of the form can show it.
     */
    public String address;
    /**
     * Coordinates of the last map result: 0.0 until one arrives, or when the result lacks the
     * extras. The request itself reads the copies in AppState.latitude and AppState.longitude, not
     * these fields.
     */
    public Double latitude = 0.0, longitude = 0.0;
    public static final int REQUEST_PLACE_PICKER = 0;
    /**
     * onActivityResult handles only results whose request code equals this value, 1. A result with
     * any other code only reaches the superclass call.
     */
    int requestCode = 1;
    private EditText addressInput;
    private TextView towerInput;
    private EditText unitInput;
    private EditText contactNameInput;
    private EditText contactMobileInput;
    private EditText buildingNameInput;
    private EditText carNumberInput;
    private EditText parkingLocationInput;
    private ProgressBar progressBar;
    /**
     * Tappable rows: the country, city and area rows open search dialogs, the unit type row opens
     * UnitTypeDialog, and buildingLayout holds the free-text building name that onResume shows or
     * hides.
     */
    private LinearLayout countryLayout, cityLayout, areaLayout, unitTypeLayout, buildingLayout;
    // Labels of the area, city and country rows; the search dialogs write the picks into them.
    TextView contactLabel, cityLabel, countryLabel;
    // Shows the chosen unit type; UnitTypeDialog sets it.
    TextView buildingLabel;
    private ImageView closeButton;
    private View divider;
    /**
     * Reads the signed-in user's stored values: the contact name and mobile that prefill the form,
     * and the access token put into the first request.
     */
    PrefStore prefsStore;
    ArrayList<String> unitTypes = new ArrayList<>();
    /**
     * Stays null until a unit type is assigned. The submit handler refuses to send while it is
     * null, and otherwise appends it to the request without encoding.
     */
    String unitTypeId;
    /**
     * Empty until a value is assigned. The area row opens its search dialog only when this is
     * non-empty, and passes it under the "ID" argument.
     */
    String countryId = "";
    /**
     * Empty until a value is assigned. The city row opens its search dialog only when this is
     * non-empty and passes it under the "ID" argument; otherwise it shows a prompt.
     */
    String cityId = "";
    /**
     * Copied from AppState.buildingName and AppState.buildingCode on every onResume. At submit
     * time an empty buildingCode makes the typed building name replace buildingName. Both values
     * go into the request, the code without encoding.
     */
    String buildingName, buildingCode;
    Button submitButton;
    /**
     * Used only as tap targets that start the colour and type screens; onResume fills their text
     * from AppState.
     */
    EditText colorInput, typeInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the soft keyboard closed when the form appears; the mode is set on the host
        // activity's window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // its container itself.
        View v = inflater.inflate(R.layout.dialog_cutomsubmit, container, false);
        submitButton = (Button) v.findViewById(R.id.button);
        closeButton = (ImageView) v.findViewById(R.id.imageView7);
        addressInput = (EditText) v.findViewById(R.id.editText20);
        towerInput = (TextView) v.findViewById(R.id.editText21);
        unitInput = (EditText) v.findViewById(R.id.editText16);
        contactNameInput = (EditText) v.findViewById(R.id.editText17);
        contactMobileInput = (EditText) v.findViewById(R.id.editText19);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        countryLayout = (LinearLayout) v.findViewById(R.id.cardView48);
        cityLayout = (LinearLayout) v.findViewById(R.id.cardView47);
        areaLayout = (LinearLayout) v.findViewById(R.id.cardView46);
        contactLabel = (TextView) v.findViewById(R.id.textView175);
        cityLabel = (TextView) v.findViewById(R.id.textView173);
        countryLabel = (TextView) v.findViewById(R.id.textView171);
        unitTypeLayout = (LinearLayout) v.findViewById(R.id.cardView15);
        buildingLabel = (TextView) v.findViewById(R.id.textView183);
        buildingLayout = (LinearLayout) v.findViewById(R.id.building_layout);
        buildingNameInput = (EditText) v.findViewById(R.id.editText210);
        LinearLayout locationLayout = (LinearLayout) v.findViewById(R.id.cardView40);
        carNumberInput = (EditText) v.findViewById(R.id.address);
        parkingLocationInput = (EditText) v.findViewById(R.id.subscription);
        divider = v.findViewById(R.id.view6);
        colorInput = v.findViewById(R.id.color);
        typeInput = v.findViewById(R.id.type);
        int selected = AppState.selectedIndex;
        // The map key is stored in the static MapUtility before any picker dialog can be opened
        // from this form.
        MapUtility.apiKey = getResources().getString(R.string.map_api_key);
        // Created against the current activity, so every preference read goes through that
        // context.
        prefsStore = new PrefStore(getActivity());
        // Every new form view starts from a blank building choice. The code gets the placeholder
        // text "Building Code", and the name, area and city become empty. Because the placeholder
        // is non-empty, onResume hides the building name field and the submit handler takes the
        // branch for a held code. The empty name also leaves the tower field empty, so submit
        // stops at the tower prompt until AppState.buildingName is filled.
        AppState.buildingCode = "Building Code";
        AppState.buildingName = "";
        AppState.buildingArea = "";
        AppState.buildingCity = "";
        // Prefills the contact details from the stored profile. The user may edit them before
        // submitting, and the edited text is what is sent.
        contactNameInput.setText(prefsStore.getNamePrefs(AppState.nameKey));
        contactMobileInput.setText(prefsStore.getMobilePrefs(AppState.mobileKey));
        // Opens the unit type picker as a full-screen dialog with this form as its listener. The
        // tag lets the fragment manager find the shown dialog.
        unitTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new UnitTypeDialog(AddressFormDialog.this);
                newFragment.show(getFragmentManager().beginTransaction(), "FullScreenDialogUnitType");
            }
        });
        // The country picker opens without any precondition, unlike the city and area rows below.
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new CountrySearchDialog(AddressFormDialog.this);
                newFragment.show(getFragmentManager().beginTransaction(), "FullScreenDialogLocationCountry");
            }
        });
        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guard on cityId: an empty value leaves nothing to search within, so a prompt is
                // shown instead of the dialog.
                if (!cityId.equals("")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", cityId);
                    DialogFragment newFragment = new CitySearchDialog(AddressFormDialog.this);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager().beginTransaction(), "FullScreenDialogLocationCity");
                } else {
                    String message = getString(R.string.please_select_country);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                }
            }
        });
        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The area picker is scoped by countryId. With an empty value the user gets a
                // prompt and no dialog opens.
                if (!countryId.equals("")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", countryId);
                    DialogFragment newFragment = new AreaSearchDialog(AddressFormDialog.this);
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager().beginTransaction(), "FullScreenDialogAreaSearch");
                } else {
                    String message = getString(R.string.please_select_city);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                }
            }
        });
        // Closes the form without clearing AppState, so the map address and coordinates picked
        // here are still there when the next form is created.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selected = AppState.selectedIndex;
                dismiss();
            }
        });
        // Validates the fields one at a time in this order: address, tower, unit, unit type,
        // contact name, contact mobile. It stops at the first empty one and shows that field's
        // prompt. Only when all pass is a request sent, from one of two branches that differ only
        // in whether a typed building name is required.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String towerInputString = towerInput.getText().toString();
                String unitInputString = unitInput.getText().toString();
                String contactNameInputString = contactNameInput.getText().toString();
                String contactMobileInputString = contactMobileInput.getText().toString();
                String addressInputString = addressInput.getText().toString();
                String userId = prefsStore.getIdPrefs(AppState.idKey);
                // The access token for the first attempt. If the server answers 401,
                // RetryAddressTask fetches a new one and resends with that token instead.
                String accessToken = prefsStore.getAccessTokenPrefs(AppState.accessTokenKey);
                int selected = AppState.selectedIndex;
                // The checks compare with the empty string only, so text made of spaces passes.
                // For example, a unit of " " is accepted and sent encoded as %20.
                if (addressInputString.equals("")) {
                    String message = getString(R.string.please_enter_address_location);
                    DialogUtils.showSimpleDialog(getActivity(), message);

                } else if (towerInputString.equals("")) {
                    String message = getString(R.string.please_enter_tower);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                } else if (unitInputString.equals("")) {
                    String message = getString(R.string.please_enter_unit);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                } else if (unitTypeId == null) {
                    String message = getString(R.string.please_select_unit_type);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                } else if (contactNameInputString.equals("")) {
                    String message = getString(R.string.please_enter_contact_name);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                } else if (contactMobileInputString.equals("")) {
                    String message = getString(R.string.please_enter_contact_mobile);
                    DialogUtils.showSimpleDialog(getActivity(), message);
                } else if (AppState.buildingCode.equals("")) {
                    if (buildingNameInput.getText().toString().equals("")) {
                        String message = getString(R.string.please_type_building_name);
                        DialogUtils.showSimpleDialog(getActivity(), message);
                    } else {
                        // With no network the handler does nothing further: the progress bar stays
                        // hidden and the button stays enabled, so the user can tap again.
                        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                        } else {
                            // The progress bar is shown and the button disabled before the task
                            // starts, so a second tap cannot send a duplicate address. The task's
                            // onPostExecute hides the progress bar and re-enables the button on
                            // 400 and 401 replies, while a 200 reply closes the form.
                            progressBar.setVisibility(View.VISIBLE);
                            submitButton.setEnabled(false);
                            // buildingCode is the copy onResume took from AppState. When it is
                            // empty, the typed name is sent as BuildingName; otherwise the name
                            // that came with the code is kept.
                            if (buildingCode.equals("")) {
                                buildingName = buildingNameInput.getText().toString();
                            }
                            // Every value travels in the query string. Free text goes through
                            // Uri.encode, and the contact name first loses its line breaks, so
                            // "A\nB" is sent as AB. Coordinates, building code, unit type and the
                            // car type and colour ids are appended as they are. The car type id is
                            // AppState.buildingUnit and the colour id is AppState.buildingArea,
                            // the same fields onResume checks before showing the type and colour
                            // labels.
                            new SubmitAddressTask().execute("https://api.service.example:8017/mobile/NewAddress?accessToken="
                                    + accessToken + "&ContactName=" + Uri.encode(contactNameInputString.replace("\n", "")) + "&ContactMobile=" + Uri.encode(contactMobileInputString) + "&Latitude=" +
                                    AppState.latitude + "&Longitude=" + AppState.longitude + "&BuildingName=" + Uri.encode(buildingName) + "&BuildingCode=" + buildingCode + "&UnitNumber=" + Uri.encode(unitInputString) + "&UnitTypeID=" + unitTypeId +
                                    "&carNumber=" + Uri.encode(carNumberInput.getText().toString()) + "&carTypeID=" + AppState.buildingUnit + "&carParkingLocation=" + Uri.encode(parkingLocationInput.getText().toString()) + "&carColorID=" + AppState.buildingArea);
                        }
                    }
                } else {
                    // A held building code, including the "Building Code" placeholder, skips the
                    // building name check. The request is built the same way as in the branch
                    // above.
                    if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        submitButton.setEnabled(false);
                        // Same rule as above: the typed name replaces buildingName only while no
                        // code is held.
                        if (buildingCode.equals("")) {
                            buildingName = buildingNameInput.getText().toString();
                        }
                        new SubmitAddressTask().execute("https://api.service.example:8017/mobile/NewAddress?accessToken="
                                + accessToken + "&ContactName=" + Uri.encode(contactNameInputString.replace("\n", "")) + "&ContactMobile=" + Uri.encode(contactMobileInputString) + "&Latitude=" +
                                AppState.latitude + "&Longitude=" + AppState.longitude + "&BuildingName=" + Uri.encode(buildingName) + "&BuildingCode=" + buildingCode + "&UnitNumber=" + Uri.encode(unitInputString) + "&UnitTypeID=" + unitTypeId +
                                "&carNumber=" + Uri.encode(carNumberInput.getText().toString()) + "&carTypeID=" + AppState.buildingUnit + "&carParkingLocation=" + Uri.encode(parkingLocationInput.getText().toString()) + "&carColorID=" + AppState.buildingArea);
                    }
                }
            }
        });
        // The building choice happens in a separate activity started without a result. The chosen
        // name reaches the tower field when onResume rereads AppState.buildingName.
        towerInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Buildings.class);
                startActivity(intent);
            }
        });

        // Restores the last map address from AppState, so a form reopened after closing still
        // shows it. The matching coordinates are also still in AppState and go into the next
        // request.
        addressInput.setText(AppState.pendingMessage);

        // Started without a result, like the building screen. onResume shows AppState.buildingCity
        // here whenever AppState.buildingArea, the value sent as carColorID, is non-empty.
        colorInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CarColors.class);
                startActivity(intent);
            }
        });
        // Also started without a result. onResume shows AppState.buildingFloor here whenever
        // AppState.buildingUnit, the value sent as carTypeID, is non-empty.
        typeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CarTypes.class);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Accepts a location result only for request code 1 and only when it carries an "address"
     * extra. The address and coordinates are then written to this dialog's fields and to AppState,
     * the text field is refreshed, and reverseGeocode runs. Any exception on the way, including
     * one thrown from reverseGeocode, is printed and dropped, and whatever was already stored
     * stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            if (data != null) {
                try {
                    if (data.getStringExtra("address") != null) {
                        address = data.getStringExtra("address");
                        String name = data.getStringExtra("name");
                        // Missing coordinate extras default to 0. A result with an address but no
                        // "lat" or "long" therefore stores 0.0 for that coordinate and sends it
                        // with the address.
                        latitude = data.getDoubleExtra("lat", 0);
                        longitude = data.getDoubleExtra("long", 0);
                        // The submit handler and RetryAddressTask read these AppState copies, so
                        // they must be set here for the pick to reach the server.
                        AppState.pendingMessage = address;
                        AppState.latitude = latitude;
                        AppState.longitude = longitude;
                        addressInput.setText(AppState.pendingMessage);
                        int selected = AppState.selectedIndex;
                        // Runs after AppState.latitude and AppState.longitude are updated, because
                        // reverseGeocode reads the coordinates from there.
                        reverseGeocode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called before the dialog is built, which is why it runs here for the
        // full-screen theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The building name field is shown only while no building code is picked
        if (AppState.buildingCode.equals("")) {
            if (!AppState.buildingCode.equals("Building Code")) {
                buildingLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            } else {
                buildingLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        } else {
            // Any non-empty code, including the "Building Code" placeholder written in
            // onCreateView, hides the free-text building name field.
            buildingLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // The submit handler sends these copies, so a value AppState gained while the form was in
        // the background takes effect here.
        buildingName = AppState.buildingName;
        buildingCode = AppState.buildingCode;
        // The tower field shows the building name. With an empty name it stays empty, and submit
        // stops at the tower prompt.
        towerInput.setText(buildingName);
        // A label is updated only when its id field is non-empty; with an empty id the field keeps
        // its previous text.
        if (!AppState.buildingArea.equals("")) {
            colorInput.setText(AppState.buildingCity);
        }
        if (!AppState.buildingUnit.equals("")) {
            typeInput.setText(AppState.buildingFloor);
        }
    }

    /**
     * Looks up at most one address for the stored coordinates, using English names, and reads its
     * admin area, country and sub-locality into locals. An IOException from the lookup is printed
     * and swallowed. An empty list makes get(0) throw IndexOutOfBoundsException, which reaches the
     * catch in onActivityResult.
     */
    private void reverseGeocode() {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.ENGLISH);
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(AppState.latitude, AppState.longitude, 1);
            String admin = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String city = addresses.get(0).getSubLocality();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int selected = AppState.selectedIndex;
    }

    /**
     * Sends one address request on a background thread and handles the JSON reply on the main
     * thread. The reply text is kept in the response field rather than returned, so onPostExecute
     * reads the field. It stays null when the HTTP status is not 200 or the connection fails.
     */
    class SubmitAddressTask extends AsyncTask {
        String response;

        @Override
        protected Object doInBackground(Object[] objects) {
            String stringUrl = (String) objects[0];
            InputStream inputStream = null;
            try {
                URL url = new URL(stringUrl);
                // With no further setup the connection sends a GET request; getResponseCode is the
                // call that connects and waits for the reply.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == 200) {
                    inputStream = urlConnection.getInputStream();
                    // readStream turns the body into one string; a non-200 body never reaches it
                    // because of the status check.
                    response = readStream(inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Always returns null, because the body travels through the response field instead.
            return null;
        }

        // Called once the background activity has completed
        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread. The progress bar is hidden before the detached check, so it
            // is hidden in both cases.
            super.onPostExecute((String) o);
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }
            // Only a reply body is parsed. The outcome comes from the StatusCode and StatusMessage
            // fields inside the JSON, not from the HTTP status, which was already 200 to get here.
            if (response != null) {
                try {
                    JSONObject paymentResult = new JSONObject(response);
                    String status = paymentResult.optString("StatusMessage");
                    // optInt yields 0 when StatusCode is missing or not a number. That matches no
                    // case, so such a reply ends at the return below without a message.
                    int code = paymentResult.optInt("StatusCode");
                    switch (code) {
                        case 200:
                            // Broadcasts an intent with action "addrr" and no extras before the
                            // form closes, so receivers registered for that action can react to
                            // the new address.
                            Intent intent = new Intent("addrr");
                            (getActivity()).sendBroadcast(intent);
                            // A successful save resets the shared selection state: requestCode
                            // becomes -1 and currentPosition becomes 0.
                            AppState.requestCode = -1;
                            AppState.currentPosition = 0;
                            // Closes this dialog; the AppState address and coordinates are left as
                            // they are.
                            dismiss();
                            break;
                        case 401:
                            // Access token expired: refresh it, then the address is sent again
                            submitButton.setEnabled(true);
                            // The progress bar is shown again while the refresh request runs;
                            // RetryAddressTask hides it when its reply arrives.
                            progressBar.setVisibility(View.VISIBLE);
                            // Opening a preference file by name does not change it. Of the files
                            // opened here, the access token and refresh token files are read
                            // below.
                            SharedPreferences accessTokenPrefs = (getActivity()).getSharedPreferences(
                                    "Location", Context.MODE_PRIVATE);
                            SharedPreferences userIdPrefs = (getActivity()).getSharedPreferences(
                                    AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenKeyPrefs = (getActivity()).getSharedPreferences(
                                    AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = (getActivity()).getSharedPreferences(
                                    AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences userNamePrefs = (getActivity()).getSharedPreferences(
                                    AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences userMobilePrefs = (getActivity()).getSharedPreferences(
                                    AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultAddressIdPrefs = (getActivity()).getSharedPreferences(
                                    AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPrefs = (getActivity()).getSharedPreferences(
                                    AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPrefs = (getActivity()).getSharedPreferences(
                                    AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPrefs = (getActivity()).getSharedPreferences(
                                    AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPrefs = (getActivity()).getSharedPreferences(
                                    AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesPrefs = (getActivity()).getSharedPreferences(
                                    AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPrefs = (getActivity()).getSharedPreferences(
                                    AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusTicketPrefs = (getActivity()).getSharedPreferences(
                                    AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPrefs = (getActivity()).getSharedPreferences(
                                    AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsPrefs = (getActivity()).getSharedPreferences(
                                    AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declinePreferences = (getActivity()).getSharedPreferences(
                                    AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePreferences = (getActivity()).getSharedPreferences(
                                    AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences profileImagePreferences = (getActivity()).getSharedPreferences(
                                    "ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPreferences = (getActivity()).getSharedPreferences(
                                    AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePreferences = (getActivity()).getSharedPreferences(
                                    AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPreferences = (getActivity()).getSharedPreferences(
                                    AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPreferences = (getActivity()).getSharedPreferences(
                                    AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPreferences = (getActivity()).getSharedPreferences(
                                    AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPreferences = (getActivity()).getSharedPreferences(
                                    AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPreferences = (getActivity()).getSharedPreferences(
                                    AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPreferences = (getActivity()).getSharedPreferences(
                                    AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPreferences = (getActivity()).getSharedPreferences(
                                    AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguagePreferences = (getActivity()).getSharedPreferences(
                                    AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPreferences = (getActivity()).getSharedPreferences(
                                    AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxImagesizePreferences = (getActivity()).getSharedPreferences(
                                    "MaxFileSize", Context.MODE_PRIVATE);
                            // Each token file stores its value under the same key that names the
                            // file. A missing entry yields an empty string, which is still sent to
                            // the refresh endpoint.
                            String accessToken = "";
                            if (accessTokenKeyPrefs != null) {
                                accessToken = accessTokenKeyPrefs.getString(AppState.accessTokenKey, "");
                            }
                            String refreshToken = "";
                            if (refreshTokenPrefs != null) {
                                refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                            }
                            // With no network the refresh is not sent, and the button, re-enabled
                            // above, lets the user submit again.
                            if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                            } else {
                                // Starts the refresh with the stored access and refresh tokens,
                                // appended without encoding. If the refresh succeeds,
                                // RetryAddressTask resends the address itself.
                                new RetryAddressTask().execute("https://api.service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken);
                            }
                            break;
                        // A 400 reply shows the server's StatusMessage in a dialog and re-enables
                        // the button, so the user can correct the form and submit again.
                        case 400:
                            submitButton.setEnabled(true);
                            DialogUtils.showDialog(getActivity(), status, "OK");
                            break;
                    }
                    // Every parsed reply returns here. The generic failure message below is
                    // reached only when response is null or its JSON cannot be parsed.
                    return;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Shown for a non-200 HTTP status, a network error, or a body that is not a JSON
            // object.
            String message = getString(R.string.service_not_available);
            DialogUtils.showDialog(getActivity(), message, "OK");
        }
    }

    /**
     * Refreshes the access token after a 401 reply. Its download step matches SubmitAddressTask.
     * The difference is in onPostExecute, which either stores the new tokens and starts a fresh
     * SubmitAddressTask with the current form values, or clears the stored user id and opens the
     * login screen.
     */
    class RetryAddressTask extends AsyncTask {
        String response;

        @Override
        protected Object doInBackground(Object[] objects) {
            String stringUrl = (String) objects[0];
            InputStream inputStream = null;
            try {
                URL url = new URL(stringUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == 200) {
                    inputStream = urlConnection.getInputStream();
                    response = readStream(inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        // Called once the background activity has completed
        @Override
        protected void onPostExecute(Object o) {
            // Hides the progress bar shown when the refresh began; a resend in the 200 branch
            // shows it again.
            super.onPostExecute((String) o);
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }
            if (response != null) {
                try {
                    JSONObject paymentResult = new JSONObject(response);
                    String status = paymentResult.optString("StatusMessage");
                    int code = paymentResult.optInt("StatusCode");
                    switch (code) {
                        case 400: {
                            // Token refresh rejected: clear the stored user id and go back to login
                            SharedPreferences accessTokenPrefs = (getActivity()).getSharedPreferences(
                                    "Location", Context.MODE_PRIVATE);
                            SharedPreferences userIdPrefs = (getActivity()).getSharedPreferences(
                                    AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenKeyPrefs = (getActivity()).getSharedPreferences(
                                    AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = (getActivity()).getSharedPreferences(
                                    AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences userNamePrefs = (getActivity()).getSharedPreferences(
                                    AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences userMobilePrefs = (getActivity()).getSharedPreferences(
                                    AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultAddressIdPrefs = (getActivity()).getSharedPreferences(
                                    AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPrefs = (getActivity()).getSharedPreferences(
                                    AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPrefs = (getActivity()).getSharedPreferences(
                                    AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPrefs = (getActivity()).getSharedPreferences(
                                    AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPrefs = (getActivity()).getSharedPreferences(
                                    AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesPrefs = (getActivity()).getSharedPreferences(
                                    AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPrefs = (getActivity()).getSharedPreferences(
                                    AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusTicketPrefs = (getActivity()).getSharedPreferences(
                                    AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPrefs = (getActivity()).getSharedPreferences(
                                    AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsPrefs = (getActivity()).getSharedPreferences(
                                    AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declinePreferences = (getActivity()).getSharedPreferences(
                                    AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePreferences = (getActivity()).getSharedPreferences(
                                    AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences profileImagePreferences = (getActivity()).getSharedPreferences(
                                    "ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPreferences = (getActivity()).getSharedPreferences(
                                    AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePreferences = (getActivity()).getSharedPreferences(
                                    AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPreferences = (getActivity()).getSharedPreferences(
                                    AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPreferences = (getActivity()).getSharedPreferences(
                                    AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPreferences = (getActivity()).getSharedPreferences(
                                    AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPreferences = (getActivity()).getSharedPreferences(
                                    AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPreferences = (getActivity()).getSharedPreferences(
                                    AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPreferences = (getActivity()).getSharedPreferences(
                                    AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPreferences = (getActivity()).getSharedPreferences(
                                    AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguagePreferences = (getActivity()).getSharedPreferences(
                                    AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPreferences = (getActivity()).getSharedPreferences(
                                    AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxImagesizePreferences = (getActivity()).getSharedPreferences(
                                    "MaxFileSize", Context.MODE_PRIVATE);
                            // Only the user id entry is blanked here. It is written with commit,
                            // which finishes writing before the login screen is started.
                            String sUserIdPrefs = AppState.idKey;
                            SharedPreferences.Editor editor = userIdPrefs.edit();
                            editor.putString(sUserIdPrefs, "");
                            editor.commit();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK starts login in a fresh task and finishes
                            // every activity of the old one, so back navigation cannot return to
                            // this form.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        }
                        // A successful refresh carries both new tokens. getString throws
                        // JSONException if either is missing; that is caught below and shown as
                        // the service-not-available message, with nothing stored.
                        case 200:
                            String accessToken = paymentResult.getString("AccessToken");
                            String refreshToken = paymentResult.getString("RefreshToken");
                            SharedPreferences accessTokenPrefs = (getActivity()).getSharedPreferences(
                                    "Location", Context.MODE_PRIVATE);
                            SharedPreferences userIdPrefs = (getActivity()).getSharedPreferences(
                                    AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenKeyPrefs = (getActivity()).getSharedPreferences(
                                    AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenPrefs = (getActivity()).getSharedPreferences(
                                    AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences userNamePrefs = (getActivity()).getSharedPreferences(
                                    AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences userMobilePrefs = (getActivity()).getSharedPreferences(
                                    AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultAddressIdPrefs = (getActivity()).getSharedPreferences(
                                    AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPrefs = (getActivity()).getSharedPreferences(
                                    AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPrefs = (getActivity()).getSharedPreferences(
                                    AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPrefs = (getActivity()).getSharedPreferences(
                                    AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPrefs = (getActivity()).getSharedPreferences(
                                    AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesPrefs = (getActivity()).getSharedPreferences(
                                    AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelTicketPrefs = (getActivity()).getSharedPreferences(
                                    AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusTicketPrefs = (getActivity()).getSharedPreferences(
                                    AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPrefs = (getActivity()).getSharedPreferences(
                                    AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsPrefs = (getActivity()).getSharedPreferences(
                                    AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypePrefs = (getActivity()).getSharedPreferences(
                                    AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declinePreferences = (getActivity()).getSharedPreferences(
                                    AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePreferences = (getActivity()).getSharedPreferences(
                                    AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences profileImagePreferences = (getActivity()).getSharedPreferences(
                                    "ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPreferences = (getActivity()).getSharedPreferences(
                                    AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePreferences = (getActivity()).getSharedPreferences(
                                    AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPreferences = (getActivity()).getSharedPreferences(
                                    AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPreferences = (getActivity()).getSharedPreferences(
                                    AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPreferences = (getActivity()).getSharedPreferences(
                                    AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPreferences = (getActivity()).getSharedPreferences(
                                    AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPreferences = (getActivity()).getSharedPreferences(
                                    AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPreferences = (getActivity()).getSharedPreferences(
                                    AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPreferences = (getActivity()).getSharedPreferences(
                                    AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguagePreferences = (getActivity()).getSharedPreferences(
                                    AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephonePreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsitePreferences = (getActivity()).getSharedPreferences(
                                    AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPreferences = (getActivity()).getSharedPreferences(
                                    AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoicesPreferences = (getActivity()).getSharedPreferences(
                                    AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxImagesizePreferences = (getActivity()).getSharedPreferences(
                                    "MaxFileSize", Context.MODE_PRIVATE);
                            // Each token is written with commit, so it is on disk before the
                            // resend starts, and later requests that read the preference files get
                            // the new value.
                            String sAccessTokenKeyPrefs = AppState.accessTokenKey;
                            SharedPreferences.Editor editor = accessTokenKeyPrefs.edit();
                            editor.putString(sAccessTokenKeyPrefs, accessToken);
                            editor.commit();
                            String sRefreshTokenPrefs = AppState.refreshTokenKey;
                            editor = refreshTokenPrefs.edit();
                            editor.putString(sRefreshTokenPrefs, refreshToken);
                            editor.commit();
                            String userId = "";
                            String sUserIdPrefs = AppState.idKey;
                            if (userIdPrefs != null) {
                                userId = userIdPrefs.getString(sUserIdPrefs, "");
                            }
                            String accessToken1 = "";
                            String sAccessTokenKeyPrefs1 = AppState.accessTokenKey;
                            if (accessTokenKeyPrefs != null) {
                                accessToken1 = accessTokenKeyPrefs.getString(sAccessTokenKeyPrefs, "");
                            }
                            // The unit, contact name and mobile are read from the fields now, so
                            // edits made while the refresh ran are what gets resent.
                            String towerInputString = towerInput.getText().toString();
                            String unitInputString = unitInput.getText().toString();
                            String contactNameInputString = contactNameInput.getText().toString();
                            String contactMobileInputString = contactMobileInput.getText().toString();
                            // Without network the resend is skipped, and the button, re-enabled on
                            // the 401 reply, lets the user submit again.
                            if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                // Same query as the submit handler, but with the new access token
                                // from the reply. The button stays enabled during this resend, and
                                // a further 401 would start another refresh through the same path.
                                new SubmitAddressTask().execute("https://api.service.example:8017/mobile/NewAddress?accessToken="
                                        + accessToken + "&ContactName=" + Uri.encode(contactNameInputString.replace("\n", "")) + "&ContactMobile=" + Uri.encode(contactMobileInputString) + "&Latitude=" +
                                        AppState.latitude + "&Longitude=" + AppState.longitude + "&BuildingName=" + Uri.encode(buildingName) + "&BuildingCode=" + buildingCode + "&UnitNumber=" + Uri.encode(unitInputString) + "&UnitTypeID=" + unitTypeId +
                                        "&carNumber=" + Uri.encode(carNumberInput.getText().toString()) + "&carTypeID=" + AppState.buildingUnit + "&carParkingLocation=" + Uri.encode(parkingLocationInput.getText().toString()) + "&carColorID=" + AppState.buildingArea);
                            }
                            break;
                        // Any other StatusCode, including the 0 that optInt returns for a missing
                        // field, ends at the return below with no message.
                        default:
                            break;
                    }
                    return;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached when the refresh reply was not HTTP 200, could not be parsed, or was a 200
            // reply that lacked a token.
            String message = getString(R.string.service_not_available);
            DialogUtils.showDialog(getActivity(), message, "OK");
        }
    }

    /**
     * Reads the whole stream line by line and joins the lines with no separator. For example, the
     * lines "{" and "\"a\":1}" come back as {"a":1}. Line breaks inside JSON are only whitespace,
     * so parsing is unaffected.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd = null;
        StringBuffer response = new StringBuffer();
        try {
            // Without a charset, InputStreamReader uses the platform default, which is UTF-8 on
            // Android.
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            // An IOException in the middle of reading is printed, and the text read so far is
            // returned. That may be partial JSON, which then fails to parse in onPostExecute.
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the connection's input stream wrapped inside it; a
            // failure to close is only printed.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns an empty string, never null, when nothing was read. An empty body then fails
        // JSON parsing and leads to the service-not-available message.
        return response.toString();
    }
}
