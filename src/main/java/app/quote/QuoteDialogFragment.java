/*
 * Loads one quote, shows it, and sends an approve or a decline for it, all through call, which
 * records the call kind in lastCall and starts a QuoteTask. A 200 details reply fills the screen
 * through showQuote, a 200 approve or decline closes the dialog, and a 400 shows the message. A
 * 401 starts a RefreshTokenTask. When the refresh succeeds, lastCall picks which of loadQuote,
 * approveQuote or deleteQuoteItems runs again, and since each builds its URL through token(), the
 * repeat carries the new access token. Views, adapter and prefs must be set in onCreateView before
 * the first call.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.common.TripRecord;
import app.list.NewQuoteAdapter;
import app.network.NetworkUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer's view of one quote (its id comes in the "ID" argument): number, status, lines and
 * the net, VAT and total amounts, with approve and decline. Approve asks for confirmation
 * (PaymentQuoteClickListener / DismissClickListener), then approves at once when the quote needs
 * no payment, or opens PaymentQuoteActivity. Decline asks for confirmation (ConfirmClickListener /
 * CloseClickListener), then declines the quote. A 401 refreshes the tokens once and repeats
 * the call that got it.
 */
public class QuoteDialogFragment extends DialogFragment {
    public static final int DEFAULT_STYLE = 0;

    /**
     * The call a successful token refresh repeats.
     */
    public static final int CALL_DETAILS = 0, CALL_APPROVE = 1, CALL_REJECT = 2;

    public ImageView closeButton;
    public ProgressBar progressBar;
    public TextView numberText, statusText, dateText, netText, vatTextView, totalTextView;
    public RecyclerView itemsList;
    public Button approveButton, rejectButton;
    public NewQuoteAdapter adapter;
    /**
     * Given to the adapter in onCreateView; showQuote clears and refills this same list, then
     * notifies the adapter.
     */
    public ArrayList<TripRecord> quoteItems = new ArrayList<>();
    public PrefStore prefs;

