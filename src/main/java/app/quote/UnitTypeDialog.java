/*
 * Shows a full-screen searchable list of unit types and hands the chosen one back to an address
 * form. The list is read as a JSON array string from preferences, and each object's ID and Name
 * are turned into a map. The dialog keeps the full list, and the search box gives the adapter a
 * new filtered list on each keystroke. A tap writes the chosen name and id into the calling
 * AddressFormDialog and dismisses the dialog. The style must be set in onCreate and the window
 * sized in onStart, which also stores the dialog reference that the close button uses.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ResultListener;
import app.common.AppState;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitTypeDialog extends DialogFragment {
    public static final int DEFAULT_STYLE = 0;
    public ImageView closeButton;
    /**
     * Must be an AddressFormDialog when a row is tapped, since the click handler casts it to one;
     * it stays null when the framework recreates the dialog through the no-argument constructor.
     */
    public ResultListener callback;
    public SearchResultAdapter adapter;
    /**
     * Set in onStart and used by the close button, so it is only valid once the dialog has
     * started.
     */
    public Dialog dialog;
    /**
     * Full parsed list; filtering never changes it and only replaces the adapter's list.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public RecyclerView recyclerView;
    public EditText searchField;
    public TextView titleView;

    public UnitTypeDialog() {
    }

    /**
     * Only this constructor sets the callback; the no-argument one lets the framework recreate the
     * fragment.
     */
    public UnitTypeDialog(ResultListener callback) {
        this.callback = callback;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View rootView = layoutInflater.inflate(R.layout.dialog_search, viewGroup, false);
        this.closeButton = (ImageView) rootView.findViewById(R.id.imageView10);
        this.titleView = (TextView) rootView.findViewById(R.id.textView11);
        this.titleView.setText(R.string.select_unit_type);
        Context context = getActivity();
        // Opens all of the app's preference files; only the unit type list is read here
        context.getSharedPreferences("Location", 0);
        context.getSharedPreferences(AppState.idKey, 0);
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
        // The only file whose contents are read here: it holds the unit type list under a key with
        // the same name as the file.
        SharedPreferences unitTypePrefs = context.getSharedPreferences(AppState.unitTypeKey, 0);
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
        String unitTypeKey = AppState.unitTypeKey;
        // Falls back to an empty string, which JSONArray rejects, so a missing list ends in the
        // catch below with no items.
        String unitTypesJson =  (unitTypePrefs != null) ? unitTypePrefs.getString(unitTypeKey, "") : "";
        try {
            // Expects an array of objects that each have string ID and Name fields; for example
            // [{"ID":"3","Name":"Apartment"}] becomes one map with ID 3 and Name Apartment.
            JSONArray jsonArray = new JSONArray(unitTypesJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject jSONObject = jsonArray.getJSONObject(i);
                // getString throws when a key is missing, which stops the loop; objects parsed
                // before that one stay in the list.
                map.put("ID", jSONObject.getString("ID"));
                map.put("Name", jSONObject.getString("Name"));
                this.items.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
           
        }
                  this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                UnitTypeDialog.this.dialog.dismiss();
            }
        });
         this.recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
                this.searchField = (EditText) rootView.findViewById(R.id.search);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                this.recyclerView.setLayoutManager(layoutManager);
                // 1 is the vertical orientation, so a divider is drawn between stacked rows.
                this.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
                // The adapter starts with the same list object as items, so every entry is shown
                // before any search.
                this.adapter = new SearchResultAdapter(getActivity(), this.items);
                this.recyclerView.setAdapter(this.adapter);
                this.searchField.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    // Filters the full list on every change, not the last result, so deleting
                    // characters widens the results again. Matching is a case-insensitive
                    // substring test on Name, so "apa" keeps "Apartment" and an empty box keeps
                    // every entry.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ArrayList<HashMap<String, String>> filteredItems = new ArrayList<>();
                        for (int i = 0; i < UnitTypeDialog.this.items.size(); i++) {
                            if (UnitTypeDialog.this.items.get(i).get("Name").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredItems.add(UnitTypeDialog.this.items.get(i));
                            }
                        }
                        UnitTypeDialog.this.adapter.items = filteredItems;
                        UnitTypeDialog.this.adapter.notifyDataSetChanged();
                    }
                });
                return rootView;
          
    }

    /**
     * setStyle must run here, before the dialog is created, to take effect; 0 is the normal style
     * combined with the full-screen theme.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.FullScreenDialogStyle);
    }

    /**
     * -1 is MATCH_PARENT for both width and height, so the window fills the screen once it is
     * shown.
     */
    public void onStart() {
        super.onStart();
        this.dialog = getDialog();
        if (this.dialog != null) {
            this.dialog.getWindow().setLayout(-1, -1);
        }
    }

    /**
     * Lists unit type names and writes the tapped choice into the calling form; the search filter
     * replaces its items list as a whole.
     */
    public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {

        public class ResultViewHolder extends RecyclerView.ViewHolder {
            public ConstraintLayout layout;
            public TextView nameView;

            public ResultViewHolder(View view) {
                super(view);
                this.nameView = (TextView) view.findViewById(R.id.textView72);
                this.layout = (ConstraintLayout) view.findViewById(R.id.layout);
            }
        }

        public Context context;
        public ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public int getItemCount() {
            return this.items.size();
        }

        public SearchResultAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
            this.context = context;
            this.items = arrayList;
        }

        public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ResultViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_search, viewGroup, false));
        }

        /**
         * The position is captured at bind time; notifyDataSetChanged rebinds the visible rows
         * after each filter, which keeps it in step with the current list.
         */
        public void onBindViewHolder(ResultViewHolder resultViewHolder, @SuppressLint("RecyclerView") final int i) {
            resultViewHolder.nameView.setText(this.items.get(i).get("Name"));
            // Hands the chosen unit type back to the address form and closes the dialog
            resultViewHolder.layout.setOnClickListener(view -> {
                ResultListener resultListener = UnitTypeDialog.this.callback;
                if (resultListener == null) {
                    // No callback after the framework recreates the dialog, so just close it
                    UnitTypeDialog.this.dismiss();
                    return;
                }
                // Here this is the adapter, so the lookup reads whichever list the filter
                // installed last.
                String id = this.items.get(i).get("ID");
                String name = this.items.get(i).get("Name");
                // Throws ClassCastException if the callback is any other kind of ResultListener.
                AddressFormDialog addressFormDialog = (AddressFormDialog) resultListener;
                addressFormDialog.buildingLabel.setText(name);
                addressFormDialog.unitTypeId = id;
                UnitTypeDialog.this.dismiss();
            });
        }
    }
}
