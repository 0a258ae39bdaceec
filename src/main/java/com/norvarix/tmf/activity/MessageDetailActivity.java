/*
 * Hosts a bottom-navigation screen that is opened with a "title" extra and starts on the
 * help/messages tab, switching tabs by hiding and showing fragments added once in onCreate. Each
 * tab selection first calls fetchPendingCounts, which builds a GET request from the stored user id
 * and access token and runs PendingCountsTask; its result drives the message badge in the custom
 * action bar. A 401 status there starts RefreshTokenTask, which stores the new tokens and calls
 * fetchPendingCounts again, or on status 400 clears the user id and restarts at the login screen.
 * Both tasks read the body through readStream and share the activity's preferences field, and
 * onResume marks the search icon as applied when any search value held in AppState is set.
 */
package com.norvarix.tmf.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.network.NetworkUtils;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.ticket.HomeFragment;
import app.ticket.HelpFragment;
import app.ticket.TicketsFragment;
import app.ticket.UserProfileFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvarix.tmf.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends AppCompatActivity {

    /**
     * Created in onCreate and created again on every tab selection; both tasks read and write the
     * user id and tokens through whichever instance is current.
     */
    public PrefStore preferences;
    public BottomNavigationView bottomNavigation;
    /**
     * The four fragments are built once per activity instance and added in onCreate under the tags
     * "1" to "4".
     */
    public final Fragment homeFragment = new HomeFragment();
    public final Fragment ticketsFragment = new TicketsFragment();
    public final Fragment profileFragment = new UserProfileFragment();
    public final Fragment messagesFragment = new HelpFragment();
    public final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Tracks the fragment currently shown so each tab switch can hide exactly that one; it starts
     * as messagesFragment because that is the only fragment onCreate adds without hiding.
     */
    public Fragment active = messagesFragment;
    public ImageView filterIcon;
    public TextView filterLabel;
    /**
     * Static, so it belongs to the class rather than to one activity; every onCreate overwrites it
     * with the title view of the newest action bar.
     */
    public static TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can locate nav_view below.
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The custom view has to be installed before the title, filter icon and label can be
        // looked up inside it.
        getSupportActionBar().setCustomView(R.layout.actionbar_custom);

        titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);

        preferences = new PrefStore(getApplicationContext());
        String currentLanguage = preferences.getAppLanguagePrefs(AppState.appLanguageKey);

        // A stored language of "Arabic" shifts the title with a negative right padding and any
        // other value with a negative left padding; every tab selection later resets the padding
        // to zero.
        if (currentLanguage.equals("Arabic")){
            titleView.setPadding(0, 0, -150, 0);
        }
        else{
            titleView.setPadding(-150, 0, 0, 0);
        }


        bottomNavigation = findViewById(R.id.nav_view);
        // The selected item is set before the listener is attached, so this initial selection does
        // not run navListener or fetch counts.
        bottomNavigation.setSelectedItemId(R.id.navigation_message);
        bottomNavigation.setOnNavigationItemSelectedListener(navListener);

        String showMessages = preferences.getShowMessagePrefs(AppState.showMessageKey);
        String showInvoices = preferences.getShowInvoicesPrefs(AppState.showInvoicesKey);

        // add every tab's fragment up front; only the messages fragment stays visible
        if (savedInstanceState != null) {
            // After recreation the FragmentManager restores fragments under these tags, while the
            // fields hold new instances; removing the old ones with commitNow before the adds
            // below keeps a second set from stacking in frame_container.
            for (String tag : new String[]{"1", "2", "3", "4"}) {
                Fragment restored = fragmentManager.findFragmentByTag(tag);
                if (restored != null) {
                    fragmentManager.beginTransaction().remove(restored).commitNow();
                }
            }
        }
        // Only the messages fragment is added visible; each other fragment is added and hidden in
        // the same transaction so it never appears on top.
        fragmentManager.beginTransaction().add(R.id.frame_container,messagesFragment, "4").commit();

        fragmentManager.beginTransaction().add(R.id.frame_container,profileFragment, "3").hide(profileFragment).commit();

        fragmentManager.beginTransaction().add(R.id.frame_container, ticketsFragment, "2").hide(ticketsFragment).commit();

        fragmentManager.beginTransaction().add(R.id.frame_container, homeFragment, "1").hide(homeFragment).commit();


        filterIcon = (ImageView)  getSupportActionBar().getCustomView().findViewById(R.id.options);
        filterLabel = (TextView)  getSupportActionBar().getCustomView().findViewById(R.id.textView48);

        // The filter icon opens the ticket search screen; overridePendingTransition has to follow
        // startActivity to apply the slide-up animation to that launch.
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(),TicketSearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
            }
        });


        //receive title
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        //send title
        Bundle bundle = new Bundle();

        bundle.putString("title", title);
        // The title from the launching intent goes to the messages fragment under the same "title"
        // key and is also shown in the action bar.
        messagesFragment.setArguments(bundle);

        titleView.setText(title);
    }

    /**
     * Every selection refetches the pending counts with the stored credentials before handling the
     * tab; returning true marks the item selected, while the final false leaves the selection
     * unchanged for any unmatched id.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    preferences = new PrefStore(getApplicationContext());
                    String loggedInUserId = preferences.getIdPrefs(AppState.idKey);
                    String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                    // The request runs in the background, so the badge updates after the tab
                    // switch below has already happened.
                    fetchPendingCounts(loggedInUserId, accessToken);

                    switch (item.getItemId()) {

                        case R.id.navigation_home:
                            titleView.setText(getString(R.string.home));
                            titleView.setPadding(0, 0, 0,0);

                            // The current fragment is hidden before the new one is shown, and
                            // active is updated so the next switch hides this one.
                            fragmentManager.beginTransaction().hide(active).show(homeFragment).commit();
                            active = homeFragment;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            // Each case looks the icon and label up again from the custom view and
                            // rebinds the fields before setting their visibility.
                            filterIcon = (ImageView)  getSupportActionBar().getCustomView().findViewById(R.id.options);
                            filterIcon.setVisibility(View.GONE);

                            filterLabel = (TextView)  getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            filterLabel.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(MessageDetailActivity.this);

                            return true;

                        // This case changes the title and action bar only; with no fragment
                        // transaction, active and the visible fragment stay as they were.
                        case R.id.navigation_invoices:
                            titleView.setText(getString(R.string.invoices));
                            titleView.setPadding(0, 0, 0,0);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            filterIcon = (ImageView)  getSupportActionBar().getCustomView().findViewById(R.id.options);
                            filterIcon.setVisibility(View.GONE);

                            filterLabel = (TextView)  getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            filterLabel.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(MessageDetailActivity.this);

                            return true;

                        case R.id.navigation_ticket:
                            titleView.setText(getString(R.string.tickets));
                            titleView.setPadding(0, 0, 0,0);

                            fragmentManager.beginTransaction().hide(active).show(ticketsFragment).commit();
                            active = ticketsFragment;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            filterIcon = (ImageView)  getSupportActionBar().getCustomView().findViewById(R.id.options);
                            // The tickets tab is the only one that makes the filter icon visible.
                            filterIcon.setVisibility(View.VISIBLE);

                            filterLabel = (TextView)  getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            filterLabel.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(MessageDetailActivity.this);

                            // tell listeners that the tickets tab was opened
                            Intent intent = new Intent("ticket");
                            // The broadcast carries only the action "ticket" and no extras.
                            sendBroadcast(intent);

                            return true;

                        case R.id.navigation_message:
                            titleView.setText(getString(R.string.help));
                            titleView.setPadding(0, 0, 0,0);

                            fragmentManager.beginTransaction().hide(active).show(messagesFragment).commit();
                            active = messagesFragment;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                            filterIcon = (ImageView)  getSupportActionBar().getCustomView().findViewById(R.id.options);
                            filterIcon.setVisibility(View.GONE);

                            filterLabel = (TextView)  getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            filterLabel.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(MessageDetailActivity.this);
                            return true;

                        case R.id.navigation_user:
                            titleView.setText(getString(R.string.profile));
                            titleView.setPadding(0, 0, 0,0);

                            fragmentManager.beginTransaction().hide(active).show(profileFragment).commit();
                            active = profileFragment;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            filterIcon = (ImageView)  getSupportActionBar().getCustomView().findViewById(R.id.options);
                            filterIcon.setVisibility(View.GONE);

                            filterLabel = (TextView)  getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            filterLabel.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(MessageDetailActivity.this);
                            return true;

                    }

                    return false;
                }


            };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow hides the keyboard and finishes this activity instead of using the parent
        // navigation.
        if (id == android.R.id.home) {
            DialogUtils.hideKeyboard(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void fetchPendingCounts(String loggedInUserId,String accessToken){

        // With no network reported the method returns without a request, so the badge keeps its
        // last state.
        if(!NetworkUtils.isNetworkAvailable(MessageDetailActivity.this,true))return;

        String url="https://service.example:8017/mobile/GetPendingCounts?loggedInUserID="+loggedInUserId+"&accessToken="+accessToken;
        // A new task is created per call because an AsyncTask instance can be executed only once.
        PendingCountsTask GetPendingCountsTask=new PendingCountsTask();
        GetPendingCountsTask.execute(url);

    }
    public void refreshToken(String accessToken,String refreshToken){

        // Same pattern as fetchPendingCounts: no network means no request and no change to the
        // stored tokens.
        if(!NetworkUtils.isNetworkAvailable(MessageDetailActivity.this,true))return;
        String url="https://service.example:8017/mobile/RefreshToken?accessToken="+accessToken+"&refreshToken="+refreshToken;
        RefreshTokenTask refreshTokenTask=new RefreshTokenTask();
        refreshTokenTask.execute(url);

    }

    /**
     * The body is passed to onPostExecute through the response field, not through the return
     * value, so onPostExecute ignores its parameter and reads the field.
     */
    public class PendingCountsTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        protected String doInBackground(String[] objects) {
            try {
                String url = objects[0];
                InputStream urlInputStream=null;

                URL urlGet = null;
                urlGet = new URL(url);
                HttpURLConnection httpGet=null;

                httpGet = (HttpURLConnection) urlGet.openConnection();
                int responseCode=httpGet.getResponseCode();
                // Any HTTP status other than 200 leaves response null, which onPostExecute reports
                // as the service being unavailable.
                if (responseCode==HttpURLConnection.HTTP_OK){

                    urlInputStream=httpGet.getInputStream();
                    response = readStream(urlInputStream);

                }

            } catch (MalformedURLException e) {
                // Exceptions are only logged; response stays null and the same unavailable dialog
                // follows.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Both counts default to "0" so the later comparison has a value even when no 200
            // status arrives.
            String messageCount = "0";
            String unreadCount = "0";

            if(response!=null) {

                try {
                    JSONObject jsonPendingCountsResponse = new JSONObject(response);
                    String statusMessage = jsonPendingCountsResponse.optString("StatusMessage");
                    // optInt yields 0 when StatusCode is missing or not a number, and 0 matches no
                    // case, so nothing is shown.
                    int statusCode = jsonPendingCountsResponse.optInt("StatusCode");

                    switch (statusCode) {
                        // The server's StatusMessage is shown as is in a simple dialog.
                        case 400 :

                            DialogUtils.showSimpleDialog(MessageDetailActivity.this,statusMessage);
                            break;
                        case 401 :

                            String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refreshToken = preferences.getRefreshTokenPrefs(AppState.refreshTokenKey);
                            // The stored tokens are sent for renewal; RefreshTokenTask calls
                            // fetchPendingCounts again once new tokens arrive.
                            refreshToken(accessToken,refreshToken);

                            break;
                        case 200 :

                            // Counts are turned into strings by concatenation; for example
                            // MessagesCount 3 gives "3" and shows the badge with 3, while a
                            // missing or zero count gives "0" and hides it.
                            messageCount = jsonPendingCountsResponse.optInt("MessagesCount") + "";
                            unreadCount = jsonPendingCountsResponse.optInt("TicketsCount") + "";

                            String showMessages = preferences.getShowMessagePrefs(AppState.showMessageKey);
                            // The badge is touched only when the show-messages preference is
                            // exactly "true"; otherwise it keeps its current state.
                            if (showMessages.equals("true")) {

                                if (messageCount.equals("0")){

                                    LinearLayout messageLayout = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.badgeView);
                                    messageLayout.setVisibility(View.GONE);
                                }
                                else{

                                    LinearLayout messageLayout = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.badgeView);
                                    messageLayout.setVisibility(View.VISIBLE);
                                    TextView messageText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.messbadge);
                                    messageText.setText(messageCount + "");
                                }
                            }



                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON is reported with the same unavailable dialog
                    // as a missing body.
                    DialogUtils.showDialog(MessageDetailActivity.this,getString(R.string.service_not_available),"OK");

                }
            }else{
                DialogUtils.showDialog(MessageDetailActivity.this,getString(R.string.service_not_available),"OK");
            }
        }
    }

    /**
     * Fetches the same way as PendingCountsTask, storing the body in its own response field for
     * onPostExecute.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        protected String doInBackground(String[] objects) {
            try {
                String url = objects[0];
                InputStream urlInputStream=null;

                URL urlGet = null;
                urlGet = new URL(url);
                HttpURLConnection httpGet=null;

                httpGet = (HttpURLConnection) urlGet.openConnection();
                int responseCode=httpGet.getResponseCode();
                if (responseCode==HttpURLConnection.HTTP_OK){

                    urlInputStream=httpGet.getInputStream();
                    response = readStream(urlInputStream);

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(response!=null) {
                try {
                    JSONObject jsonRefreshTokenResponse = new JSONObject(response);
                    String statusMessage = jsonRefreshTokenResponse.optString("StatusMessage");
                    int statusCode = jsonRefreshTokenResponse.optInt("StatusCode");

                    switch (statusCode){
                        case 200:

                            // Both tokens are read with getString before either is stored, so if
                            // one is missing the JSONException path shows the dialog and neither
                            // stored token changes.
                            String accessToken = jsonRefreshTokenResponse.getString("AccessToken");
                            String refreshToken = jsonRefreshTokenResponse.getString("RefreshToken");
                            preferences.setAccessTokenPrefs(AppState.accessTokenKey,accessToken);
                            preferences.setRefreshTokenPrefs(AppState.refreshTokenKey,refreshToken);

                            //re calling fetch count method

                            String loggedInUserId = preferences.getIdPrefs(AppState.idKey);
                            // Read back from the preferences, so the retry uses the token that was
                            // just stored.
                            String newAccessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);

                            // The pending-counts request is retried with the new credentials.
                            fetchPendingCounts(loggedInUserId,newAccessToken);

                            break;
                        case 400:


                            // The user id is cleared before the login screen opens.
                            preferences.setIdPrefs(AppState.idKey,"");

                            Intent intent = new Intent(MessageDetailActivity.this, LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and the rest of the
                            // task, so back does not return here from login.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(MessageDetailActivity.this,getString(R.string.service_not_available),"OK");
                }
            }else{

                DialogUtils.showDialog(MessageDetailActivity.this,getString(R.string.service_not_available),"OK");
            }
        }
    }

    /**
     * Joins every line of the stream without separators; for example the lines "{" and
     * "\"StatusCode\":200}" become "{\"StatusCode\":200}", which still parses because JSON ignores
     * the dropped newlines. An IOException while reading returns whatever text was read up to that
     * point, decoded with the platform default charset.
     */
    public String readStream(InputStream streamIn) {
        BufferedReader reader=null;

        StringBuffer responseText=new StringBuffer();

        try {
            reader=new BufferedReader(new InputStreamReader(streamIn));
            String line="";
            while((line=reader.readLine())!=null) {
                responseText.append(line);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Closing the reader also closes the wrapped stream; the null check covers the case
            // where the reader was never created.
            if (reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        return responseText.toString();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because && binds tighter than ||, each string pairs an emptiness test with a null test;
        // any non-empty list, or any of the four string fields being non-empty, marks the search
        // as applied.
        if(AppState.serviceList.size()>0 || AppState.addressList.size()>0 || AppState.colorList.size()>0 || AppState.carTypeList.size()>0 ||
                !AppState.currentUserId.equals("") && AppState.currentUserId!=null ||
                !AppState.userName.equals("") && AppState.userName!=null|| !AppState.tripStatus.equals("") && AppState.tripStatus!=null
                || !AppState.tripDate.equals("") && AppState.tripDate!=null){
            // Uses the icon and label bound in onCreate or rebound by the latest tab selection.
            filterIcon.setBackgroundResource(R.drawable.filterapplied);

            filterLabel.setText(getString(R.string.search_applied));
        }
        else{
            filterIcon.setBackgroundResource(R.drawable.filtersonewhite);

            filterLabel.setText(getString(R.string.search));
        }

    }

}
