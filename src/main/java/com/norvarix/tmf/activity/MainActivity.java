package com.norvarix.tmf.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvarix.tmf.R;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.ui.handlers.CancelDialogListener;
import app.ui.handlers.TicketDetailsClickListener;

import app.ticket.HelpFragment;
import app.ticket.HomeFragment;
import app.ticket.TicketsFragment;
import app.ticket.UserProfileFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;

import app.network.NetworkUtils;

public class MainActivity extends AppCompatActivity//AppCompatActivity
{

    public static TextView titleView;

    public BottomNavigationView bottomNav;

    public final Fragment homeFragment = new HomeFragment();

    public final Fragment ticketFragment = new TicketsFragment();
    public final Fragment messageFragment = new HelpFragment();
    public final Fragment userFragment = new UserProfileFragment();
    public final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
    public Fragment currentFragment = homeFragment;

    public ImageView filterButton;
    public TextView filterLabel;
    public PrefStore sessionStore;
    public SharedPreferences locationPrefs;

    /**
     * Reads the whole stream as text, with all lines joined and no line breaks between them. For
     * example, "a\nb" becomes "ab". An IOException is logged and whatever was read up to that
     * point is returned. The reader is closed in every case.
     */
    public static String readStream(MainActivity activity, InputStream stream) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The soft keyboard is asked to be visible when the window opens. Each tab change hides it
        // again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom);

        // The payment method is cleared each time this activity is created.
        AppState.paymentMethod = "";
        titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(getString(R.string.home));
        titleView.setPadding(0, 0, 0, 0);

        bottomNav = findViewById(R.id.nav_view);

        bottomNav.setOnNavigationItemSelectedListener(navigationListener);

        sessionStore = new PrefStore(getApplicationContext());
        // The values these calls return are not used here.
        sessionStore.getShowMessagePrefs(AppState.showMessageKey);

        sessionStore.getShowInvoicesPrefs(AppState.showInvoicesKey);

