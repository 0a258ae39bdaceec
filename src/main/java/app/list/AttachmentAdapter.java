/*
 * Shows a ticket's attachments in a RecyclerView and deletes one on the server, refreshing the
 * session token when the server reports it expired. Each row is bound from a string map, and its
 * delete and view buttons get listener objects holding this adapter and the row index.
 * deleteAttachment reads the user id and access token from shared preferences, shows the
 * fragment's static progress bar and starts a DeleteAttachmentTask. A 401 from that call starts a
 * RefreshTokenTask, which stores the new tokens and calls deleteAttachment again with the guid
 * field, while a 400 from the refresh clears the user id and starts LoginActivity.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.callback.Resettable;
import app.common.AppState;
import app.common.DialogUtils;
import app.ticket.TicketAttachmentFragment;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holder type is declared as the base ViewHolder, so binding casts to AttachmentViewHolder;
 * the cast holds because onCreateViewHolder only ever creates that class.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the very list object passed to the constructor, not a copy, so changes the caller
     * makes show once the adapter is notified. Binding reads each map by the keys FileName,
     * CreatedOn and ShowDeleteAttachment; the empty initial list is replaced in the constructor.
     */
    public ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    /**
     * Used for preferences, dialogs and starting activities from both tasks' onPostExecute, so it
     * must still be usable when a running request finishes.
     */
    public Context context;
    /**
     * Its reset() is called only after the server confirms a delete with StatusCode 200; the
     * adapter does not remove the row itself.
     */
    public Resettable callback;
    public int pageMode = 1;
    public String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * RefreshTokenTask repeats the delete with this value after new tokens arrive, so it must hold
     * the GUID of the pending delete before the 401 reply is handled; deleteAttachment takes the
     * GUID as a parameter and does not set this field.
     */
    public String guid;

    public AttachmentAdapter(Context context, ArrayList<HashMap<String, String>> pages, Resettable callback) {
        this.context = context;
        attachments = pages;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        // Counts the maps in the caller's list, so an empty list shows no rows.
        return this.attachments.size();
    }

    /**
     * Lint flags using the position parameter inside listeners; here the index is copied into each
     * listener at bind time, so after rows are inserted or removed they must be rebound, for
     * example with notifyDataSetChanged, or a tap would reach the wrong map.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AttachmentViewHolder) holder).nameView.setText(attachments.get(position).get("FileName"));
        ((AttachmentViewHolder) holder).createdView.setText(attachments.get(position).get("CreatedOn"));
        ((AttachmentViewHolder) holder).titleView.setText(attachments.get(position).get("FileName"));
        ((AttachmentViewHolder) holder).nameView.setTextColor(Color.parseColor("#FFFFFF"));
        // Only the exact string "false" hides the delete button; "False", "0" or any other value
        // shows it. Visibility is set in both branches because a recycled holder keeps the state
        // of the row it showed before.
        if (attachments.get(position).get("ShowDeleteAttachment").equals("false")) {
            ((AttachmentViewHolder) holder).deleteButton.setVisibility(View.GONE);
        } else {
            ((AttachmentViewHolder) holder).deleteButton.setVisibility(View.VISIBLE);
        }
        ((AttachmentViewHolder) holder).deleteButton.setOnClickListener(new AttachmentDeleteListener(this, position));
        ((AttachmentViewHolder) holder).viewButton.setOnClickListener(new PdfAttachmentClickListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored and one holder class serves all
        // positions.
        View itemView = StringUtils.inflate(parent, R.layout.item_attachs, parent, false);
        return new AttachmentViewHolder(itemView);
    }

    /**
     * Looks up the row's five text views once when the row is created, so binding only sets text,
     * colour, visibility and listeners.
     */
    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        /**
         * viewButton and deleteButton are TextViews used as tap targets; titleView and nameView
         * both show FileName.
         */
        public TextView titleView, nameView, createdView, viewButton, deleteButton;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.textView122);
            deleteButton = itemView.findViewById(R.id.textView215);
            createdView = itemView.findViewById(R.id.textView216);
            titleView = itemView.findViewById(R.id.textView217);
            viewButton = itemView.findViewById(R.id.textView214);
        }
    }

    /**
     * Reads the whole stream as text in the default charset (UTF-8 on Android) and joins lines
     * with nothing between them, since readLine drops the line breaks; for a JSON body that only
     * removes whitespace. On an IOException it returns whatever was read before the failure, so a
     * caller can get a partial or empty string.
     */
    private String readStream(InputStream is) {
        BufferedReader bufferedReader = null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped InputStreamReader and the connection's
            // input stream; a failure to close is only logged, so the text already read is still
            // returned.
            if (bufferedReader != null)
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return stringBuffer.toString();
    }

    /**
     * Being static, it takes the adapter explicitly: the context comes from it and the inner
     * DeleteAttachmentTask is created on it. It only starts the request and returns at once; the
     * reply is handled later in DeleteAttachmentTask.onPostExecute.
     */
    public static void deleteAttachment(AttachmentAdapter adapter, String guid) {
        // Each lookup opens a preferences file named by its key with mode 0, which is
        // Context.MODE_PRIVATE; getSharedPreferences creates the file when it does not exist yet.
        SharedPreferences locationPref = adapter.context.getSharedPreferences("Location", 0);
        SharedPreferences idPref = adapter.context.getSharedPreferences(AppState.idKey, 0);
        SharedPreferences typePref = adapter.context.getSharedPreferences(AppState.typeKey, 0);
        SharedPreferences accessTokenPref = adapter.context.getSharedPreferences(AppState.accessTokenKey, 0);
        SharedPreferences refreshTokenPref = adapter.context.getSharedPreferences(AppState.refreshTokenKey, 0);
        SharedPreferences namePref = adapter.context.getSharedPreferences(AppState.nameKey, 0);
        SharedPreferences mobilePref = adapter.context.getSharedPreferences(AppState.mobileKey, 0);
        SharedPreferences defaultPref = adapter.context.getSharedPreferences(AppState.defaultKey, 0);
        SharedPreferences emailPref = adapter.context.getSharedPreferences(AppState.emailKey, 0);
        SharedPreferences verifiedPref = adapter.context.getSharedPreferences(AppState.verifiedKey, 0);
        SharedPreferences countryPref = adapter.context.getSharedPreferences(AppState.countryKey, 0);
        SharedPreferences categoriesPref = adapter.context.getSharedPreferences(AppState.servicesKey, 0);
        SharedPreferences addressesPref = adapter.context.getSharedPreferences(AppState.addressesKey, 0);
        SharedPreferences cancelTicketPref = adapter.context.getSharedPreferences(AppState.cancelTicketKey, 0);
        SharedPreferences statusTicketPref = adapter.context.getSharedPreferences(AppState.statusTicketKey, 0);
        SharedPreferences usersPref = adapter.context.getSharedPreferences(AppState.usersKey, 0);
        SharedPreferences unitTypePref = adapter.context.getSharedPreferences(AppState.unitTypeKey, 0);
        SharedPreferences colorsPref = adapter.context.getSharedPreferences(AppState.colorsKey, 0);
        SharedPreferences carTypesPref = adapter.context.getSharedPreferences(AppState.carTypesKey, 0);
        SharedPreferences declineReasonPref = adapter.context.getSharedPreferences(AppState.declineReasonKey, 0);
        SharedPreferences showJobsPref = adapter.context.getSharedPreferences(AppState.showJobsKey, 0);
        SharedPreferences updatePref = adapter.context.getSharedPreferences(AppState.updatePrefKey, 0);
        SharedPreferences proImagePref = adapter.context.getSharedPreferences("ProImagePref", 0);
        SharedPreferences ticketIdPref = adapter.context.getSharedPreferences(AppState.ticketIdKey, 0);
        SharedPreferences showMessagePref = adapter.context.getSharedPreferences(AppState.showMessageKey, 0);
        SharedPreferences showTrackingPref = adapter.context.getSharedPreferences(AppState.showTrackingKey, 0);
        SharedPreferences showTripPref = adapter.context.getSharedPreferences(AppState.showTripKey, 0);
        SharedPreferences tripPref = adapter.context.getSharedPreferences(AppState.tripKey, 0);
        SharedPreferences howPref = adapter.context.getSharedPreferences(AppState.howKey, 0);
        SharedPreferences showServicesPref = adapter.context.getSharedPreferences(AppState.showServicesKey, 0);
        SharedPreferences offDaysPref = adapter.context.getSharedPreferences(AppState.offDaysKey, 0);
        SharedPreferences changePasswordPref = adapter.context.getSharedPreferences(AppState.changePasswordKey, 0);
        SharedPreferences rememberPref = adapter.context.getSharedPreferences(AppState.rememberKey, 0);
        SharedPreferences passwordPref = adapter.context.getSharedPreferences(AppState.passwordKey, 0);
        SharedPreferences logCountPref = adapter.context.getSharedPreferences(AppState.logNumKey, 0);
        SharedPreferences appLanguagePref = adapter.context.getSharedPreferences(AppState.appLanguageKey, 0);
        SharedPreferences contactTelephonePref = adapter.context.getSharedPreferences(AppState.contactTelephoneKey, 0);
        SharedPreferences contactEmailPref = adapter.context.getSharedPreferences(AppState.contactEmailKey, 0);
        SharedPreferences contactWebsitePref = adapter.context.getSharedPreferences(AppState.contactWebsiteKey, 0);
        SharedPreferences showPaymentsPref = adapter.context.getSharedPreferences(AppState.paymentsKey, 0);
        SharedPreferences showInvoicesPref = adapter.context.getSharedPreferences(AppState.showInvoicesKey, 0);
        SharedPreferences maxFileSizePref = adapter.context.getSharedPreferences("MaxFileSize", 0);
        // Each value sits in its own preferences file under a key of the same name; a missing
        // entry gives an empty string, and the request is still sent with that empty parameter.
        String userId = idPref != null ? idPref.getString(AppState.idKey, "") : "";
        String accessToken = accessTokenPref != null ? accessTokenPref.getString(AppState.accessTokenKey, "") : "";

        // progressBar is a static field of TicketAttachmentFragment, so that fragment's view must
        // already exist when this runs; both tasks hide it again in onPostExecute.
        TicketAttachmentFragment.progressBar.setVisibility(View.VISIBLE);
        // Created on the adapter passed in, so the task's callbacks reach that adapter's context
        // and callback. HttpURLConnection sends this URL as a GET, its default method, and execute
        // runs the task on AsyncTask's shared serial executor, one task after another.
        adapter.new DeleteAttachmentTask().execute("https://api.backend.example:8017/mobile/DeleteAttachment?loggedInUserID=" +
                userId + "&accessToken=" + accessToken + "&GUID=" + guid);
    }

    /**
     * Fetches new tokens after a 401 on the delete and then either retries the delete or sends the
     * user to log in. Like DeleteAttachmentTask, it passes the reply body through the responseBody
     * field rather than the return value.
     */
    public class RefreshTokenTask extends AsyncTask<String, String, String> {
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the main
         * thread, which AsyncTask runs afterwards so the value is visible. It stays null unless
         * the HTTP status was 200 and the body was read.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            // Only an HTTP 200 reply has its body read; any other status, a bad URL or an I/O
            // failure leaves responseBody null, which onPostExecute reports with the
            // service-not-available dialog. The method always returns null.
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // getResponseCode connects and sends the request, so network failures surface here
                // as IOException.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    this.responseBody = readStream(conn.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so it can touch the progress bar, preferences, dialogs and
         * activities directly.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // message stays null only when there is no body or the body is not a JSON object;
            // optString gives an empty string when StatusMessage is missing, so a parsed reply
            // never reaches the fallback dialog. Example: a body of Not found throws JSONException
            // before optString, leaving message null and showing the dialog.
            String message = null;
            TicketAttachmentFragment.progressBar.setVisibility(View.GONE);

            if (this.responseBody != null) {
                try {
                    JSONObject jsonObject = new JSONObject(this.responseBody);
                    message = jsonObject.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is missing or not a number; any code other
                    // than 200 and 400 falls through with no action and, because message is
                    // already set, no dialog either.
                    switch (jsonObject.optInt("StatusCode")) {
                        case 200:
                            AttachmentAdapter adapter = AttachmentAdapter.this;
                            // The new tokens are stored, and deleteAttachment reads them from
                            // preferences.
                            adapter.context.getSharedPreferences(AppState.accessTokenKey, 0).edit().putString(AppState.accessTokenKey, jsonObject.getString("AccessToken")).commit();
                            // commit writes synchronously, so deleteAttachment on the next line
                            // reads the new tokens. getString throws JSONException when a token is
                            // missing: a missing AccessToken stops before anything is stored, a
                            // missing RefreshToken stops after the access token is saved, and in
                            // both cases no retry is made.
                            adapter.context.getSharedPreferences(AppState.refreshTokenKey, 0).edit().putString(AppState.refreshTokenKey, jsonObject.getString("RefreshToken")).commit();
                            // A further 401 on this retry starts another refresh in the same way.
                            AttachmentAdapter.deleteAttachment(adapter, adapter.guid);
                            break;

                        // A 400 from the refresh ends the session; no message dialog follows,
                        // since message is already non-null.
                        case 400:
                            // As in deleteAttachment, each lookup opens a private preferences file
                            // named by its key.
                            SharedPreferences locationPref = AttachmentAdapter.this.context.getSharedPreferences("Location", 0);
                            SharedPreferences idPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPref1 = AttachmentAdapter.this.context.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences categoriesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorsPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobsPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImagePref = AttachmentAdapter.this.context.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServicesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePasswordPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logCountPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephonePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsitePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences showPaymentsPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxFileSizePref = AttachmentAdapter.this.context.getSharedPreferences("MaxFileSize", 0);
                            // Session could not be refreshed: clear the stored user id and go back to login
                            SharedPreferences.Editor idEditor = idPref.edit();
                            // Only the user id is overwritten, with an empty string; the tokens
                            // and the other stored values are left as they are.
                            idEditor.putString(AppState.idKey, "");
                            idEditor.commit();
                            Intent intent = new Intent(AttachmentAdapter.this.context, LoginActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen,
                            // and FLAG_ACTIVITY_CLEAR_TASK removes the task's existing activities,
                            // so back does not return to the attachment list.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            AttachmentAdapter.this.context.startActivity(intent);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when no body arrived or it was not JSON; the JSONException itself is only
            // logged.
            if (message == null) {
                DialogUtils.showDialog(AttachmentAdapter.this.context, AttachmentAdapter.this.context.getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Sends the delete request built by deleteAttachment and turns the server's StatusCode into a
     * list reset, a token refresh or a message dialog.
     */
    public class DeleteAttachmentTask extends AsyncTask<String, String, String> {
        public String responseBody;

        @Override
        public String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                int responseCode = conn.getResponseCode();
                // As in RefreshTokenTask, only HTTP 200 bodies are kept; the server's own result
                // is then the JSON StatusCode, so an HTTP 200 reply can still carry a 401 or 400
                // code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    this.responseBody = readStream(conn.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            String message = null;
            TicketAttachmentFragment.progressBar.setVisibility(View.GONE);

            if (this.responseBody != null) {
                try {
                    JSONObject jsonObject = new JSONObject(this.responseBody);
                    // Example: a body with StatusCode 400 and StatusMessage Not allowed sets
                    // message to that text, the switch shows it in a simple dialog, and the
                    // fallback dialog below is skipped.
                    message = jsonObject.optString("StatusMessage");
                    switch (jsonObject.optInt("StatusCode")) {
                        case 200:
                            // The owner learns of a successful delete only through this call.
                            AttachmentAdapter.this.callback.reset();
                            break;

                        case 401:
                            // Each lookup opens a private preferences file named by its key, mode
                            // 0.
                            SharedPreferences locationPref = AttachmentAdapter.this.context.getSharedPreferences("Location", 0);
                            SharedPreferences idPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences typePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessTokenPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshTokenPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences namePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobilePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences defaultPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences emailPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verifiedPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences countryPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences categoriesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addressesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicketPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicketPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences usersPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unitTypePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colorsPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReasonPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobsPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updatePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImagePref = AttachmentAdapter.this.context.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketIdPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessagePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTrackingPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTripPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences tripPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences howPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServicesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences offDaysPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePasswordPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences rememberPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences passwordPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logCountPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences appLanguagePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephonePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmailPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsitePref = AttachmentAdapter.this.context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences showPaymentsPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences showInvoicesPref = AttachmentAdapter.this.context.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences maxFileSizePref = AttachmentAdapter.this.context.getSharedPreferences("MaxFileSize", 0);
                            // Token expired: refresh it, then the delete is retried
                            String accessToken = accessTokenPref != null ? accessTokenPref.getString(AppState.accessTokenKey, "") : "";
                            // Missing tokens become empty strings and are still sent; the refresh
                            // reply then decides between retrying and going to login.
                            String refreshToken = refreshTokenPref != null ? refreshTokenPref.getString(AppState.refreshTokenKey, "") : "";
                            // The progress bar was hidden at the top of this method, so it is
                            // shown again for the refresh call.
                            TicketAttachmentFragment.progressBar.setVisibility(View.VISIBLE);
                            // The new RefreshTokenTask is an inner instance of the same adapter,
                            // so its retry uses this adapter's guid field and context.
                            new RefreshTokenTask().execute("https://api.backend.example:8017/mobile/RefreshToken?accessToken=" +
                                    accessToken + "&refreshToken=" + refreshToken);
                            break;

                        case 400:
                            // Shows the server's StatusMessage, which is an empty string when the
                            // reply has none.
                            DialogUtils.showSimpleDialog(AttachmentAdapter.this.context, message);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Also covers any non-200 HTTP status, where no body was read at all.
            if (message == null) {
                DialogUtils.showDialog(AttachmentAdapter.this.context, AttachmentAdapter.this.context.getString(R.string.service_not_available), "OK");
            }
        }
    }
}
