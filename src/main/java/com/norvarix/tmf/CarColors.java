/*
 * Shows a list of car color names read from a JSON array cached in preferences, and hands a tapped
 * row's position to CarColorPickListener. loadItems appends to the items list, and the adapter
 * holds that same list object, so any change to items appears on screen after
 * notifyDataSetChanged. The refresh button reads the search text, hides the keyboard, empties the
 * list and loads it again from the same cache. The back image closes through
 * CarColorsFinishListener, and the loading dialog is only dismissed in onDestroy.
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
import app.listeners.CarColorPickListener;
import app.listeners.CarColorsFinishListener;
import app.network.NetworkUtils;
import app.util.StringUtils;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarColors extends AppCompatActivity {

    public PrefStore preferences;
    public Button refreshButton;
    public EditText searchEdit;
    /**
     * Each row is a map with "Id" and "Name" keys; this one list is shared with the adapter rather
     * than copied.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public RecyclerView colorList;
    public ImageView backImage;
    public ColorAdapter adapter;
    public LoadingDialog loadingDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_colors);
        getSupportActionBar().hide();
        Window window = this.getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        colorList = findViewById(R.id.list);
        searchEdit = findViewById(R.id.search);
        backImage = findViewById(R.id.imageView7);
        refreshButton = findViewById(R.id.button20);
        loadingDialog = new LoadingDialog(this, "");
        loadingDialog.setCancelable(false);

        preferences = new PrefStore(this);
        String services = preferences.getServicesPrefs(AppState.servicesKey);
        String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        // Items are loaded before the adapter exists; the adapter built next takes this same list,
        // so it starts with whatever loadItems added.
        loadItems();

        adapter = new ColorAdapter(this, items);
        colorList.setLayoutManager(new LinearLayoutManager(CarColors.this, LinearLayoutManager.VERTICAL, false));
        StringUtils.styleList(colorList);
        colorList.setAdapter(adapter);
        backImage.setOnClickListener(new CarColorsFinishListener(this));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = searchEdit.getText().toString();
                filterItems(key);
                DialogUtils.hideKeyboard(CarColors.this);
                // loadItems only appends, so clearing first stops each refresh from doubling the
                // rows; the notify makes the list appear empty at once.
                items.clear();
                adapter.notifyDataSetChanged();
                loadItems();
            }
        });
    }
    void filterItems(String key) {
    }
    /**
     * Fills items from the JSON array stored under AppState.colorsKey. It returns without loading
     * anything when checkConnection reports no network, even though the data is read locally.
     */
    public final void loadItems() {
        String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        if (!NetworkUtils.checkConnection(this, true)) return;
        SharedPreferences colorsPrefs = preferences.colorsPrefs;
        // With no colorsPrefs or no stored value the string is "", which JSONArray rejects; the
        // catch then leaves items unchanged.
        String response = colorsPrefs != null ? colorsPrefs.getString(AppState.colorsKey, "") : "";
        try {
            JSONArray list = new JSONArray(response);
            // Each element needs "ID" and "Name"; if one fails, rows added before it stay and the
            // rest are skipped.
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

    public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
        public final CarColors outer = CarColors.this;
        /**
         * The default empty list is replaced by the constructor's argument, which is the
         * activity's items list.
         */
        public ArrayList<HashMap<String, String>> items = new ArrayList<>();
        public Context context;
        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(ColorViewHolder holder, @SuppressLint("RecyclerView")final int position) {
            holder.nameText.setText(items.get(position).get("Name"));
            // The listener is given this adapter and the row position, which indexes items to find
            // the picked color.
            holder.rowLayout.setOnClickListener(new CarColorPickListener(this, position));
        }
        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the shared item_search row layout with the context passed to the
            // constructor.
            View view = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
            return new ColorViewHolder(view);
        }
        public ColorAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.items = items;
        }
        public class ColorViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ConstraintLayout rowLayout;
            /**
             * textView72 shows the name and the layout view takes the row tap.
             */
            public ColorViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.textView72);
                rowLayout = v.findViewById(R.id.layout);
            }
        }
    }
    /**
     * Untitled wait dialog whose progress bar, set up in onCreate, shows the logo image from the
     * activity's resources.
     */
    public class LoadingDialog extends Dialog {
        public LoadingDialog(@NonNull Context context, String text) {
            super(context);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar archedImageProgressBar;
            archedImageProgressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            archedImageProgressBar.setProgressImage(BitmapFactory.decodeResource(CarColors.this.getResources(), R.drawable.logo), 18);
            archedImageProgressBar.setCircleSize(24);
            archedImageProgressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the dialog window if it is still showing when the screen is destroyed.
        loadingDialog.dismiss();
    }
}
