/*
 * Collects quote lines for one ticket in a full-screen dialog and sends them to the server as a
 * single quote. The lines come from the shared AppState.quoteItems list, which is cleared whenever
 * the view is built and again after a successful save. The save confirmation flattens that list
 * into one string, and submitQuote posts it through CreateQuoteTask together with the stored user
 * id and access token. A 401 status in the reply starts RefreshTokenTask, which stores the new
 * tokens and calls submitQuote again, or, on a 400, clears the stored user id and opens the login
 * screen. After a successful save, SaveSuccessDialog closes the fragment and opens the ticket
 * detail screen.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.activity.LoginActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.QuoteAdapter;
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

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Must be created with an arguments Bundle holding "ID" and "quoteString", because onCreateView
 * reads both without a null check. Every network reply is handled in the inner tasks, which use
 * this fragment's fields and views.
 */
public class RequestQuoteFragment extends DialogFragment
{
    /**
     * Read from the "ID" argument and sent as the ticketID parameter of the quote request.
     */
    public String ticketId;

    public ImageView closeImage;
    public Button saveButton,cancelButton;
    public RecyclerView recyclerView;
    public FloatingActionButton addButton;
    public EditText summaryInput,notesInput;
    public ProgressBar progressBar;
    /**
     * Static, so one adapter reference is shared by every instance of this fragment; each
     * onCreateView replaces it with a new adapter bound to the current activity.
     */
    public static QuoteAdapter adapter;

    /**
     * Never parsed here; it is passed unchanged to each AddQuoteItemDialog opened from the add
     * button.
     */
    public String  quoteString;

    /**
     * userId and accessToken come from preferences; summary, notes and items are filled only when
     * the save is confirmed, so they stay null until then. Of these, userId, accessToken, items
     * and notes are sent with the quote.
     */
    public String userId,accessToken,summary,items,notes;

    /**
     * Starts at -1 and is sent as its decimal text through String.valueOf, so a request built from
     * the initial value carries totalHours=-1.
     */
    public int totalHours = -1;

    /**
     * The fragment's own window dialog, assigned in onStart; it stays null until onStart has run.
     * The close icon dismisses it through this field.
     */
    public Dialog dialog;
    //SharedPrefs
    public PrefStore preferenceHelper;


    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View RootView =  inflater.inflate(R.layout.request_quote_action, container, false);

        closeImage = (ImageView) RootView.findViewById(R.id.imageView7);
        saveButton = (Button) RootView.findViewById(R.id.button9);
        cancelButton = (Button) RootView.findViewById(R.id.button11);
        recyclerView = (RecyclerView) RootView.findViewById(R.id.rvView);
        addButton = (FloatingActionButton) RootView.findViewById(R.id.fab);
        summaryInput = (EditText) RootView.findViewById(R.id.editText33334);
        notesInput = (EditText) RootView.findViewById(R.id.editText30);
        progressBar = (ProgressBar) RootView.findViewById( R.id.progressBar18);

        // Clearing the shared list here makes every new view start with no quote lines, including
        // a view rebuilt after the fragment is recreated.
        AppState.quoteItems.clear();

        preferenceHelper = new PrefStore(getActivity());

        // getArguments() returns null when no Bundle was set, and this call would then throw, so
        // callers must always supply arguments.
        ticketId = getArguments().getString("ID");

        quoteString = getArguments().getString("quoteString");

        // Both values are read when the view is created; a token refresh updates accessToken
        // before the quote is sent again.
        userId = preferenceHelper.getIdPrefs(AppState.idKey);
        accessToken = preferenceHelper.getAccessTokenPrefs(AppState.accessTokenKey);


        // The adapter is created before setAdapter below so that the list binds to this instance.
        adapter = new QuoteAdapter(getActivity());

        // use a linear layout manager
        RecyclerView .LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // With nested scrolling off, the list does not handle fling and scroll gestures on its own
        // and leaves them to the enclosing layout.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // Adds a horizontal divider between rows, matching the vertical orientation of the layout
        // manager.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));


        // Each tap builds a new AddQuoteItemDialog, so no state is carried over between openings
        // except what is passed in its arguments.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AddQuoteItemDialog fullscreenDialog = new AddQuoteItemDialog();
                FragmentManager ft = getFragmentManager();
                FragmentTransaction fragementtranstaction = ft.beginTransaction();

