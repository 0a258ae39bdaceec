/*
 * Screen for starting a new inspection report: the user picks a tower and a start and end date,
 * and the screen sends them to the server, then acts on the status code in the JSON reply. The
 * tower label is filled from the shared AppState.pendingTag field on every resume, and the two
 * dates are kept in fromCalendar and toCalendar. Submit checks the labels, and then submitReport
 * starts InspectionReportTask. A reply of 200 shows SuccessDialog, which returns to CheckList. A
 * reply of 401 starts RefreshTokenTask, which stores the new tokens and calls submitReport again,
 * or sends the user to LoginActivity if the refresh is refused.
 */
package SylaRix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

public class NewTower extends AppCompatActivity {
    public ImageView backImage;
    public ConstraintLayout towerLayout,fromDateLayout,toDateLayout;
    public TextView towerNameText,fromDateText,toDateText;
    public Button submitButton,cancelButton;
    public PrefStore preferences;
    /**
     * Both calendars hold the last date picked for each field and set where each date picker
     * opens.
     */
    public Calendar fromCalendar,toCalendar;
    /**
     * Assigned only when the report reply carries StatusCode 200.
     */
    public SuccessDialog successDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_tower);
        getSupportActionBar().hide();
        Window window = getWindow();
        // Status bar colouring only takes effect while the window draws its own system bar
        // backgrounds, so this flag must be set before setStatusBarColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));
        backImage = (ImageView) findViewById(R.id.imageView10);
        towerLayout = (ConstraintLayout) findViewById(R.id.empConstrain);
        towerNameText = (TextView) findViewById(R.id.textView17);
        fromDateText = (TextView) findViewById(R.id.textView12);
        fromDateLayout = (ConstraintLayout) findViewById(R.id.dateConstrain);
        submitButton = (Button) findViewById(R.id.button9);
        cancelButton = (Button) findViewById(R.id.button11);
        toDateLayout = (ConstraintLayout) findViewById(R.id.todateConstrain);
        toDateText = (TextView) findViewById(R.id.textView12to);

        // Seeding the shared tag with the placeholder text means the first onResume shows the
        // placeholder, and the submit check then reads the tower as not yet chosen.
        AppState.pendingTag = getString(R.string.tower_name);
        preferences = new PrefStore(NewTower.this);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back starts CheckList and finishes this screen, so any half-filled form is
                // dropped.
                Intent gotoit = new Intent(NewTower.this, CheckList.class);
                startActivity(gotoit);
                finish();
            }
        });
        towerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tower picker is started without finishing this screen, so when it closes
                // this screen resumes and onResume copies AppState.pendingTag into the label.
                Intent gotoit = new Intent(NewTower.this, GeneralActivity.class);
                gotoit.putExtra("pageName", getString(R.string.please_select_tower));
                gotoit.putExtra("tag", "tower");
                startActivity(gotoit);
            }
        });
        // getInstance gives the current date and time, so both pickers open at today until the
        // user picks a date.
        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker passes a zero-based month, as Calendar.MONTH expects, so March
                // arrives as 2 and is stored unchanged; it prints as 03.
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, monthOfYear);
                fromCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd-MM-yyyy";
                // Locale.US keeps the dd-MM-yyyy text in Western digits on every device locale,
                // since the same text goes into the request URL.
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                fromDateText.setText(sdf.format(fromCalendar.getTime()));
            }
        };
        final DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The end date is stored and formatted the same way as the start date, but in its
                // own calendar and label.
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, monthOfYear);
                toCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                toDateText.setText(sdf.format(toCalendar.getTime()));
            }
        };
        fromDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the calendar's stored fields, so reopening it shows the last
                // chosen date.
                new DatePickerDialog(NewTower.this, fromDateListener, fromCalendar
                        .get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH),
                        fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        toDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(NewTower.this, toDateListener, toCalendar
                        .get(Calendar.YEAR), toCalendar.get(Calendar.MONTH),
                        toCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A field counts as unset while its label still equals its placeholder string. The
                // checks run tower, then start date, then end date, so only the first unset field
                // gets a message.
                if(!towerNameText.getText().toString().equals(getString(R.string.tower_name))){
                    if (!fromDateText.getText().toString().equals(getString(R.string.select_from_date))){
                        if (!toDateText.getText().toString().equals(getString(R.string.select_to_date))){
                            submitReport();
                        }else{
                            DialogUtils.showSimpleDialog(NewTower.this,getString(R.string.please_select_endDate));
                        }
                    }else{
                        DialogUtils.showSimpleDialog(NewTower.this,getString(R.string.please_select_startDate));
                    }
                }else{
                    DialogUtils.showSimpleDialog(NewTower.this,getString(R.string.please_select_tower));
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel does the same as the back image: it opens CheckList and closes this
                // screen.
                Intent gotoit = new Intent(NewTower.this, CheckList.class);
                startActivity(gotoit);
                finish();
            }
        });
    }
    @Override
    public void onResume(){
        super.onResume();
        // onResume runs after onCreate and again each time the screen comes back to the front, so
        // the label always shows the current shared tag.
        towerNameText.setText(AppState.pendingTag);
    }
    /**
     * Success popup that shows the server's message; its OK button leaves the whole screen, not
     * just the dialog.
     */
    public class SuccessDialog extends Dialog {
        public Button okButton;
        public TextView messageText;
        public String message;

        public SuccessDialog(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);
            okButton = (Button) findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            messageText.setText(message);
            okButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    // The startActivity and finish calls belong to the enclosing activity, so
                    // closing the dialog also ends the screen.
                    Intent gotoit = new Intent(NewTower.this, CheckList.class);
                    startActivity(gotoit);
                    finish();
                }
            });
        }
    }
    public void submitReport(){
        // The token is read under AppState.accessTokenKey on each call, so a call made after a
        // refresh picks up the newly stored token.
        String accessTokenValue = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        if (NetworkUtils.isNetworkAvailable(NewTower.this, true)) {
            NewTower.InspectionReportTask inspectionReportTask = new NewTower.InspectionReportTask();
            // The dates go into the query in the same dd-MM-yyyy text the labels show, and
            // projectID is taken from AppState.vehicleModel.
            String url = "https://api.inspection.example:8017/mobile/AddInspectionReport?" +
                    "&accessToken=" +accessTokenValue+
                    "&projectID="+AppState.vehicleModel+
                    "&startDate="+fromDateText.getText().toString()+
                    "&endDate="+toDateText.getText().toString();

            // The argument is wrapped in a String[] so that the cast at the start of
            // doInBackground succeeds.
            inspectionReportTask.execute(new String[]{url});
        }
    }
    /**
     * A raw AsyncTask is used. It is executed with a String[] (plain String arguments would arrive
     * in an Object[]), which is why the cast to String[] holds. The response travels through the responseBody field rather than the
     * return value, which is always null.
     */
    public class InspectionReportTask extends AsyncTask {
        /**
         * Stays null unless the server answers HTTP 200 and the body is read; onPostExecute treats
         * null as the service being unavailable.
         */
        public String responseBody;
        @Override
        public Object doInBackground(Object[] objects) {
            String url = ((String[]) objects)[0];
            try {
                URL urlLink = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlLink.openConnection();
                // getResponseCode sends the request. Any status other than 200 leaves responseBody
                // null, and so do the caught exceptions.
                if (connection.getResponseCode() == 200) {
                    InputStream responseBody = connection.getInputStream();
                    this.responseBody = readStream(NewTower.this, responseBody);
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
            // o is always null here, and casting null to String does not throw.
            super.onPostExecute((String) o);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            if (responseBody != null) {
                try {
                    JSONObject responseJsonObject = new JSONObject(responseBody);
                    // optString gives an empty string when StatusMessage is absent. optInt gives 0
                    // when StatusCode is absent, and 0 matches no case, so no dialog is shown; the
                    // same holds for any other unlisted code, such as 500.
                    String statusMessage = responseJsonObject.optString("StatusMessage");

                    int statusCode = responseJsonObject.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            successDialog = new SuccessDialog(NewTower.this, statusMessage);
                            // Not cancelable, so the OK button is the only way out and the user
                            // always ends up back on CheckList.
                            successDialog.setCancelable(false);
                            successDialog.show();
                            break;
                        case 400:
                            DialogUtils.showSimpleDialog(NewTower.this, statusMessage);
                            break;
                        case 401:
                            // Expired token: refresh it, then the report is sent again
                            if (NetworkUtils.isNetworkAvailable(NewTower.this, true)) {
                                PrefStore prefStore = new PrefStore(NewTower.this);
                                SharedPreferences accessTokenPref = prefStore.accessTokenPrefs;
                                SharedPreferences refreshTokenPref = prefStore.refreshTokenPrefs;
                                // Each token defaults to an empty string when its preference store
                                // is null or holds no value under the key.
                                String accessToken = "";
                                if (accessTokenPref != null)
                                    accessToken = accessTokenPref.getString(AppState.accessTokenKey, "");
                                String refreshToken = "";
                                if (refreshTokenPref != null)
                                    refreshToken = refreshTokenPref.getString(AppState.refreshTokenKey, "");
                                NewTower.RefreshTokenTask refreshTokenTask = new NewTower.RefreshTokenTask();
                                String url = "https://api.inspection.example:8017/mobile/RefreshToken?" +
                                        "accessToken=" + accessToken +
                                        "&refreshToken=" + refreshToken;
                                // The resubmission happens in RefreshTokenTask.onPostExecute after
                                // the new tokens are stored, not here.
                                refreshTokenTask.execute(new String[]{url});
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showSimpleDialog(NewTower.this, getString(R.string.service_not_available));
                }
            } else {
                DialogUtils.showSimpleDialog(NewTower.this, getString(R.string.service_not_available));
            }
        }
    }
    public class RefreshTokenTask extends AsyncTask {
        /**
         * Follows the same rule as responseBody: it is set only on HTTP 200, and null means the
         * service is unavailable.
         */
        public String tokenResponse;

        @Override
        public Object doInBackground(Object[] objects) {
            String url = ((String[]) objects)[0];
            try {
                URL urlLink=new URL(url);
                HttpURLConnection connection=(HttpURLConnection) urlLink.openConnection();
                if (connection.getResponseCode()==200){
                    InputStream responseBody=connection.getInputStream();
                    tokenResponse = readStream(NewTower.this,responseBody);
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
            super.onPostExecute((String) o);
            // A reply that arrives after the screen was closed is ignored.
            if (isDestroyed()) {
                return;
            }

            if (tokenResponse!=null){
                try {
                    JSONObject responseJsonObject = new JSONObject(tokenResponse);
                    int refreshStatusCode = responseJsonObject.optInt("StatusCode");
                    switch (refreshStatusCode) {
                        case 200:
                            // getString throws JSONException if a key is missing. Both values are
                            // read before either is stored, so if RefreshToken is absent, neither
                            // old token is overwritten and the catch shows the unavailable
                            // message.
                            String newAccessToken = responseJsonObject.getString("AccessToken");
                            String newRefreshToken = responseJsonObject.getString("RefreshToken");
                            PrefStore prefStore = new PrefStore(NewTower.this);
                            SharedPreferences accessTokenPref = prefStore.accessTokenPrefs;
                            SharedPreferences refreshTokenPref = prefStore.refreshTokenPrefs;
                            prefStore.setAccessTokenPrefs(AppState.accessTokenKey, newAccessToken);
                            prefStore.setRefreshTokenPrefs(AppState.refreshTokenKey, newRefreshToken);

                            // Resubmitting reads the access token under the key just written, so
                            // the repeated report request carries the refreshed token.
                            NewTower.this.submitReport();
                            break;
                        case 400:
                            // Refresh rejected: clear the login and go back to the login screen
                            PrefStore loginStore = new PrefStore(NewTower.this);
                            // Storing an empty user id marks the user as logged out.
                            loginStore.setIdPrefs(AppState.idKey, "");
                            Intent loginIntent = new Intent(NewTower.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes every activity in the
                            // task, so the login screen is left alone and back cannot return to
                            // this screen.
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showSimpleDialog(NewTower.this,getString(R.string.service_not_available));
                }
            }else{
                DialogUtils.showSimpleDialog(NewTower.this,getString(R.string.service_not_available));
            }
        }
    }
    /**
     * Reads the whole body line by line and joins the lines with no separators, so a JSON body
     * split over several lines still parses. An IOException mid-read returns whatever was read
     * before it, which is an empty string if nothing was read.
     */
    public static String readStream(NewTower inspectionRequest, InputStream inputStream) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    // Closing the reader also closes the wrapped input stream.
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuffer.toString();
    }
}
