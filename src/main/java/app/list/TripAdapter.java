/*
 * Shows each trip's start and end and lets a running trip be finished through a FinishTrip
 * request. finishTrip is the entry point: it needs the network, stops LocationTracking and builds
 * the URL from the stored user id and access token. The trip id and reached flag in the URL come
 * from AppState. FinishTripTask and RefreshTokenTask both fetch on a background thread and branch
 * on the JSON StatusCode on the main thread. A 401 refreshes the tokens, and a successful refresh
 * calls finishTrip again with the new token.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.Startable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.LocationDbHelper;
import app.common.PrefStore;
import app.network.NetworkUtils;
import services.LocationTracking;

/**
 * Rows of a ticket's trips (maps with "ID", "StartDateTime", "EndDateTime" and "TicketID"). A trip
 * with no end yet shows a finish button, whose FinishTripClickListener asks twice and then lets
 * ConfirmTripClickListener or CancelTripClickListener clear the trip state and call finishTrip.
 */
public class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripViewHolder> {
    public Context context;
    public ArrayList<HashMap<String, String>> trips;
    /** Reloads the trip list once a trip has been finished. */
    public Startable refreshCallback;
    /**
     * Source of the user id and tokens for the request URLs, and where refreshed tokens are
     * written back.
     */
    public PrefStore settings;
    /** The points LocationTracking queued for the running trip. */
    public LocationDbHelper locationStore;

    public TripAdapter(Context context, ArrayList<HashMap<String, String>> trips, Startable refreshCallback) {
        this.context = context;
        this.trips = trips;
        this.refreshCallback = refreshCallback;
        // Both helpers are built once per adapter from the given context.
        this.settings = new PrefStore(context);
        this.locationStore = new LocationDbHelper(context);
    }

    public class TripViewHolder extends RecyclerView.ViewHolder {
        public TextView startView, endView;
        public Button finishButton;

        public TripViewHolder(View view) {
            super(view);
            startView = view.findViewById(R.id.tripStart);
            endView = view.findViewById(R.id.tripEnd);
            finishButton = view.findViewById(R.id.tripFinish);
        }
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip, parent, false);
        return new TripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, @SuppressLint("RecyclerView") int position) {
        HashMap<String, String> trip = trips.get(position);
        String end = trip.get("EndDateTime");
        holder.startView.setText(trip.get("StartDateTime"));
        // The server sends an empty or "null" end while the trip is still running.
        boolean open = end == null || end.equals("") || end.equals("null");
        holder.endView.setText(open ? "" : end);
        // Only running trips show the button, but each bind sets the listener, so a recycled row
        // never keeps an old position.
        holder.finishButton.setVisibility(open ? View.VISIBLE : View.GONE);
        holder.finishButton.setOnClickListener(new FinishTripClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
     * Ends the trip whose id the finish dialog put in AppState.tripTime; AppState.pickupTime says
     * whether the destination was reached ("1") or not ("0"). Tracking has already been switched off
     * in the preferences, so the service is stopped too.
     */
    public static void finishTrip(TripAdapter adapter) {
        // Without a network the method returns before stopping the service or sending anything,
        // and AppState is left as it is.
        if (!NetworkUtils.isNetworkAvailable(adapter.context, true)) {
            return;
        }
        // The service stops before the request is sent, so tracking ends even if the request later
        // fails.
        adapter.context.stopService(new Intent(adapter.context, LocationTracking.class));
        String userId = adapter.settings.getIdPrefs(AppState.idKey);
        String accessToken = adapter.settings.getAccessTokenPrefs(AppState.accessTokenKey);
        // Query values are appended as they stand, for example tripID from AppState.tripTime and
        // isReached "1" or "0" from AppState.pickupTime.
        adapter.new FinishTripTask().execute("https://api.example:8017/mobile/FinishTrip?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&tripID=" + AppState.tripTime + "&isReached=" + AppState.pickupTime);
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are dropped; on a read error
     * it returns whatever was read so far.
     */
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
            // The reader is null only if building it failed, and then there is nothing to close.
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

    /**
     * Returns the body only for HTTP 200; any other code or an IO failure gives null, which both
     * tasks report as the service being unavailable.
     */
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

    public class FinishTripTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (response == null) {
                DialogUtils.showDialog(context, context.getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // A missing StatusCode gives 0; that and any code other than 200, 400 and 401 end
                // with nothing shown.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Clears the finished trip id, announces the change inside the app with
                        // updateTrip, then reloads the list through refreshCallback, which may be
                        // null.
                        AppState.tripTime = "";
                        context.sendBroadcast(new Intent("updateTrip").setPackage(context.getPackageName()));
                        if (refreshCallback != null) {
                            refreshCallback.start();
                        }
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(context, json.optString("StatusMessage"));
                        break;
                    case 401:
                        // The tokens are read at this moment; on success RefreshTokenTask calls
                        // finishTrip again, which reads the newly stored token for its URL.
                        new RefreshTokenTask().execute("https://api.example:8017/mobile/RefreshToken?accessToken="
                                + settings.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken="
                                + settings.getRefreshTokenPrefs(AppState.refreshTokenKey));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(context, context.getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** On 200 stores the new tokens and finishes the trip again; on 400 signs the user out. */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            if (response == null) {
                DialogUtils.showDialog(context, context.getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // Both tokens are stored before finishTrip runs, because it reads the
                        // access token from settings; a missing key throws JSONException and shows
                        // the unavailable dialog.
                        settings.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        settings.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        finishTrip(TripAdapter.this);
                        break;
                    case 400:
                        // Clearing the stored user id signs the user out, and the task flags leave
                        // the login screen alone on the back stack; any other code does nothing.
                        settings.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(context, context.getString(R.string.service_not_available), "OK");
            }
        }
    }
}
