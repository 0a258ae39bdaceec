/*
 * Shows an inspection report as a vertical list of floors, each holding its checklist items, and
 * lets the user submit or decline that report. onCreate wires the views and starts
 * LoadReportItemsTask, whose JSON reply fills the shared floors list, sets the visibility flags
 * and installs the adapter. Each server call runs in an AsyncTask that keeps the body only on HTTP
 * 200, then branches on the StatusCode field inside the JSON. A 401 there starts RefreshTokenTask,
 * which either stores new tokens and reloads the items or, on 400, clears the stored id and opens
 * LoginActivity. One loadingDialog is shared by all these tasks, and they dismiss it as their
 * results arrive.
 */
package SylaRix;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.checklist.ui.CheckListClickListener;
import app.checklist.ui.CloseCheckListClickListener;
import app.checklist.ui.CloseCheckListClickListener2;
import app.checklist.ui.CreateCheckListClickListener;
import app.checklist.ui.FinishClickListener;
import app.checklist.ui.GroupAdapter;
import app.checklist.ui.ListGroup;
import app.checklist.ui.ChildItem;
import app.checklist.ui.PrintReportClickListener;
import app.checklist.ui.ViewCheckListClickListener;
import app.checklist.ui.ViewReportClickListener;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils;
import app.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns every piece of report state in public fields. The click-listener objects
 * built in onCreate each receive the activity itself, and the nested AsyncTask and Dialog classes
 * are inner classes, so they all read and write these same fields through TowerCheckList.this.
 */
