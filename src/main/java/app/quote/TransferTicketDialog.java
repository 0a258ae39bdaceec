/*
 * Collects a target user, a comment and an optional new visit date and period, then sends a
 * TransferTicket request for the ticket. onCreateView reads the stored identity and the arguments,
 * loads users into the spinner, and wires the date picker, the period sheet and the submit checks.
 * PeriodSheet reports back through record, which sets periodId and periodName, while picking a new
 * date clears them. TransferTask handles the reply: a 200 closes the dialog and starts
 * TicketDetail again, a 400 shows the message, and a 401 starts a RefreshTokenTask. That refresh
 * stores the new tokens and calls transferTicket again with the same target and comment. Both
 * tasks fetch through fetch, which keeps a body only for HTTP 200.
 */
package app.quote;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.TicketDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.TripleRecorder;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.ticket.PeriodSheet;
import app.util.StringUtils;

/**
 * Full-screen dialog that transfers a ticket to another user, optionally with a new visit date and
 * period. Its arguments are those TicketActionsSheet puts: "ID", "PeriodID", "PeriodName",
 * "VisitDateTime" and "CallOutCharge". The users offered are the ones stored under
 * AppState.usersKey (a JSON array of objects with "ID" and "Name"). The submit button asks for a
 * confirmation whose yes button is a SubmitClickListener, which calls transferTicket.
 */
public class TransferTicketDialog extends DialogFragment implements TripleRecorder {

