package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for declining one request, the twin of CancelRequest: the user picks one of the reasons
 * that RequestDetails kept from the details call (AppState.customerPhone holds them as a JSON
 * array of ID/Name) and may add a comment. A 401 reply refreshes the tokens once and sends the
 * decline again.
 */
public class DeclineRequest extends AppCompatActivity {
    public EditText commentEdit;
    public LoadingDialog progressDialog;
    public PrefStore preferences;
    /**
     * Taken from the "requestID" extra that DeclineRequestClickListener puts.
     */
    public String requestId = "";
    public ImageView closeImage;
    public Button backButton, submitButton;
    public MaterialSpinner reasonSpinner;
    public List<String> reasonNames = new ArrayList<>(), reasonIds = new ArrayList<>();
    public int selectedReasonIndex = -1;
    public String response = "", accessToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decline_request);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));
        requestId = getIntent().getExtras().getString("requestID");
        preferences = new PrefStore(this);
        progressDialog = new LoadingDialog(this, "");
        progressDialog.setCancelable(false);
        reasonSpinner = findViewById(R.id.editText14);
        submitButton = findViewById(R.id.button4);
        backButton = findViewById(R.id.button6);
        commentEdit = findViewById(R.id.editText15);
        closeImage = findViewById(R.id.imageView7);

        // Names and ids are filled in step, so index i of both lists is the same reason.
        try {
            JSONArray list = new JSONArray(AppState.customerPhone);
            for (int j = 0; j < list.length(); j++) {
                JSONObject o = list.getJSONObject(j);
                reasonIds.add(o.getString("ID"));
                reasonNames.add(o.getString("Name"));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        reasonSpinner.setItems(reasonNames);
        commentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});

        reasonSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                reasonSpinner.setText((String) item);
                selectedReasonIndex = position;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.hideKeyboard(DeclineRequest.this);
                // Until a reason is picked the spinner shows no chosen item.
                if (selectedReasonIndex < 0 || selectedReasonIndex >= reasonIds.size()) {
                    DialogUtils.showSimpleDialog(DeclineRequest.this, getString(R.string.please_select_reason));
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(DeclineRequest.this, true)) return;
                new DeclineRequestTask().execute();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    /**
     * Sends the decline with the chosen reason id and the URL-encoded comment.
     */
    @SuppressLint("StaticFieldLeak")
    public class DeclineRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            response = null;
            try {
                accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                String reasonId = reasonIds.get(selectedReasonIndex);
                String comment = URLEncoder.encode(commentEdit.getText().toString(), "UTF-8");
                String url = "https://service.example:8017/mobile/DeclineRequest?accessToken=" + accessToken
                        + "&requestID=" + requestId + "&reasonID=" + reasonId + "&comment=" + comment;
                response = ApiClient.get(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(DeclineRequest.this, getString(R.string.server_error), "OK");
                return;
            }
            try {
                JSONObject obj = new JSONObject(response);
                String message = obj.optString("StatusMessage");
                switch (obj.optInt("StatusCode")) {
                    case 200: {
                        // Back to the request list, which reloads on resume.
                        Intent intent = new Intent(DeclineRequest.this, Requests.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    case 400:
                        DialogUtils.showDialog(DeclineRequest.this, message, "OK");
                        break;
                    case 401:
                        if (!NetworkUtils.isNetworkAvailable(DeclineRequest.this, true)) return;
                        new RefreshTokenTask().execute();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(DeclineRequest.this, getString(R.string.server_error), "OK");
            }
        }
    }

    /**
     * Exchanges the stored tokens for a new pair, then sends the decline again. A 400 ends the
     * session: the stored id is cleared and login opens on a fresh task.
     */
    @SuppressLint("StaticFieldLeak")
    public class RefreshTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            response = null;
            try {
                String refreshToken = preferences.getRefreshTokenPrefs(AppState.refreshTokenKey);
                accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                response = ApiClient.get("https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken
                        + "&refreshToken=" + refreshToken);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(DeclineRequest.this, getString(R.string.server_error), "OK");
                return;
            }
            try {
                JSONObject obj = new JSONObject(response);
                switch (obj.optInt("StatusCode")) {
                    case 200:
                        preferences.setAccessTokenPrefs(AppState.accessTokenKey, obj.getString("AccessToken"));
                        preferences.setRefreshTokenPrefs(AppState.refreshTokenKey, obj.getString("RefreshToken"));
                        if (!NetworkUtils.isNetworkAvailable(DeclineRequest.this, true)) return;
                        new DeclineRequestTask().execute();
                        break;
                    case 400: {
                        preferences.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(DeclineRequest.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(DeclineRequest.this, getString(R.string.server_error), "OK");
            }
        }
    }
}
