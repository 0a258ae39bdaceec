package com.norvarix.tmf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.checklist.ui.MessageAdapter;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

/**
 * The notes of one inspection report item (its id in the "itemID" extra, from NewCheckListItem),
 * shown as a conversation with MessageAdapter, and a box to add a note. The list is loaded on
 * resume and again after a note is added.
 */
public class InspectionItemNotes extends AppCompatActivity {
    public ArrayList<HashMap<String, String>> notes = new ArrayList<>();
    public MessageAdapter adapter;
    public RecyclerView notesList;
    public TextView titleView, emptyView;
    public ImageView backImage, sendImage;
    public EditText noteInput;
    public LoadingDialog loadingDialog;
    public PrefStore prefs;
    public String itemId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_item_notes);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        backImage = (ImageView) findViewById(R.id.imageView10);
        titleView = (TextView) findViewById(R.id.textView11);
        notesList = (RecyclerView) findViewById(R.id.rv_view);
        emptyView = (TextView) findViewById(R.id.textView151);
        noteInput = (EditText) findViewById(R.id.noteInput);
        sendImage = (ImageView) findViewById(R.id.sendNote);

        prefs = new PrefStore(getApplicationContext());
        loadingDialog = new LoadingDialog(InspectionItemNotes.this, "");
        loadingDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("itemID") != null) {
            itemId = extras.getString("itemID");
        }
        titleView.setText("Notes");

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        notesList.setLayoutManager(manager);
        adapter = new MessageAdapter(this, notes);
        notesList.setAdapter(adapter);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNote();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
    }

    public final void loadNotes() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        loadingDialog.show();
        new NotesTask().execute("https://inspections.example:8017/mobile/GetInspectionReportItemNotes?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&itemID=" + itemId);
    }

    /** Sends the typed note; an empty box asks for the text first. */
    public final void addNote() {
        String note = noteInput.getText().toString();
        if (note.trim().equals("")) {
            DialogUtils.showSimpleDialog(this, getString(R.string.please_enter_comments));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        loadingDialog.show();
        new AddNoteTask().execute("https://inspections.example:8017/mobile/AddInspectionReportItemNote?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&itemID=" + itemId + "&note=" + encode(note));
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        loadingDialog.show();
        new RefreshTokenTask(retry).execute("https://inspections.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String readStream(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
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
        return buffer.toString();
    }

    /** The body of a GET when the HTTP status is 200, else null. */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class NotesTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showSimpleDialog(InspectionItemNotes.this, getString(R.string.service_not_available));
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        notes.clear();
                        JSONArray array = json.getJSONArray("Notes");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject note = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Message", note.optString("Message"));
                            map.put("FromUsername", note.optString("FromUsername"));
                            map.put("Direction", note.optString("Direction"));
                            map.put("SentDateTime", note.optString("SentDateTime"));
                            notes.add(map);
                        }
                        emptyView.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        if (!notes.isEmpty()) {
                            notesList.scrollToPosition(notes.size() - 1);
                        }
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(InspectionItemNotes.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(InspectionItemNotes.this::loadNotes);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showSimpleDialog(InspectionItemNotes.this, getString(R.string.service_not_available));
            }
        }
    }

    public class AddNoteTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showSimpleDialog(InspectionItemNotes.this, getString(R.string.service_not_available));
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        noteInput.setText("");
                        loadNotes();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(InspectionItemNotes.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(InspectionItemNotes.this::addNote);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showSimpleDialog(InspectionItemNotes.this, getString(R.string.service_not_available));
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showSimpleDialog(InspectionItemNotes.this, getString(R.string.service_not_available));
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(InspectionItemNotes.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showSimpleDialog(InspectionItemNotes.this, getString(R.string.service_not_available));
            }
        }
    }
}
