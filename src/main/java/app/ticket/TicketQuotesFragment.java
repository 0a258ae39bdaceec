/*
 * Shows the quotes of the ticket whose ID is held in AppState.searchQuery as a RecyclerView list,
 * and reloads them on every resume and whenever a "newQuote" broadcast arrives. loadQuotes sends
 * the stored user ID and access token to the quotes endpoint through LoadQuotesTask. That task's
 * result refills the shared quotes list, shows the server's message, or on status 401 starts
 * RefreshTokenTask. A successful refresh saves the new token pair and calls loadQuotes again,
 * while a 400 from the refresh blanks the stored user ID and restarts the task at LoginActivity.
 * Both tasks read a body only on HTTP 200, and they show a "service not available" dialog when no
 * body arrives or it fails to parse.
 */
package app.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.TicketDetail;

import app.callback.QuotesCallback;
import app.common.AppState;
import app.common.DialogUtils;
import app.list.QuoteAdapter2;
import app.quote.AddQuoteItemFragment;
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
 * QuotesCallback is implemented by addQuoteItem below. All network work runs in the two inner
 * AsyncTasks, which reach this fragment's fields through their implicit outer-instance reference.
 */
public class TicketQuotesFragment extends Fragment implements QuotesCallback {

  /**
   * Handed to the adapter by reference, so it must be mutated in place and never reassigned. Each
   * map holds the string keys ID, Number, Status, CreatedDateTime, ShowSubmit, TotalQuoteAmount
   * and IconURL.
   */
  public ArrayList<HashMap<String, String>> quotes = new ArrayList<>();
  public RecyclerView quotesList;
  public QuoteAdapter2 adapter;
  /**
   * Static, so it points at the bar from the most recent onCreateView of any instance. loadQuotes
   * and the 401 branch show it, and both tasks hide it first thing in onPostExecute.
   */
  public static ProgressBar progressBar;
  /**
   * Its visibility changes only after a successful load: it is shown for zero quotes and hidden
   * otherwise, and errors leave it as it was.
   */
  public TextView emptyView;

  public TicketQuotesFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // This changes the host activity's window, not just this fragment's view. The layout resizes
    // around the keyboard, and the keyboard is asked to show.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    View rootView = inflater.inflate(R.layout.ticketdetail_quotes_first_fragment, container, false);
    quotesList = rootView.findViewById(R.id.rvView);
    FloatingActionButton fab = rootView.findViewById(R.id.fab);
    progressBar = rootView.findViewById(R.id.progressBar19);
    emptyView = rootView.findViewById(R.id.textView139);



