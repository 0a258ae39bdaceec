/*
 * Shows a dialog fragment with a search box above a list of countries, and reports the tapped
 * country to a listener. The full list is copied from a static country list that is filled once
 * from the country array. The adapter is bound to a second, filtered list. Typing rebuilds that
 * filtered list in place from the full list and refreshes the adapter. A tap reads the country at
 * the tapped position from the same filtered list, and taps are ignored until the listener field
 * is set.
 */
package app.country;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CountryPickerDialog extends DialogFragment {
    public CountryAdapter adapter;
    public List<Country> allCountries = new ArrayList<>();
    public List<Country> filteredCountries = new ArrayList<>();
    public CountryPickedListener listener;
    public ListView listView;
    public EditText searchField;

    /**
     * Fills the shared static list on the first dialog created; each dialog then copies it into
     * its own growable list, so filtering never touches the shared one.
     */
    public CountryPickerDialog() {
        if (Country.countryList == null) {
            Country.countryList = Arrays.asList(Country.COUNTRIES);
        }
        this.allCountries.clear();
        this.allCountries.addAll(Country.countryList);
    }

    /**
     * Passes the title through the fragment arguments, which onCreateView reads; a dialog built
     * with the bare constructor gets no title and keeps the default window size.
     */
    public static CountryPickerDialog newInstance(String title) {
        CountryPickerDialog countryPickerDialog = new CountryPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", title);
        countryPickerDialog.setArguments(bundle);
        return countryPickerDialog;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.country_picker, null);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String string = arguments.getString("dialogTitle");
            getDialog().setTitle(string);
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.cp_dialog_width), getResources().getDimensionPixelSize(R.dimen.cp_dialog_height));
        }
        this.searchField = (EditText) rootView.findViewById(R.id.country_code_picker_search);
        this.listView = (ListView) rootView.findViewById(R.id.country_code_picker_listview);
        // A fresh copy each time the view is created, so every country is shown until the user
        // types.
        this.filteredCountries = new ArrayList<>(this.allCountries.size());
        this.filteredCountries.addAll(this.allCountries);
        // The adapter keeps this exact list object, so the filter below must clear and refill it
        // rather than assign a new list.
        this.adapter = new CountryAdapter(getActivity(), this.filteredCountries);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CountryPickerDialog.this.listener != null) {
                    // The position indexes the filtered list, so it stays matched to the rows the
                    // adapter currently shows.
                    Country country = (Country) CountryPickerDialog.this.filteredCountries.get(position);
                    CountryPickerDialog.this.listener.onCountrySelected(country.name, country.isoCode, country.dialCode, country.flagResId);
                }
            }
        });
        this.searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String query = editable.toString();
                // Keeps a country when its name contains the whole query, ignoring case: an empty
                // query keeps every country, and "land" keeps a name such as Finland.
                CountryPickerDialog.this.filteredCountries.clear();
                for (Country country : CountryPickerDialog.this.allCountries) {
                    if (country.name.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase())) {
                        CountryPickerDialog.this.filteredCountries.add(country);
                    }
                }
                CountryPickerDialog.this.adapter.notifyDataSetChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        return rootView;
    }
}
