/*
 * Shows a full-screen list of users, built from the JSON array in AppState.dropTime, and submits
 * the quote in quoteId to the chosen user over HTTP. Typing in the search box narrows the
 * adapter's list by a case-insensitive name match, while itemList keeps the full set for later
 * queries. submitQuote reads the logged-in ID and access token from preferences and starts
 * SubmitQuoteTask. When the reply body reports StatusCode 401, RefreshTokenTask fetches new
 * tokens, stores them and calls submitQuote again. A 200 opens SubmitSuccessDialog, which moves on
 * to TicketDetail, and a 400 from the refresh clears the logged-in ID and opens LoginActivity.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog for choosing the user a quote is submitted to.
 *
 * The list of users can be filtered by name; picking one and confirming submits the quote.
 *
 */
public class SubmitQuoteDialog extends DialogFragment {

    public static final int DEFAULT_INDEX = 0;
    /**
     * Set from getDialog() in onStart and used by the close button's listener. It is null until
     * onStart has run, which happens before the view can take a tap.
     */
    public Dialog dialog;
    public ImageView closeButton;
    public TextView titleView;

    /**
     * Shown while a submit or refresh request runs and hidden at the start of each onPostExecute.
     * The 401 branch shows it again before the refresh starts.
     */
    public ProgressBar progressBar;

    /**
     * quoteId is restored from the arguments Bundle in onCreate. userId is sent as the userID
     * query parameter and stays empty until something assigns it.
     */
    public String quoteId = "";
    public String userId = "";


    /**
     * Full parsed list, with one map holding ID, Name and Type per entry. The search filter reads
     * it but never changes it, so clearing the query brings every entry back.
     */
    public ArrayList<HashMap<String, String>> itemList = new ArrayList<>();
    /**
     * Names in parse order. A name is added before its map is built, so an entry whose ID or Type
     * lookup throws still leaves its name here but no map in itemList.
     */
    public List<String> itemNames = new ArrayList<>();
    public RecyclerView resultList;
    public EditText searchInput;

    /**
     * Starts out holding the itemList object itself. updateSearchResults later swaps in a new
     * filtered list.
     */
    public SearchResultAdapter adapter;

    /**
     * Constructs a new instance of SubmitQuoteDialog with the selected quote details.
     *
     * @param quoteId     The ID of the quote to be submitted.
     */
    public SubmitQuoteDialog(String quoteId) {
        // The ID is kept both in the field and in the arguments Bundle. The framework recreates
        // fragments with the no-argument constructor, and only the arguments survive that.
        this.quoteId = quoteId;
        Bundle args = new Bundle();
        args.putString("quoteId", quoteId);
        setArguments(args);
    }

    /**
     * Used by the fragment framework when it recreates the dialog. quoteId is then filled in from
     * the arguments in onCreate.
     */
    public SubmitQuoteDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the empty constructor was used and none were set. quoteId then
        // keeps its current value, which also serves as the default when the key is missing.
        if (getArguments() != null) {
            quoteId = getArguments().getString("quoteId", quoteId);
        }
        // setStyle has to run before the dialog is created, which is why it sits here rather than
        // in onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists by onStart, so its size can be set here. MATCH_PARENT on both axes
        // makes the dialog fill the screen together with the full-screen style.
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment adds the returned view to its container
        // itself.
        View view = inflater.inflate(R.layout.dialog_search, container, false);

        closeButton = view.findViewById(R.id.imageView10);
        titleView = view.findViewById(R.id.textView11);

        progressBar = view.findViewById(R.id.progressBar6);


        titleView.setText(R.string.submit_to);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Each element of AppState.dropTime must be an object with string keys ID, Name and Type.
        // A JSONException, from bad text or a missing key, stops the loop and keeps the entries
        // parsed before it, so a bad third entry leaves two rows. Entries are appended without
        // clearing the lists first, so each run of onCreateView adds them again.
        try {
            JSONArray jsonArray = new JSONArray(AppState.dropTime);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                itemNames.add(item.getString("Name"));
                HashMap<String, String> map = new HashMap<>();
                map.put("ID", item.getString("ID"));
                map.put("Name", item.getString("Name"));
                map.put("Type", item.getString("Type"));
                itemList.add(map);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        resultList = view.findViewById(R.id.list);
        searchInput = view.findViewById(R.id.search);

        // Rows are laid out vertically with a divider line drawn between them.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        resultList.setLayoutManager(linearLayoutManager);
        resultList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter receives itemList by reference, so the first display shows every parsed
        // entry.
        adapter = new SearchResultAdapter(getActivity(), itemList);
        resultList.setAdapter(adapter);

        // Filtering runs on every keystroke from onTextChanged, which already has the full new
        // text. The other two callbacks do nothing.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                updateSearchResults(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });


        return view;
    }

