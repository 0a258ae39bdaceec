package services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.LocationDbHelper;
import app.common.PrefStore;

import app.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import static app.common.AppState.*;

/**
 * Android service with no binding support. All work happens in the start and lifecycle callbacks,
 * the location listener, and AsyncTask subclasses. The tasks are declared as inner classes so they
 * can reach the service's fields, context methods and shared preferences. Because they are inner,
 * each task holds a reference to this service instance for as long as it runs.
 */
public class LocationTracking extends Service {
    /**
     * Set to the system LocationManager on every start and set back to null when updates are
     * removed, so a null value means no listener is currently registered through this field.
     */
    public LocationManager locationManager;
    /**
     * The single listener that receives both network and GPS fixes; it is replaced on each start
     * after the previous one is detached.
     */
    public GpsLocationListener locationListener;
    /**
     * Broadcast intent built once in onCreate and reused for every fix, so each sendBroadcast
     * carries the extras written by the latest putExtra calls.
     */
    public Intent locationIntent;

    /**
     * Latest fix, kept in fields so that trip-start and refresh tasks that complete later can
     * build their request or queue entry from it. Both stay 0.0 until the first fix arrives while
     * tracking is on.
     */
    public Double _latitute = 0.0;
    public Double _longitute = 0.0;

    /**
     * Local queue of location strings: saveLocation appends a point, and getLocations reads back
     * all of them when an upload starts.
     */
    public LocationDbHelper db;

    /**
     * Empty constructor: the platform creates the service itself, and all setup waits for
     * onCreate, where a Context is available.
     */
    public LocationTracking() {
    }


