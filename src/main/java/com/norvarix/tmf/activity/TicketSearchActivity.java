/*
 * Builds a filter screen from lists cached in shared preferences and writes the user's choice into
 * static search state. onCreate parses each stored JSON list into ServiceItem rows and marks the
 * rows already in the current state. It then shows four of the lists as check boxes, and the user
 * and status lists as spinners that begin with a blank entry. Check box listeners flip each row's
 * selected flag in place, so Apply only copies the ticked rows into the shared lists. Apply and
 * Reset both overwrite the state and close the screen; the close button leaves the state
 * unchanged.
 */
package com.norvarix.tmf.activity;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.PrefStore;
import app.common.ServiceItem;

/**
 * The ticket search filter. It offers the services, addresses, car colours and car types stored
 * at sign-in as check boxes, and a user, a status and a date; Apply puts the choice into the
 * shared search state (AppState.serviceList, addressList, colorList, carTypeList, currentUserId,
 * userName, tripStatus, tripDate) that the main screens check on resume, Reset empties it.
 */
public class TicketSearchActivity extends AppCompatActivity {

    public LinearLayout servicesLayout, addressesLayout, colorsLayout, carTypesLayout;
    public Spinner userSpinner, statusSpinner;
    public TextView dateView;
    public ImageView closeButton;
    public Button applyButton, resetButton;
    public PrefStore prefs;