    /**
     * Rebuilds the adapter's list from itemList with a case-insensitive substring test on Name,
     * keeping the original order. An empty query matches every entry, because every string
     * contains the empty string. For example, with names Dana, ANNE and Bob, the query an keeps
     * Dana and ANNE. The new maps carry only Name and ID, so Type is not available to rows after
     * filtering.
     */
    private void updateSearchResults(String query) {
        ArrayList<HashMap<String, String>> filteredItems = new ArrayList<>();

        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).get("Name").toLowerCase().contains(query.toLowerCase())) {
                HashMap<String, String> item = new HashMap<>();
                item.put("Name", itemList.get(i).get("Name"));
                item.put("ID", itemList.get(i).get("ID"));
                filteredItems.add(item);
            }
        }

        // Replacing the list and calling notifyDataSetChanged rebinds every visible row. The
        // positions handed to click listeners then match the filtered list.
        adapter.items = filteredItems;
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a submit request for the given dialog's quoteId and userId. The dialog must be
     * attached, since its activity supplies the preferences. Each stored value lives in its own
     * preferences file, named by its key. The request reads two of them, the logged-in ID and the
     * access token, and each falls back to empty text when unset. The values go into a GET URL's
     * query string.
     */
    public static void submitQuote(SubmitQuoteDialog submitQuoteDialog) {
        submitQuoteDialog.progressBar.setVisibility(View.VISIBLE);
        Context context = submitQuoteDialog.getActivity();

        SharedPreferences dropLocationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences loggedInID = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences userType = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences accessToken = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences refreshToken = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences myName = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences myMobile = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences myDefaultAddress = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences myEmail = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences myVerified = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences myCountry = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences myServiceIDs = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences myAddresses = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences cancelReason = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences statusReason = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences userName = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences unitType = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences colors = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences carTypes = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences reason = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences showJobs = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences updatePreference = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences ticketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences isShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences isShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences isShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences trip = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences how = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences isShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences offDays = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences changePassword = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences rememberMe = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences password = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences logNumber = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences appLanguage = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences contactTelephone = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences contactEmail = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences contactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences payments = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences showInvoice = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences maxFile = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        String mLoggedInUserId = "";
        if (loggedInID != null)
            mLoggedInUserId = loggedInID.getString(AppState.idKey, "");

        String mAccessToken = "";
        if (accessToken != null)
            mAccessToken = accessToken.getString(AppState.accessTokenKey, "");


        final String url = "https://api.portal.example:8017/mobile/SubmitQuote?loggedInUserID="
                + mLoggedInUserId + "&accessToken=" + mAccessToken +
                "&quoteID=" + submitQuoteDialog.quoteId + "&userID=" + submitQuoteDialog.userId;
        // The outer-instance form ties the task to this dialog, so its onPostExecute reaches this
        // dialog's progressBar and activity.
        submitQuoteDialog.new SubmitQuoteTask().execute(url);
    }

    /**
     * Binds one row per map in items and shows its Name. Each row's click goes to a
     * SubmitConfirmListener built with this adapter and the row position.
     */
    public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ItemViewHolder> {

        // Owning dialog, reached from SubmitConfirmListener.
        public final SubmitQuoteDialog submitQuoteDialog = SubmitQuoteDialog.this;

        public Context context;
        /**
         * Holds either the itemList object or a filtered list set by updateSearchResults. Binding
         * and getItemCount read whichever is current.
         */
        public ArrayList<HashMap<String, String>> items = new ArrayList<>();


        public SearchResultAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * A fresh listener is made on each bind, so its stored position matches the item shown.
         * That position stays valid because every list change goes through notifyDataSetChanged,
         * which rebinds all rows.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.nameView.setText(items.get(position).get("Name"));
            holder.rowLayout.setOnClickListener(new SubmitConfirmListener(this, position));
        }


        @Override
        public int getItemCount() {
            // Counts the current list, so after filtering only matching rows are shown.
            return items.size();
        }

        /**
         * Holds the name text and the clickable row container from item_search. rowLayout gets its
         * click listener in onBindViewHolder.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public ConstraintLayout rowLayout;


            public ItemViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.textView72);
                rowLayout = itemView.findViewById(R.id.layout);
            }
        }


    }

    /**
     * Sends the submit request on a background thread and handles the reply on the main thread.
     * doInBackground always returns null and keeps the body in the result field instead, which
     * onPostExecute reads in place of its parameter. AsyncTask makes fields written in
     * doInBackground visible in onPostExecute.
     */
    public class SubmitQuoteTask extends AsyncTask<String, Void, String> {
        public String result;

        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 is read. Any other HTTP status, a malformed URL or an I/O error
                // leaves result null, which onPostExecute turns into the service-not-available
                // dialog.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Retrieving response body.
                    InputStream in = conn.getInputStream();
                    result = readStream(SubmitQuoteDialog.this, in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            // Hidden before the activity check, so the indicator stops even when the reply is
            // dropped.
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }

            // The body's own StatusCode, not the HTTP status, picks the branch: 200 opens the
            // success dialog, 400 shows StatusMessage, and 401 starts a token refresh. Any other
            // code matches no case and returns with nothing shown. optInt gives 0 when the key is
            // absent, so that case lands there too. Unparsable JSON falls through to the
            // service-not-available dialog.
            if (result != null) {
                try {
                    JSONObject jsonObjectResponse = new JSONObject(result);
                    // optString gives empty text when StatusMessage is missing, so the 200 and 400
                    // dialogs can show no message.
                    String responseMessage = jsonObjectResponse.optString("StatusMessage");
                    int statusCode = jsonObjectResponse.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // Shown as not cancelable, so its button is the only way out, and that
                            // button leads on to TicketDetail.
                            SubmitSuccessDialog submitSuccessDialog = new SubmitSuccessDialog(getActivity() , responseMessage);
                            submitSuccessDialog.setCancelable(false);
                            submitSuccessDialog.show();
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), responseMessage);
                            break;
                        case 401:
                            // The indicator comes back on because the refresh is still part of
                            // this submit. RefreshTokenTask hides it again.
                            progressBar.setVisibility(View.VISIBLE);

                            Context context = getActivity();

                            SharedPreferences dropLocationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences loggedInID = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userType = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshToken = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences myName = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences myMobile = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences myDefaultAddress = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences myEmail = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences myVerified = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences myCountry = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences myServiceIDs = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences myAddresses = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelReason = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusReason = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences userName = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitType = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colors = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypes = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences reason = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobs = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences isUpdate = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences trip = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences how = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDays = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePassword = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberMe = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences password = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumber = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguage = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephone = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmail = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences payments = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoice = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFile = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


                            // Both tokens fall back to empty text when unset and go into the
                            // refresh URL as they are.
                            String mAccessToken = "";
                            if (accessTokenPref != null)
                                mAccessToken = accessTokenPref.getString(AppState.accessTokenKey, "");

                            String mRefreshToken = "";
                            if (refreshToken != null)
                                mRefreshToken = refreshToken.getString(AppState.refreshTokenKey, "");


                            // After a successful refresh this task calls submitQuote again, so the
                            // same quote and user are retried.
                            RefreshTokenTask refreshTokenTask = new RefreshTokenTask();
                            refreshTokenTask.execute
                                    ("https://api.portal.example:8017/mobile/RefreshToken?accessToken=" + mAccessToken + "&refreshToken=" + mRefreshToken);
                            break;
                    }
                    // Returning here skips the fallback dialog for every body that parsed as JSON,
                    // whatever its StatusCode.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the body is null or is not valid JSON.
            DialogUtils.showDialog(getActivity(), getActivity().getString(R.string.service_not_available), "OK" );
        }
    }

    /**
     * Message dialog shown after a successful submit, with StatusMessage as its text.
     */
    public class SubmitSuccessDialog extends Dialog {
        public Button yesButton;
        public TextView messageView;
        public String message;


        public SubmitSuccessDialog(Context context , String message) {
            super(context);
            this.message = message;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The platform throws if a window feature is requested after content is set, so this
            // call comes before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);

            yesButton = findViewById(R.id.btn_yes);
            messageView = findViewById(R.id.txt_dia);

            messageView.setText(message);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getActivity and startActivity resolve to the enclosing fragment, since
                    // Dialog has neither. The dialog is dismissed first. Then retryCount is set to
                    // 1, TicketDetail opens and the host activity finishes, so Back does not
                    // return to this screen.
                    dismiss();
                    AppState.retryCount = 1;
                    Intent intent = new Intent(getActivity() , TicketDetail.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

        }
    }

    /**
     * Requests new tokens after a 401 from the submit. Like SubmitQuoteTask, it keeps the body in
     * result and returns null from doInBackground.
     */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public String result;


        @Override
        public String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A non-200 HTTP status or an I/O error leaves result null and ends in the
                // service-not-available dialog.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Retrieving response body.
                    InputStream in = conn.getInputStream();
                    result = readStream(SubmitQuoteDialog.this, in);

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            // Hidden before the activity check. On a 200, submitQuote shows it again for the
            // retried request.
            progressBar.setVisibility(View.GONE);
            // A reply that arrives after the dialog was closed is ignored.
            if (getActivity() == null) {
                return;
            }


            if (result != null) {
                try {
                    JSONObject jsonObjectResponse = new JSONObject(result);
                    String responseMessage = jsonObjectResponse.optString("StatusMessage");
                    int statusCode = jsonObjectResponse.optInt("StatusCode");
                    // A 200 stores the tokens and retries, and a 400 sends the user to login. Any
                    // other StatusCode, including 0 from a missing key, returns with no dialog.
                    switch (statusCode) {
                        case 200:
                            // The new tokens are stored, and submitQuote reads them from preferences.
                            Context tokenContext = getActivity();
                            // getString throws if AccessToken or RefreshToken is missing, which
                            // jumps to the catch and the service-not-available dialog before any
                            // retry. If only RefreshToken is missing, the new access token has
                            // already been saved. commit writes synchronously, so both values are
                            // in place before submitQuote runs.
                            tokenContext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.accessTokenKey, jsonObjectResponse.getString("AccessToken")).commit();
                            tokenContext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.refreshTokenKey, jsonObjectResponse.getString("RefreshToken")).commit();
                            submitQuote(SubmitQuoteDialog.this);
                            break;
                        case 400:
                            Context context = getActivity();

                            SharedPreferences dropLocationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences loggedInID = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userType = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessToken = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshToken = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences myName = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences myMobile = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences myDefaultAddress = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences myEmail = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences myVerified = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences myCountry = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences myServiceIDs = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences myAddresses = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelReason = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusReason = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences userName = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitType = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colors = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypes = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences reason = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobs = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences isUpdate = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketID = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences trip = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences how = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences isShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDays = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePassword = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberMe = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences password = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumber = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences appLanguage = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelephone = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmail = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences payments = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences showInvoice = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFile = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // clear the logged-in ID in shared preferences
                            SharedPreferences.Editor loggedInIDEditor = loggedInID.edit();
                            loggedInIDEditor.putString(AppState.idKey, "");
                            loggedInIDEditor.commit();

                            // NEW_TASK with CLEAR_TASK removes every activity in the current task.
                            // The login screen becomes the only one, and Back cannot return to
                            // this dialog's activity.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getActivity().startActivity(intent);
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the refresh body is null, is not valid JSON, or lacks a token on a 200.
            DialogUtils.showDialog(getActivity(), getActivity().getString(R.string.service_not_available), "OK" );
        }
    }


    /**
     * Reads the whole stream as text in the platform default charset. Lines are joined with
     * nothing between them because readLine strips line endings, so a body with lines a and b
     * yields ab. An empty stream gives empty text, and an IOException mid-read returns what was
     * read so far. Closing the reader also closes the stream.
     */
    public static String readStream(SubmitQuoteDialog submitQuoteDialog, InputStream in) {

        StringBuffer sb = new StringBuffer();
        BufferedReader bReader = null;
        try {
            bReader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = bReader.readLine()) != null) {
                sb.append(line);

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return sb.toString();
    }
}
