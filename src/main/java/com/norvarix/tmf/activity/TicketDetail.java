/*
 * Shows one ticket's details inside a bottom-navigation shell. onCreate stacks five fragments in
 * one container, shows the ticket fragment with the caller's "ID" extra and hides the rest, and
 * navListener swaps which one is visible. All network work runs through three AsyncTask inner
 * classes: each fetches a URL off the main thread, reads the body with readStream, then switches
 * on the JSON StatusCode on the main thread. A 401 on pending counts leads to RefreshTokenTask,
 * which stores new tokens and asks for counts again. A 401 on the ticket leads to
 * RefreshAndReloadTask, which stores new tokens and reloads the ticket, and a 400 from either
 * refresh clears the stored user id and restarts at LoginActivity.
 */
package com.norvarix.tmf.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvarix.tmf.R;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.ticket.HelpFragment;
import app.ticket.HomeFragment;
import app.ticket.TicketsFragment;
import app.ticket.TicketActionsSheet;
import app.ticket.TicketFragment;
import app.ticket.UserProfileFragment;

import app.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields are shared state between onCreate, the navigation listener and the inner
 * tasks, which read and write them directly instead of passing values. The ticket fields are
 * written only by TicketDetailTask and then copied into the action sheet's arguments, so they are
 * null until the first successful load.
 */
public class TicketDetail  extends AppCompatActivity {