    /**
     * Each list holds the rows parsed for one filter. For the four check box lists, the same
     * ServiceItem objects are shared with the check box listeners, which is how ticks reach Apply.
     */
    public List<ServiceItem> services = new ArrayList<>();
    public List<ServiceItem> addresses = new ArrayList<>();
    public List<ServiceItem> colors = new ArrayList<>();
    public List<ServiceItem> carTypes = new ArrayList<>();
    public List<ServiceItem> users = new ArrayList<>();
    public List<ServiceItem> statuses = new ArrayList<>();
    /**
     * Holds yyyy-MM-dd text from the date picker, or empty when no date filter is set. It starts
     * from AppState.tripDate, so reopening the screen shows the date already applied.
     */
    public String selectedDate = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_search);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        servicesLayout = findViewById(R.id.search_services);
        addressesLayout = findViewById(R.id.search_addresses);
        colorsLayout = findViewById(R.id.search_colors);
        carTypesLayout = findViewById(R.id.search_car_types);
        userSpinner = findViewById(R.id.search_user);
        statusSpinner = findViewById(R.id.search_status);
        dateView = findViewById(R.id.search_date);
        closeButton = findViewById(R.id.search_close);
        applyButton = findViewById(R.id.search_apply);
        resetButton = findViewById(R.id.search_reset);

        prefs = new PrefStore(getApplicationContext());
        readItems(prefs.servicesPrefs, AppState.servicesKey, services, AppState.serviceList);
        readItems(prefs.addressesPrefs, AppState.addressesKey, addresses, AppState.addressList);
        readItems(prefs.colorsPrefs, AppState.colorsKey, colors, AppState.colorList);
        readItems(prefs.carTypesPrefs, AppState.carTypesKey, carTypes, AppState.carTypeList);
        // Users and statuses pass no current list, so none of their rows start ticked. Their
        // current choice is restored by setUpSpinner from the stored id instead.
        readItems(prefs.usersPrefs, AppState.usersKey, users, null);
        readItems(prefs.statusTicketPrefs, AppState.statusTicketKey, statuses, null);

        addCheckBoxes(servicesLayout, services);
        addCheckBoxes(addressesLayout, addresses);
        addCheckBoxes(colorsLayout, colors);
        addCheckBoxes(carTypesLayout, carTypes);
        setUpSpinner(userSpinner, users, AppState.currentUserId);
        setUpSpinner(statusSpinner, statuses, AppState.tripStatus);

        selectedDate = AppState.tripDate;
        // An empty date shows the search label in place of a blank field.
        dateView.setText(selectedDate.equals("") ? getString(R.string.search) : selectedDate);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date already chosen.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(TicketSearchActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months count from 0, hence month + 1: month 2 and day 5
                        // become "-03-05". Locale.US keeps the digits ASCII whatever the device
                        // locale is.
                        selectedDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        dateView.setText(selectedDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // copySelected clears and refills each shared list, so items unticked since the
                // screen opened drop out of the filter.
                copySelected(services, AppState.serviceList);
                copySelected(addresses, AppState.addressList);
                copySelected(colors, AppState.colorList);
                copySelected(carTypes, AppState.carTypeList);
                // Position 0 of each spinner is the empty choice.
                int user = userSpinner.getSelectedItemPosition();
                // Spinner position p maps to list index p - 1, and position 0 clears the filter.
                // For example, position 3 stores the id and name of users.get(2).
                AppState.currentUserId = user > 0 ? users.get(user - 1).id : "";
                AppState.userName = user > 0 ? users.get(user - 1).name : "";
                int status = statusSpinner.getSelectedItemPosition();
                AppState.tripStatus = status > 0 ? statuses.get(status - 1).id : "";
                AppState.tripDate = selectedDate;
                close();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset empties the state directly and does not touch the check boxes, because the
                // screen closes right after.
                AppState.serviceList.clear();
                AppState.addressList.clear();
                AppState.colorList.clear();
                AppState.carTypeList.clear();
                AppState.currentUserId = "";
                AppState.userName = "";
                AppState.tripStatus = "";
                AppState.tripDate = "";
                close();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    // Closes the screen the way it came in: sliding down.
    public final void close() {
        finish();
        // This must follow finish so the animations apply to the exit that finish starts.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Reads the rows {ID, Name} (or {StatusID, StatusName}) of a list stored at sign-in as JSON
     * text. A row whose id is in the current search state starts ticked. A missing or malformed
     * value leaves the list empty.
     */
    public static void readItems(SharedPreferences preferences, String key, List<ServiceItem> into, List<ServiceItem> current) {
        // A null preferences store is handled the same way as a missing key.
        String json = preferences != null ? preferences.getString(key, "") : "";
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                ServiceItem item = new ServiceItem();
                // Ticket status rows name their fields StatusID and StatusName.
                item.id = row.has("ID") ? row.optString("ID") : row.optString("StatusID");
                item.name = row.has("Name") ? row.optString("Name") : row.optString("StatusName");
                item.selected = false;
                if (current != null) {
                    // Matching is by id string only. If the current list holds the same id twice,
                    // the flag is simply set again. A parse failure partway through keeps the rows
                    // added before it.
                    for (ServiceItem chosen : current) {
                        if (item.id.equals(chosen.id)) {
                            item.selected = true;
                        }
                    }
                }
                into.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each check box writes back to the ServiceItem object it shows, and that same object is what
     * copySelected reads later.
     */
    public final void addCheckBoxes(LinearLayout layout, List<ServiceItem> items) {
        for (final ServiceItem item : items) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(item.name);
            checkBox.setChecked(item.selected);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    item.selected = checked;
                }
            });
            layout.addView(checkBox);
        }
    }

    /**
     * The blank first entry makes position 0 mean no filter. If several rows match currentId, the
     * last one is selected; an unknown currentId leaves the blank selected. For example, a
     * currentId equal to items[1].id selects position 2.
     */
    public final void setUpSpinner(Spinner spinner, List<ServiceItem> items, String currentId) {
        List<String> names = new ArrayList<>();
        names.add("");
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            names.add(items.get(i).name);
            if (items.get(i).id.equals(currentId)) {
                selected = i + 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
    }

    /** The applied search as GetUserTickets parameters, which both ticket lists add to their call. */
    public static String searchParameters() {
        // Every parameter is always present and is empty when its filter is unset. For example,
        // services 3 and 7 with nothing else set give
        // "&serviceIDs=3,7&addressIDs=&carColorIDs=..." and so on to "&visitDate=".
        return "&serviceIDs=" + ids(AppState.serviceList) + "&addressIDs=" + ids(AppState.addressList)
                + "&carColorIDs=" + ids(AppState.colorList) + "&carTypeIDs=" + ids(AppState.carTypeList)
                + "&assignedToID=" + AppState.currentUserId + "&searchStatus=" + AppState.tripStatus + "&visitDate=" + AppState.tripDate;
    }

    /**
     * Joins the ids with commas in list order; an empty list gives an empty string.
     */
    public static String ids(List<ServiceItem> items) {
        List<String> ids = new ArrayList<>();
        for (ServiceItem item : items) {
            ids.add(item.id);
        }
        return String.join(",", ids);
    }

    // Replaces the shared list's contents with the ticked items.
    public static void copySelected(List<ServiceItem> items, List<ServiceItem> into) {
        // Clearing first makes the result exactly the ticked rows. Boolean.TRUE.equals treats a
        // null selected flag as unticked.
        into.clear();
        for (ServiceItem item : items) {
            if (Boolean.TRUE.equals(item.selected)) {
                into.add(item);
            }
        }
    }
}
