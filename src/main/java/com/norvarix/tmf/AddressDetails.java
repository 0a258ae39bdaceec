/*
 * Every request goes through the same path: an AsyncTask whose background step only calls fetch
 * and keeps the raw body in its response field, then an onPostExecute on the main thread that
 * parses the JSON and branches on its StatusCode. The screen loads the address once on create,
 * fills the text views and keeps the coordinates for the map button. A 401 on the load starts
 * TokenRefreshTask, which stores the new token pair and calls loadDetails again, so each accepted
 * refresh leads to one more full load. The shared loadingDialog is shown by loadDetails and
 * dismissed when a load or delete task finishes.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.listeners.CancelResetListener;
import app.listeners.ConfirmResetListener;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * Shows one saved address (the "ID" extra): name, location, building and unit, contact, notes and
 * contract end, with a map link; its delete button asks for confirmation (CancelResetListener
 * deletes, ConfirmResetListener keeps it). After a delete the address lists are told through the
 * "addrr" broadcast and the screen closes.
 */
public class AddressDetails extends AppCompatActivity {

    /**
     * Empty when the "ID" extra is missing, in which case the request is sent with an empty
     * addressID.
     */
    public String addressId = "";
    public PrefStore sessionManager;
    public LoadingDialog loadingDialog;
    public TextView nameText, locationText, unitText, contactText, notesText, contractText;
    public ImageView backButton;
    public Button mapButton, deleteButton;
    /**
     * Both stay empty until a load succeeds; the map button checks only latitude.
     */
    public String latitude = "", longitude = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_details);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // getStringExtra gives null for a missing extra, and joining null into the URL would send
        // the text "null".
        String extra = getIntent().getStringExtra("ID");
        addressId = extra != null ? extra : "";

        nameText = findViewById(R.id.details_name);
        locationText = findViewById(R.id.details_location);
        unitText = findViewById(R.id.details_unit);
        contactText = findViewById(R.id.details_contact);
        notesText = findViewById(R.id.details_notes);
        contractText = findViewById(R.id.details_contract);
        backButton = findViewById(R.id.imageView7);
        mapButton = findViewById(R.id.details_map);
        deleteButton = findViewById(R.id.details_delete);

        sessionManager = new PrefStore(this);
        loadingDialog = new LoadingDialog(this, "");
        // Not cancelable, so the back key cannot close it while a request is running.
        loadingDialog.setCancelable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, latitude "25.2" and longitude "55.3" give the query "25.2,55.3";
                // before a successful load the button does nothing.
                if (!latitude.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + latitude + "," + longitude)));
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(AddressDetails.this);
                // setUpDialog requests the no-title feature before setting the content, because
                // Android rejects a window feature requested after the content is added; the view
                // it returns is the dialog's title.
                TextView title = (TextView) StringUtils.setUpDialog(dialog, Window.FEATURE_NO_TITLE, false, R.layout.dialog_reset, R.id.textView185);
                TextView message = dialog.findViewById(R.id.txt_dia);
                title.setText(getString(R.string.app_name_mine));
                message.setText(getString(R.string.are_you_sure));
                // As on the other confirmations, btn_no carries out the action and button40 only
                // closes the dialog.
                Button confirm = dialog.findViewById(R.id.btn_no);
                confirm.setOnClickListener(new CancelResetListener(AddressDetails.this, dialog));
                Button keep = dialog.findViewById(R.id.button40);
                keep.setOnClickListener(new ConfirmResetListener(AddressDetails.this, dialog));
                dialog.show();
            }
        });

        // Runs on every create, so a recreated activity fetches the address again.
        loadDetails();
    }

    public final void loadDetails() {
        // When the check fails nothing is sent and the loading dialog is never shown.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        loadingDialog.show();
        // The token is read at each call, so a load that follows a refresh uses the newly stored
        // token.
        String accessToken = sessionManager.getAccessTokenPrefs(AppState.accessTokenKey);
        new DetailsTask().execute("https://api.service.example:8017/mobile/GetAddressDetails?accessToken="
                + accessToken + "&addressID=" + addressId);
    }

    /**
     * Lines are joined without separators, which leaves JSON unchanged; on an IOException the text
     * read up to that point is returned, and bytes are decoded with the platform's default
     * charset.
     */
    public static String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
        return sb.toString();
    }

    // GET of the given URL; the body is kept only on HTTP 200.
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // getResponseCode sends the request; any other HTTP status gives null, so a 401 is
            // only acted on when it comes inside an HTTP 200 body as StatusCode.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null stands for a non-200 status, a bad URL or an I/O failure, and every task shows the
        // service-not-available dialog for it.
        return null;
    }

    // A 401 after a refresh attempt failed: the session is over.
    public final void openLogin() {
        // Only the id preference is cleared; the clear-task flag removes the current screens, so
        // back cannot return to them.
        sessionManager.setIdPrefs(AppState.idKey, "");
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Loads the address. On 401 the tokens are refreshed and the load runs again.
     */
    public class DetailsTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        public String doInBackground(String... urls) {
            // The body travels through this field rather than the return value, so onPostExecute
            // ignores its result argument.
            response = fetch(urls[0]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before branching, so a 401 also closes it; loadDetails shows it again once
            // the refresh succeeds.
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(AddressDetails.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // optInt gives 0 when StatusCode is missing, which falls to the default branch,
                // and optString then shows an empty message.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // A missing "Address" object throws JSONException, caught below as service
                        // not available.
                        JSONObject address = json.getJSONObject("Address");
                        nameText.setText(address.optString("Name"));
                        locationText.setText(address.optString("Description"));
                        // optString gives "" for missing keys, so with neither tower nor unit the
                        // view shows " - ".
                        unitText.setText(address.optString("Tower") + " - " + address.optString("Unit"));
                        contactText.setText(address.optString("ContactName") + " " + address.optString("ContactMobile"));
                        notesText.setText(address.optString("Notes"));
                        contractText.setText(address.optString("ContractEndDate"));
                        latitude = address.optString("Latitude");
                        longitude = address.optString("Longitude");
                        break;
                    case 401:
                        // Both tokens are read at this moment and sent to RefreshToken.
                        new TokenRefreshTask().execute("https://api.service.example:8017/mobile/RefreshToken?accessToken="
                                + sessionManager.getAccessTokenPrefs(AppState.accessTokenKey)
                                + "&refreshToken=" + sessionManager.getRefreshTokenPrefs(AppState.refreshTokenKey));
                        break;
                    default:
                        DialogUtils.showDialog(AddressDetails.this, json.optString("StatusMessage"), "OK");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(AddressDetails.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Stores the new token pair and loads the address again; a rejected refresh opens LoginActivity.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        public String doInBackground(String... urls) {
            response = fetch(urls[0]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // This task never touches the loading dialog, since loadDetails shows it again after a
            // refresh.
            if (response == null) {
                DialogUtils.showDialog(AddressDetails.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                if (json.optInt("StatusCode") == 200) {
                    // getString throws when a token is missing; the access token is stored first,
                    // so a reply without RefreshToken leaves a new access token beside the old
                    // refresh token.
                    sessionManager.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                    sessionManager.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                    // Repeats the whole load, so a further 401 starts another refresh.
                    loadDetails();
                } else {
                    // Any status but 200, including 0 for a missing StatusCode, ends the session.
                    openLogin();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(AddressDetails.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Sends the DeleteAddress request built by CancelResetListener. On success the address lists
     * reload (the "addrr" broadcast) and the screen closes.
     */
    public class DeleteAddressTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        public String doInBackground(String... urls) {
            response = fetch(urls[0]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(AddressDetails.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // setPackage keeps the broadcast inside this app, where the address lists
                        // listen for "addrr".
                        Intent intent = new Intent("addrr");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        finish();
                        break;
                    case 401:
                        // On delete a 401 goes straight to login, with no token refresh.
                        openLogin();
                        break;
                    default:
                        DialogUtils.showDialog(AddressDetails.this, json.optString("StatusMessage"), "OK");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(AddressDetails.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * The logo wait dialog; the text argument is not shown.
     */
    public class LoadingDialog extends Dialog {
        public LoadingDialog(Context context, String text) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar progressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            progressBar.setProgressImage(BitmapFactory.decodeResource(AddressDetails.this.getResources(), R.drawable.logo), 18);
            progressBar.setCircleSize(24f);
            progressBar.setArchSize(26.75f);
            // White circle, dark arch of 210 degrees and stroke 8.85, turning 6 degrees per frame,
            // which is one full turn every 60 frames.
            StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog if a task is still running when the screen goes away.
        loadingDialog.dismiss();
    }
}