    // Built around the same quotes instance that the tasks clear and refill, and given this
    // fragment as its third argument. The list is still empty here; the first load starts from
    // onResume.
    adapter = new QuoteAdapter2(getActivity(), quotes, this);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    quotesList.setLayoutManager(mLayoutManager);
    quotesList.setAdapter(adapter);

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Must run while attached, because getActivity() is dereferenced directly and a call after
   * detach throws NullPointerException. Each preference file is named after the key that it
   * stores.
   */
  public final void loadQuotes() {
    SharedPreferences locPrefs = getActivity().getSharedPreferences("Location", Context.MODE_PRIVATE);
    SharedPreferences idPrefs = getActivity().getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
    SharedPreferences typePrefs = getActivity().getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
    SharedPreferences accessTokenPrefs = getActivity().getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
    SharedPreferences refreshTokenPrefs = getActivity().getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
    SharedPreferences namePrefs = getActivity().getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
    SharedPreferences mobilePrefs = getActivity().getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
    SharedPreferences defaultPrefs = getActivity().getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
    SharedPreferences emailPrefs = getActivity().getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
    SharedPreferences verifiedPrefs = getActivity().getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
    SharedPreferences countryPrefs = getActivity().getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
    SharedPreferences servicesPrefs = getActivity().getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
    SharedPreferences addressesPrefs = getActivity().getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
    SharedPreferences cancelTicketPrefs = getActivity().getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
    SharedPreferences statusTicketPrefs = getActivity().getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
    SharedPreferences usersPrefs = getActivity().getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
    SharedPreferences unitTypePrefs = getActivity().getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
    SharedPreferences colorsPrefs = getActivity().getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
    SharedPreferences carTypesPrefs = getActivity().getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
    SharedPreferences declineReasonPrefs = getActivity().getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
    SharedPreferences showJobsPrefs = getActivity().getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

    SharedPreferences updatePrefPrefs = getActivity().getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
    SharedPreferences proImagePrefs = getActivity().getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
    SharedPreferences tempTicketIDPrefs = getActivity().getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
    SharedPreferences showMessagePrefs = getActivity().getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
    SharedPreferences showTrackingPrefs = getActivity().getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
    SharedPreferences showTripPrefs = getActivity().getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
    SharedPreferences tripPrefs = getActivity().getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
    SharedPreferences howPrefs = getActivity().getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
    SharedPreferences showServicesPrefs = getActivity().getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
    SharedPreferences offDaysPrefs = getActivity().getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
    SharedPreferences changePasswordPrefs = getActivity().getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
    SharedPreferences rememberPrefs = getActivity().getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
    SharedPreferences passwordPrefs = getActivity().getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
    SharedPreferences logNumPrefs = getActivity().getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
    SharedPreferences languagePrefs = getActivity().getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

    SharedPreferences companyTelephonePrefs = getActivity().getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
    SharedPreferences companyEmailPrefs = getActivity().getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
    SharedPreferences companyWebsitePrefs = getActivity().getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
    SharedPreferences paymentsPrefs = getActivity().getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
    SharedPreferences showInvoicesPrefs = getActivity().getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
    SharedPreferences proFileSizePrefs = getActivity().getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

    // When no ID is stored this stays "", and the request is still sent with an empty
    // loggedInUserID.
    String loggedInUserID = "";
    if (idPrefs != null) {
      loggedInUserID = idPrefs.getString(AppState.idKey, "");
    }

    String accessToken = "";
    if (accessTokenPrefs != null) {
      accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
    }

    // Example: ID 17, token abc and search query T5 give the query string
    // ?loggedInUserID=17&accessToken=abc&ticketID=T5. Each value is appended exactly as stored.
    String loadQuotesURL = "https://backend.example:8017/mobile/GetQuotesForTicket?loggedInUserID=" + loggedInUserID + "&accessToken=" + accessToken + "&ticketID=" + AppState.searchQuery;
    // If this check fails, nothing is sent, and the progress bar, list and dialogs are left
    // untouched.
    if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {
      progressBar.setVisibility(View.VISIBLE);
      // Each call starts a new task. On the default serial executor, overlapping calls (a resume
      // plus a broadcast) run one after another, and each one clears and refills the list when it
      // finishes.
      new LoadQuotesTask().execute(new String[]{loadQuotesURL});
    }
  }

  /**
   * Joins all lines of the stream with their line breaks dropped; for example, the lines {"a": and
   * 1} become {"a":1}. The fragment argument is not read.
   */
  public static String readStream(TicketQuotesFragment fragment,InputStream is) {
    StringBuffer buffer = new StringBuffer();
    BufferedReader br = null;
    String line = "";
    try {
      br = new BufferedReader(new InputStreamReader(is));
      // readLine strips the terminator, and nothing is appended in its place.
      while ((line = br.readLine()) != null) {
        buffer.append(line);
      }
    }
    catch (IOException eIO) {
      // A read error is only logged, and the text gathered before it is still returned. Such text
      // usually fails JSON parsing later and leads to the error dialog.
      eIO.printStackTrace();
    }
    finally {
      // Closing the BufferedReader also closes the wrapped InputStreamReader and the connection's
      // input stream.
      if (br != null) {
        try {
          br.close();
        }
        catch (IOException eI0) { eI0.printStackTrace(); }
      }
    }

    return buffer.toString();
  }

  /**
   * Exchanges the stored access and refresh tokens for a new pair. It is started only from the 401
   * branch of LoadQuotesTask, and on success it hands control back to loadQuotes.
   */
  public class RefreshTokenTask extends AsyncTask {

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread. It stays null when the URL is malformed, the connection fails or
     * the HTTP code is not 200.
     */
    public String response;

    public RefreshTokenTask() {
    }