                // display your dialog and add this new FragmentTransaction
                Bundle data = new Bundle();
                // The new dialog receives the same quoteString this fragment was given.
                data.putString("quoteString", quoteString);
                fullscreenDialog.setArguments(data);

                // Holds the value of AddQuoteItemDialog.DEFAULT_STYLE.
                int defaultStyle = AddQuoteItemDialog.DEFAULT_STYLE;
                // DialogFragment.show with a transaction adds the dialog under the given tag and
                // commits that transaction itself, so no separate commit is needed.
                fullscreenDialog.show(fragementtranstaction, "FullScreenRequestMaterialDialog");
            }
        });


        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the dialog field, which is set in onStart; the icon can only be tapped
                // once the dialog is on screen.
                dialog.dismiss();

            }
        });

        // Saving goes through a confirmation built from the dialog_reset layout. The quote is only
        // built and sent from that confirmation.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local dialog shadows the fragment's dialog field, so each dialog.dismiss()
                // inside these listeners closes only the confirmation, not the fragment.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so back presses and taps outside do nothing; the confirmation
                // closes only through one of its two buttons.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_reset);
                TextView title = ((TextView) dialog.findViewById(R.id.textView185));

                final TextView textView= (TextView) dialog.findViewById(R.id.txt_dia);

                title.setText(R.string.save_quote);
                textView.setText(getString(R.string.are_you_sure));

                Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
                // In this confirmation, tapping the btn_no button is what builds and sends the
                // quote.
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // CloseDialog
                        dialog.dismiss();

                        // With an empty list nothing is sent and a message is shown instead. A
                        // non-empty list also guarantees that the trimming below has at least one
                        // character to drop.
                        if (AppState.quoteItems.size() > 0) {
                            // The inputs are read when the save is confirmed, not while the user
                            // types.
                            summary = summaryInput.getText().toString();
                            notes = notesInput.getText().toString();

                            // Each line becomes a bracketed, comma-separated group of twelve
                            // values, and groups are joined by ';'. For example, two lines give
                            // "[...];[...];" before the trailing separator is removed.
                            StringBuilder result = new StringBuilder();
                            int size = AppState.quoteItems.size();
                            for (int i = 0; i < size; i++) {
                                // Values are looked up by key from each line's map.
                                String serviceId = AppState.quoteItems.get(i).get("serID");
                                String serviceName = AppState.quoteItems.get(i).get("serName");
                                String categoryId = AppState.quoteItems.get(i).get("Cat_ID");
                                String categoryName = AppState.quoteItems.get(i).get("CATEGORY");
                                String partId = AppState.quoteItems.get(i).get("ID");
                                String partName = AppState.quoteItems.get(i).get("PART");
                                String quantityId = AppState.quoteItems.get(i).get("QUANTITY");
                                String quantityText = AppState.quoteItems.get(i).get("QuantityId");
                                String hours = AppState.quoteItems.get(i).get("hour");
                                String notesId = AppState.quoteItems.get(i).get("note");
                                String notesText = AppState.quoteItems.get(i).get("noteId");
                                String misuseText = AppState.quoteItems.get(i).get("misuseTxt");


                                // The values are written in exactly this order, which is not the
                                // order of the lookups above. A missing value is null and becomes
                                // the text "null" through string concatenation.
                                String temp = "[" + serviceId + "," + serviceName + "," + notesText + "," + notesId + "," + categoryId + "," + categoryName + "," + partId + "," + partName + "," + quantityId + "," +
                                          quantityText + "," +hours + ","+misuseText + "]";
                                result.append(temp);
                                result.append(';');

                            }
                            // Drops only the final ';'. For one line "[a,...,l];", the result is
                            // "[a,...,l]"; for two lines, the separator between the groups stays.
                            items = result.substring(0, result.length() - 1);

                            userId = userId;

                            // Only reached with a non-empty list; submitQuote may still return
                            // early without sending when no network is available.
                            submitQuote();
                        } else
                        {
                            // The confirmation is already dismissed at this point, so this message
                            // appears on its own over the quote screen.
                            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.add_part));
                        }

                    }
                });

                /************* Close Dialog Button Click ************/
                Button btnClose = (Button) dialog.findViewById(R.id.button40);
                // Closes the confirmation only; the quote lines and the inputs stay as they are.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CloseDialog
                        dialog.dismiss();

                    }
                });

                dialog.show();

            }
        });

        // Cancelling uses the same dialog_reset layout with a different title. Its confirm button
        // closes both this confirmation and the fragment.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_reset);
                TextView title = ((TextView) dialog.findViewById(R.id.textView185));
                final TextView textView= (TextView) dialog.findViewById(R.id.txt_dia);

                title.setText(R.string.cancel_quote);
                textView.setText(getString(R.string.are_you_sure));

                /************* Cancel Dialog Button Click ************/
                Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // CloseDialog
                        dialog.dismiss();

                        // Dismisses the fragment. AppState.quoteItems is not cleared here, but the
                        // next onCreateView clears it.
                        dismiss();

                    }
                });

                /************* Close Dialog Button Click ************/
                Button btnClose = (Button) dialog.findViewById(R.id.button40);
                // Closes only the cancel confirmation, leaving the quote screen open.
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CloseDialog
                        dialog.dismiss();

                    }
                });

                dialog.show();

            }
        });


        return RootView;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, because DialogFragment applies its style when the dialog is
        // created, which happens after onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is shown as an embedded view rather than as a
        // dialog, so the resize is skipped in that case.
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // The window exists by onStart, so stretching it to MATCH_PARENT in both directions
            // here makes the dialog fill the screen.
            dialog.getWindow().setLayout(width, height);

        }
    }

    /**
     * Called from the save confirmation and again after each successful token refresh; each call
     * starts a new CreateQuoteTask that reads the current field values.
     */
    public final void submitQuote()
    {

        // Returns without showing the progress bar or sending anything when NetworkUtils reports
        // no network.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        // Shown here and hidden again in CreateQuoteTask.onPostExecute.
        progressBar.setVisibility(View.VISIBLE);
        // The parameters are not added to this URL; they are sent as a form-encoded POST body by
        // the task.
        String url = "https://api.service.example:8017/mobile/CreateQuote?";
        // AsyncTask runs doInBackground off the main thread and then delivers its result to
        // onPostExecute on the main thread.
        new CreateQuoteTask().execute(new String[]{url});
    }

    /**
     * A raw AsyncTask whose result is kept both in the response field and as the return value.
     * onPostExecute reads the field.
     */
    public class CreateQuoteTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] params) {
            // The cast works because execute receives a String[] itself as its varargs array.
            // Passing anything else would throw ClassCastException here, outside the try block.
            String[] urls = (String[]) params;
            try {

                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // POST with output enabled, so the request body below carries the parameters.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                String total = String.valueOf(totalHours);
                // Uri.Builder is used only to percent-encode the pairs; getEncodedQuery then
                // yields a body of the form
                // loggedInUserID=...&accessToken=...&ticketID=...&items=...&totalHours=...&notes=...
                // .
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("loggedInUserID", userId)
                        .appendQueryParameter("accessToken", accessToken)
                        .appendQueryParameter("ticketID", ticketId)
                        .appendQueryParameter("items", items)
                        .appendQueryParameter("totalHours",total)
                        .appendQueryParameter("notes", notes);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is written as UTF-8 and flushed before the streams are closed, so all
                // of it is sent.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // HttpURLConnection.getInputStream throws an IOException for HTTP status codes of
                // 400 and above. That exception lands in the catch below and leaves response null.
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader =new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips line breaks, so a body spread over several lines is joined into
                // one string.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                response = result.toString();


            } catch (Exception e) {
                // Every failure, from URL parsing to reading, ends here, and response stays null
                // so that onPostExecute shows the service-unavailable dialog.
                e.printStackTrace();
            }

            return response;
        }

        @Override
        public void onPostExecute(Object o) {
            // o is the response string or null, and the cast accepts both.
            super.onPostExecute((String) o);
            // Hidden before any branch, so it disappears even when the reply matches no status
            // code.
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject rssObject1;
                    rssObject1 = new JSONObject(response);
                    // optString gives "" and optInt gives 0 for a missing key, so a reply without
                    // StatusCode matches none of the branches below and only hides the progress
                    // bar.
                    String msg = rssObject1.optString("StatusMessage");
                    int code = rssObject1.optInt("StatusCode");
                    // A status of 200 clears the shared list so that a later quote screen starts
                    // empty, then shows the success dialog, which cannot be cancelled.
                    if (code == 200) {

                        AppState.quoteItems.clear();
                        SaveSuccessDialog dialog = new SaveSuccessDialog(getActivity());
                        dialog.setCancelable(false);
                        dialog.show();
                    } else if (code == 400) {
                        // A status of 400 shows the server's StatusMessage text as is.
                        DialogUtils.showSimpleDialog(getActivity(), msg);
                    } else if (code == 401)
                    {
                        // getActivity() is null if the fragment was detached while the request
                        // ran, and then there is nothing left to refresh for.
                        Context context = getActivity();
                        if (context == null) {
                            return;
                        }

                        // The token values read below come from accessTokenPref and
                        // refreshTokenPref.
                        SharedPreferences LocationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
                        SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                        SharedPreferences userTypePref = context.getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                        SharedPreferences accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                        SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);

                        SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                        SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                        SharedPreferences countryCodePref = context.getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);

                        SharedPreferences userEmailPref = context.getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                        SharedPreferences userVerifiedPref = context.getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                        SharedPreferences userCountryNamePref = context.getSharedPreferences(AppState.countryKey, MODE_PRIVATE);


                        SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                        SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                        SharedPreferences cancelpref = context.getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                        SharedPreferences statusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                        SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                        SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                        SharedPreferences colorPref = context.getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                        SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                        SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);

                        SharedPreferences showJobsPref = context.getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                        SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                        SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", MODE_PRIVATE);
                        SharedPreferences ticketPref = context.getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                        SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                        SharedPreferences showTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                        SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                        SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                        SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                        SharedPreferences showservices = context.getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                        SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                        SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                        SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                        SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                        SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                        SharedPreferences appLanguagePref = context.getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                        SharedPreferences telephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                        SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                        SharedPreferences websitePref = context.getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                        SharedPreferences paymentPref = context.getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                        SharedPreferences showInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                        SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                        // An absent key gives "", and the refresh URL is then built with an empty
                        // value.
                        String accessToken =
                                accessTokenPref != null ?
                                        accessTokenPref.getString(AppState.accessTokenKey, "") :
                                        "";

                        String refreshToken =
                                refreshTokenPref != null ?
                                        refreshTokenPref.getString(AppState.refreshTokenKey, "") :
                                        "";

                        // Shown again for the refresh request; RefreshTokenTask hides it when it
                        // finishes.
                        progressBar.setVisibility(View.VISIBLE);
                        // A plain GET request whose query carries the stored access and refresh
                        // tokens.
                        String url = "https://api.service.example:8017/mobile/RefreshToken?accessToken="+accessToken+"&refreshToken="+refreshToken;

                        // A successful refresh stores the new token and calls submitQuote again
                        // with it.
                        new RequestQuoteFragment.RefreshTokenTask().execute(new String[]{url});


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any reply body that is not a JSON object gets the same dialog as a failed
                    // request.
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }

            } else {

                // Reached when the request failed or an HTTP error status made the body
                // unreadable.
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");

            }
        }
    }

    /**
     * Raw AsyncTask with the same String[] precondition as CreateQuoteTask; its outcome also goes
     * through the response field.
     */
    public class RefreshTokenTask extends AsyncTask {
        public String response;
        @Override
        public Object doInBackground(Object[] params) {
            String[] urls = (String[]) params;
            try {

                // No request method is set, so HttpURLConnection uses its default, GET.
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0])
                        .openConnection();
                // getResponseCode sends the request and reads the status line.
                int resonseCode = connection.getResponseCode();

                // The body is read only for HTTP 200; any other status leaves response null, and
                // onPostExecute shows the service-unavailable dialog.
                if (resonseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();

                    // The first argument is this fragment, which readStream receives but does not
                    // read.
                    response = readStream(RequestQuoteFragment.this, inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Always returns null, so onPostExecute's o is always null and the outcome is taken
            // from the response field.
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // Hidden first; a successful refresh shows it again through submitQuote.
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject rssObject1;
                    rssObject1 = new JSONObject(response);
                    String msg = rssObject1.optString("StatusMessage");
                    int code = rssObject1.optInt("StatusCode");
                    // getString throws a JSONException when AccessToken or RefreshToken is absent.
                    // The catch below then shows the service-unavailable dialog and stores
                    // nothing.
                    if (code == 200) {

                        String access = rssObject1.getString("AccessToken");
                        String refresh = rssObject1.getString("RefreshToken");

                        // If the fragment has been detached, nothing is stored and the quote is
                        // not resent.
                        Context context = getActivity();
                        if (context == null) {
                            return;
                        }

                        SharedPreferences LocationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
                        SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                        SharedPreferences userTypePref = context.getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                        SharedPreferences accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                        SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);

                        SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                        SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                        SharedPreferences countryCodePref = context.getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);

                        SharedPreferences userEmailPref = context.getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                        SharedPreferences userVerifiedPref = context.getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                        SharedPreferences userCountryNamePref = context.getSharedPreferences(AppState.countryKey, MODE_PRIVATE);


                        SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                        SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                        SharedPreferences cancelpref = context.getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                        SharedPreferences statusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                        SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                        SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                        SharedPreferences colorPref = context.getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                        SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                        SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);

                        SharedPreferences showJobsPref = context.getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                        SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                        SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", MODE_PRIVATE);
                        SharedPreferences ticketPref = context.getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                        SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                        SharedPreferences showTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                        SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                        SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                        SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                        SharedPreferences showservices = context.getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                        SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                        SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                        SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                        SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                        SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                        SharedPreferences appLanguagePref = context.getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                        SharedPreferences telephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                        SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                        SharedPreferences websitePref = context.getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                        SharedPreferences paymentPref = context.getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                        SharedPreferences showInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                        SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", MODE_PRIVATE);


                        // commit writes synchronously, so the read-back below sees the new access
                        // token.
                        SharedPreferences.Editor userAccessTokenPrefEditor = accessTokenPref.edit();
                        userAccessTokenPrefEditor.putString(AppState.accessTokenKey, access);
                        userAccessTokenPrefEditor.commit();

                        // The refresh token is written to its own preference file under
                        // refreshTokenKey.
                        SharedPreferences.Editor userRefreshTokenPrefEditor = refreshTokenPref.edit();
                        userRefreshTokenPrefEditor.putString(AppState.refreshTokenKey, refresh);
                        userRefreshTokenPrefEditor.commit();

                        String idusr =
                                idPref != null ?
                                        idPref.getString(AppState.idKey, "") :
                                        "";

                        // Reads back the value just committed, so the field now equals the access
                        // value from the reply.
                        accessToken =
                                accessTokenPref != null ?
                                        accessTokenPref.getString(AppState.accessTokenKey, "") :
                                        "";

                        String ticketID = ticketId;

                        // The quote is resent with this fragment's accessToken field, which was
                        // just updated from the stored token.
                        submitQuote();

                    } else if (code == 400) {

                        // A status of 400 from the refresh endpoint logs the user out; the
                        // detached check again prevents a null context.
                        Context context = getActivity();
                        if (context == null) {
                            return;
                        }

                        SharedPreferences LocationPref = context.getSharedPreferences("Location", MODE_PRIVATE);
                        SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, MODE_PRIVATE);
                        SharedPreferences userTypePref = context.getSharedPreferences(AppState.typeKey, MODE_PRIVATE);
                        SharedPreferences accessTokenPref = context.getSharedPreferences(AppState.accessTokenKey, MODE_PRIVATE);
                        SharedPreferences refreshTokenPref = context.getSharedPreferences(AppState.refreshTokenKey, MODE_PRIVATE);

                        SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, MODE_PRIVATE);
                        SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, MODE_PRIVATE);
                        SharedPreferences countryCodePref = context.getSharedPreferences(AppState.defaultKey, MODE_PRIVATE);

                        SharedPreferences userEmailPref = context.getSharedPreferences(AppState.emailKey, MODE_PRIVATE);
                        SharedPreferences userVerifiedPref = context.getSharedPreferences(AppState.verifiedKey, MODE_PRIVATE);
                        SharedPreferences userCountryNamePref = context.getSharedPreferences(AppState.countryKey, MODE_PRIVATE);


                        SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, MODE_PRIVATE);
                        SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, MODE_PRIVATE);
                        SharedPreferences cancelpref = context.getSharedPreferences(AppState.cancelTicketKey, MODE_PRIVATE);
                        SharedPreferences statusTicketPref = context.getSharedPreferences(AppState.statusTicketKey, MODE_PRIVATE);
                        SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, MODE_PRIVATE);
                        SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, MODE_PRIVATE);
                        SharedPreferences colorPref = context.getSharedPreferences(AppState.colorsKey, MODE_PRIVATE);
                        SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, MODE_PRIVATE);
                        SharedPreferences declinePref = context.getSharedPreferences(AppState.declineReasonKey, MODE_PRIVATE);

                        SharedPreferences showJobsPref = context.getSharedPreferences(AppState.showJobsKey, MODE_PRIVATE);
                        SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, MODE_PRIVATE);
                        SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", MODE_PRIVATE);
                        SharedPreferences ticketPref = context.getSharedPreferences(AppState.ticketIdKey, MODE_PRIVATE);
                        SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, MODE_PRIVATE);
                        SharedPreferences showTrackingPref = context.getSharedPreferences(AppState.showTrackingKey, MODE_PRIVATE);
                        SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, MODE_PRIVATE);
                        SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, MODE_PRIVATE);
                        SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, MODE_PRIVATE);
                        SharedPreferences showservices = context.getSharedPreferences(AppState.showServicesKey, MODE_PRIVATE);
                        SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, MODE_PRIVATE);
                        SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, MODE_PRIVATE);
                        SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, MODE_PRIVATE);
                        SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, MODE_PRIVATE);
                        SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, MODE_PRIVATE);
                        SharedPreferences appLanguagePref = context.getSharedPreferences(AppState.appLanguageKey, MODE_PRIVATE);
                        SharedPreferences telephonePref = context.getSharedPreferences(AppState.contactTelephoneKey, MODE_PRIVATE);
                        SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, MODE_PRIVATE);
                        SharedPreferences websitePref = context.getSharedPreferences(AppState.contactWebsiteKey, MODE_PRIVATE);
                        SharedPreferences paymentPref = context.getSharedPreferences(AppState.paymentsKey, MODE_PRIVATE);
                        SharedPreferences showInvoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, MODE_PRIVATE);
                        SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", MODE_PRIVATE);

                        // Refresh rejected: clear the stored user id and go back to login
                        SharedPreferences.Editor userIdPrefEditor = idPref.edit();
                        // Stores an empty string under the id key rather than removing it.
                        userIdPrefEditor.putString(AppState.idKey, "");
                        userIdPrefEditor.commit();

                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts the login screen in a fresh
                        // task and finishes every activity in the current one, so back cannot
                        // return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The same dialog appears when the refresh reply cannot be parsed or lacks a
                    // token key.
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }

            } else {

                // Shown when the refresh failed or returned a status other than HTTP 200.
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");

            }
        }


    }

    /**
     * An inner class, so its button can dismiss the enclosing fragment and use its activity.
     */
    public class SaveSuccessDialog extends Dialog {

        public TextView textView;
        public Button yesButton;
        public SaveSuccessDialog(Context context) {
            super(context);

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must come before setContentView, which Android enforces by
            // throwing otherwise.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);

            yesButton = (Button) findViewById(R.id.btn_yes);
            textView= (TextView) findViewById(R.id.txt_dia);

            // The layout's text is replaced with the saved-successfully string.
            textView.setText(R.string.saved_successfully);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(View v) {

                    // Sets the shared AppState.retryCount to 1 before the screen changes.
                    AppState.retryCount = 1;

                    // This dialog is closed first, then the fragment, and then navigation starts
                    // while getActivity() is still used for the Intent.
                    dismiss();

                    RequestQuoteFragment.this.dismiss();

                    Intent intent = new Intent(getActivity(),
                            TicketDetail.class);
                    // Opens TicketDetail with no extras and then finishes the hosting activity, so
                    // back does not return to it.
                    startActivity(intent);
                    getActivity().finish();

                }
            });


        }

    }

    /**
     * Reads a stream line by line into one string without line breaks, using the platform default
     * charset.
     */
    public static String readStream(RequestQuoteFragment requestQuoteFragment, InputStream iStream) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        String readLine = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(iStream));
            // readLine returns null at the end of the stream, which ends the loop.
            while ((readLine = reader.readLine()) != null) {
                response.append(readLine);
            }
        } catch (IOException e) {
            // After an IOException, the text read so far is still returned rather than null.
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the stream it wraps; a failure while closing is only
            // printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty stream gives "", which the caller's JSONObject constructor rejects with a
        // JSONException.
        return response.toString();
    }
}