    /**
     * Reads a response stream to the end and returns its text. readLine strips line terminators,
     * so a body spread over several lines comes back joined without separators; for a JSON body
     * this keeps it parseable.
     */
    public static String readStream(LocationTracking locationTracking, InputStream in) {
        BufferedReader buffer = null;
        StringBuffer stringBuffer = new StringBuffer();

        try {

            String line = "";
            buffer = new BufferedReader(new InputStreamReader(in));
            // If an IOException occurs midway, the loop stops and the lines already appended are
            // still returned. A cut-off body therefore reaches the JSON parser, which then throws
            // JSONException in the caller.
            while ((line = buffer.readLine()) != null) {
                stringBuffer.append(line);

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped InputStreamReader and the connection's
            // input stream.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        }
        // A body with no lines yields an empty string, not null. The callers treat any non-null
        // value as a body, so JSONObject then throws in their onPostExecute.
        return stringBuffer.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only as a started service
        // through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        // Runs once per service instance, before the first onStartCommand, so db, ps and
        // locationIntent exist by the time any listener callback or task uses them.
        super.onCreate();
        // Receivers in the app have to filter on this custom action string to get each fix.
        locationIntent = new Intent("Hello World");
        // Restricting the intent to this app's package keeps the coordinates from reaching
        // receivers in other apps that register the same action.
        locationIntent.setPackage(getPackageName());
        SharedPreferences prefs = getSharedPreferences("Location", MODE_PRIVATE);
        db = new LocationDbHelper(this);
        // PrefStore is built from the application context rather than from the service itself.
        ps = new PrefStore(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The whole teardown sits in a try block with an empty catch. Any exception here, such as
        // a null preference value reaching equals, is swallowed, and neither branch completes.
        try {
            String mPrefs = ps.getUpdatePrefs(updatePrefKey);

            // Only the exact string "false" counts as tracking switched off; any other value,
            // "true" included, takes the broadcast branch below.
            if(mPrefs.equals("false")){
                if (locationManager != null) {
                    //noinspection MissingPermission
                    locationManager.removeUpdates(locationListener);
                    // Clearing both fields marks the listener as detached for the null checks in
                    // onStartCommand and in the listener itself.
                    locationManager = null;
                    locationListener = null;
                }
                stopService(new Intent(getApplicationContext(), LocationTracking.class));
            }
            else {

                // Sent whenever the update value is anything but "false". The explicit component
                // means only SensorRestarterBroadcastReceiver receives it, and that receiver
                // decides what follows.
                Intent broadcastIntent = new Intent(this, SensorRestarterBroadcastReceiver.class);
                sendBroadcast(broadcastIntent);
            }

        } catch (Exception e) { }



    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Called when the user removes the app's task from recents. It makes the same
        // stop-or-broadcast decision as onDestroy, but no try block surrounds it, so an exception
        // from the preference read or from equals propagates out of this callback.
        String mPrefs = ps.getUpdatePrefs(updatePrefKey);

        if(mPrefs.equals("false")){
            if (locationManager != null) {
                //noinspection MissingPermission
                locationManager.removeUpdates(locationListener);
                locationManager = null;
                locationListener = null;
            }
            stopService(new Intent(getApplicationContext(), LocationTracking.class));
        }
        else {

            Intent broadcastIntent = new Intent(this, SensorRestarterBroadcastReceiver.class);
            sendBroadcast(broadcastIntent);
        }
    }



    /**
     * Every start, including a sticky restart, re-runs the whole setup: notification, foreground
     * state and a fresh listener. Starting again first removes the listener registered by the
     * previous start, so only one listener stays attached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        // Notification channels exist only from Android 8.0 (API 26), and there a foreground
        // notification must name one. Creating a channel whose ID already exists does not add a
        // second one, so repeating this on every start still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("ForegroundServiceChannel", "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        // Every start resets AppState.selectedIndex to 0, a sticky restart included.
        AppState.selectedIndex = 0;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. With request code 0 and no flags, later
        // starts get back the same PendingIntent for this equal intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(this, "ForegroundServiceChannel");
        notificationBuilder.setContentTitle("Trip Started");
        // input comes from the inputExtra extra and is null after a sticky restart, in which case
        // the notification shows only its title.
        notificationBuilder.setContentText(input);
        notificationBuilder.setSmallIcon(R.mipmap.tasleeh_logo_grey);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        // Promotes the service to the foreground with the fixed notification ID 12354. Because
        // every start uses the same ID, a repeated start replaces the notification instead of
        // adding another.
        startForeground(12354, notification);

        if (locationManager != null && locationListener != null) {
            //noinspection MissingPermission
            locationManager.removeUpdates(locationListener);
        }
        // A new listener object is created after the old one is removed, so the
        // requestLocationUpdates calls below never register the same listener twice.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationTracking.GpsLocationListener();


        // Below API 23 (Android 6.0) location permissions are granted at install time, so no
        // runtime check is made; from API 23 on, the block runs when either fine or coarse
        // location permission is granted. If neither is granted, no updates are requested, yet the
        // service stays in the foreground and still returns START_STICKY.
        int i = Build.VERSION.SDK_INT;
        if ((i < 23) || (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            // 15000 ms means neither provider delivers fixes more often than about once every 15
            // seconds; with a minimum distance of 0, the time interval alone limits updates.
            long MIN_TIME_BTW_UPDATES = 15000;

            float MIN_DISTANCE_BTW_UPDATES = 0;

            // Network and GPS fixes both go to the same listener, so with both providers active it
            // can receive roughly two fixes per 15-second interval. Each of those fixes is fully
            // processed: broadcast, then stored and uploaded or used for a trip start.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER
                    , MIN_TIME_BTW_UPDATES
                    , MIN_DISTANCE_BTW_UPDATES
                    , locationListener);


            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER
                    , MIN_TIME_BTW_UPDATES
                    , MIN_DISTANCE_BTW_UPDATES
                    , locationListener);

        }


        // START_STICKY asks the system to re-create the service after it is killed and to call
        // onStartCommand again with a null intent, which is why the extra is read behind a null
        // check.
        return START_STICKY;
    }

    /**
     * Preference accessor shared by the service, the listener and every task; it is assigned in
     * onCreate and never replaced.
     */
    public PrefStore ps;

    /**
     * An inner class, so the callbacks can use the service's ps, db, locationIntent and fields
     * directly. Its callbacks run on the looper of the thread that called requestLocationUpdates,
     * the main thread in onStartCommand, so they never run at the same time as the tasks'
     * onPostExecute.
     */
    public class GpsLocationListener implements LocationListener{

        @Override
        public void onLocationChanged(Location location) {


            // Both values are re-read on every fix, so a change to the update or ticket preference
            // takes effect at the next fix without restarting the service.
            String UpdateNeeded =  ps.getUpdatePrefs(updatePrefKey);
            String ticketID = ps.getTicketIdPrefs(ticketIdKey);

            // Only the exact string "true" processes the fix; every other value, "false" included,
            // goes to the else branch, which detaches the listener.
            if(UpdateNeeded.equals("true")) {

                Double latitide = location.getLatitude();
                Double longitute = location.getLongitude();

                // The extras are rewritten on the shared intent each time, so a receiver always
                // sees this fix, and the provider name tells whether it came from the network or
                // the GPS provider.
                locationIntent.putExtra("Latitude", location.getLatitude());
                locationIntent.putExtra("Longitude", location.getLongitude());
                locationIntent.putExtra("Provider", location.getProvider());
                sendBroadcast(locationIntent);


                // Saved before the how branch, so startTrip and any later TripStartTask or refresh
                // task see this fix.
                _latitute = location.getLatitude();
                _longitute = location.getLongitude();

                // The same coordinates are also written into the static AppState.minFare and
                // AppState.maxFare fields, latitude first.
                AppState.minFare = _latitute;
                AppState.maxFare = _longitute;



                // When ps.howPrefs is null the value stays empty. An empty value matches neither
                // "1" nor "2", so the fix is only broadcast, never stored or sent.
                SharedPreferences howPrefs = ps.howPrefs;
                String howString = "";
                if (howPrefs != null) {
                    howString = howPrefs.getString(howKey, "");
                }

                // "1" starts the trip and switches to "2"; "2" stores the point and uploads pending ones
                if(howString.equals("1")){
                    // The value switches to "2" before the start request is sent, so the next fix,
                    // about 15 seconds later, already takes the store-and-upload branch whatever
                    // the start request returns. For example, fix A arrives with "1" and sends the
                    // start request; fix B then arrives with "2" and is queued and uploaded.
                    ps.setHowPrefs(howKey, "2");

                    String userIdString = ps.getIdPrefs(idKey);
                    String accessTokenPrefString = ps.getAccessTokenPrefs(accessTokenKey);

                    // The start request carries this fix's coordinates as decimal strings such as
                    // "25.2" and "55.3". If no network is available, startTrip sends nothing and
                    // this fix is not queued.
                    startTrip(LocationTracking.this, userIdString, accessTokenPrefString,
                            ticketID, String.valueOf(_latitute), String.valueOf(_longitute));
                }
                else if(howString.equals("2")){

                    // Queue entry format: an opening bracket, the device's local time in the
                    // pattern yyyy-MM-ddTHH:mm:ss with no zone, then latitude and longitude,
                    // separated by commas and closed by a bracket. For example, latitude 25.2 and
                    // longitude 55.3 give [yyyy-MM-ddTHH:mm:ss,25.2,55.3].
                    String civilLocationString = "[" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis())) + ","
                            + _latitute + "," + _longitute + "]";

                    // The point is written to the queue before any upload is attempted. It
                    // therefore survives a missing network or a failed upload and goes out with a
                    // later batch.
                    db.saveLocation(civilLocationString);
                    String userIdString = ps.getIdPrefs(idKey);
                    String accessTokenPrefString = ps.getAccessTokenPrefs(accessTokenKey);


                    // Without a network the point just waits in the queue; uploadLocations makes
                    // its own availability check, passing true rather than false as the second
                    // argument.
                    boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext(), false);
                    if (isNetworkAvailable) {

                        // Each qualifying fix starts a new upload task that sends the whole queue,
                        // not only this point.
                        uploadLocations();

                    }

                }

            }
            else{

                // Reached for any update value other than "true": updates are removed and both
                // fields cleared, so no more fixes arrive until onStartCommand registers a new
                // listener. The foreground notification and the service itself stay up.
                if (locationManager != null) {
                    //noinspection MissingPermission
                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                    locationListener = null;
                }
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

            // Called when any provider this listener registered with is turned on; the provider
            // name is not checked, so network and GPS show the same message.
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onProviderDisabled(String provider) {

            // Shows the same message for whichever registered provider was turned off.
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();

        }
    }






    /**
     * Starts one UploadLocationsTask when the network check passes. AsyncTask.execute runs tasks
     * one at a time on a shared background thread, so overlapping calls queue up, and each task
     * reads the queue only when its own doInBackground starts.
     */
    public final void uploadLocations(){

            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext(), true);
            if (isNetworkAvailable) {

                // The URL carries an empty query; all parameters travel in the POST body that the
                // task writes.
                final String locationsUrl = "https://service.example:8017/mobile/UpdateUserLocations?";

                new UploadLocationsTask().execute(locationsUrl);
            }

    }

    /**
     * Overwritten with the queue contents by each upload's doInBackground and cleared after a
     * successful one. It is shared between tasks, so it only reflects the most recent read.
     */
    public ArrayList<String> pendingLocations = new ArrayList<String>();
    /**
     * The semicolon-joined string last sent; it is reset to empty after StatusCode 200.
     */
    public String locationsString;

    /**
     * Posts the queued points. On StatusCode 200 the points it sent are removed from the queue.
     * On 401 the token is refreshed, and TokenRefreshTask then runs uploadLocations again.
     */
    public class UploadLocationsTask extends AsyncTask
    {
        /**
         * Response body. It stays null when the queue was empty or the request failed, and
         * onPostExecute checks this field rather than its argument.
         */
        public String _retString;
        /**
         * Snapshot of exactly what this task sent. It is a separate list, so later changes to the
         * shared pendingLocations do not alter what the 200 handler removes.
         */
        private ArrayList<String> _sentLocations = new ArrayList<String>();

        @Override
        public Object doInBackground(Object[] params) {
            String url = (String) params[0];
            URL myUrl = null;
            try {

                myUrl = new URL(url);

                // openConnection sends nothing yet; the request goes out when the body is written.
                HttpURLConnection httpConnection = (HttpURLConnection) myUrl.openConnection();


                // POST with doOutput set; the form-encoded query built below becomes the request
                // body.
                httpConnection.setRequestMethod("POST");

                httpConnection.setDoInput(true);

                httpConnection.setDoOutput(true);

                StringBuilder result = new StringBuilder();
                // Reads every stored point at the moment the task starts, on the background
                // thread.
                pendingLocations = db.getLocations();
                _sentLocations = new ArrayList<String>(pendingLocations);
                // Each entry is followed by a semicolon, and the trailing one is cut below: two
                // entries [a] and [b] become "[a];[b];" and then "[a];[b]".
                for (String s : pendingLocations)
                    result.append(s).append(';');

                // With an empty queue nothing is sent and _retString stays null, so onPostExecute
                // does nothing.
                if( pendingLocations.size() > 0) {
                    locationsString = result.substring(0, result.length() - 1);

                    String accessTokenString = ps.getAccessTokenPrefs(accessTokenKey);
                    String userIdString = ps.getIdPrefs(idKey);
                    String ticketIdString = ps.getTicketIdPrefs(ticketIdKey);
                    SharedPreferences tripPrefs = ps.tripPrefs;
                    // Trip ID stored under tripKey. It is empty when ps.tripPrefs is null or holds
                    // no value, and is then sent as an empty parameter.
                    String tripIdString = tripPrefs != null ? tripPrefs.getString(tripKey, "") : "";

                    // Uri.Builder percent-encodes each value, so the semicolons, commas, brackets
                    // and colons in locationsString reach the server as one form parameter.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("loggedInUserID", userIdString)
                            .appendQueryParameter("accessToken", accessTokenString)
                            .appendQueryParameter("tripID", tripIdString)
                            .appendQueryParameter("ticketID", ticketIdString)
                            .appendQueryParameter("locations", locationsString);

                    // getEncodedQuery returns the key=value pairs joined by & without a leading
                    // question mark, which is the form body.
                    String query = builder.build().getEncodedQuery();


                    OutputStream outputStream = httpConnection.getOutputStream();
                    // The body is written as UTF-8, and the writer is flushed and closed before
                    // the response is read; closing it also closes outputStream.
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(query);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();


                    // Writing the body already opened the connection, so this connect call has no
                    // further effect.
                    httpConnection.connect();

                    // getInputStream throws IOException for HTTP error statuses, and the catch
                    // then leaves _retString null. The StatusCode values handled in onPostExecute
                    // can therefore only arrive in a JSON body sent with a non-error HTTP status.
                    InputStream in = new BufferedInputStream(httpConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line = "";
                    StringBuilder resultAdd = new StringBuilder();

                    // Lines are joined without separators, as in readStream.
                    while ((line = reader.readLine()) != null) {
                        resultAdd.append(line);
                    }
                    _retString = resultAdd.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            // The return value and _retString are the same string; onPostExecute reads the field.
            return _retString;
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; the result is a String or null, so the
            // cast does not fail.
            super.onPostExecute((String) result);

            if (_retString != null) {
                try {

                    // A body that is not valid JSON throws JSONException and leaves the queue
                    // unchanged for a later attempt.
                    JSONObject myJson = new JSONObject(_retString);

                    String message = myJson.optString("StatusMessage");

                    // optInt yields 0 when StatusCode is missing or not a number, and 0 matches no
                    // case below.
                    int statusCode = myJson.optInt("StatusCode");

                    // StatusCodes other than 200 and 401 leave the queue as it was, so those
                    // points are resent with the next upload.
                    switch (statusCode) {
                        case 200: {
                            // Deletes only the points this upload sent. Points saved after this
                            // upload's snapshot was read stay queued.
                            ArrayList<String> remaining = db.getLocations();
                            // ArrayList.remove(Object) deletes the first equal entry on each call,
                            // so duplicates are handled by count: if the queue holds three
                            // identical entries and two were sent, one stays.
                            for (String s : _sentLocations)
                                remaining.remove(s);
                            // The queue is rebuilt by clearing it and saving the remaining points
                            // back in the order getLocations returned them.
                            db.clearLocations();
                            for (String s : remaining)
                                db.saveLocation(s);
                            // Both shared fields are reset so they do not carry the sent batch
                            // into the next upload.
                            pendingLocations.clear();
                            locationsString = "";
                        }
                        break;

                        case 401: {
                            // A refresh is attempted only with a network. Without one, the 401 is
                            // dropped and the points stay queued until the next upload.
                            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext(), true);
                            if (isNetworkAvailable) {

                                SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                                SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                                SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                                SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                                SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                                SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                                SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                                SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                                SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                                SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                                SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                                SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                                SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                                SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                                SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                                SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                                SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                                SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                                SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                                SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                                SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                                SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                                SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                                SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                                SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                                SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                                SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                                SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                                SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                                SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                                SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                                SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                                SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                                SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                                SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                                SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                                SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                                SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                                SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                                SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                                SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                                SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                                // Current access and refresh tokens, each read from a preference
                                // file named after its own key; empty when absent.
                                String accessTokenPrefString = accessTokenPref != null ? accessTokenPref.getString(accessTokenKey, "") : "";
                                String refreshTokenPrefSTring = refreshTokenPref != null ? refreshTokenPref.getString(refreshTokenKey, "") : "";


                                // Both tokens go in the query string of a GET request, which is
                                // HttpURLConnection's default because TokenRefreshTask sets no
                                // method.
                                String urlString = "https://service.example:8017/mobile/RefreshToken?" +
                                        "accessToken=" + accessTokenPrefString + "&refreshToken=" + refreshTokenPrefSTring;

                                // On StatusCode 200, TokenRefreshTask stores the new tokens and
                                // calls uploadLocations. That call reads the queue again, so
                                // points added in the meantime are included.
                                new TokenRefreshTask().execute(urlString);


                            }

                        }
                        break;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }
    }

    /**
     * Exchanges the stored access and refresh tokens for new ones, then repeats the location
     * upload; UploadLocationsTask starts it after a 401.
     */
    public class TokenRefreshTask extends AsyncTask {

        /**
         * Set only when the HTTP status is 200; it is null otherwise, which leads to the error
         * dialog.
         */
        public String _retString;

        @Override
        public Object doInBackground(Object[] params) {

            String url = (String) params[0];

            URL myUrl = null;

            try {

                myUrl = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

                // getResponseCode sends the request. Any HTTP status other than 200 leaves the
                // body unread and _retString null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();
                    // readStream returns the body as one string, which is empty if the body had no
                    // lines.
                    _retString = readStream(LocationTracking.this, in);
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Always returns null; onPostExecute works from the _retString field.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            // Null means there is no usable response, so the code falls through to the dialog at
            // the end.
            if (_retString != null) {

                try {
                    // Any JSONException, whether from parsing or from a missing token field, skips
                    // the return below and shows the dialog.
                    JSONObject myJson = new JSONObject(_retString);
                    String message = myJson.optString("StatusMessage");

                    // Holds the numeric StatusCode, or 0 when it is absent.
                    int statusMessage = myJson.optInt("StatusCode");

                    switch (statusMessage) {
                        case 200: {

                            // Both tokens are read before anything is stored, so if either field
                            // is missing, getString throws and neither preference changes.
                            String accessToken = myJson.getString("AccessToken");
                            String refreshToken = myJson.getString("RefreshToken");

                            SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                            SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                            SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                            SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // commit writes synchronously and returns once the file is updated, so
                            // the stored token is in place before uploadLocations starts the next
                            // task.
                            SharedPreferences.Editor editorToken = accessTokenPref.edit();
                            editorToken.putString(accessTokenKey, accessToken);
                            editorToken.commit();

                            // The refresh token is replaced too, so the next refresh request sends
                            // the new value.
                            SharedPreferences.Editor editorRefresh = refreshTokenPref.edit();
                            editorRefresh.putString(refreshTokenKey, refreshToken);
                            editorRefresh.commit();

                            String userIdString = idPref != null ? idPref.getString(idKey, "") : "";
                            String accessTokenString = accessTokenPref.getString(accessTokenKey,  "");
                            String ticketIdString = tickeIdPref != null ? tickeIdPref.getString(ticketIdKey,  "") : "";


                            Double latitide = _latitute;

                            // Repeats the upload that got a 401, now with the new tokens; the new
                            // task is queued behind any AsyncTask already running.
                            uploadLocations();


                        }
                        break;

                        // StatusCode 400 from the refresh clears the stored user ID and sends the
                        // user to the login screen.
                        case 400: {
                            SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                            SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                            SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                            SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // Only the user ID is cleared here; the token preferences keep their
                            // values.
                            SharedPreferences.Editor editor = idPref.edit();
                            editor.putString(idKey, "");
                            editor.commit();


                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            // NEW_TASK is required to start an activity from a service context,
                            // and CLEAR_TASK removes the app's existing activities from that task,
                            // so login is the only screen.
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                        }
                        break;
                    }
                    // Reached for every parsed response, including StatusCodes other than 200 and
                    // 400, so the dialog below appears only for a null body or a JSON error.
                    return;

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Shown with the application context, the service-not-available string and an OK
            // button.
            DialogUtils.showDialog(getApplicationContext(), getString(R.string.service_not_available),
                    "OK");

        }

    }

    /**
     * Performs the same token refresh as TokenRefreshTask, but on success it repeats the trip
     * start instead of the location upload; TripStartTask starts it after a 401.
     */
    public class RefreshAndStartTripTask extends AsyncTask {

        public String _retString;

        @Override
        public Object doInBackground(Object[] params) {

            String url = (String) params[0];

            URL myUrl = null;

            try {

                myUrl = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

                // As in TokenRefreshTask, only HTTP 200 reads the body; any other status or an
                // IOException leaves _retString null and leads to the dialog.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();
                    _retString = readStream(LocationTracking.this, in);
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Returns null in every case; the outcome lives in _retString.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            // A null body skips the whole parse and falls through to the dialog.
            if (_retString != null) {

                try {
                    JSONObject myJson = new JSONObject(_retString);
                    String message = myJson.optString("StatusMessage");

                    int statusMessage = myJson.optInt("StatusCode");

                    switch (statusMessage) {
                        case 200: {

                            // Both tokens must be present before either is saved; a missing one
                            // throws and ends in the dialog.
                            String accessToken = myJson.getString("AccessToken");
                            String refreshToken = myJson.getString("RefreshToken");

                            SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                            SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                            SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                            SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // The tokens are committed synchronously before startTrip, which
                            // receives the access token read back from the same preference.
                            SharedPreferences.Editor editorToken = accessTokenPref.edit();
                            editorToken.putString(accessTokenKey, accessToken);
                            editorToken.commit();

                            SharedPreferences.Editor editorRefresh = refreshTokenPref.edit();
                            editorRefresh.putString(refreshTokenKey, refreshToken);
                            editorRefresh.commit();

                            // The start request uses the user and ticket IDs from their own
                            // preference files, which are empty when missing.
                            String userIdString = idPref != null ? idPref.getString(idKey, "") : "";
                            String accessTokenString = accessTokenPref.getString(accessTokenKey,  "");
                            String ticketIdString = tickeIdPref != null ? tickeIdPref.getString(ticketIdKey,  "") : "";


                            // The coordinates are the latest fix at the time this refresh
                            // completes, not the fix that triggered the original start request.
                            // With fixes arriving about every 15 seconds, the two can differ.
                            Double longitute = _longitute;
                            Double latitide = _latitute;

                            // startTrip checks the network again and launches a new TripStartTask,
                            // and another 401 from that task starts another
                            // RefreshAndStartTripTask.
                            startTrip(LocationTracking.this, userIdString, accessTokenString,
                                    ticketIdString,
                                    String.valueOf(latitide), String.valueOf(longitute));

                        }
                        break;

                        case 400: {
                            SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                            SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                            SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                            SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // As in TokenRefreshTask, StatusCode 400 empties the user ID and opens
                            // LoginActivity as the only screen in a new task.
                            SharedPreferences.Editor editor = idPref.edit();
                            editor.putString(idKey, "");
                            editor.commit();


                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                        }
                        break;
                    }
                    // Every parsed response returns here, so the dialog is reached only when there
                    // is no body or the JSON fails.
                    return;

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The same dialog as TokenRefreshTask: the service-not-available text with an OK
            // button.
            DialogUtils.showDialog(getApplicationContext(), getString(R.string.service_not_available),
                    "OK");

        }

    }


    /**
     * Static, but it needs the service instance both for its application context and to create the
     * inner TripStartTask with tracking.new. With no network it returns without sending or storing
     * anything.
     */
    public static void startTrip(LocationTracking tracking, String userId, String accessToken, String ticketId, String latitude, String longitude){

        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(tracking.getApplicationContext(), true);
        if (isNetworkAvailable) {
        // The parameters are concatenated into the query of a GET request, with the coordinates
        // already formatted as decimal strings.
        String tripUrl = "https://service.example:8017/mobile/StartTrip?loggedInUserID=" + userId
        + "&accessToken=" + accessToken + "&ticketID=" + ticketId + "&LocationLatitude=" +
        latitude + "&LocationLongitude=" + longitude;

        // The task is bound to the given service instance, so its completion handlers read that
        // instance's _latitute, _longitute, db and ps.
        tracking.new TripStartTask().execute(tripUrl);
        }
    }

    /**
     * Sends the start-trip request and acts on its StatusCode: 200 stores the trip ID and 401
     * refreshes the tokens and retries. A 400, a missing body or invalid JSON queues the current
     * fix as a location point instead.
     */
    public class TripStartTask extends AsyncTask {

        public String _retString;

        @Override
        public Object doInBackground(Object[] params) {

            String url = (String) params[0];

            URL myUrl = null;

            try {

                myUrl = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

                // Only HTTP 200 reads the body. Any other status or an IOException leaves
                // _retString null, and the else branch at the end then queues the current fix.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();
                    _retString = readStream(LocationTracking.this, in);
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Returns null in every case; onPostExecute reads _retString.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            if (_retString != null) {

                try {
                    JSONObject myJson = new JSONObject(_retString);
                    String message = myJson.optString("StatusMessage");

                    int statusMessage = myJson.optInt("StatusCode");

                    // StatusCode values other than 200, 400 and 401 fall through every branch and
                    // do nothing, not even queue the fix.
                    if(statusMessage == 200 ){

                        SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                        SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                        SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                        SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                        SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                        SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                        SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                        SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                        SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                        SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                        SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                        SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                        SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                        SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                        SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                        SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                        SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                        SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                        SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                        SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                        SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                        SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                        SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                        SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                        SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                        SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                        SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                        SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                        SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                        SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                        SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                        SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                        SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                        SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                        SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                        SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                        SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                        SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                        SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                        SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                        SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                        SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                        // TripID is saved under tripKey in the preference file named tripKey.
                        // getString throws if the field is absent, and the catch then queues the
                        // fix instead.
                        SharedPreferences.Editor editor = tripPref.edit();
                        editor.putString(tripKey, myJson.getString("TripID"));
                        editor.commit();
                        // The same trip ID is also kept in the static AppState.tripTime.
                        AppState.tripTime = myJson.getString("TripID");


                        // Implicit broadcast with the action updateTrip and no extras. It is sent
                        // after the ID is committed and copied into AppState.
                        Intent t = new Intent("updateTrip");
                        sendBroadcast(t);
                    }
                    else if (statusMessage == 400){
                        // On StatusCode 400, the fix current at response time is added to the
                        // location queue in the same bracketed format the listener uses. Nothing
                        // uploads it here, so it goes out with the next upload.
                        String civilLocationString = "[" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis())) + ","
                                + _latitute + "," + _longitute + "]";

                        db.saveLocation(civilLocationString);
                    }
                    else if (statusMessage == 401){


                        // A refresh needs a network; without one, the 401 ends here and no point
                        // is queued.
                        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext(), true);
                        if (isNetworkAvailable) {

                            SharedPreferences loc_pref = getApplicationContext().getSharedPreferences("Location", MODE_PRIVATE);
                            SharedPreferences idPref = getApplicationContext().getSharedPreferences(idKey, MODE_PRIVATE);
                            SharedPreferences typePref = getApplicationContext().getSharedPreferences(typeKey, MODE_PRIVATE);
                            SharedPreferences accessTokenPref = getApplicationContext().getSharedPreferences(accessTokenKey, MODE_PRIVATE);
                            SharedPreferences refreshTokenPref = getApplicationContext().getSharedPreferences(refreshTokenKey, MODE_PRIVATE);
                            SharedPreferences namePref = getApplicationContext().getSharedPreferences(nameKey, MODE_PRIVATE);
                            SharedPreferences mobilePref = getApplicationContext().getSharedPreferences(mobileKey, MODE_PRIVATE);
                            SharedPreferences defaultPref = getApplicationContext().getSharedPreferences(defaultKey, MODE_PRIVATE);
                            SharedPreferences emailPref = getApplicationContext().getSharedPreferences(emailKey, MODE_PRIVATE);
                            SharedPreferences verifiedPref = getApplicationContext().getSharedPreferences(verifiedKey, MODE_PRIVATE);
                            SharedPreferences countryPref = getApplicationContext().getSharedPreferences(countryKey, MODE_PRIVATE);
                            SharedPreferences servicesPref = getApplicationContext().getSharedPreferences(servicesKey, MODE_PRIVATE);
                            SharedPreferences addressPref = getApplicationContext().getSharedPreferences(addressesKey, MODE_PRIVATE);
                            SharedPreferences cancelPref = getApplicationContext().getSharedPreferences(cancelTicketKey, MODE_PRIVATE);
                            SharedPreferences statusPref = getApplicationContext().getSharedPreferences(statusTicketKey, MODE_PRIVATE);
                            SharedPreferences usersPref = getApplicationContext().getSharedPreferences(usersKey, MODE_PRIVATE);
                            SharedPreferences unitPref = getApplicationContext().getSharedPreferences(unitTypeKey, MODE_PRIVATE);
                            SharedPreferences colorsPref = getApplicationContext().getSharedPreferences(colorsKey, MODE_PRIVATE);
                            SharedPreferences typesPref = getApplicationContext().getSharedPreferences(carTypesKey, MODE_PRIVATE);
                            SharedPreferences reasonPref = getApplicationContext().getSharedPreferences(declineReasonKey, MODE_PRIVATE);
                            SharedPreferences freeJobsPref = getApplicationContext().getSharedPreferences(showJobsKey, MODE_PRIVATE);
                            SharedPreferences updatePrefs = getApplicationContext().getSharedPreferences(updatePrefKey, MODE_PRIVATE);
                            SharedPreferences imagePref = getApplicationContext().getSharedPreferences("ProImagePref", MODE_PRIVATE);
                            SharedPreferences tickeIdPref = getApplicationContext().getSharedPreferences(ticketIdKey, MODE_PRIVATE);
                            SharedPreferences showMessagePref = getApplicationContext().getSharedPreferences(showMessageKey, MODE_PRIVATE);
                            SharedPreferences showTrackPref = getApplicationContext().getSharedPreferences(showTrackingKey, MODE_PRIVATE);
                            SharedPreferences showTripPref = getApplicationContext().getSharedPreferences(showTripKey, MODE_PRIVATE);
                            SharedPreferences tripPref = getApplicationContext().getSharedPreferences(tripKey, MODE_PRIVATE);
                            SharedPreferences howPref = getApplicationContext().getSharedPreferences(howKey, MODE_PRIVATE);
                            SharedPreferences showServicesPref = getApplicationContext().getSharedPreferences(showServicesKey, MODE_PRIVATE);
                            SharedPreferences offDaysPref = getApplicationContext().getSharedPreferences(offDaysKey, MODE_PRIVATE);
                            SharedPreferences changePassPref = getApplicationContext().getSharedPreferences(changePasswordKey, MODE_PRIVATE);
                            SharedPreferences rememberPref = getApplicationContext().getSharedPreferences(rememberKey, MODE_PRIVATE);
                            SharedPreferences passwordPref = getApplicationContext().getSharedPreferences(passwordKey, MODE_PRIVATE);
                            SharedPreferences logNumPref = getApplicationContext().getSharedPreferences(logNumKey, MODE_PRIVATE);
                            SharedPreferences appLanguagePref = getApplicationContext().getSharedPreferences(appLanguageKey, MODE_PRIVATE);
                            SharedPreferences tphPref = getApplicationContext().getSharedPreferences(contactTelephoneKey, MODE_PRIVATE);
                            SharedPreferences contactEmailPref = getApplicationContext().getSharedPreferences(contactEmailKey, MODE_PRIVATE);
                            SharedPreferences websitePref = getApplicationContext().getSharedPreferences(contactWebsiteKey, MODE_PRIVATE);
                            SharedPreferences paymnetPref = getApplicationContext().getSharedPreferences(paymentsKey, MODE_PRIVATE);
                            SharedPreferences invoicesPref = getApplicationContext().getSharedPreferences(showInvoicesKey, MODE_PRIVATE);
                            SharedPreferences sizePref = getApplicationContext().getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                            // The tokens are read the same way as in UploadLocationsTask and are
                            // empty when absent.
                            String accessTokenPrefString = accessTokenPref != null ? accessTokenPref.getString(accessTokenKey, "") : "";
                            String refreshTokenPrefSTring = refreshTokenPref != null ? refreshTokenPref.getString(refreshTokenKey, "") : "";


                            // The refresh URL is the same one UploadLocationsTask builds; only the
                            // task that handles the answer differs.
                            String urlString = "https://service.example:8017/mobile/RefreshToken?" +
                                    "accessToken=" + accessTokenPrefString + "&refreshToken=" + refreshTokenPrefSTring;

                            // RefreshAndStartTripTask saves the new tokens and calls startTrip
                            // again with the latest fix.
                            new RefreshAndStartTripTask().execute(urlString);
                        }
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not valid JSON or, on StatusCode 200, when TripID
                    // is missing; the current fix is queued rather than dropped.
                    String civilLocationString = "[" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis())) + ","
                            + _latitute + "," + _longitute + "]";

                    db.saveLocation(civilLocationString);
                }


            }
            else
            {
                // No body means the HTTP status was not 200 or the request failed, so the current
                // fix is queued for a later upload.
                String civilLocationString = "[" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis())) + ","
                        + _latitute + "," + _longitute + "]";

                db.saveLocation(civilLocationString);
            }

        }

    }



}