    /**
     * userId and accessToken come from prefs in onCreateView; RefreshTokenTask replaces
     * accessToken after a refresh.
     */
    public String userId = "", accessToken = "", ticketId = "";
    /**
     * Empty until the arguments are read; each missing argument becomes "" through valueOf.
     */
    public String periodId = "", periodName = "", visitDate = "", callOutCharge = "";
    public ArrayList<HashMap<String, String>> users = new ArrayList<>();
    /** Index in users of the chosen user; -1 until one is chosen. */
    public int selectedUserIndex = -1;
    public EditText commentInput;
    public Spinner userSpinner;
    public TextView visitDateText, periodText;
    public ProgressBar progressBar;
    public PrefStore prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A platform full-screen theme with no title bar.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_transfer_ticket, container, false);
        ImageView closeButton = view.findViewById(R.id.transferClose);
        userSpinner = view.findViewById(R.id.transferUsers);
        visitDateText = view.findViewById(R.id.transferVisitDate);
        periodText = view.findViewById(R.id.transferPeriod);
        commentInput = view.findViewById(R.id.transferComment);
        Button submitButton = view.findViewById(R.id.transferSubmit);
        progressBar = view.findViewById(R.id.transferProgress);

        prefs = new PrefStore(getActivity());
        // The stored id is sent as loggedInUserID with the transfer.
        userId = prefs.getIdPrefs(AppState.idKey);
        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        Bundle args = getArguments();
        if (args != null) {
            ticketId = valueOf(args.getString("ID"));
            periodId = valueOf(args.getString("PeriodID"));
            periodName = valueOf(args.getString("PeriodName"));
            // The visit date-time is kept as its date part only, e.g. "2024-01-05T09:00:00"
            // becomes "2024-01-05".
            String visitDateTime = valueOf(args.getString("VisitDateTime"));
            // Values shorter than 10 characters, including "", are kept as they are.
            visitDate = visitDateTime.length() >= 10 ? visitDateTime.substring(0, 10) : visitDateTime;
            callOutCharge = valueOf(args.getString("CallOutCharge"));
        }
        visitDateText.setText(visitDate);
        periodText.setText(periodName);

        // Must run before the names list is built, since the list is taken from users.
        loadUsers();
        ArrayList<String> names = new ArrayList<>();
        // Prompt row first: with users A and B the rows are prompt, A, B, and picking B at row 2
        // sets selectedUserIndex to 1.
        names.add(getString(R.string.submit_to));
        for (HashMap<String, String> user : users) {
            names.add(user.get("Name"));
        }
        ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        namesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userSpinner.setAdapter(namesAdapter);
        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Row 0 is the prompt, so user i sits at row i + 1.
                selectedUserIndex = position - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected counts the same as the prompt row.
                selectedUserIndex = -1;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        visitDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on visitDate.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The listener's month is zero-based, hence + 1; %02d pads to two digits,
                        // so the text has the same yyyy-MM-dd shape as the argument's date part,
                        // and Locale.US keeps the digits ASCII.
                        visitDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                        visitDateText.setText(visitDate);
                        // A period belongs to the date it was picked for.
                        periodId = "";
                        periodName = "";
                        periodText.setText("");
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The earliest pickable time is set a moment before now, so past days can't be
                // chosen.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                picker.show();
            }
        });

        periodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet needs a date to offer periods for, so an empty visitDate stops here
                // with a prompt.
                if (visitDate.equals("")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_date));
                    return;
                }
                // This dialog goes to the sheet as its TripleRecorder, so the choice comes back
                // through record.
                new PeriodSheet(TransferTicketDialog.this, visitDate, ticketId).show(getChildFragmentManager(), "");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index -1 (the prompt row or nothing selected) and any index past users both stop
                // here.
                if (selectedUserIndex < 0 || selectedUserIndex >= users.size()) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.submit_to));
                    return;
                }
                // A comment of spaces only counts as empty.
                if (commentInput.getText().toString().trim().equals("")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_enter_comments));
                    return;
                }
                // A new confirmation on each tap; its yes button gets a SubmitClickListener with
                // this dialog and the confirmation.
                Dialog dialog = new Dialog(getActivity());
                TextView title = (TextView) StringUtils.prepareDialog(dialog, 1, false, R.layout.dialog_adapters, R.id.textView185);
                TextView body = dialog.findViewById(R.id.txt_dia);
                title.setText(R.string.are_you_sure);
                // Shows the prompt text, a space and the chosen user's name.
                body.setText(getString(R.string.submit_to) + " " + users.get(selectedUserIndex).get("Name"));
                Button yes = dialog.findViewById(R.id.btn_no);
                yes.setText(R.string.yes);
                yes.setOnClickListener(new SubmitClickListener(TransferTicketDialog.this, dialog));
                Button no = dialog.findViewById(R.id.button40);
                no.setText(R.string.no);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        return view;
    }

    public static String valueOf(String s) {
        // Maps null to "", so fields filled from arguments are never null.
        return s == null ? "" : s;
    }

    /** Reads the users list stored at sign-in. A missing or malformed list leaves users empty. */
    public final void loadUsers() {
        users.clear();
        // 0 is Context.MODE_PRIVATE, and the same key names both the preferences file and the
        // entry; a missing entry gives "", which JSONArray rejects, so users stays empty.
        String stored = getActivity().getSharedPreferences(AppState.usersKey, 0).getString(AppState.usersKey, "");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not an object throws and ends the loop; the users read before
                // it stay in the list.
                JSONObject user = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("ID", user.optString("ID"));
                map.put("Name", user.optString("Name"));
                users.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The period chosen in PeriodSheet: its name is shown and its id is sent with the transfer. */
    @Override
    public void record(String name, int id, String chargePercentage) {
        periodName = name;
        // The int id is kept as text for the periodID parameter, e.g. 3 becomes "3".
        periodId = String.valueOf(id);
        periodText.setText(name);
    }

    /**
     * The userId, accessToken and ticketId parameters shadow the fields of the same names;
     * RefreshTokenTask passes those fields back in.
     */
    public final void transferTicket(String userId, String accessToken, String ticketId, String transferredTo, String comment) {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // visitDate and comment are URL-encoded, while the ids and the token are appended as they
        // are; an empty periodId sends "periodID=" with no value.
        String url = "https://service.example:8017/mobile/TransferTicket?loggedInUserID=" + userId
                + "&accessToken=" + accessToken + "&ticketID=" + ticketId + "&transferredTo=" + transferredTo
                + "&visitDate=" + encode(visitDate) + "&periodID=" + periodId + "&comment=" + encode(comment);
        // The target and comment travel with the task, so a 401 can hand them to the refresh and
        // on to the resend.
        new TransferTask(transferredTo, comment).execute(url);
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String readStream(InputStream in) {
        // readLine drops line breaks, so the lines are joined with nothing between them, e.g. the
        // lines "{" and "}" give "{}".
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            // With no charset given, InputStreamReader uses the platform default, which is UTF-8
            // on Android.
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped stream; a failure here is only
                    // logged.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /** GETs the URL and keeps the body when the HTTP status is 200; null otherwise. */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // getResponseCode sends the GET and reads the status, so connection failures surface
            // here as IOException; any status other than 200 gives null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class TransferTask extends AsyncTask<String, Void, String> {
        public final String transferredTo, comment;

        public TransferTask(String transferredTo, String comment) {
            this.transferredTo = transferredTo;
            this.comment = comment;
        }

        @Override
        public String doInBackground(String... urls) {
            // A null here means a non-200 status or an I/O failure; onPostExecute treats both as
            // service unavailable.
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            // Hidden before the activity check, so a detached dialog ends with the bar hidden and
            // nothing shown.
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                String statusMessage = json.optString("StatusMessage");
                // Status codes other than 200, 400 and 401, including 0 for a missing code, do
                // nothing.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // The dialog closes first; TicketDetail then starts from the host activity
                        // with no extras, and the host finishes so back does not return to it.
                        dismiss();
                        // The ticket screen is opened again so it shows the new assignee.
                        Intent intent = new Intent(getActivity(), TicketDetail.class);
                        startActivity(intent);
                        getActivity().finish();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                        break;
                    case 401:
                        // The refresh carries the same target and comment, so the resend repeats
                        // this exact transfer.
                        String refreshToken = prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);
                        progressBar.setVisibility(View.VISIBLE);
                        new RefreshTokenTask(transferredTo, comment).execute("https://service.example:8017/mobile/RefreshToken?accessToken="
                                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + refreshToken);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** On 200 stores the new tokens and sends the transfer again; on 400 signs the user out. */
    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public final String transferredTo, comment;

        public RefreshTokenTask(String transferredTo, String comment) {
            this.transferredTo = transferredTo;
            this.comment = comment;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        // getString throws if a token is missing; with AccessToken present but
                        // RefreshToken missing, the access token is already stored when the
                        // generic message shows.
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        // Read back from prefs so the field and the next URL carry the stored
                        // value.
                        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                        // Resends with the same target and comment; visitDate and periodId are
                        // read from the fields as they are at this moment.
                        transferTicket(userId, accessToken, ticketId, transferredTo, comment);
                        break;
                    case 400:
                        // The cleared id plus NEW_TASK | CLEAR_TASK starts login in a fresh task,
                        // so back does not return to this screen.
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }
}
