/*
 * Shows a selectable list of entries parsed from the JSON array string in AppState.paymentMethod
 * (each with "ID" and "Name") and keeps the chosen ones in SessionCache.savedAddresses. On each
 * open, SessionCache.savedPlaces is rebuilt from that JSON, and each place is marked selected when
 * an entry with the same ID is already in savedAddresses. The list is then handed to a
 * FilterAdapter. The checkbox and its label both toggle selecting everything, and both keep
 * SessionCache.isSyncing, the row flags and savedAddresses in step. Typing in the search field
 * narrows the shown rows by name. Next needs at least one selected entry and opens
 * WorkerPercentage with the same job ID. Selections live in static SessionCache fields, so they
 * survive leaving and reopening this screen.
 */
package com.norvarix.tmf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.StringUtils;

import app.common.AddressItem;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.SessionCache;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;

import app.list.FilterAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workers extends AppCompatActivity {

    public Button backButton, nextButton;
    public RecyclerView workersList;
    public FilterAdapter  workerAdapter;
    public TextView selectAllText;
    public EditText searchInput;
    public static CheckBox selectAllBox;
    public String jobId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workers);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));

        backButton = findViewById(R.id.button27);
        nextButton = findViewById(R.id.button28);
        workersList = (RecyclerView) findViewById(R.id.rvView);
        TextView topTitle = findViewById(R.id.textView110);
        searchInput = findViewById(R.id.editText25);
        selectAllBox = findViewById(R.id.checkBox2);
        selectAllText = findViewById(R.id.textView132);

        // The launching Intent must carry extras with "jobID"; the value is only stored here and
        // forwarded unchanged when Next is pressed.
        jobId = getIntent().getExtras().getString("jobID");

        // isSyncing is written only by the two select-all handlers below, so the box reopens in
        // the state the user last left it.
        if(SessionCache.isSyncing){
            selectAllBox.setChecked(true);
            selectAllText.setText(getString(R.string.deselect_all));

        }else {
            selectAllBox.setChecked(false);
            selectAllText.setText(getString(R.string.select_all));
        }


        // Every call to onCreate parses the entries again into SessionCache.savedPlaces, so the
        // ones of the last open are dropped first. A missing "ID" or "Name" aborts the loop;
        // entries parsed before it are kept.
        SessionCache.savedPlaces.clear();
        try {
            JSONArray array = new JSONArray(AppState.paymentMethod);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // The "Name" value goes into the address field, which is the field the search
                // filter matches against.
                AddressItem items = new AddressItem();
                items.id = obj.getString("ID");
                items.address = obj.getString("Name");
                SessionCache.savedPlaces.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This handler acts on every entry in savedPlaces, not only the rows a search filter is
        // currently showing.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked() reports the new state.
                if (!selectAllBox.isChecked()) {
                    SessionCache.isSyncing = false;
                    selectAllBox.setChecked(false);
                    selectAllText.setText(getString(R.string.select_all));
                    SessionCache.savedAddresses.clear();
                    for (int i = 0; i < SessionCache.savedPlaces.size(); i++) {
                        SessionCache.savedPlaces.get(i).selected = false;
                    }

                } else {
                    SessionCache.isSyncing = true;
                    selectAllBox.setChecked(true);
                    selectAllText.setText(getString(R.string.deselect_all));
                    // savedAddresses is cleared before addAll, so repeated select-all clicks never
                    // duplicate entries; with 3 places it always ends at size 3.
                    SessionCache.savedAddresses.clear();
                    for (int i = 0; i < SessionCache.savedPlaces.size(); i++) {
                        SessionCache.savedPlaces.get(i).selected = true;
                    }
                    SessionCache.savedAddresses.addAll(SessionCache.savedPlaces);
                }
                // The flags were changed on the objects the adapter already holds, so a redraw is
                // enough to show them.
                workerAdapter.notifyDataSetChanged();
            }
        });


        // This restores earlier selections onto the newly parsed objects by comparing IDs without
        // regard to case; for example, a saved entry with ID "a7" marks the place with ID "A7" as
        // selected, and every other place is left unselected.
        for (int i = 0; i < SessionCache.savedPlaces.size(); i++) {
            SessionCache.savedPlaces.get(i).selected = false;
            for (AddressItem address : SessionCache.savedAddresses) {
                if (address.id.equalsIgnoreCase(SessionCache.savedPlaces.get(i).id)) {
                    SessionCache.savedPlaces.get(i).selected = true;
                    break;
                }
            }
        }

        // The adapter starts out holding savedPlaces itself; filter() later swaps in a new list of
        // the same objects.
        workerAdapter = new FilterAdapter(this, SessionCache.savedPlaces);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        workersList.setLayoutManager(linearLayoutManager);

        // 1 = vertical orientation
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, 1);
        Drawable divider = getDrawable(R.drawable.divider);
        // The divider drawable is required; if it cannot be loaded, screen setup stops with an
        // exception.
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        itemDecorator.setDrawable(divider);
        workersList.addItemDecoration(itemDecorator);
        StringUtils.setupList(workersList);
        workersList.setAdapter(workerAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every keystroke; clearing the field passes "", and because
                // contains("") is true for any name, all rows come back.
                filter(s.toString(),selectAllBox);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label does not toggle the box, so this checks the state from before
                // the tap, the reverse of the box's own listener.
                if (selectAllBox.isChecked()) {
                    SessionCache.isSyncing = false;
                    selectAllBox.setChecked(false);
                    selectAllText.setText(getString(R.string.select_all));
                    SessionCache.savedAddresses.clear();
                    for (int i = 0; i < SessionCache.savedPlaces.size(); i++) {
                        SessionCache.savedPlaces.get(i).selected = false;
                    }
                } else {
                    SessionCache.isSyncing = true;
                    selectAllBox.setChecked(true);
                    selectAllText.setText(getString(R.string.deselect_all));
                    SessionCache.savedAddresses.clear();
                    for (int i = 0; i < SessionCache.savedPlaces.size(); i++) {
                        SessionCache.savedPlaces.get(i).selected = true;
                    }
                    SessionCache.savedAddresses.addAll(SessionCache.savedPlaces);
                }
                workerAdapter.notifyDataSetChanged();
            }
        });



        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections come only through savedAddresses, so Next stays blocked until at
                // least one entry is in it.
                if(SessionCache.savedAddresses.size() == 0){
                    DialogUtils.showSimpleDialog(Workers.this,getString(R.string.please_select_workers));
                    return;
                }
                Intent intent = new Intent(Workers.this,WorkerPercentage.class);
                intent.putExtra("jobID",jobId);
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen leaves the SessionCache selections as they are for the next
                // time it is opened.
                finish();
            }
        });

    }

    /**
     * Keeps the entries whose name contains the text, ignoring case; for example, "an" matches
     * "Dan" and "ANNA" but not "Bob".
     */
    private void filter(String text,CheckBox checkBox) {
        ArrayList<AddressItem> filteredWorkers = new ArrayList<>();
        for (int i = 0; i < SessionCache.savedPlaces.size(); i++) {
            if (SessionCache.savedPlaces.get(i).address.toLowerCase().contains(text.toLowerCase())) {
                // The SessionCache.savedPlaces entries themselves are shown while a filter is
                // active, so toggling a filtered row changes the flag on that entry.
                filteredWorkers.add(SessionCache.savedPlaces.get(i));
            }
        }
        // The adapter's list is replaced by a new list of the matching entries, not edited in place.
        workerAdapter.workers = filteredWorkers;
        workerAdapter.notifyDataSetChanged();
    }
}