    @Override
    public Object doInBackground(Object[] fixedParams) {

      // The cast succeeds because execute received a String[] directly as its varargs array, so
      // the runtime array type is String[].
      String[] params = (String[]) fixedParams;

      String url = params[0];

      try {
        URL urlObj = new URL(url);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) urlObj.openConnection();

        // getResponseCode sends the request (a GET, since no method is set) and blocks this
        // background thread until the status line arrives.
        int code = httpUrlConnection.getResponseCode();

        // Any other HTTP code leaves response null, so the body of a non-200 reply is never read
        // and the user sees the generic dialog.
        if (code == 200) {
          InputStream inputStr = httpUrlConnection.getInputStream();
          response = readStream(TicketQuotesFragment.this,inputStr);
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // The result is ignored; onPostExecute works from the response field instead.
      return null;
    }

    @Override
    public void onPostExecute(Object fixedResult) {
      super.onPostExecute(fixedResult);

      // Hidden before the detach check, so a task that finishes after the fragment has gone still
      // clears the bar.
      progressBar.setVisibility(View.GONE);
      // Every step after this needs the activity as a Context, including the error dialog.
      if (getActivity() == null) {
        return;
      }

      // A null response skips straight to the error dialog after the if block.
      if (response != null) {
        try {
          JSONObject jObj = new JSONObject(response);
          //Parsing json object

          String statusMessage = jObj.optString("StatusMessage");
          // optInt gives 0 when StatusCode is missing or not numeric, and 0 lands in the default
          // branch. A numeric string such as "400" is coerced to 400.
          int statusCode = jObj.optInt("StatusCode");

          // Every case returns, so the dialog after the try block is reached only for a null body
          // or a JSONException.
          switch (statusCode) {
            case 200:   {
              // Store the new tokens, then retry the quotes request, which reads the access token
              // again from preferences.
              Context tokenContext = getActivity();
              // commit() writes synchronously, so both tokens are stored before loadQuotes reads
              // the access token. getString throws if either key is missing, which skips the retry
              // and shows the error dialog.
              tokenContext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.accessTokenKey, jObj.getString("AccessToken")).commit();
              tokenContext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.refreshTokenKey, jObj.getString("RefreshToken")).commit();
              // Starts a fresh LoadQuotesTask with the new token; if the server answers 401 again,
              // the refresh path runs again.
              loadQuotes();
              return;
            }

            // A 400 from the refresh endpoint sends the user back to login.
            case 400: {
              Context cx = getActivity();

              SharedPreferences locPrefs = cx.getSharedPreferences("Location", Context.MODE_PRIVATE);
              SharedPreferences idPrefs = cx.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
              SharedPreferences typePrefs = cx.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
              SharedPreferences accessTokenPrefs = cx.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
              SharedPreferences refreshTokenPrefs = cx.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
              SharedPreferences namePrefs = cx.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
              SharedPreferences mobilePrefs = cx.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
              SharedPreferences defaultPrefs = cx.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
              SharedPreferences emailPrefs = cx.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
              SharedPreferences verifiedPrefs = cx.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
              SharedPreferences countryPrefs = cx.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
              SharedPreferences servicesPrefs = cx.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
              SharedPreferences addressesPrefs = cx.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
              SharedPreferences cancelTicketPrefs = cx.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
              SharedPreferences statusTicketPrefs = cx.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
              SharedPreferences usersPrefs = cx.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
              SharedPreferences unitTypePrefs = cx.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
              SharedPreferences colorsPrefs = cx.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
              SharedPreferences carTypesPrefs = cx.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
              SharedPreferences declineReasonPrefs = cx.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
              SharedPreferences showJobsPrefs = cx.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

              SharedPreferences updatePrefPrefs = cx.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
              SharedPreferences proImagePrefs = cx.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
              SharedPreferences tempTicketIDPrefs = cx.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
              SharedPreferences showMessagePrefs = cx.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
              SharedPreferences showTrackingPrefs = cx.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
              SharedPreferences showTripPrefs = cx.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
              SharedPreferences tripPrefs = cx.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
              SharedPreferences howPrefs = cx.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
              SharedPreferences showServicesPrefs = cx.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
              SharedPreferences offDaysPrefs = cx.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
              SharedPreferences changePasswordPrefs = cx.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
              SharedPreferences rememberPrefs = cx.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
              SharedPreferences passwordPrefs = cx.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
              SharedPreferences logNumPrefs = cx.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
              SharedPreferences languagePrefs = cx.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

              SharedPreferences companyTelephonePrefs = cx.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
              SharedPreferences companyEmailPrefs = cx.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
              SharedPreferences companyWebsitePrefs = cx.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
              SharedPreferences paymentsPrefs = cx.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
              SharedPreferences showInvoicesPrefs = cx.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
              SharedPreferences proFileSizePrefs = cx.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

              SharedPreferences.Editor editor;
              // Only the user ID entry is overwritten with ""; the tokens and the other stored
              // values stay as they are.
              editor = idPrefs.edit();
              editor.putString(AppState.idKey, "");
              editor.commit();

              Intent loginAct = new Intent(getActivity(), LoginActivity.class);
              // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so
              // Back from the login screen does not return to this screen.
              loginAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                      Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(loginAct);
              return;
            }

            // Any other code, including 0 for a missing StatusCode, ends with no dialog and no
            // retry.
            default: {
              return;
            }

          }

        } catch (JSONException e) {
          // Malformed JSON, or a missing AccessToken or RefreshToken key, is logged and falls
          // through to the error dialog.
          e.printStackTrace();
        }

      }

