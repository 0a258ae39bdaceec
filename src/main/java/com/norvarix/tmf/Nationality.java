/*
 * Builds one row per entry of Country.COUNTRIES, keeps the full set in names and the visible
 * subset in shown, and hands shown and the field id to EmployeeAdapter. Each keystroke in the
 * search field rebuilds shown from names and tells the adapter to redraw. The back arrow only
 * finishes the screen, leaving AppState untouched.
 */
package com.norvarix.tmf;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.country.Country;
import app.list.EmployeeAdapter;

/**
 * Picks a nationality for a "Select" field of the profile form. The field's id comes in the
 * "FieldID" extra; a tapped name is stored under it in AppState.selectedFilters
 * (NationalityClickListener), where EditProfile.onResume puts it into the field.
 */
public class Nationality extends AppCompatActivity {

    public RecyclerView nameList;
    public EditText searchField;
    public ImageView backButton;
    public String fieldId = "";
    /**
     * Every country, in the order of Country.COUNTRIES; filled once in onCreate and not changed by
     * the search.
     */
    public ArrayList<HashMap<String, String>> names = new ArrayList<>();
    /**
     * The rows on screen: the same map objects as in names, not copies, so a row keeps its
     * identity when a filter shows it again.
     */
    public ArrayList<HashMap<String, String>> shown = new ArrayList<>();
    public EmployeeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nationality);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        String extra = getIntent().getStringExtra("FieldID");
        // A missing extra becomes an empty string, so the adapter never gets a null field id.
        fieldId = extra != null ? extra : "";

        nameList = findViewById(R.id.list);
        searchField = findViewById(R.id.search);
        backButton = findViewById(R.id.imageView7);

        // Each row holds only the "Name" key.
        for (Country country : Country.COUNTRIES) {
            HashMap<String, String> row = new HashMap<>();
            row.put("Name", country.name);
            names.add(row);
        }
        // Before anything is typed, every country is shown.
        shown.addAll(names);

        nameList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EmployeeAdapter(this, shown, fieldId);
        nameList.setAdapter(adapter);

        // The adapter keeps the shown list by reference, so it is refilled in place.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both sides are lower-cased with a fixed locale, so the match ignores case
                // whatever the device language, e.g. "ger" matches "Germany". An empty query
                // matches every row, since contains("") is true.
                String text = s.toString().toLowerCase(Locale.ENGLISH);
                shown.clear();
                for (HashMap<String, String> row : names) {
                    if (row.get("Name").toLowerCase(Locale.ENGLISH).contains(text)) {
                        shown.add(row);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
