/*
 * Shows a list of car type names read from a JSON array cached in preferences, and hands a tapped
 * row's position to CarTypePickListener. loadItems appends parsed rows to the items list, and
 * TypeAdapter holds that same list object, so any change to items shows after
 * notifyDataSetChanged. The refresh button reads the search text, hides the keyboard, empties the
 * list and loads it again from the same cache. The back image is handled by CarTypesCloseListener,
 * and the loading dialog is dismissed in onDestroy.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.listeners.CarTypePickListener;
import app.listeners.CarTypesCloseListener;
import app.network.NetworkUtils;
import app.util.StringUtils;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarTypes extends AppCompatActivity {

    public PrefStore preferences;
    public Button refreshButton;
    public RecyclerView typeList;
    public EditText searchEdit;
    /**
     * Each row is a map with "Id" and "Name" keys; the adapter is given this list object, so both
     * see the same rows.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public CarTypes.TypeAdapter adapter;
    public ImageView backImage;
    public LoadingDialog loadingDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_types);
        getSupportActionBar().hide();
        Window window = this.getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        typeList = findViewById(R.id.list);
        searchEdit = findViewById(R.id.search);
        backImage = findViewById(R.id.imageView7);
        refreshButton = findViewById(R.id.button20);
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        preferences = new PrefStore(this);
        String services = preferences.getServicesPrefs(AppState.servicesKey);
        String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        // Runs before the adapter is built; the adapter then wraps this same list and starts with
        // the rows already added.
        loadItems();

        adapter = new CarTypes.TypeAdapter(this, items);
        typeList.setLayoutManager(new LinearLayoutManager(CarTypes.this, LinearLayoutManager.VERTICAL, false));
        StringUtils.styleList(typeList);
        typeList.setAdapter(adapter);
        backImage.setOnClickListener(new CarTypesCloseListener(this));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = searchEdit.getText().toString();
                filterItems(key);
                DialogUtils.hideKeyboard(CarTypes.this);
                // Needed because loadItems only appends; without it each refresh would list every
                // type twice, and the notify empties the screen right away.
                items.clear();
                adapter.notifyDataSetChanged();
                loadItems();
            }
        });
    }
    void filterItems(String key) {
    }
    /**
     * Reads the JSON array stored under AppState.carTypesKey into items. It stops early when
     * checkConnection reports no network, although the data is read locally.
     */
    public final void loadItems() {
        String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        if (!NetworkUtils.checkConnection(this, true)) return;
        SharedPreferences carTypesPrefs = preferences.carTypesPrefs;
        // A missing carTypesPrefs or stored value yields "", which JSONArray rejects; the catch
        // leaves items as they were.
        String response = carTypesPrefs != null ? carTypesPrefs.getString(AppState.carTypesKey, "") : "";
        try {
            JSONArray list = new JSONArray(response);
            // Elements need "ID" and "Name"; a bad one stops the loop with earlier rows kept. For
            // example, with three elements and the second lacking "Name", only the first is added.
            for (int j = 0; j < list.length(); j++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject o = list.getJSONObject(j);
                map.put("Id", o.getString("ID"));
                map.put("Name", o.getString("Name"));
                items.add(map);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public class TypeAdapter extends RecyclerView.Adapter<CarTypes.TypeAdapter.TypeViewHolder> {
        public final CarTypes outer = CarTypes.this;
        /**
         * Replaced in the constructor by the activity's list, so the adapter never keeps its own
         * copy.
         */
        public ArrayList<HashMap<String, String>> items = new ArrayList<>();
        public Context context;
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(CarTypes.TypeAdapter.TypeViewHolder holder, @SuppressLint("RecyclerView")final int position) {
            holder.nameText.setText(items.get(position).get("Name"));
            // The position passed to the listener indexes items to find the tapped type.
            holder.rowLayout.setOnClickListener(new CarTypePickListener(this, position));
        }
        @Override
        public CarTypes.TypeAdapter.TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the shared item_search row with the constructor's context.
            View view = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
            return new CarTypes.TypeAdapter.TypeViewHolder(view);
        }
        public TypeAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.items = items;
        }
        public class TypeViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ConstraintLayout rowLayout;
            /**
             * textView72 shows the type name and the layout view receives the row tap.
             */
            public TypeViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.textView72);
                rowLayout = v.findViewById(R.id.layout);
            }
        }
    }
    /**
     * Untitled wait dialog; its progress bar is set up in onCreate, which the platform runs when
     * the dialog is first shown.
     */
    public class LoadingDialog extends Dialog {
        public LoadingDialog(@NonNull Context context, String text) {
            super(context);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must run before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar archedImageProgressBar;
            archedImageProgressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            // The logo image is decoded from the enclosing activity's resources through
            // CarTypes.this.
            archedImageProgressBar.setProgressImage(BitmapFactory.decodeResource(CarTypes.this.getResources(), R.drawable.logo), 18);
            archedImageProgressBar.setCircleSize(24);
            archedImageProgressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the dialog window if it is still showing when the activity goes away.
        loadingDialog.dismiss();
    }
}