      // notify user
      DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");

    }

  }

  /**
   * Fetches the ticket's quotes from the URL built by loadQuotes. The server's StatusCode decides
   * whether the task refills the list, shows a message or starts a token refresh.
   */
  public class LoadQuotesTask extends AsyncTask {

    /**
     * Same contract as in RefreshTokenTask: null means no usable HTTP 200 body.
     */
    public String response;

    public LoadQuotesTask() {
    }

    @Override
    public Object doInBackground(Object[] fixedParams) {

      String[] params = (String[]) fixedParams;

      String url = params[0];

      try {
        URL urlObj = new URL(url);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) urlObj.openConnection();

        int code = httpUrlConnection.getResponseCode();

        if (code == 200) {
          InputStream inputStr = httpUrlConnection.getInputStream();
          response = readStream(TicketQuotesFragment.this,inputStr);
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    public void onPostExecute(Object fixedResult) {
      super.onPostExecute(fixedResult);

      // Same order as in RefreshTokenTask: hide the bar, then stop if the fragment is detached.
      progressBar.setVisibility(View.GONE);
      if (getActivity() == null) {
        return;
      }

      if (response != null) {
        try {
          JSONObject jObj = new JSONObject(response);
          //Parsing json object

          String statusMessage = jObj.optString("StatusMessage");
          // optString gives "" when StatusMessage is absent, so a 400 without it shows an empty
          // message dialog.
          int statusCode = jObj.optInt("StatusCode");

          switch (statusCode) {
            case 200: {

              // The adapter is told about the clear right away, so it matches the emptied list
              // even if parsing fails further down.
              quotes.clear();
              adapter.notifyDataSetChanged();

              JSONArray quotesArray;
              JSONObject quote;

              // getJSONArray throws if Quotes is missing or not an array. The list then stays
              // empty and the error dialog is shown.
              quotesArray = jObj.getJSONArray("Quotes");

              for (int i = 0; i < quotesArray.length(); i++) {
                quote = quotesArray.getJSONObject(i);

                HashMap<String, String> quoteObj = new HashMap<>();

                // getString throws on any missing field, which leaves the maps added so far in the
                // list and shows the error dialog. Numeric values are coerced, so 12.5 is stored
                // as "12.5".
                quoteObj.put("ID", quote.getString("ID"));
                quoteObj.put("Number", quote.getString("Number"));
                quoteObj.put("Status", quote.getString("Status"));
                quoteObj.put("CreatedDateTime", quote.getString("CreatedDateTime"));
                quoteObj.put("ShowSubmit", quote.getString("ShowSubmit"));
                // The server field TotalAmount is stored under the key TotalQuoteAmount, and
                // readers of these maps must use that key.
                quoteObj.put("TotalQuoteAmount", quote.getString("TotalAmount"));
                quoteObj.put("IconURL", quote.getString("IconURL"));

                quotes.add(quoteObj);
              }

              // The blank value is written first, so it is what remains if SubmitToUsers is
              // missing and getJSONArray throws. Otherwise the field holds the array's JSON text,
              // such as [] for an empty array.
              AppState.dropTime = "";
              AppState.dropTime = jObj.getJSONArray("SubmitToUsers").toString();
              // This second notify covers the refilled list.
              adapter.notifyDataSetChanged();

              // An empty Quotes array ends here with an empty list and the empty view showing.
              if (quotes.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
              } else {
                emptyView.setVisibility(View.GONE);
              }
              return;
            }

            case 400: {
              // The server's own message is shown, and the list keeps whatever the clear left,
              // which is its previous contents on a fresh 400.
              DialogUtils.showSimpleDialog(getActivity(), statusMessage);
              return;
            }
            // 401 starts one token refresh; RefreshTokenTask then either reloads the quotes or
            // sends the user to login.
            case 401: {
              // Without network this branch returns silently, and the bar stays hidden from the
              // step above.
              if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                Context c = getActivity();

                SharedPreferences locPrefs = c.getSharedPreferences("Location", Context.MODE_PRIVATE);
                SharedPreferences idPrefs = c.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                SharedPreferences typePrefs = c.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                SharedPreferences accessTokenPrefs = c.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                SharedPreferences refreshTokenPrefs = c.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                SharedPreferences namePrefs = c.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                SharedPreferences mobilePrefs = c.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                SharedPreferences defaultPrefs = c.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                SharedPreferences emailPrefs = c.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                SharedPreferences verifiedPrefs = c.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                SharedPreferences countryPrefs = c.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                SharedPreferences servicesPrefs = c.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                SharedPreferences addressesPrefs = c.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                SharedPreferences cancelTicketPrefs = c.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                SharedPreferences statusTicketPrefs = c.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                SharedPreferences usersPrefs = c.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                SharedPreferences unitTypePrefs = c.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                SharedPreferences colorsPrefs = c.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                SharedPreferences carTypesPrefs = c.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                SharedPreferences declineReasonPrefs = c.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                SharedPreferences showJobsPrefs = c.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);

                SharedPreferences updatePrefPrefs = c.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                SharedPreferences proImagePrefs = c.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                SharedPreferences tempTicketIDPrefs = c.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                SharedPreferences showMessagePrefs = c.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                SharedPreferences showTrackingPrefs = c.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                SharedPreferences showTripPrefs = c.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                SharedPreferences tripPrefs = c.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                SharedPreferences howPrefs = c.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                SharedPreferences showServicesPrefs = c.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                SharedPreferences offDaysPrefs = c.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                SharedPreferences changePasswordPrefs = c.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                SharedPreferences rememberPrefs = c.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                SharedPreferences passwordPrefs = c.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                SharedPreferences logNumPrefs = c.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                SharedPreferences languagePrefs = c.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);

                SharedPreferences companyTelephonePrefs = c.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                SharedPreferences companyEmailPrefs = c.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                SharedPreferences companyWebsitePrefs = c.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                SharedPreferences paymentsPrefs = c.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                SharedPreferences showInvoicesPrefs = c.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                SharedPreferences proFileSizePrefs = c.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                // Both tokens come from preference files named after their keys, and each defaults
                // to "" when absent.
                String accessToken = "";
                if (accessTokenPrefs != null) {
                  accessToken = accessTokenPrefs.getString(AppState.accessTokenKey, "");
                }

                String refreshToken = "";
                if (refreshTokenPrefs != null) {
                  refreshToken = refreshTokenPrefs.getString(AppState.refreshTokenKey, "");
                }

                // Example: tokens abc and xyz give the query string
                // ?accessToken=abc&refreshToken=xyz, with the values appended as stored.
                String refreshTokenURL = "https://backend.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                // Shown again because this onPostExecute hid it at the start; RefreshTokenTask
                // hides it when it finishes.
                progressBar.setVisibility(View.VISIBLE);
                new RefreshTokenTask().execute(new String[]{refreshTokenURL});
              }
              // Returning here means a 401 never shows the error dialog, whether or not a refresh
              // was started.
              return;
            }

            // Any other StatusCode, including 0 when it is missing, ends silently and leaves the
            // list as it was.
            default: {
              return;
            }

          }

        } catch (JSONException e) {
          // A parse failure, or any missing Quotes field, is logged and falls through to the error
          // dialog.
          e.printStackTrace();
        }

      }

      // notify user
      DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
    }

  }

  /** Opens the add-line form on the Draft quote, with the ticket's materials as the actions sheet has them. */
  @Override
  public void addQuoteItem(String quoteId) {
    // The host activity must be a TicketDetail, or this cast throws ClassCastException. Its
    // quoteServiceTypesJson is read at the moment this method is called.
    new AddQuoteItemFragment(quoteId, ((TicketDetail) getActivity()).quoteServiceTypesJson)
        .show(getActivity().getSupportFragmentManager(), "FullScreenDialogAddQuoteItem");
  }

  /** AddQuoteItemFragment announces an added line with "newQuote"; the list reloads. */
  public BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
    // Runs on the main thread, because it is registered without a Handler, so loadQuotes may touch
    // views directly.
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each broadcast starts a full reload, which replaces the list rather than appending to it.
      loadQuotes();
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume; unregistering a receiver that is not registered
    // throws IllegalArgumentException, so the two calls must stay in matching lifecycle methods.
    getActivity().unregisterReceiver(quoteReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Registering before loadQuotes
    // means a "newQuote" sent during the load also triggers a reload.
    getActivity().registerReceiver(quoteReceiver, new IntentFilter("newQuote"), Context.RECEIVER_NOT_EXPORTED);
    // Loads on every resume, which also makes this the first load after onCreateView.
    loadQuotes();
  }
}