    /**
     * Each fragment is created once per activity instance and added to frame_container in onCreate
     * under a fixed tag: home "1", invoices "2", profile "3", ticket "4", message "5". Those tags
     * are what onCreate looks up when it clears fragments restored after recreation.
     */
    public final Fragment homeFragment = new HomeFragment();
    public final Fragment invoicesFragment = new TicketsFragment();
    public final Fragment profileFragment = new UserProfileFragment();
    public final Fragment ticketFragment = new TicketFragment();
    public final Fragment messageFragment=new HelpFragment();
    /**
     * Taken once when the activity object is constructed; every show and hide transaction and the
     * restore cleanup in onCreate go through this one manager.
     */
    public final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Tracks the visible fragment so the navigation listener can hide it in the same transaction
     * that shows the next one. It starts at ticketFragment because onCreate adds that fragment
     * shown and all the others hidden.
     */
    public Fragment currentFragment=ticketFragment;
    public BottomNavigationView bottomNav;
    public ProgressBar progressBar;
    /**
     * Replaced in onCreate by the "ID" intent extra, which becomes null when the caller did not
     * put that extra.
     */
    public String requestedId = "";
    /**
     * Static, so every instance shares it; each onCreate repoints it at the title view of its own
     * action bar.
     */
    public static TextView titleView;
    /**
     * Filled from the "Ticket" object by TicketDetailTask on status 200, then forwarded to
     * TicketActionsSheet. A missing key aborts the assignments part way, so after a failed parse
     * these can mix values from two different loads.
     */
    public String ticketId,ticketNumber,serviceRating,priceRating,responseRating,materialRating,showFeedback,showClose,showCancel;
    public String showMessageUs,showCallUs,showNewQuote,showStartTrip,showNewJob,showSubmitReview,showTransfer,showReschedule;
    /**
     * latitude, longitude and paymentMethodsJson start as "" rather than null, and callDestination
     * comes from the top level of the response rather than from the ticket object.
     */
    public String callDestination,latitude="",longitude="",paymentMethodsJson="";
    public String periodId,periodName,scheduledDate,callOutCharge;
    /**
     * quoteItemsJson is replaced only when the response holds a non-empty QuoteItems array, so an
     * empty array keeps whatever the previous load left, initially "".
     */
    public String showAddAttachment,quoteItemsJson="",showSendReceipt;
    /**
     * Read from the top-level response as OpenTripID and passed to the sheet as the int
     * "HasOpenTrips".
     */
    public int openTripId;
    /**
     * Static, so every instance shares it. TicketDetailTask appends one map per service on each
     * successful load, and nothing in this class removes entries.
     */
    public static ArrayList<HashMap<String, String>> serviceList = new ArrayList<HashMap<String, String>>();
    public String quoteServiceTypesJson="";
    /**
     * Reassigned with a fresh PrefStore by the navigation listener, onResume and the push
     * receiver. The tasks' onPostExecute reads whichever instance was assigned last.
     */
    public PrefStore prefs;
    public ImageView optionsButton,refreshButton;
    public TextView searchLabel;
    /**
     * The custom action bar must be installed before any lookup through getCustomView, and the
     * fragments must be added before navigation can show or hide them; the listeners are wired
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The custom layout replaces the standard title. setCustomView has to run before the
        // lookups that follow, otherwise getCustomView would not yet hold actionbar_ticket_detail
        // and the buttons could not be found.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_ticket_detail);

        // These widgets live in the action bar's custom view, not in activity_main, so they are
        // looked up through getCustomView rather than findViewById on the activity.
        refreshButton=getSupportActionBar().getCustomView().findViewById(R.id.imageView99);
        titleView=getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.ticket_details);

        prefs=new PrefStore(getApplicationContext());

        // Arabic gets a right padding of -150 and every other language a left padding of -150, so
        // the centred title moves the same distance toward opposite sides. The navigation listener
        // later resets the padding to zero on the tabs it relabels.
        String lang_state = prefs.getAppLanguagePrefs(AppState.appLanguageKey);
        if(lang_state.equals("Arabic")){
            titleView.setPadding(0,0,-150,0);
        }else{
            titleView.setPadding(-150,0,0,0);
        }

        bottomNav = findViewById(R.id.nav_view);


        // The ticket item is selected before navListener is attached below. Because no listener
        // exists yet, this selection does not run the ticket case, which would call finish() on
        // the activity that is just being created.
        bottomNav.setSelectedItemId(R.id.navigation_ticket);


      bottomNav.setOnNavigationItemSelectedListener(navListener);

        // Shown by loadTicket and the 401 path of TicketDetailTask, and hidden again when
        // TicketDetailTask or RefreshAndReloadTask finishes.
        progressBar=findViewById(R.id.progressBar26);
        String showMessage=prefs.getShowMessagePrefs(AppState.showMessageKey);
        String showInvoices=prefs.getShowInvoicesPrefs(AppState.showInvoicesKey);


        // After recreation the manager restores the fragments saved under tags "1" to "5", while
        // the fields above already hold brand-new fragments. The restored copies are removed with
        // commitNow, which runs synchronously, so they are gone before the fresh fragments are
        // added and frame_container never holds two copies of a screen.
        if (savedInstanceState != null) {
            for (String tag : new String[]{"1", "2", "3", "4", "5"}) {
                Fragment restored = fragmentManager.findFragmentByTag(tag);
                if (restored != null) {
                    fragmentManager.beginTransaction().remove(restored).commitNow();
                }
            }
        }
        // All five fragments share frame_container, and only ticketFragment starts visible.
        // Switching tabs therefore toggles visibility instead of replacing fragments, so each
        // keeps its view state. commit() only schedules the transaction, so the arguments set on
        // ticketFragment further down are in place before it is attached.
        fragmentManager.beginTransaction().add(R.id.frame_container, ticketFragment, "4").commit();
        fragmentManager.beginTransaction().add(R.id.frame_container, messageFragment, "5").hide(messageFragment).commit();
        fragmentManager.beginTransaction().add(R.id.frame_container, profileFragment, "3").hide(profileFragment).commit();
        fragmentManager.beginTransaction().add(R.id.frame_container, invoicesFragment, "2").hide(invoicesFragment).commit();
        fragmentManager.beginTransaction().add(R.id.frame_container, homeFragment, "1").hide(homeFragment).commit();


        optionsButton=getSupportActionBar().getCustomView().findViewById(R.id.options);

        searchLabel=getSupportActionBar().getCustomView().findViewById(R.id.textView48);



        // Opens the search screen with a slide-up animation. On return, onResume checks the
        // AppState filters and picks the matching filter icon and label.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), TicketSearchActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

            }
        });


        // The "ID" extra is passed on unchanged to ticketFragment as its own "ID" argument; a
        // missing extra passes on null.
        Intent intent = getIntent();
        requestedId = intent.getStringExtra("ID");
        Bundle bundle = new Bundle();

        bundle.putString("ID", requestedId);

        ticketFragment.setArguments(bundle);


        // The access token and user id read here are sent with AppState.searchQuery as the ticket
        // id, not requestedId, so the ticket that is reloaded is the one held in that shared
        // state.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every preference file is opened; only the id and access token files are read below.
                Context context= getApplicationContext();
                SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                SharedPreferences IDPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                SharedPreferences AccessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                SharedPreferences RefreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                SharedPreferences NamePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                SharedPreferences MobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                SharedPreferences DefaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                SharedPreferences EmailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                SharedPreferences VerifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                SharedPreferences CountryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                SharedPreferences ServicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                SharedPreferences AddressesPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                SharedPreferences CancelTicketPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                SharedPreferences StatusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                SharedPreferences UsersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                SharedPreferences UnitTypePref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                SharedPreferences ColorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                SharedPreferences CarTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                SharedPreferences DeclineReasonPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                SharedPreferences ShowJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                SharedPreferences UpdatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                SharedPreferences ProImagePref = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                SharedPreferences TicketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                SharedPreferences ShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                SharedPreferences ShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                SharedPreferences ShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                SharedPreferences TripReference = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                SharedPreferences HowDidYouKnow = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                SharedPreferences ShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                SharedPreferences OffDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                SharedPreferences ChangePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                SharedPreferences RememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);


                SharedPreferences PasswordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                SharedPreferences LogoutRequestPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                SharedPreferences LanguageRequestPref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                SharedPreferences TelephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                SharedPreferences ContactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                SharedPreferences ContactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                SharedPreferences PaymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                SharedPreferences ShowInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                SharedPreferences MaxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                // Each value falls back to "" when the key was never stored, so the request still
                // goes out, just with an empty parameter.
                String accessToken = "";
                if (AccessTokenPref != null) {
                    accessToken = AccessTokenPref.getString(AppState.accessTokenKey, "");
                }

                String userID = "";
                if (IDPref != null) {
                    userID = IDPref.getString(AppState.idKey, "");
                }

                loadTicket(TicketDetail.this, userID, accessToken, AppState.searchQuery);

            }
        });




    }
    /**
     * Every tab tap first asks for pending counts with the stored user id and token, then updates
     * the title, the action bar and the visible fragment for the chosen tab. Returning true marks
     * the item as selected.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    // Credentials are read again on every tap, so a token refreshed in the
                    // meantime is used.
                    prefs = new PrefStore(getApplicationContext());
                    String userID = prefs.getIdPrefs(AppState.idKey);
                    String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                    loadPendingCounts(userID,accessToken);

                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            titleView.setText(getString(R.string.home));
                            titleView.setPadding(0,0,0,0);
                            // The current fragment is hidden and the target shown in one
                            // transaction, and currentFragment is updated afterwards so the next
                            // tap hides the right one. Tapping Home while it is already current
                            // hides and shows the same fragment, which leaves it visible.
                            fragmentManager.beginTransaction().hide(currentFragment).show(homeFragment).commit();
                            currentFragment=homeFragment;

                            // The up arrow is turned off on the other tabs; only the ticket screen
                            // that onCreate builds shows it.
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);


                              // The options button and the search label are looked up again before
                              // being hidden; both belong to the same custom view found in
                              // onCreate.
                              optionsButton=getSupportActionBar().getCustomView().findViewById(R.id.options);
                             optionsButton.setVisibility(View.GONE);
                            searchLabel=getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            searchLabel.setVisibility(View.GONE);


                            refreshButton.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(TicketDetail.this);
                            return true;
                        case R.id.navigation_invoices:
                            titleView.setText(getString(R.string.invoices));
                            titleView.setPadding(0,0,0,0);
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);


                            optionsButton=getSupportActionBar().getCustomView().findViewById(R.id.options);
                            optionsButton.setVisibility(View.GONE);
                            searchLabel=getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            searchLabel.setVisibility(View.GONE);


                            refreshButton.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(TicketDetail.this);
                            return true;
                        // finish() only schedules destruction, so the rest of this case still
                        // runs: the refresh button is hidden, the keyboard is closed and an
                        // implicit broadcast with action "ticket" is sent.
                        case R.id.navigation_ticket:
                            optionsButton=getSupportActionBar().getCustomView().findViewById(R.id.options);
                            optionsButton.setVisibility(View.VISIBLE);
                            finish();
                            refreshButton.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(TicketDetail.this);
                            Intent intent=new Intent("ticket");
                            sendBroadcast(intent);
                            return true;
                        case R.id.navigation_message:
                            titleView.setText(getString(R.string.help));
                            titleView.setPadding(0,0,0,0);
                            fragmentManager.beginTransaction().hide(currentFragment).show(messageFragment).commit();
                            currentFragment=messageFragment;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);


                            optionsButton=getSupportActionBar().getCustomView().findViewById(R.id.options);
                            optionsButton.setVisibility(View.GONE);
                            searchLabel=getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            searchLabel.setVisibility(View.GONE);


                            refreshButton.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(TicketDetail.this);
                            return true;
                        case R.id.navigation_user:
                            titleView.setText(getString(R.string.profile));
                            titleView.setPadding(0,0,0,0);
                            fragmentManager.beginTransaction().hide(currentFragment).show(profileFragment).commit();
                            currentFragment=profileFragment;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);


                            optionsButton=getSupportActionBar().getCustomView().findViewById(R.id.options);
                            optionsButton.setVisibility(View.GONE);
                            searchLabel=getSupportActionBar().getCustomView().findViewById(R.id.textView48);
                            searchLabel.setVisibility(View.GONE);

                            refreshButton.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(TicketDetail.this);
                            return true;
                    }

                    // Any item id not handled above returns false, which leaves the current
                    // selection unchanged.
                    return false;
                }

    };


    /**
     * android.R.id.home is the action-bar up arrow, enabled in onCreate; it closes this screen.
     * Every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Paired with the registration in onResume. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, so the two calls must stay balanced across the lifecycle.
     */
    @Override
    public void onPause() {

        super.onPause();
        unregisterReceiver(pushReceiver);


    }
    /**
     * Refreshes the filter indicator after returning from the search screen, starts listening for
     * "push" broadcasts, and asks for fresh pending counts.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Any non-empty shared list, or any of the four shared strings holding text, switches the
        // filter-applied icon and label on. For example, empty lists with only tripDate set still
        // shows the applied state, while all lists empty and all four strings equal to "" shows
        // the plain search icon.
        if ((AppState.serviceList.size() > 0) || (AppState.addressList.size() > 0) || (AppState.colorList.size() > 0) || (AppState.carTypeList.size() > 0)
                || ((!AppState.currentUserId.equals("")) && (AppState.currentUserId != null)) || ((!AppState.userName.equals("")) && (AppState.userName != null))
                || ((!AppState.tripStatus.equals("")) && (AppState.tripStatus != null)) || ((!AppState.tripDate.equals("")) && (AppState.tripDate != null))) {
            optionsButton.setBackgroundResource(R.drawable.filterapplied);



            searchLabel.setText(getString(R.string.search_applied));
        } else {
            optionsButton.setBackgroundResource(R.drawable.filtersonewhite);
            searchLabel.setText(getString(R.string.search));

        }
        // Registered on every resume and unregistered on every pause, so push broadcasts update
        // counts only while this screen is in the foreground.
        registerReceiver(pushReceiver,new IntentFilter("push"));

        prefs = new PrefStore(getApplicationContext());
        String userID = prefs.getIdPrefs(AppState.idKey);
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        loadPendingCounts(userID,accessToken);



    }
    /**
     * Each broadcast with action "push" re-reads the credentials and asks for pending counts
     * again, so the message badge follows incoming pushes while the screen is visible.
     */
    public BroadcastReceiver pushReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {



            prefs=new PrefStore(getApplicationContext());
            String userID=prefs.getIdPrefs(AppState.idKey);
            String accessToken=prefs.getAccessTokenPrefs(AppState.accessTokenKey);

            loadPendingCounts(userID,accessToken);
        }
    };



    /**
     * Returns without any request when NetworkUtils reports no connection. Otherwise the user id
     * and token go into the query string exactly as given, and a new PendingCountsTask starts, so
     * repeated calls send separate requests that each update the badge when they finish.
     */
    public final void loadPendingCounts(String userID,String accessToken) {

        if (!NetworkUtils.isOnline(TicketDetail.this, true)) {
            return;
        }


        String URL = "https://service.example:8017/mobile/GetPendingCounts?loggedInUserID=" + userID + "&accessToken=" + accessToken;
        new PendingCountsTask().execute(URL);



    }

    /**
     * Static, so the activity is passed in and its progress bar and inner task are reached through
     * that reference. Any of the three strings may be empty; they are appended to the query as
     * they are.
     */
    public static void loadTicket(TicketDetail ticketDetail, String userID, String accessToken, String ticketID) {

        if (!NetworkUtils.isOnline(ticketDetail, true)) {
            return;
        }

        // The spinner is shown before the request starts and hidden in
        // TicketDetailTask.onPostExecute on every outcome.
        ticketDetail.progressBar.setVisibility(View.VISIBLE);
        String URL = "https://service.example:8017/mobile/GetTicketByID?loggedInUserID=" + userID + "&accessToken=" + accessToken + "&ticketID=" + ticketID;

        // An inner class cannot be created from a static method without an enclosing instance,
        // hence the qualified ticketDetail.new form.
        ticketDetail.new TicketDetailTask().execute(URL);

    }

    /**
     * Called from PendingCountsTask when the server answers 401. The new tokens arrive in
     * RefreshTokenTask, which then asks for pending counts again.
     */
    public static void refreshToken(TicketDetail ticketDetail, String accessToken, String refreshToken) {

        if (!NetworkUtils.isOnline(ticketDetail, true)) {
            return;
        }
        String URL = "https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;

        ticketDetail.new RefreshTokenTask().execute(URL);

    }


    /**
     * Raw AsyncTask: doInBackground leaves the body in the response field instead of returning it,
     * and onPostExecute reads that field on the main thread. response stays null for a non-200
     * reply or an I/O error, and onPostExecute treats both the same way.
     */
    public class PendingCountsTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] params) {
            URL url = null;
            try {
                // params[0] must be the URL string built by loadPendingCounts; the cast fails for
                // any other type.
                url = new URL((String)params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and blocks this background thread until the
                // status line arrives. Only HTTP 200 bodies are read; the application status
                // inside the JSON is handled separately in onPostExecute.
                int responseCode=urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    response=readStream(TicketDetail.this,urlConnection.getInputStream());

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is always null; the body travels through the response field instead.
            return null;
        }
        @Override
        public void onPostExecute(Object result){
            // result is always null here, and casting null to String succeeds, so this cast cannot
            // fail.
            super.onPostExecute((String) result);
            if(response!=null) {
                try {
                    // The server wraps every reply in an envelope with StatusCode and
                    // StatusMessage. optInt returns 0 when StatusCode is missing, and 0 matches no
                    // case, so such a reply changes nothing and shows no dialog.
                    JSONObject jsonObject = new JSONObject(response);
                    String StatusMessage = jsonObject.optString("StatusMessage");
                    int StatusCode = jsonObject.optInt("StatusCode");


                    switch (StatusCode) {
                        case 200:
                            int MessagesCount = jsonObject.optInt("MessagesCount");
                            int TicketsCount = jsonObject.optInt("TicketsCount");

                             // The badge is touched only when the stored show-message flag is
                             // exactly "true"; otherwise it keeps whatever state it had.
                             String showMessages=prefs.getShowMessagePrefs(AppState.showMessageKey);
                            if(showMessages.equals("true")) {

                                LinearLayout LLbadgeView = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.badgeView);

                                // A count of 0 hides the badge; any other count shows it with the
                                // number as text, so 3 displays "3".
                                if (MessagesCount == 0) {
                                    LLbadgeView.setVisibility(View.GONE);



                                } else {
                                    LLbadgeView.setVisibility(View.VISIBLE);
                                    TextView messbadge = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.messbadge);
                                    messbadge.setText(MessagesCount + "");
                                }
                            }



                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(TicketDetail.this,StatusMessage);

                            break;
                        // The token pair is read fresh from storage and refreshToken is called. If
                        // the refresh succeeds, RefreshTokenTask calls loadPendingCounts again, so
                        // the badge still updates after one extra round trip.
                        case 401:

                            String accessToken=prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refreshToken=prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);

                            refreshToken(TicketDetail.this, accessToken, refreshToken);

                            break;

                    }



                } catch (JSONException e) {
                    // A body that is not valid JSON gets the same generic service message as a
                    // failed request.
                    e.printStackTrace();
                    DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
                }
            }else{

                // Reached when the HTTP status was not 200 or the connection threw, since response
                // then stays null.
                DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
            }
        }
    }
    /**
     * Reads the whole stream and joins the lines with no separator, so "a\nb" becomes "ab"; that
     * does no harm to JSON, where newlines are only whitespace. The characters are decoded with
     * the platform default charset. If reading fails part way, whatever was collected so far is
     * returned, and the reader is closed in finally, which also closes the connection's stream.
     */
    public static String readStream(TicketDetail ticketDetail,InputStream is){
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try{

            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while((line=reader.readLine())!=null){

                response.append(line);
            }
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            if(reader != null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }
    /**
     * Fetches one ticket. On status 200 it copies the ticket's fields into the activity and opens
     * TicketActionsSheet with them. On 401 it refreshes the tokens through RefreshAndReloadTask,
     * which then loads the ticket again.
     */
    public class TicketDetailTask extends AsyncTask {
        public final TicketDetail ticketDetails = TicketDetail.this;
        public String response;
        @Override
        public Object doInBackground(Object[] params) {
            URL url = null;
            try {
                url = new URL((String)params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode=urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    response=readStream(TicketDetail.this,urlConnection.getInputStream());

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }
        @Override
        public void onPostExecute(Object result){
            super.onPostExecute((String) result);
            // Hidden before any branch so that every outcome, including failures, clears the
            // spinner; the 401 branch shows it again for the refresh request.
            progressBar.setVisibility(View.GONE);
            if(response!=null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String StatusMessage = jsonObject.optString("StatusMessage");
                    int StatusCode = jsonObject.optInt("StatusCode");


                    switch (StatusCode) {
                        case 200:

                            // The ticket object sits in an outer try and the service arrays in an
                            // inner one. A missing or malformed Services or QuoteItems array is
                            // printed and skipped, and the scalar fields are still read.
                            JSONObject objTicket = null;
                            try {
                                objTicket = jsonObject.getJSONObject("Ticket");
                                StringBuilder sb=new StringBuilder();
                                try {
                                    JSONArray objServices = objTicket.getJSONArray("Services");


                                    JSONArray objQuoteItems = objTicket.getJSONArray("QuoteItems");


                                    // Kept as the array's JSON text so that the sheet gets it as
                                    // one string argument.
                                    if (objQuoteItems.length() > 0) {
                                        quoteItemsJson = objQuoteItems.toString();
                                    }


                                    if (objServices.length() > 0) {


                                        String servicesJson = objServices.toString();



                                        // Each service name is appended with a ", " separator. The
                                        // loop only runs for a non-empty array, so the buffer
                                        // always ends with ", " when the loop finishes.
                                        for (int i = 0; i < objServices.length(); i++) {
                                            JSONObject service = objServices.getJSONObject(i);

                                            HashMap<String, String> serv_map = new HashMap<String, String>();
                                            serv_map.put("ID", "ID");
                                            serv_map.put("Name", "Name");

                                            // getString throws when a service has no "Name". The
                                            // inner catch then stops the loop, so the services
                                            // after that one are not added.
                                            sb.append(service.getString("Name"));
                                            sb.append(", ");



                                            serviceList.add(serv_map);



                                        }
                                        // Drops the last two characters, the trailing ", ". For
                                        // names A and B the buffer is "A, B, " and the result is
                                        // "A, B". The buffer is at least 2 long here, even for an
                                        // empty name, so the substring cannot go out of range.
                                        String sTemp=sb.substring(0,sb.length()-2);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Every getString and getInt below throws JSONException when its
                                // key is missing, which jumps to the outer catch. The fields
                                // already assigned keep their new values, the rest keep their old
                                // ones, and no sheet is shown.
                                ticketId = objTicket.getString("ID");
                                ticketNumber = objTicket.getString("Number");
                                priceRating = objTicket.getString("PriceRating");
                                serviceRating = objTicket.getString("ServiceRating");
                                responseRating = objTicket.getString("ResponseRating");
                                materialRating = objTicket.getString("MaterialRating");
                                // The value is discarded, but the call still throws when
                                // ShowAttachment is absent, which stops the load before the sheet
                                // opens.
                                objTicket.getString("ShowAttachment");
                                showFeedback = objTicket.getString("ShowFeedback");
                                showClose = objTicket.getString("ShowClose");
                                showCancel = objTicket.getString("ShowCancel");

                                showMessageUs = objTicket.getString("ShowMessageUs");
                                showCallUs = objTicket.getString("ShowCallUs");
                                showNewQuote = objTicket.getString("ShowNewQuote");
                                showStartTrip = objTicket.getString("ShowStartTrip");
                                showNewJob = objTicket.getString("ShowNewJob");
                                showSubmitReview = objTicket.getString("ShowSubmitReview");
                                showSendReceipt = objTicket.getString("ShowSendReceipt");
                                // OpenTripID, CallDestination, PaymentMethods and
                                // QuoteServiceTypes come from the top level of the response, not
                                // from the Ticket object.
                                openTripId = jsonObject.getInt("OpenTripID");

                                showTransfer = objTicket.getString("ShowTransfer");
                                showReschedule = objTicket.getString("ShowReSchedule");

                                latitude = objTicket.getString("AddressLatitude");
                                longitude = objTicket.getString("AddressLongitude");

                                callDestination = jsonObject.getString("CallDestination");
                                showAddAttachment = objTicket.getString("ShowAddAttachment");

                                periodId = objTicket.getString("PeriodID");
                                periodName = objTicket.getString("PeriodName");
                                scheduledDate = objTicket.getString("ScheduledDate");
                                callOutCharge = objTicket.getString("CallOutCharge");

                                JSONArray objPayment = jsonObject.getJSONArray("PaymentMethods");
                                paymentMethodsJson = objPayment.toString();


                                JSONArray objQuoteService = jsonObject.getJSONArray("QuoteServiceTypes");
                                quoteServiceTypesJson = objQuoteService.toString();


                                // Connectivity is checked again before the sheet opens. Returning
                                // here leaves the fields filled in but shows nothing.
                                if (!NetworkUtils.isOnline(getApplicationContext(), true)) {
                                    return;
                                }

                                // The sheet gets every value through its arguments bundle, and
                                // some keys differ from the JSON names they carry: ShowClose
                                // travels as "ShowMakeitComplete", ShowNewQuote as
                                // "ShowRequestQuote", ShowNewJob as "ShowStartWorking",
                                // CallDestination as "destNummber" and ScheduledDate as
                                // "VisitDateTime".
                                TicketActionsSheet modalBottomSheet = new TicketActionsSheet();
                                Bundle newBundle = new Bundle();

                                newBundle.putString("ShowMakeitComplete", showClose);
                                newBundle.putString("ShowCallUs", showCallUs);
                                newBundle.putString("ShowCancel", showCancel);
                                newBundle.putString("ShowMessageUs", showMessageUs);
                                newBundle.putString("ShowRequestQuote", showNewQuote);
                                newBundle.putString("ShowStartTrip", showStartTrip);
                                newBundle.putString("ShowStartWorking", showNewJob);
                                newBundle.putString("ShowTransfer", showTransfer);
                                newBundle.putString("ShowFeedback", showFeedback);
                                newBundle.putString("ShowSendReceipt", showSendReceipt);
                                newBundle.putInt("HasOpenTrips", openTripId);
                                newBundle.putString("ShowSubmitReview", showSubmitReview);
                                newBundle.putString("ID", ticketId);

                                newBundle.putString("Number", ticketNumber);
                                newBundle.putString("PriceRating", priceRating);
                                newBundle.putString("ServiceRating", serviceRating);
                                newBundle.putString("ResponseRating", responseRating);
                                newBundle.putString("MaterialRating", materialRating);
                                newBundle.putString("users", null);
                                newBundle.putString("destNummber", callDestination);
                                newBundle.putString("ShowReschedule", showReschedule);
                                newBundle.putString("servList", quoteItemsJson);
                                newBundle.putString("latitiude", latitude);
                                newBundle.putString("longitude", longitude);
                                newBundle.putString("payment", paymentMethodsJson);
                                newBundle.putString("quoteString", quoteServiceTypesJson);
                                newBundle.putString("ShowAddAttachment", showAddAttachment);
                                newBundle.putString("PeriodID", periodId);
                                newBundle.putString("PeriodName", periodName);
                                newBundle.putString("VisitDateTime", scheduledDate);
                                newBundle.putString("CallOutCharge", callOutCharge);

                                modalBottomSheet.setArguments(newBundle);
                                // Showing a DialogFragment after the activity has saved its state
                                // throws IllegalStateException. If the response arrives while the
                                // screen is stopped, the sheet is skipped rather than queued, and
                                // a later refresh has to open it.
                                if (!getSupportFragmentManager().isStateSaved()) {
                                    // getTag() is still null because the sheet has not been added
                                    // yet, so it is shown without a tag.
                                    modalBottomSheet.show(getSupportFragmentManager(), modalBottomSheet.getTag());
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();


                            }


                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(TicketDetail.this,StatusMessage);
                            break;
                        // The token pair is read straight from SharedPreferences and sent to the
                        // refresh endpoint. The result goes to RefreshAndReloadTask rather than
                        // RefreshTokenTask, so a successful refresh reloads this ticket instead of
                        // only the counts.
                        case 401:


                            // When offline, this branch returns with the spinner already hidden,
                            // and no refresh is tried.
                            if (!NetworkUtils.isOnline(TicketDetail.this, true)) {
                                return;
                            }

                            progressBar.setVisibility(View.VISIBLE);



                            Context context= getApplicationContext();
                            SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences IDPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences AccessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences RefreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences NamePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences MobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences DefaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences EmailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences VerifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences CountryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences ServicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences AddressesPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences CancelTicketPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences StatusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences UsersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences UnitTypePref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences ColorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences CarTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences DeclineReasonPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences UpdatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences ProImagePref = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                            SharedPreferences TicketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                            SharedPreferences ShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                            SharedPreferences TripReference = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences HowDidYouKnow = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                            SharedPreferences OffDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences ChangePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences RememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);


                            SharedPreferences PasswordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                            SharedPreferences LogoutRequestPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences LanguageRequestPref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            SharedPreferences TelephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences ContactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences ContactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences PaymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                            SharedPreferences ShowInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences MaxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                            // Both tokens fall back to "" when they were never stored; the request
                            // is still sent with empty parameters.
                            String accessToken = "";
                            if (AccessTokenPref != null) {
                                accessToken = AccessTokenPref.getString(AppState.accessTokenKey, "");

                            }
                            String refreshToken = "";
                            if (RefreshTokenPref != null) {
                                refreshToken = RefreshTokenPref.getString(AppState.refreshTokenKey, "");
                            }

                            String URL = "https://service.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                            new RefreshAndReloadTask().execute(URL);



                            break;

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
                }
            }else{

                DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
            }
        }
    }

    /**
     * Handles the refresh started by refreshToken after a 401 on pending counts. On 200 it stores
     * both new tokens and asks for counts again. On 400 it clears the user id and goes to login.
     * Any other status code does nothing.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] params) {
            URL url = null;
            try {
                url = new URL((String)params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode=urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    response=readStream(TicketDetail.this,urlConnection.getInputStream());

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        public void onPostExecute(Object result){
            super.onPostExecute((String) result);
            if(response!=null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String StatusMessage = jsonObject.optString("StatusMessage");
                    int StatusCode = jsonObject.optInt("StatusCode");


                    switch (StatusCode) {
                        // Both tokens are read before anything is stored. If either key is
                        // missing, getString throws, the generic dialog appears, and the stored
                        // tokens stay as they were.
                        case 200:
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, accessToken);


                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, refreshToken);

                            // The token is read back from storage rather than taken from the local
                            // variable, so the counts request uses exactly what PrefStore now
                            // holds.
                            String userID = prefs.getIdPrefs(AppState.idKey);
                            String accessToken1 = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                            loadPendingCounts(userID, accessToken1);


                            break;
                        // Only the user id is cleared; the stored tokens are left in place.
                        // NEW_TASK together with CLEAR_TASK starts LoginActivity in a fresh task
                        // and finishes every activity in the old one, this one included.
                        case 400:
                            prefs.setIdPrefs(AppState.idKey, "");

                            Intent intent = new Intent(TicketDetail.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;


                    }





                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
                }
            }else{

                DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
            }
        }
    }

    /**
     * Handles the refresh started when a ticket request got 401. On 200 it writes the new tokens
     * straight to SharedPreferences and calls loadTicket again. On 400 it clears the user id and
     * goes to login.
     */
    public class RefreshAndReloadTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] params) {
            URL url = null;
            try {
                url = new URL((String)params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode=urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    response=readStream(TicketDetail.this,urlConnection.getInputStream());

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        public void onPostExecute(Object result){
            super.onPostExecute((String) result);
            // Hidden on every outcome. On success loadTicket shows it again for the reload.
            progressBar.setVisibility(View.GONE);
            if(response!=null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String StatusMessage = jsonObject.optString("StatusMessage");
                    int StatusCode = jsonObject.optInt("StatusCode");


                    switch (StatusCode) {
                        case 200:
                            // Both tokens are read before any write, so a reply missing either key
                            // leaves the stored pair untouched and shows the generic dialog.
                            String accessToken = jsonObject.getString("AccessToken");
                            String refreshToken = jsonObject.getString("RefreshToken");

                            Context context= getApplicationContext();
                            SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences IDPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences AccessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences RefreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences NamePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences MobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences DefaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences EmailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences VerifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences CountryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences ServicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences AddressesPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences CancelTicketPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences StatusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences UsersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences UnitTypePref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences ColorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences CarTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences DeclineReasonPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences UpdatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences ProImagePref = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                            SharedPreferences TicketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                            SharedPreferences ShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                            SharedPreferences TripReference = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences HowDidYouKnow = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences ShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                            SharedPreferences OffDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences ChangePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences RememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);


                            SharedPreferences PasswordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                            SharedPreferences LogoutRequestPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences LanguageRequestPref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            SharedPreferences TelephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences ContactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences ContactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences PaymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                            SharedPreferences ShowInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences MaxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);



                            // commit() writes synchronously, so the getString a few lines below
                            // already sees the new access token. With apply() the in-memory value
                            // would be updated as well, but the write to disk would happen later.
                            SharedPreferences.Editor AccessTokenEditor = AccessTokenPref.edit();
                            AccessTokenEditor.putString(AppState.accessTokenKey, accessToken);
                            AccessTokenEditor.commit();

                            SharedPreferences.Editor RefreshTokenEditor = RefreshTokenPref.edit();
                            RefreshTokenEditor.putString(AppState.refreshTokenKey, refreshToken);
                            RefreshTokenEditor.commit();


                            String userID = "";
                            if (IDPref != null) {
                                userID = IDPref.getString(AppState.idKey, "");
                            }
                            // The access token is read back after the commit, and the reload uses
                            // AppState.searchQuery as the ticket id, as the refresh button does.
                            String accessToken1 = AccessTokenPref.getString(AppState.accessTokenKey, "");


                            // A further 401 on the reloaded ticket goes through the same refresh
                            // path again.
                            loadTicket(TicketDetail.this, userID, accessToken1, AppState.searchQuery);


                            break;
                        // The braces give this case its own block. The variables declared under
                        // case 200 are still in scope, because a switch body is one block, but
                        // they are not definitely assigned on this path. They are therefore
                        // assigned again rather than redeclared, since a second declaration with
                        // the same name would not compile.
                        case 400:
                        {

                            context= getApplicationContext();
                            locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            IDPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            typePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            AccessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            RefreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            NamePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            MobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            DefaultPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            EmailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            VerifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            CountryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            ServicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            AddressesPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            CancelTicketPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            StatusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            UsersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            UnitTypePref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            ColorPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            CarTypePref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            DeclineReasonPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            ShowJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            UpdatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            ProImagePref = context.getSharedPreferences("ProImagePref", context.MODE_PRIVATE);
                            TicketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);

                            ShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            ShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            ShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);

                            TripReference = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            HowDidYouKnow = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            ShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);

                            OffDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            ChangePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            RememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);


                            PasswordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);

                            LogoutRequestPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            LanguageRequestPref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            TelephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            ContactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            ContactWebsitePref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            PaymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);

                            ShowInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            MaxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);




                            // Only the id entry is blanked, and it is written synchronously before
                            // LoginActivity starts; the tokens stay stored.
                            SharedPreferences.Editor idEditor = IDPref.edit();
                            idEditor.putString(AppState.idKey,"");
                            idEditor.commit();


                            // NEW_TASK together with CLEAR_TASK ends the current task, so back
                            // navigation from login cannot return to this ticket screen.
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                            break;

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
                }
            }else{

                DialogUtils.showDialog(TicketDetail.this,getString(R.string.service_not_available),"OK");
            }
        }
    }

}