public class TowerCheckList extends androidx.appcompat.app.AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    public FloatingActionButton addItemButton;
    public RecyclerView itemsList;
    public ImageView headerImage;
    /**
     * Floor groups built from the last successful load. LoadReportItemsTask clears and refills
     * this same list object and then passes it to a new GroupAdapter, so the list is rebuilt in
     * place rather than replaced.
     */
    public List<ListGroup> floors = new ArrayList<>();
    public GroupAdapter adapter;
    public TextView titleView;
    public AppCompatButton mainSubmitButton, mainDeclineButton, actionButton;
    /**
     * Report id sent with decline and submit requests. It is copied from AppState.driverName in
     * onCreate, which is also the value the load request reads directly. The two match unless
     * AppState.driverName changes after creation.
     */
    public String reportId = "" ;
    /**
     * Item list of the floor currently being parsed. A fresh list is assigned for each floor, so
     * after a load it refers only to the last floor's items.
     */
    public List<ChildItem> items = new ArrayList<>();
    public PrefStore settingsHelper;
    public String title = "";
    /**
     * Bottom sheet for the actions icon. It is created near the end of onCreate, after the icon's
     * listener is attached. That order is fine because the listener reads the field only when a
     * click happens, which is after onCreate returns.
     */
    public com.google.android.material.bottomsheet.BottomSheetDialog actionSheet;
    public LinearLayout viewReportButton,submitButton,declineButton;
    public ImageView actionsImage;
    /**
     * Flags copied from the report JSON on each load. optBoolean turns a missing key into false.
     * showSubmit and showDecline decide the main buttons and the sheet entries, showAddItem
     * decides the floating button, and showRatings chooses the submit path in showSubmitDialog.
     */
    public boolean showRatings, showSubmit, showDecline, showAddItem;
    /**
     * Progress dialog shared by the load, decline, submit and refresh tasks. It is made
     * non-cancelable in onCreate, so it stays up until one of those tasks dismisses it.
     */
    public LoadingDialog loadingDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The view lookups must follow setContentView, and loadReportItems
        // only starts a background task. Its onPostExecute runs later on the main thread after
        // onCreate has returned, so the layout manager set below is in place before the adapter is
        // attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower_check_list);
        // getSupportActionBar() is dereferenced without a check, so the activity's theme must
        // provide a support action bar.
        getSupportActionBar().hide();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));
        addItemButton = findViewById(R.id.floatingActionButton);
        itemsList = findViewById(R.id.rv);
        headerImage = findViewById(R.id.imageView10);
        titleView = findViewById(R.id.textView11);
        mainSubmitButton = findViewById(R.id.button7);
        mainDeclineButton = findViewById(R.id.returnd);
        actionButton = findViewById(R.id.button8);
        actionsImage = findViewById(R.id.actions);
        // PrefStore is created before loadReportItems because that method reads the access token
        // through it, and the title code below reads the language setting through it as well.
        settingsHelper = new PrefStore(this);
        loadingDialog = new LoadingDialog(TowerCheckList.this,"");
        loadingDialog.setCancelable(false);
        // The report id comes from shared static state rather than from the intent.
        // loadReportItems reads AppState.driverName again itself, so both requests use this value
        // as it stands at creation.
        reportId =  AppState.driverName ;
        // Returns right away. If the network check fails, no request is made and the list stays
        // empty. No dialog is shown from this method in that case.
        loadReportItems();
        String x;
        // The intent must carry extras with a "name" string; getExtras() returning null would
        // throw here. If the stored language is anything other than "Arabic", the title is the
        // name, a space, then the localized inspection_report string; for example, name "Tower A"
        // gives "Tower A " followed by that string. For Arabic, a fixed Arabic prefix comes before
        // the name instead.
        if(!settingsHelper.getAppLanguagePrefs(AppState.appLanguageKey).equals("Arabic")){
            x = getIntent().getExtras().getString("name")+" "+ getString(R.string.inspection_report);
        }else{
            x =  "تقرير معاينة "+ getIntent().getExtras().getString("name");
        }
        title = x;
        // The intent's "name" value is also written into shared AppState.driverPhone, where other
        // screens can read it after this one.
        AppState.driverPhone = getIntent().getExtras().getString("name");
        titleView.setText(title);
        // setHasFixedSize(true) tells the RecyclerView that item changes never alter its own size,
        // which lets it skip a full relayout when the adapter changes.
        // StringUtils.setupRecyclerView then applies further setup to the same view.
        LinearLayoutManager manager= new LinearLayoutManager(TowerCheckList.this);
        manager.setOrientation(RecyclerView.VERTICAL);
        itemsList.setLayoutManager(manager);
        itemsList.setHasFixedSize(true);
        StringUtils.setupRecyclerView(itemsList);
        // Each control gets a listener object that is handed this activity. Those objects act
        // through the activity's public fields and methods, such as showSubmitDialog and
        // showDeclineDialog.
        addItemButton.setOnClickListener(new CreateCheckListClickListener(TowerCheckList.this));
        headerImage.setOnClickListener(new FinishClickListener(TowerCheckList.this));
        mainSubmitButton.setOnClickListener(new CloseCheckListClickListener(TowerCheckList.this));
        mainDeclineButton.setOnClickListener(new CheckListClickListener(TowerCheckList.this));
        actionButton.setOnClickListener(new ViewReportClickListener(TowerCheckList.this));
        // The sheet's layout is inflated again on every click, so its three entries are new views
        // each time. Visibility is therefore taken from the current flags rather than from an
        // earlier click. The view-report entry is always shown; submit and decline are hidden when
        // their flags are false.
        actionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSheet.setContentView(R.layout.check_list_action_bottom);
                viewReportButton = actionSheet.findViewById(R.id.view_report);
                submitButton = actionSheet.findViewById(R.id.submit);
                declineButton = actionSheet.findViewById(R.id.decline);
                // No visibility is set when the flag is true, and that works only because the
                // freshly inflated layout starts with these entries in their default visibility.
                if(!showDecline){
                    declineButton.setVisibility(View.GONE);
                }
                if(!showSubmit){
                    submitButton.setVisibility(View.GONE);
                }
                // Listeners are attached after each inflation because the old views, and the
                // listeners on them, are thrown away by setContentView.
                viewReportButton.setOnClickListener(new PrintReportClickListener(TowerCheckList.this));
                submitButton.setOnClickListener(new CloseCheckListClickListener2(TowerCheckList.this));
                declineButton.setOnClickListener(new ViewCheckListClickListener(TowerCheckList.this));
                actionSheet.show();
            }
        });
        actionSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this, 0);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter only exists once the report items have loaded
        if (adapter != null) {
            // Saves the adapter's expanded-group array under a fixed key so the open or closed
            // state of each floor can be stored with the instance state.
            outState.putBooleanArray("expandable_recyclerview_adapter_expand_state_map", adapter.expandableList.expanded);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the shared progress dialog so it does not outlive the activity's window, even
        // if a task is still running when the activity is destroyed.
        loadingDialog.dismiss();
    }

    /**
     * Starts the report load. The access token is read through PrefStore, and both it and
     * AppState.driverName are appended to the query string as they are, without URL encoding. The
     * token's stored value at call time is what is sent, which is why RefreshTokenTask can simply
     * call this again after saving new tokens.
     */
    public final void loadReportItems() {
        String accessToken = settingsHelper.getAccessTokenPrefs(AppState.accessTokenKey);
        // When the check fails, the method returns without starting the task, so no response
        // handler runs and the loading dialog is not touched.
        if (!NetworkUtils.isNetworkAvailable(TowerCheckList.this, true)) {
            return;
        }
        LoadReportItemsTask loadReportItemsTask = new LoadReportItemsTask();
        loadReportItemsTask.execute(new String[]{"https://api.example:8017/mobile/GetInspectionReportItems?accessToken=" + accessToken + "&reportID=" + AppState.driverName});
    }
    /**
     * Background load of the report. doInBackground only fetches the raw body. onPostExecute, on
     * the main thread, checks the server's status code, handles 400 and 401, and on 200 builds a
     * ListGroup per floor from the "Floors" array and installs a new GroupAdapter.
     */
    public class LoadReportItemsTask extends AsyncTask {
        /**
         * Body of a successful HTTP reply. It is set on the worker thread and read in
         * onPostExecute; AsyncTask makes writes in doInBackground visible to onPostExecute. It
         * stays null on any non-200 code or I/O failure.
         */
        public String response;
        @Override
        public Object doInBackground(Object[] objects) {
            // The caller passes a one-element String array holding the full request URL.
            String[] testVar = (String[]) objects;
            try {
                URL url = new URL(testVar[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode() sends the GET request and blocks until the status line
                // arrives. An unreachable host surfaces as an IOException, which is caught below
                // and leaves response null.
                int responseCode = urlConnection.getResponseCode();

                // Only HTTP 200 bodies are read. Application-level errors are expected inside a
                // 200 body as a JSON StatusCode, while any other HTTP code falls through to the
                // "service not available" dialog in onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(TowerCheckList.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The return value is unused; results travel through the response field, so
            // onPostExecute receives null and the (String) cast on it is harmless.
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String)o);
            // A non-null response means HTTP 200 with a body. Parsing happens in two stages: first
            // the status envelope, whose JSON errors show the service dialog, then the floors,
            // which run only when StatusCode is 200.
            if(response!=null){
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");
                    // StatusCode is read with optInt, so a missing or non-numeric value becomes 0
                    // and lands in default, which returns without parsing floors and without
                    // dismissing the loading dialog.
                    switch (statusCode) {
                        // Dismisses the progress dialog, then breaks out of the switch so the
                        // floor parsing below runs; every other case returns before it.
                        case 200:
                            loadingDialog.dismiss();
                            break;
                        // The server's own StatusMessage text is shown as is, and the current list
                        // is left unchanged.
                        case 400:
                            loadingDialog.dismiss();
                            DialogUtils.showSimpleDialog(TowerCheckList.this,statusMessage);
                            return;
                        // Expired-token path. The network is checked before the tokens are read,
                        // and if it is down the method returns with no further feedback from this
                        // code. Otherwise the stored tokens are sent to RefreshTokenTask, whose
                        // success path calls loadReportItems again.
                        case 401:
                            loadingDialog.dismiss();
                            if(!NetworkUtils.isNetworkAvailable(TowerCheckList.this, true)){
                                return;
                            }
                            String refreshToken = "";
                            String accessToken = "";
                            TowerCheckList.this.getSharedPreferences("Location", 0);
                            TowerCheckList.this.getSharedPreferences(AppState.idKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.typeKey, 0);
                            // Of the preference handles opened here, only the access-token and
                            // refresh-token ones are read. Each token is kept in a preferences
                            // file named after its key constant, under that same key, and reads as
                            // an empty string when absent.
                            SharedPreferences tokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.nameKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.mobileKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.defaultKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.emailKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.countryKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.servicesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.addressesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.usersKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.colorsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            TowerCheckList.this.getSharedPreferences("ProImagePref", 0);
                            TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showTripKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.tripKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.howKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.rememberKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.passwordKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.logNumKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            TowerCheckList.this.getSharedPreferences("MaxFileSize", 0);
                            if (tokenSharedPreferences != null) {
                                accessToken = tokenSharedPreferences.getString(AppState.accessTokenKey, "");
                            }
                            if (refreshTokenSharedPreferences != null) {
                                refreshToken = refreshTokenSharedPreferences.getString(AppState.refreshTokenKey, "");
                            }

                            // Both tokens go as query parameters. RefreshTokenTask dismisses the
                            // loading dialog when it finishes, stores the new pair on 200 and then
                            // calls loadReportItems again.
                            RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                            refreshTokenTask.execute(new String[]{"https://api.example:8017/mobile/RefreshToken" +
                                    "?accessToken=" + accessToken + "&refreshToken=" + refreshToken});

                            return;
                        default:
                            return;
                    }
                }
                catch (JSONException e) {
                    // A reply that is not a JSON object ends up here. The dialog is dismissed
                    // before the message is shown so the two do not stack.
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    DialogUtils.showSimpleDialog(TowerCheckList.this,getString(R.string.service_not_available));
                    return;
                }

                try {

                    // getJSONArray throws if "Floors" is missing or not an array. That exception,
                    // like any other thrown during the build, is caught by the outer handler, so
                    // no adapter is set for this reply.
                    JSONArray floorsArray = jsonObject.getJSONArray("Floors");

                    // The flags are stored before the loop so that the action sheet and
                    // showSubmitDialog see this reply's values even if the floor build stops part
                    // way.
                    showRatings=jsonObject.optBoolean("ShowRatings");
                    showSubmit=jsonObject.optBoolean("ShowSubmit");
                    showDecline=jsonObject.optBoolean("ShowDecline");
                    showAddItem=jsonObject.optBoolean("ShowAddItem");
                    // Submit and decline are only ever hidden here, never made visible again, so a
                    // later reload with the flag true leaves an earlier GONE in place. The add
                    // button alone is switched both ways.
                    if(!showSubmit){
                        mainSubmitButton.setVisibility(View.GONE);
                    }
                    if(!showDecline){
                        mainDeclineButton.setVisibility(View.GONE);
                    }
                    if(!showAddItem){
                        addItemButton.setVisibility(View.GONE);
                    }else{
                        addItemButton.setVisibility(View.VISIBLE);
                    }

                    // The list is cleared before the loop. If the build stops part way, floors
                    // holds only the groups added so far, and no new adapter is set for them.
                    floors.clear();
                    for (int i =0;i<floorsArray.length();i++) {
                        JSONObject floorJson = floorsArray.getJSONObject(i);
                        JSONArray itemsArray = floorJson.getJSONArray("Items");
                        String floorNumber = floorJson.getString("FloorNumber");
                        String pendingCount = floorJson.getString("PendingCount");
                        String ignoredCount = floorJson.getString("IgnoredCount");
                        String completedCount = floorJson.getString("CompletedCount");

                        // A new list per floor is required; reusing one list would give every
                        // ListGroup the same items. The field keeps pointing at the last floor's
                        // list afterwards.
                        items = new ArrayList<>();

                        for (int j =0;j<itemsArray.length();j++) {
                            JSONObject itemJson = itemsArray.getJSONObject(j);

                            // Item fields use opt* getters, so missing keys give empty strings,
                            // false or 0 instead of exceptions. For example, an item without
                            // "ShowRemoveItem" gets showRemoveItem false, and one without
                            // "NotesCount" gets 0.
                            String floorNumber2 = itemJson.optString("FloorNumber");
                            String unitNumber = itemJson.optString("UnitNumber");
                            String status = itemJson.optString("Status");
                            String details = itemJson.optString("Details");
                            String iconURL = itemJson.optString("IconURL");
                            String service = itemJson.optString("Service");
                            String priority = itemJson.optString("Priority");
                            String statusColor;
                            // The key read here is spelled "ShowMakeitComplete", with a lowercase
                            // "it", and must match the server's JSON exactly for the value to be
                            // read.
                            boolean showMakeItComplete = itemJson.optBoolean("ShowMakeitComplete");
                            boolean showIgnoreItem = itemJson.optBoolean("ShowIgnoreItem");
                            boolean showRemoveItem = itemJson.optBoolean("ShowRemoveItem");
                            boolean showCreateTicket = itemJson.optBoolean("ShowCreateTicket");
                            boolean showMakeitPending = itemJson.optBoolean("ShowMakeitPending");
                            boolean allowAddAttachment = itemJson.optBoolean("AllowAddAttachment");
                            int notesCount = itemJson.optInt("NotesCount");
                            try {
                                statusColor = itemJson.optString("StatusColor");
                                // optInt gives 0 for a missing or non-numeric ID, so such an item
                                // gets the id "0". A JSON value like 17 becomes the string "17".
                                String id = String.valueOf(itemJson.optInt("ID"));
                                String sn = itemJson.optString("SN");
                                ChildItem item = new ChildItem();
                                item.floorNumber = floorNumber2;
                                item.status = status;
                                item.unit = unitNumber;
                                item.details = details;
                                item.service = service;
                                item.imageURL = iconURL;
                                item.showMakeitComplete = showMakeItComplete;
                                item.showIgnoreItem = showIgnoreItem;
                                item.showRemoveItem = showRemoveItem;
                                item.showCreateTicket = showCreateTicket;
                                item.showMakeitPending = showMakeitPending;
                                item.id = id;
                                item.statusColor = statusColor;
                                item.priority = priority;
                                item.allowAddAttachment = allowAddAttachment;
                                item.sn = sn;
                                item.totalNotesCount = notesCount;
                                String test=String.valueOf(item.allowAddAttachment);
                                int selectedIndex=AppState.selectedIndex;
                                // Items keep the order of the server's "Items" array, and floors
                                // keep the order of "Floors".
                                items.add(item);
                            }
                            catch (Exception e) {
                                // Any exception while building one item returns from onPostExecute
                                // at once. The remaining items and floors are skipped, no adapter
                                // is set, and the loading dialog has already been dismissed.
                                return;
                            }
                        }
                        // The counts arrive as strings; getString returns the text of a number
                        // too, so 3 becomes "3". Integer.valueOf then parses it, and a value above
                        // 0 sets the matching flag. For example, PendingCount "3" gives true and
                        // "0" gives false. Text that is not an integer throws
                        // NumberFormatException, which is caught by the outer handler and stops
                        // the build.
                        boolean pendingCheck = Integer.valueOf(pendingCount) > 0;
                        boolean ignoredCheck = Integer.valueOf(ignoredCount) > 0;
                        boolean completedCheck = Integer.valueOf(completedCount) > 0;
                        // The group gets the floor label, its item list, a fixed drawable, the
                        // three count strings and the three flags derived from them.
                        ListGroup group = new ListGroup(floorNumber, items, R.drawable.ic__banjo, pendingCount, ignoredCount, completedCount,
                                pendingCheck,ignoredCheck,completedCheck);
                        floors.add(group);
                    }
                    // A new adapter is made on every successful load, not one updated in place.
                    // This is also the adapter onSaveInstanceState reads, so it stays null until
                    // the first full build.
                    adapter = new GroupAdapter(TowerCheckList.this, floors);

                    itemsList.setAdapter(adapter);

                }
                catch(Exception e){
                }
            }
            else{
                // Reached when the HTTP code was not 200 or the connection failed, since only then
                // is response still null.
                loadingDialog.dismiss();
                DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
            }
        }

    }

    /**
     * Reads the whole stream as text in the platform's default charset. readLine drops line
     * breaks, so the lines are joined with nothing between them; for example, "{\n\"a\":1}"
     * becomes "{\"a\":1}", which JSON parsing still accepts. An IOException part way returns
     * whatever was read before it, possibly an empty string, and that partial text then fails JSON
     * parsing in the caller.
     */
    public static String readStream(TowerCheckList TowerCheckList, InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));

            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the wrapped InputStreamReader and the
            // connection's input stream. The null check covers the case where creating the reader
            // failed.
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // StringBuffer synchronizes each append; the result here is the same as with
        // StringBuilder.
        return sb.toString();
    }

    /**
     * Full-screen-less progress dialog showing the app logo inside an arched progress bar. Its
     * views are built in onCreate, which Dialog calls on the first show(), so creating the dialog
     * in the activity's onCreate inflates nothing until it is first shown.
     */
    public class LoadingDialog extends Dialog{
        public LoadingDialog(Context context,String s) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must come before setContentView, or the window throws because
            // its features are already fixed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar archedImageProgress = (ArchedImageProgressBar)findViewById(R.id.progressBar9);

            // The logo bitmap and the sizes set here are passed straight to the progress bar.
            // StringUtils.styleProgressBar then gets the colour strings and the remaining numbers
            // together with the bar.
            final Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            int maxImageSize = 18;
            archedImageProgress.setProgressImage(image, maxImageSize);
            archedImageProgress.setCircleSize(24);
            archedImageProgress.setArchSize(26.75f);

            String color = "#FFFFFFFF";
            String maxColor = "#3C3F41";
            int maxProgessValue = 210;
            float archWidth = 8.85f;
            StringUtils.styleProgressBar(color, archedImageProgress, maxColor, maxProgessValue, archWidth, 6);

        }
    }

    /**
     * Background decline request, started by showDeclineDialog. It uses the same fetch as
     * LoadReportItemsTask. Its onPostExecute dismisses the loading dialog first, then shows
     * SuccessDialog on 200, shows the server message on 400, or starts a token refresh on 401.
     */
    public class DeclineReportTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] objects) {
            String[] testVar = (String[]) objects;
            try {
                URL url = new URL(testVar[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(TowerCheckList.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String)o);
            // Dismissed before any branch so that no result path leaves the progress dialog up.
            // The 401 path shows it again for the refresh.
            loadingDialog.dismiss();
            if(response!=null){
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");
                    // Only 200, 400 and 401 are handled; any other StatusCode does nothing after
                    // the dialog is dismissed.
                    switch (statusCode) {
                        // Non-cancelable, so the user must press its button, which also finishes
                        // the activity.
                        case 200:
                            Dialog dialog = new SuccessDialog(TowerCheckList.this ,statusMessage);
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(TowerCheckList.this ,statusMessage);
                            break;
                        // Unlike the load task, this path reads the tokens before checking the
                        // network. When the network is down it returns with the loading dialog
                        // already dismissed. A successful refresh reloads the report items, and
                        // the decline itself is not sent again by this code.
                        case 401:
                            String refreshToken = "";
                            String accessToken = "";
                            TowerCheckList.this.getSharedPreferences("Location", 0);
                            TowerCheckList.this.getSharedPreferences(AppState.idKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences tokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.nameKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.mobileKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.defaultKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.emailKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.countryKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.servicesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.addressesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.usersKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.colorsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            TowerCheckList.this.getSharedPreferences("ProImagePref", 0);
                            TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showTripKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.tripKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.howKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.rememberKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.passwordKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.logNumKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            TowerCheckList.this.getSharedPreferences("MaxFileSize", 0);
                            if (tokenSharedPreferences != null) {
                                accessToken = tokenSharedPreferences.getString(AppState.accessTokenKey, "");
                            }
                            if (refreshTokenSharedPreferences != null) {
                                refreshToken = refreshTokenSharedPreferences.getString(AppState.refreshTokenKey, "");
                            }
                            if(!NetworkUtils.isNetworkAvailable(TowerCheckList.this, true)){
                                return;
                            }

                            // Shown again so the user sees progress during the refresh;
                            // RefreshTokenTask dismisses it when it finishes.
                            loadingDialog.show();

                            RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                            refreshTokenTask.execute(new String[]{"https://api.example:8017/mobile/RefreshToken" +
                                    "?accessToken=" + accessToken + "&refreshToken=" + refreshToken});

                            break;
                    }

                }
                catch(JSONException e){
                    e.printStackTrace();
                    DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
                }
            }
            else{
                // Null response means the HTTP code was not 200 or the request threw, so the
                // generic "service not available" text is shown instead of any server message.
                DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
            }

        }
        /**
         * Confirmation shown after a successful decline. It is an inner class of the task, but
         * TowerCheckList.this still reaches the activity, so pressing its button closes both this
         * dialog and the screen.
         */
        public class SuccessDialog extends Dialog {
            public String message;
            public Button yesButton;
            public TextView messageView;

            /**
             * The message is only stored here; it is placed on the view in onCreate, which runs on
             * the first show().
             */
            public SuccessDialog(Context context, String statusMessage) {
                super(context);
                this.message = statusMessage;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The layout must have a Button with id btn_yes and a TextView with id txt_dia, or
                // the cast or setText below fails.
                setContentView(R.layout.dialog_success);

                yesButton = (Button) findViewById(R.id.btn_yes);
                messageView = (TextView) findViewById(R.id.txt_dia);

                messageView.setText(message);

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before finishing so the dialog window is closed while the
                        // activity is still alive.
                        dismiss();
                        TowerCheckList.this.finish();
                    }
                });

            }
        }
    }

    /**
     * Asks for confirmation, then declines the report. In the dialog_reset layout the view with id
     * btn_no confirms and the one with id button40 cancels. The title and message are set from
     * string resources, overriding the layout's own text.
     */
    public final void showDeclineDialog(){
        final Dialog dialog = new Dialog(TowerCheckList.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.textView185);
        TextView dialog_content = (TextView) dialog.findViewById(R.id.txt_dia);
        dialog_title.setText(getString(R.string.app_name_mine));
        dialog_content.setText(getString(R.string.are_you_sure));
        final AppCompatButton okb = dialog.findViewById(R.id.btn_no);
        okb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The progress dialog is shown before the request starts, and
                // DeclineReportTask.onPostExecute dismisses it. No network check is done on this
                // path, so an offline device gets the "service not available" dialog from that
                // task.
                loadingDialog.show();
                TowerCheckList.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                // Of the handles opened here, only the access-token one is read. The token is kept
                // in the file named by AppState.accessTokenKey, under that same key.
                SharedPreferences accessTokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                TowerCheckList.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                String accessToken = "";
                if(accessTokenSharedPreferences != null){
                    accessToken = accessTokenSharedPreferences.getString(AppState.accessTokenKey, "");
                }
                // reportId is appended unencoded, so it must already be URL-safe text. The task is
                // fire-and-forget; the result comes back only through its onPostExecute.
                DeclineReportTask declineReportTask = new DeclineReportTask();
                declineReportTask.execute(new String[]{"https://api.example:8017/mobile/DeclineInspectionReport"+
                        "?accessToken="+accessToken+
                        "&reportID="+reportId
                });

            }
        });
        // The cancel button only dismisses the dialog; nothing is sent.
        AppCompatButton nob = dialog.findViewById(R.id.button40);
        nob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Same confirmation layout and button roles as showDeclineDialog. After confirming, the flow
     * splits on showRatings from the last load: true hands off to rating with the report id, and
     * false submits directly here with empty ratings and feedback.
     */
    public final void showSubmitDialog(){
        final Dialog dialog = new Dialog(TowerCheckList.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.textView185);
        TextView dialog_content = (TextView) dialog.findViewById(R.id.txt_dia);
        dialog_title.setText(getString(R.string.app_name_mine));
        dialog_content.setText(getString(R.string.are_you_sure));
        final AppCompatButton okb = dialog.findViewById(R.id.btn_no);
        okb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // showRatings is false until a load succeeds, so before then a confirmation always
                // takes the direct-submit branch.
                if(showRatings){
                    // Passes the report id under "reportID". This screen stays open underneath,
                    // since finish() is not called here.
                    Intent intent = new Intent(TowerCheckList.this,rating.class);
                    intent.putExtra("reportID",reportId);
                    startActivity(intent);
                }
                else{
                    // The progress dialog is shown before the task starts and is dismissed in
                    // SubmitReportTask.onPostExecute.
                    loadingDialog.show();
                    SharedPreferences locationSharedPreferences = TowerCheckList.this.getSharedPreferences("Location", Context.MODE_PRIVATE);

                    SharedPreferences idSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                    SharedPreferences typeSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                    // Of the handles opened in this branch, only the access-token one is read
                    // below.
                    SharedPreferences tokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                    SharedPreferences refreshTokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                    SharedPreferences nameSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                    SharedPreferences mobileSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                    SharedPreferences defaultSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                    SharedPreferences emailSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                    SharedPreferences verifiedSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                    SharedPreferences countrySharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                    SharedPreferences servicesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                    SharedPreferences addressesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                    SharedPreferences canceltcieget = TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                    SharedPreferences statustcieget = TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                    SharedPreferences usersSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                    SharedPreferences sharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                    SharedPreferences colorSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                    SharedPreferences carTypesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                    SharedPreferences declineSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                    SharedPreferences show_jobs_shared_preferences = TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                    SharedPreferences upatePreferences = TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                    SharedPreferences profileImagePreferences = TowerCheckList.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                    SharedPreferences ticketIdSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                    SharedPreferences showMessagesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                    SharedPreferences showTrackingSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                    SharedPreferences showTripSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                    SharedPreferences tripSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                    SharedPreferences howSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);

                    SharedPreferences showServicesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                    SharedPreferences offDaysSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                    SharedPreferences changePasswordPreferences = TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

                    SharedPreferences rememberSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                    SharedPreferences passwordSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                    SharedPreferences logNumSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                    SharedPreferences settingsSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                    SharedPreferences contactTelephoneSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                    SharedPreferences contactEmailSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                    SharedPreferences contactWebsiteSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                    SharedPreferences paymentsSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                    SharedPreferences show_invoices_shared_preferences = TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                    SharedPreferences maxFileSizeSharedPreferences = TowerCheckList.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                    String accessToken = "";
                    if(tokenSharedPreferences != null){
                        accessToken = tokenSharedPreferences.getString(AppState.accessTokenKey, "");
                    }
                    // The ratings and feedback parameters are sent present but empty, so the
                    // request reads "...&ratings=&feedback=". Only the token and reportId carry
                    // values.
                    SubmitReportTask submitReportTask = new SubmitReportTask();
                    submitReportTask.execute(new String[]{"https://api.example:8017/mobile/SubmitInspectionReport"+
                            "?accessToken="+accessToken+
                            "&reportID="+reportId+
                            "&ratings="+
                            "&feedback="
                    });
                }
            }
        });
        // The cancel button only closes the dialog, so the activity and the list stay as they are.
        AppCompatButton nob = dialog.findViewById(R.id.button40);
        nob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Confirmation shown after a successful submit. It uses the same layout and behaviour as the
     * decline SuccessDialog: the message is set in onCreate, and its button dismisses the dialog
     * and finishes the activity.
     */
    public class SubmitSuccessDialog extends Dialog {
        public String message;
        public Button yesButton;
        public TextView messageView;

        /**
         * The text is kept until onCreate, because the dialog's views do not exist before the
         * first show().
         */
        public SubmitSuccessDialog(Context context, String statusMessage) {
            super(context);
            this.message = statusMessage;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);

            yesButton = (Button) findViewById(R.id.btn_yes);
            messageView = (TextView) findViewById(R.id.txt_dia);

            messageView.setText(message);

            // finish() after dismiss() closes this screen once the user acknowledges the result.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    TowerCheckList.this.finish();
                }
            });

        }
    }
    /**
     * Background submit request, started by the direct branch of showSubmitDialog. Its fetch and
     * result handling mirror DeclineReportTask, except that a 200 shows SubmitSuccessDialog.
     */
    public class SubmitReportTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] objects) {
            String[] testVar = (String[]) objects;
            try {
                URL url = new URL(testVar[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(TowerCheckList.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String)o);
            // Dismissed first so that every result path, including the null-response one, removes
            // the progress dialog.
            loadingDialog.dismiss();
            if(response!=null){
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);

                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");
                    // Cases other than 200, 400 and 401 show nothing. A StatusCode missing from
                    // the JSON reads as 0 and is one of them.
                    switch (statusCode) {
                        // Non-cancelable so the activity is left only through the dialog's button.
                        case 200:
                            Dialog dialog = new SubmitSuccessDialog(TowerCheckList.this ,statusMessage);
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(TowerCheckList.this ,statusMessage);
                            break;
                        // Same token-refresh path as in DeclineReportTask. The tokens are read
                        // from their key-named files, the network is checked, and the progress
                        // dialog is shown again. RefreshTokenTask then reloads the report items on
                        // success; the submit is not sent again by this code.
                        case 401:
                            String refreshToken = "";
                            String accessToken = "";
                            TowerCheckList.this.getSharedPreferences("Location", 0);
                            TowerCheckList.this.getSharedPreferences(AppState.idKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences tokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.nameKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.mobileKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.defaultKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.emailKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.countryKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.servicesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.addressesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.usersKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.colorsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            TowerCheckList.this.getSharedPreferences("ProImagePref", 0);
                            TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showTripKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.tripKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.howKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.rememberKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.passwordKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.logNumKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, 0);
                            TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            TowerCheckList.this.getSharedPreferences("MaxFileSize", 0);
                            if (tokenSharedPreferences != null) {
                                accessToken = tokenSharedPreferences.getString(AppState.accessTokenKey, "");
                            }
                            if (refreshTokenSharedPreferences != null) {
                                refreshToken = refreshTokenSharedPreferences.getString(AppState.refreshTokenKey, "");
                            }
                            // Returns with the progress dialog already dismissed and no message
                            // from this method.
                            if(!NetworkUtils.isNetworkAvailable(TowerCheckList.this, true)){
                                return;
                            }

                            // Kept up until RefreshTokenTask.onPostExecute dismisses it.
                            loadingDialog.show();

                            RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                            refreshTokenTask.execute(new String[]{"https://api.example:8017/mobile/RefreshToken" +
                                    "?accessToken=" + accessToken + "&refreshToken=" + refreshToken});

                            break;
                    }

                }
                catch(JSONException e){
                    e.printStackTrace();
                    DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
                }
            }
            else{
                DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
            }

        }

    }
    /**
     * Exchanges the stored access and refresh tokens for a new pair. Its result decides the next
     * step: on 200 the new tokens are saved and loadReportItems runs again, and on 400 the stored
     * id is cleared and the task stack is replaced by LoginActivity. Any other StatusCode does
     * nothing beyond dismissing the progress dialog.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] objects) {
            String[] testVar = (String[]) objects;
            try {
                URL url = new URL(testVar[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // As in the other tasks, only an HTTP 200 body is kept; anything else leaves
                    // response null and leads to the "service not available" dialog.
                    response = readStream(TowerCheckList.this, urlConnection.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String)o);
            // Dismissed before branching. The loadReportItems call on the success path does not
            // show it again.
            loadingDialog.dismiss();
            if(response!=null){
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String statusMessage = jsonObject.optString("StatusMessage");
                    int statusCode = jsonObject.optInt("StatusCode");
                    // StatusMessage is read but none of these branches uses it, so a refresh
                    // failure other than 400 gives the user no message.
                    switch (statusCode) {
                        case 200:
                            // getString throws JSONException when either token is missing. The
                            // catch below then shows the service dialog, and neither stored token
                            // is changed, because both are read before any write.
                            String newAccessToken = jsonObject.getString("AccessToken");
                            String newRefreshToken = jsonObject.getString("RefreshToken");

                            SharedPreferences locationSharedPreferences = TowerCheckList.this.getSharedPreferences("Location", Context.MODE_PRIVATE);

                            SharedPreferences idSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences typeSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            // The two handles edited below are the files named by
                            // AppState.accessTokenKey and AppState.refreshTokenKey; the other
                            // handles opened here are not read in this branch.
                            SharedPreferences tokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshTokenSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences nameSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobileSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countrySharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences canceltcieget = TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statustcieget = TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences show_jobs_shared_preferences = TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences upatePreferences = TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences profileImagePreferences = TowerCheckList.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences showTrackingSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);

                            SharedPreferences showServicesSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPreferences = TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);

                            SharedPreferences rememberSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences settingsSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                            SharedPreferences contactTelephoneSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsiteSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences show_invoices_shared_preferences = TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizeSharedPreferences = TowerCheckList.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Set access token and refresh token

                            SharedPreferences.Editor tokenEditor = tokenSharedPreferences.edit();
                            tokenEditor.putString(AppState.accessTokenKey, newAccessToken);
                            // commit() writes synchronously, so the new access token is on disk
                            // before loadReportItems reads it for the next request; apply() would
                            // write in the background.
                            tokenEditor.commit();

                            SharedPreferences.Editor refreshTokenEditor = refreshTokenSharedPreferences.edit();
                            refreshTokenEditor.putString(AppState.refreshTokenKey, newRefreshToken);
                            // The refresh token is written in its own file through a separate
                            // commit. If the app stopped between the two commits, the new access
                            // token could be saved without the matching refresh token.
                            refreshTokenEditor.commit();
                            // The report is reloaded whichever task led to the refresh, so after a
                            // decline or submit got a 401, success shows a reloaded list rather
                            // than the decline or submit result.
                            loadReportItems();
                            break;
                        // The server refused the refresh. Only the id entry is blanked, to the
                        // empty string; the stored tokens are left as they are.
                        case 400: {
                            // Refresh rejected: clear the stored id and return to the login screen
                            TowerCheckList.this.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            // This handle is the one edited below; the other handles opened in
                            // this block are not used.
                            SharedPreferences userIdSharedPreferences = TowerCheckList.this.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            TowerCheckList.this.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // commit() finishes the write before LoginActivity starts, so that
                            // screen already sees the blank id.
                            SharedPreferences.Editor idEditor = userIdSharedPreferences.edit();
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();
                            Intent intent = new Intent(TowerCheckList.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes every activity in the
                            // task, this one included, so Back from the login screen cannot return
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            TowerCheckList.this.startActivity(intent);
                            break;
                        }
                    }

                }
                catch(JSONException e){
                    // Reached on a malformed reply or on a 200 without both tokens. The stored
                    // tokens stay as they were and no reload starts.
                    e.printStackTrace();
                    DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
                }
            }
            else{
                // HTTP failure or a non-200 code on the refresh call itself leaves the tokens
                // unchanged. Only the generic message is shown, and the list is not reloaded.
                DialogUtils.showSimpleDialog(TowerCheckList.this, getString(R.string.service_not_available));
            }
        }

    }

}