    /**
     * quoteId comes from the arguments; the others are set by showQuote from the last details
     * reply and stay empty until then.
     */
    public String quoteId = "", ticketId = "", netAmountText = "", vatText = "", totalText = "";
    /**
     * "false" when the quote is approved without payment; any other value opens the payment.
     */
    public String showPay = "true";
    /**
     * The visit date, period id and period name handed to the payment screen.
     */
    public String placeholderText = "", selectedItem = "";
    /**
     * Sent as periodID by approveQuote; starts at -1.
     */
    public int selectedIndex = -1;
    /**
     * Set by call before each request so RefreshTokenTask knows which call to repeat; starts at
     * CALL_DETAILS.
     */
    public int lastCall = CALL_DETAILS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_quote_details, container, false);
        closeButton = rootView.findViewById(R.id.imageView7);
        progressBar = rootView.findViewById(R.id.progressBar18);
        numberText = rootView.findViewById(R.id.quoteNumber);
        statusText = rootView.findViewById(R.id.quoteStatus);
        dateText = rootView.findViewById(R.id.quoteDate);
        itemsList = rootView.findViewById(R.id.rvView);
        netText = rootView.findViewById(R.id.netAmount);
        vatTextView = rootView.findViewById(R.id.vatAmount);
        totalTextView = rootView.findViewById(R.id.totalAmount);
        approveButton = rootView.findViewById(R.id.approve);
        rejectButton = rootView.findViewById(R.id.decline);

        prefs = new PrefStore(getActivity());
        // A missing argument leaves quoteId empty, and the requests still go out with an empty
        // quoteID.
        quoteId = getArguments() != null ? getArguments().getString("ID", "") : "";

        // Bound before any request, because showQuote notifies this adapter.
        adapter = new NewQuoteAdapter(getActivity(), quoteItems);
        itemsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemsList.setAdapter(adapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new confirmation dialog on each tap; the two listeners get this fragment and
                // that confirmation.
                Dialog confirm = confirmDialog(getString(R.string.are_you_sure));
                confirm.findViewById(R.id.btn_no).setOnClickListener(new PaymentQuoteClickListener(QuoteDialogFragment.this, confirm));
                confirm.findViewById(R.id.button40).setOnClickListener(new DismissClickListener(QuoteDialogFragment.this, confirm));
                confirm.show();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog confirm = confirmDialog(getString(R.string.are_you_sure));
                confirm.findViewById(R.id.btn_no).setOnClickListener(new ConfirmClickListener(QuoteDialogFragment.this, confirm));
                confirm.findViewById(R.id.button40).setOnClickListener(new CloseClickListener(QuoteDialogFragment.this, confirm));
                confirm.show();
            }
        });

        // The first request goes out only after every view, the adapter and prefs are set.
        loadQuote(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // getDialog() is null when the fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The yes/no confirmation: btn_no confirms, button40 closes.
     */
    public final Dialog confirmDialog(String message) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back or a tap outside does not close it; one of its two buttons has
        // to.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset);
        ((TextView) dialog.findViewById(R.id.textView185)).setText(message);
        ((TextView) dialog.findViewById(R.id.txt_dia)).setText("");
        return dialog;
    }

    public static void loadQuote(QuoteDialogFragment owner) {
        // token() is read when the URL is built, so a reload after a refresh sends the new access
        // token.
        owner.call(CALL_DETAILS, "GetQuoteDetails?accessToken=" + owner.token() + "&quoteID=" + owner.quoteId);
    }

    /**
     * Approves the quote without a payment (the quote's ShowPay is false).
     */
    public static void approveQuote(QuoteDialogFragment owner) {
        // placeholderText is URL-encoded because it can hold spaces or colons, e.g. "9:00 am" is
        // sent as "9%3A00+am".
        owner.call(CALL_APPROVE, "ApproveQuote?accessToken=" + owner.token() + "&quoteID=" + owner.quoteId
                + "&dateTime=" + encode(owner.placeholderText) + "&periodID=" + owner.selectedIndex);
    }

    /**
     * Declines the quote: its items are not done on the ticket.
     */
    public static void deleteQuoteItems(QuoteDialogFragment owner) {
        owner.call(CALL_REJECT, "DeclineQuote?accessToken=" + owner.token() + "&quoteID=" + owner.quoteId);
    }

    /**
     * UnsupportedEncodingException is an IOException, so this catch covers it; the raw value is
     * then used as it is.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    public final String token() {
        return prefs.getAccessTokenPrefs(AppState.accessTokenKey);
    }

    /**
     * Sends one call (its path and query after /mobile/) when online; lastCall tells a refresh
     * which call to repeat.
     */
    public final void call(int which, String pathAndQuery) {
        // getActivity is null once the fragment is detached; then nothing is sent and lastCall
        // keeps its old value.
        if (getActivity() == null || !NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        // Recorded before the request goes out, so a 401 reply can repeat this exact call.
        lastCall = which;
        progressBar.setVisibility(View.VISIBLE);
        // Each QuoteTask keeps its own call kind, so its reply is handled by that kind even if
        // lastCall has changed meanwhile.
        new QuoteTask(which).execute("https://service.example:8017/mobile/" + pathAndQuery);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void showQuote(JSONObject quote) throws JSONException {
        numberText.setText(quote.optString("Number"));
        // Status wins; StatusName is used only when Status is missing.
        statusText.setText(quote.optString("Status", quote.optString("StatusName")));
        dateText.setText(quote.optString("CreatedDateTime"));
        // Kept in fields for later use as well as shown; ticketId is not displayed.
        ticketId = quote.optString("TicketID");
        netAmountText = quote.optString("NetAmount");
        vatText = quote.optString("VAT");
        totalText = quote.optString("Total");
        // Stored as the text "true" or "false"; a missing ShowPay gives "true".
        showPay = String.valueOf(quote.optBoolean("ShowPay", true));
        netText.setText(netAmountText);
        vatTextView.setText(vatText);
        totalTextView.setText(totalText);
        // Both buttons show when their flag is missing; only an explicit false hides one.
        approveButton.setVisibility(quote.optBoolean("ShowApprove", true) ? View.VISIBLE : View.GONE);
        rejectButton.setVisibility(quote.optBoolean("ShowDecline", true) ? View.VISIBLE : View.GONE);
        // Cleared before refilling, so a reload after a refresh does not duplicate the lines.
        quoteItems.clear();
        JSONArray items = quote.optJSONArray("Items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // An entry that is not an object throws, which ends showQuote before the adapter
                // is notified.
                JSONObject item = items.getJSONObject(i);
                TripRecord record = new TripRecord();
                record.id = item.optString("ID");
                record.name = item.optString("Name");
                // The adapter shows this field in the value column.
                record.date = item.optString("Amount");
                quoteItems.add(record);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("StaticFieldLeak")
    public class QuoteTask extends AsyncTask<String, Void, String> {
        /**
         * The call kind this task was started for; it picks the 200 branch in onPostExecute.
         */
        public final int which;

        public QuoteTask(int which) {
            this.which = which;
        }

        @Override
        public String doInBackground(String... urls) {
            try {
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // isAdded is false once the dialog is gone; getString and dismiss would fail then.
            if (!isAdded()) {
                return;
            }
            // Hidden before the status is read; only the 401 branch shows it again.
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    String message = json.optString("StatusMessage");
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // A details reply without Quote makes getJSONObject throw, ending in
                            // the generic message.
                            if (which == CALL_DETAILS) {
                                showQuote(json.getJSONObject("Quote"));
                            } else {
                                // Approved or declined: the message is shown over the list and
                                // the quote closes.
                                if (!message.equals("")) {
                                    DialogUtils.showSimpleDialog(getActivity(), message);
                                }
                                dismiss();
                            }
                            break;
                        case 400:
                            // For any call kind a 400 leaves the dialog open and shows the
                            // service's text.
                            DialogUtils.showSimpleDialog(getActivity(), message);
                            break;
                        case 401:
                            // Offline at this point, it returns with the bar hidden and no message
                            // shown.
                            if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                return;
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            // Sends the access token that got the 401 together with the stored
                            // refresh token.
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + token() + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                            break;
                        default:
                            break;
                    }
                    // Every parsed reply ends here; only a null response or a JSONException
                    // reaches the generic message.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }

    /**
     * On 200 stores the new tokens and repeats the call that got the 401; on 400 clears the stored
     * id and opens login.
     */
    @SuppressLint("StaticFieldLeak")
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                return ApiClient.get(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // Skips all handling once the dialog is no longer attached, as in QuoteTask.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // getString throws if a token is missing; with AccessToken present but
                            // RefreshToken missing, the access token is already stored when the
                            // generic message shows.
                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                            // CALL_APPROVE and CALL_REJECT repeat their own call; CALL_DETAILS and
                            // any other value reload the quote.
                            if (lastCall == CALL_APPROVE) {
                                approveQuote(QuoteDialogFragment.this);
                            } else if (lastCall == CALL_REJECT) {
                                deleteQuoteItems(QuoteDialogFragment.this);
                            } else {
                                loadQuote(QuoteDialogFragment.this);
                            }
                            break;
                        case 400:
                            // The cleared id plus NEW_TASK | CLEAR_TASK starts login in a fresh
                            // task, so back does not return to this screen.
                            prefs.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }
}