        // every tab's fragment is added once; all but the selected one start hidden
        if (savedInstanceState != null) {
            for (String tag : new String[]{"1", "2", "3", "4"}) {
                Fragment restored = fragmentManager.findFragmentByTag(tag);
                if (restored != null) {
                    fragmentManager.beginTransaction().remove(restored).commitNow();
                }
            }
        }
        androidx.fragment.app.FragmentTransaction transaction;
        // The index set elsewhere before this activity starts picks which tab opens first. Every
        // tab's fragment is added under tags "1" to "4", and only the fragment of the starting tab
        // is left without the extra call that the other three get.
        if(AppState.selectedIndex == 1){

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, ticketFragment, "2");
            transaction.commit();

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, userFragment, "4");
            transaction.hide(userFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, messageFragment, "3");
            transaction.hide(messageFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, homeFragment, "1");
            transaction.hide(homeFragment);
            transaction.commit();
            // Resetting the index to 0 makes the next creation of this activity fall into the
            // default branch and open on home, unless the index is set again before then.
            AppState.selectedIndex = 0;
            // Selecting the item here runs navigationListener, which sets the title, the filter
            // button and currentFragment for the tickets tab and loads the pending counts.
            bottomNav.setSelectedItemId(R.id.navigation_ticket);

        }else if(AppState.selectedIndex == 2){

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, messageFragment, "3");
            transaction.commit();

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, userFragment, "4");
            transaction.hide(userFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, ticketFragment, "2");
            transaction.hide(ticketFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, homeFragment, "1");
            transaction.hide(homeFragment);
            transaction.commit();
            AppState.selectedIndex = 0;
            bottomNav.setSelectedItemId(R.id.navigation_message);

        }else if(AppState.selectedIndex == 3){

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, ticketFragment, "2");
            transaction.commit();

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, userFragment, "4");
            transaction.hide(userFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, messageFragment, "3");
            transaction.hide(messageFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, homeFragment, "1");
            transaction.hide(homeFragment);
            transaction.commit();
            AppState.selectedIndex = 0;
            bottomNav.setSelectedItemId(R.id.navigation_ticket);

        }else{

            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, userFragment, "4");
            transaction.hide(userFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, messageFragment, "3");
            transaction.hide(messageFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, ticketFragment, "2");
            transaction.hide(ticketFragment);
            transaction.commit();
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frame_container, homeFragment, "1");
            transaction.commit();

        }

        filterButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.options);
        filterLabel = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textView48);

        // The location value is read, but it is not kept.
        locationPrefs = getSharedPreferences("Location", MODE_PRIVATE);

        locationPrefs.getString("Location", null);
        SharedPreferences storePrefs = sessionStore.tripPrefs;
        // An empty or absent trip value means no unfinished trip. The dialog is only built when
        // the store holds a non-empty value.
        String tripPerfs = storePrefs != null ? storePrefs.getString(AppState.tripKey, "") : "";
        if(!tripPerfs.equals("")) {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be dismissed with back or an outside tap, so the user has to pick
            // one of its two buttons.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_adapters);
            TextView title = (TextView) dialog.findViewById(R.id.textView185);
            TextView text = (TextView) dialog.findViewById(R.id.txt_dia);
            title.setText(R.string.unfinished_trips);
            text.setText(R.string.finish_trip_started);

            // The view with id btn_no is labelled as "yes" and gets the trip-details listener. The
            // button40 view below becomes "no".
            Button dialogBtnYes = (Button) dialog.findViewById(R.id.btn_no);
            dialogBtnYes.setText(getString(R.string.yes));
            dialogBtnYes.setOnClickListener(new TicketDetailsClickListener(this, dialog));

            Button dialogBtnNo = (Button) dialog.findViewById(R.id.button40);
            dialogBtnNo.setText(getString(R.string.no));
            dialogBtnNo.setOnClickListener(new CancelDialogListener(this, dialog));

            dialog.show();

        }

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(), TicketSearchActivity.class);
                startActivity(intent);
                // The search screen slides up over this one. Its result comes back through the
                // shared search state that onResume checks.
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
    }

    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // The store is recreated and the id and token are read again on every tab change, so
            // values saved since onCreate are used for the count request.
            sessionStore = new PrefStore(getApplicationContext());
            String id = sessionStore.getIdPrefs(AppState.idKey);
            String counters = sessionStore.getAccessTokenPrefs(AppState.accessTokenKey);
            loadPendingCounts(id, counters);
            // hides the current tab's fragment and shows the chosen one
            androidx.fragment.app.FragmentTransaction transaction;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    titleView.setText(getString(R.string.home));
                    titleView.setPadding(0, 0, 0, 0);

                    transaction = fragmentManager.beginTransaction();
                    // Each case treats currentFragment as the visible fragment. It has to be
                    // updated right after the transaction, or the next tab change works on the
                    // wrong fragment.
                    transaction.hide(currentFragment);
                    transaction.show(homeFragment);
                    transaction.commit();
                    currentFragment = homeFragment;
                    filterButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.options);
                    filterButton.setVisibility(View.GONE);
                    filterLabel = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                    filterLabel.setVisibility(View.GONE);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    DialogUtils.hideKeyboard(MainActivity.this);
                    return true;

                case R.id.navigation_ticket:
                    titleView.setText(getString(R.string.tickets));
                    titleView.setPadding(0, 0, 0, 0);
                    transaction = fragmentManager.beginTransaction();
                    transaction.hide(currentFragment);
                    transaction.show(ticketFragment);
                    transaction.commit();
                    currentFragment = ticketFragment;
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    filterButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.options);
                    filterButton.setVisibility(View.VISIBLE);
                    filterLabel = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                    filterLabel.setVisibility(View.GONE);
                    DialogUtils.hideKeyboard(MainActivity.this);
                    // This is a plain broadcast with the action "ticket", sent each time the
                    // tickets tab is chosen, including when it is selected from onCreate.
                    Intent intent = new Intent("ticket");
                    sendBroadcast(intent);
                    return true;

                case R.id.navigation_message:
                    titleView.setText(getString(R.string.help));
                    titleView.setPadding(0, 0, 0, 0);
                    transaction = fragmentManager.beginTransaction();
                    transaction.hide(currentFragment);
                    transaction.show(messageFragment);
                    transaction.commit();
                    currentFragment = messageFragment;
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    filterButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.options);
                    filterButton.setVisibility(View.GONE);
                    filterLabel = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                    filterLabel.setVisibility(View.GONE);
                    DialogUtils.hideKeyboard(MainActivity.this);
                    return true;

                case R.id.navigation_user:
                    titleView.setText(getString(R.string.profile));
                    titleView.setPadding(0, 0, 0, 0);
                    transaction = fragmentManager.beginTransaction();
                    transaction.hide(currentFragment);
                    transaction.show(userFragment);
                    transaction.commit();
                    currentFragment = userFragment;
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                    filterButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.options);
                    filterButton.setVisibility(View.GONE);
                    filterLabel = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                    filterLabel.setVisibility(View.GONE);
                    DialogUtils.hideKeyboard(MainActivity.this);
                    return true;

            }
            // Unknown menu ids return false, so the item is not marked as selected.
            return false;

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume. unregisterReceiver throws if the receiver
        // is not registered, so both calls must stay in these two lifecycle methods.
        unregisterReceiver(pendingCountReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any non-empty search list or field marks the search as applied. The equals check runs
        // before the null check, so each of these strings must not be null when this line runs.
        if(AppState.serviceList.size() > 0 || AppState.addressList.size() > 0 || AppState.colorList.size() > 0 || AppState.carTypeList.size() > 0 || (!AppState.currentUserId.equals("") && AppState.currentUserId != null) || (!AppState.userName.equals("") && AppState.userName != null) || (!AppState.tripStatus.equals("") && AppState.tripStatus != null) || (!AppState.tripDate.equals("") && AppState.tripDate != null)){

            filterButton.setBackgroundResource(R.drawable.filterapplied);
            filterLabel.setText(getString(R.string.search_applied));

        }else{

            filterButton.setBackgroundResource(R.drawable.filtersonewhite);
            filterLabel.setText(getString(R.string.search));

        }

        // The receiver is registered again on every resume, after it was removed in onPause.
        registerReceiver(pendingCountReceiver, new IntentFilter("push"));

        // Counts are refreshed on every resume, in addition to each tab change and each "push"
        // broadcast.
        sessionStore = new PrefStore(getApplicationContext());
        String id = sessionStore.getIdPrefs(AppState.idKey);
        String counters = sessionStore.getAccessTokenPrefs(AppState.accessTokenKey);
        loadPendingCounts(id, counters);
    }

    //reloads the pending counts when a "push" broadcast arrives
    public BroadcastReceiver pendingCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sessionStore = new PrefStore(getApplicationContext());
            String id = sessionStore.getIdPrefs(AppState.idKey);
            String counters = sessionStore.getAccessTokenPrefs(AppState.accessTokenKey);
            loadPendingCounts(id, counters);
        }
    };


    public final void loadPendingCounts(String userId, String accessToken) {
        // When there is no connection, no request is made and the badge keeps its last state.
        if(!NetworkUtils.isOnline(this, true)) {
            return;
        }
        PendingCountsTask task = new PendingCountsTask();
        // The id and token are joined into the query string exactly as they are stored.
        String pendingApiUrl = "https://api.example:8017/mobile/GetPendingCounts?" + "loggedInUserID=" + userId + "&accessToken=" + accessToken;
        task.execute(pendingApiUrl);
    }

    public class PendingCountsTask extends AsyncTask<String, Integer, String> {
        public String responseBody;

        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Only HTTP 200 fills responseBody. Any other code or an exception leaves it null,
                // and onPostExecute then shows the "service not available" dialog.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseBody = readStream(MainActivity.this, connection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The task always returns null. The body reaches onPostExecute through the
            // responseBody field, not through result.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if(responseBody != null) {
                try {
                    JSONObject object = new JSONObject(responseBody);
                    String message = object.optString("StatusMessage");
                    int status = object.optInt("StatusCode");
                    // StatusCode is read from the JSON body and is separate from the HTTP code.
                    // optInt gives 0 when it is missing, which goes to the else branch and matches
                    // neither case.
                    if(status == 200) {
                        int messageCount = object.optInt("MessagesCount");

                        String show = sessionStore.getShowMessagePrefs(AppState.showMessageKey);
                        // The badge is only changed when the stored flag is the exact string
                        // "true". Otherwise it keeps whatever state it had.
                        if(show.equals("true")) {
                            // A count of 0, which optInt also returns when MessagesCount is
                            // missing, hides the badge instead of showing "0".
                            if(messageCount == 0) {

                                ((LinearLayout)getSupportActionBar().getCustomView().findViewById(R.id.badgeView)).setVisibility(View.GONE);
                            } else {

                                ((LinearLayout)getSupportActionBar().getCustomView().findViewById(R.id.badgeView)).setVisibility(View.VISIBLE);
                                ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.messbadge)).setText(messageCount+"");
                            }
                        }
                    } else {
                        switch (status) {
                            case 400:
                                try {
                                    DialogUtils.showSimpleDialog(MainActivity.this, message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // A 401 status sends the user to the login screen and closes this
                            // activity. The catch does the same, so the user is redirected even if
                            // the first attempt throws.
                            case 401:
                                try {
                                    Intent login = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(login);
                                    finish();
                                } catch (Exception e) {
                                    Intent login = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(login);
                                    finish();
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(MainActivity.this, getString(R.string.service_not_available), "OK");
                }
            } else {
                try {
                    DialogUtils.showDialog(MainActivity.this, getString(R.string.service_not_available), "OK");
                } catch (Exception e) {
                    // If the dialog itself cannot be shown, the user is sent to login instead.
                    Intent login = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(login);
                    finish();
                }
            }
        }
    }
}
