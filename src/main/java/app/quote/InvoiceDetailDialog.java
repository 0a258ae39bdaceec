/*
 * Loads one invoice from the service and fills a full-screen dialog with it. onCreateView binds
 * the views, reads the invoice id and calls loadInvoice, which shows the progress bar and starts
 * an InvoiceTask. That task's onPostExecute fills the fields and item rows on status 200 and shows
 * the service message on 400. On 401 it starts a RefreshTokenTask, which stores the new tokens in
 * PrefStore and calls loadInvoice again; the retry reads the token back from there. A null
 * response or an unparsable body ends in the generic service-unavailable message.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog with one invoice: number, date, status, description, its lines and the net,
 * VAT and total amounts. The invoice id comes in the "ID" argument (InvoiceClickListener,
 * RequestClickListener). A 401 refreshes the tokens once and loads again.
 */
public class InvoiceDetailDialog extends DialogFragment {
    /**
     * The loading bar of the dialog on screen; shown while the details load.
     */
    public static ProgressBar progressBar;
    /**
     * Bound in onCreateView; both tasks write to them from onPostExecute, so they must be set
     * before loadInvoice runs.
     */
    public TextView numberText, dateText, statusText, descriptionText, netAmountText, vatText, totalText;
    public LinearLayout itemsLayout;
    public ImageView closeButton;
    /**
     * Created from the host activity in onCreateView; loadInvoice and both tasks read and write
     * the tokens through it.
     */
    public PrefStore prefs;
    /**
     * Empty until onCreateView reads the "ID" argument; a missing argument leaves it empty, and
     * the request is still sent with an empty invoiceID.
     */
    public String invoiceId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen theme; onStart also sets the window to MATCH_PARENT in both
        // directions.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_invoice_detail, container, false);
        // Assigns the static field, so the bar of the most recently created dialog is the one the
        // tasks show and hide.
        progressBar = rootView.findViewById(R.id.progressBar5);
        closeButton = rootView.findViewById(R.id.imageView7);
        numberText = rootView.findViewById(R.id.invoiceNumber);
        dateText = rootView.findViewById(R.id.invoiceDate);
        statusText = rootView.findViewById(R.id.invoiceStatus);
        descriptionText = rootView.findViewById(R.id.invoiceDescription);
        netAmountText = rootView.findViewById(R.id.netAmount);
        vatText = rootView.findViewById(R.id.vatAmount);
        totalText = rootView.findViewById(R.id.totalAmount);
        itemsLayout = rootView.findViewById(R.id.itemsLayout);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        prefs = new PrefStore(getActivity());
        // getString with a default gives "" when the key is absent; the null check covers a dialog
        // created without arguments.
        invoiceId = getArguments() != null ? getArguments().getString("ID", "") : "";
        // Called last, once every view and prefs are set, because the task callbacks touch them.
        loadInvoice();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // getDialog() is null when the fragment is not shown as a dialog, hence the check.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public final void loadInvoice() {
        // With no network it returns before the bar is shown or anything is sent.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Read on every call rather than once, so a reload after RefreshTokenTask stored new
        // tokens sends the new access token.
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        // One new task per call; AsyncTask runs doInBackground off the main thread and
        // onPostExecute back on it.
        new InvoiceTask().execute("https://service.example:8017/mobile/GetInvoiceDetails?accessToken=" + accessToken
                + "&invoiceID=" + invoiceId);
    }

    /**
     * Adds one line of the invoice: its name and quantity on the left, its amount on the right.
     */
    public final void addItemRow(String name, String quantity, String amount) {
        // Each call appends one row to itemsLayout, so a caller that refills the list clears
        // itemsLayout first.
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView nameView = new TextView(getActivity());
        // Width 0 with weight 1 lets the name take all the width the amount view leaves, which
        // pushes the amount to the right edge.
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // An empty quantity shows the name alone; otherwise, e.g., name "Filter" and quantity "2"
        // give "Filter x 2".
        nameView.setText(quantity.equals("") ? name : name + " x " + quantity);
        TextView amountView = new TextView(getActivity());
        amountView.setText(amount);
        row.addView(nameView);
        row.addView(amountView);
        itemsLayout.addView(row);
    }

    /**
     * Inner, non-static task: it reaches the dialog's views, prefs and progressBar directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class InvoiceTask extends AsyncTask<String, Void, String> {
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
            // The dialog may have been closed while the call ran.
            if (!isAdded()) {
                return;
            }
            // The bar is hidden before the status is read; only the 401 branch shows it again
            // while the refresh runs.
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    // A body that is not a JSON object throws JSONException and falls through to
                    // the generic message below.
                    JSONObject json = new JSONObject(response);
                    String message = json.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is missing, which lands in default: nothing
                    // is shown and the bar stays hidden.
                    switch (json.optInt("StatusCode")) {
                        case 200:
                            // getJSONObject throws when Invoice is missing, so such a 200 ends in
                            // the generic message; the fields read with optString become "" when
                            // absent.
                            JSONObject invoice = json.getJSONObject("Invoice");
                            numberText.setText(invoice.optString("Number"));
                            dateText.setText(invoice.optString("CreatedDateTime"));
                            statusText.setText(invoice.optString("StatusName"));
                            String statusColor = invoice.optString("StatusColor");
                            // Color.parseColor takes forms such as "#RRGGBB" or a color name; an
                            // unknown value throws IllegalArgumentException and the status keeps
                            // its layout color.
                            if (!statusColor.equals("")) {
                                try {
                                    statusText.setTextColor(Color.parseColor(statusColor));
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            String description = invoice.optString("Description");
                            // optString turns a JSON null into the text "null", so that text is
                            // shown as a blank description.
                            descriptionText.setText(description.equals("null") ? "" : description);
                            netAmountText.setText(invoice.optString("NetAmount"));
                            vatText.setText(invoice.optString("VAT"));
                            totalText.setText(invoice.optString("Total"));
                            // Cleared before the rows are added, so a reload after a token refresh
                            // replaces the rows instead of appending a second copy.
                            itemsLayout.removeAllViews();
                            JSONArray items = invoice.optJSONArray("Items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    // getJSONObject throws if an entry is not an object; the loop
                                    // stops, the rows already added stay, and the generic message
                                    // follows.
                                    JSONObject item = items.getJSONObject(i);
                                    addItemRow(item.optString("Name"), item.optString("Quantity"), item.optString("Amount"));
                                }
                            }
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), message);
                            break;
                        case 401:
                            // Offline at this point, it returns with the bar hidden and no message
                            // shown.
                            if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                return;
                            }
                            // Stays visible until RefreshTokenTask's onPostExecute hides it.
                            progressBar.setVisibility(View.VISIBLE);
                            new RefreshTokenTask().execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                    + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                                    + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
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
     * On 200 stores the new tokens and loads again; on 400 clears the stored id and opens login.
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
            // isAdded is false once the dialog is gone; getString would throw then, because the
            // fragment has no host.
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
                            // Reloads with the token just stored, since loadInvoice reads it back
                            // from prefs.
                            loadInvoice();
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
