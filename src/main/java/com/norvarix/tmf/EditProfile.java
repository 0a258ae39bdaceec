/*
 * Shows an editable list of profile fields fetched from a web service and sends their edited
 * values back on save. onCreate wires the buttons and starts LoadProfileFieldsTask. That task
 * parses the reply and adds a label and an input per field to dynamicLayout, using the numeric
 * FieldID as the input's view id, and records those ids in profileFields. UpdateProfileTask later
 * finds each input again by that id through buildFieldsJson and posts the values. Both tasks share
 * updateResponse and the non-cancelable progressDialog. onResume copies values from
 * AppState.selectedFilters into any input whose id matches a key.
 */
package com.norvarix.tmf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvarix.tmf.activity.LoginActivity;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ApiClient;
import app.common.ApiResponse;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;

import app.listeners.EditProfileDateSetListener;
import app.listeners.NationalityPickListener;
import app.listeners.ShowDatePickerListener;

import app.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inputs are created at run time, so the only link between a server field and its input is the
 * view id; profileFields keeps the order and ids used when saving.
 */
public class EditProfile extends AppCompatActivity {

    public ImageView    backButton;
    public static final int defaultCode=0;
    public SuccessDialog successDialog;
    public ProgressDialog     progressDialog;
    /**
     * Holds the raw reply of whichever task ran last; the load and update tasks both write and
     * read it.
     */
    public String            updateResponse = "";
    private ArrayList<String> names = new ArrayList<>();
    public LinearLayout dynamicLayout;
    public Calendar calendar;
    public PrefStore prefs;
    public String accessToken = "";
    public AppCompatButton saveButton;
    public AppCompatButton cancelButton;
    public LinearLayout buttonsLayout;
    /**
     * Each entry's body holds one field id as text, in the order the inputs were added.
     */
    public ArrayList<ApiResponse> profileFields = new ArrayList<>();
    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place. A plain file is deleted directly. A null or missing path returns
     * false. On success the given directory itself is removed too.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_profile);
        final TextView              title                   = findViewById(R.id.tvTitle);

        getSupportActionBar().hide();

        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag must be set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));


        backButton     =     findViewById(R.id.imageView7);
        saveButton = findViewById(R.id.button7);
        cancelButton = findViewById(R.id.button8);

        dynamicLayout = findViewById(R.id.DinamicLayout);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        prefs = new PrefStore(getApplicationContext());


        // Back and cancel both close the screen without sending anything.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfile.this.finish();
            }
        });



        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each tap starts a fresh update. While the non-cancelable progress dialog is showing it
        // covers the screen, so further taps are blocked until the reply is handled.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new UpdateProfileTask()).execute();
            }
        });
        // The load task is started last because its onPreExecute shows progressDialog, which must
        // already be built above.
        calendar = Calendar.getInstance();
        (new LoadProfileFieldsTask()).execute();

    }
    // Builds the "fields" parameter as a list of {fieldId:value} entries taken from the field inputs
    public static String buildFieldsJson(EditProfile a, ArrayList c)
    {


        // Builds text by concatenation, with neither ids nor values quoted. For ids "12" and "15"
        // holding "Ann" and "30", the loop yields [{12:Ann},{15:30}]. An empty list yields [].
        int cnt1 = 0;
        String res1 = "[";

        // The closing brace carries a trailing comma except on the last entry, so entries stay
        // separated without a dangling comma.
        while (cnt1 < c.size()) {
            res1 += "{";
            res1 += (((ApiResponse) c.get(cnt1)).body + ":");
            EditText et = a.findViewById(Integer.parseInt(((ApiResponse) c.get(cnt1)).body));

            res1 += (et.getText().toString() + (cnt1 < c.size() - 1 ? "}," : "}"));
            cnt1++;
        }
        res1 += "]";

        return res1;
    }

    /**
     * Fetches the field definitions and builds the form on the main thread once the reply arrives.
     */
    public class LoadProfileFieldsTask extends AsyncTask<Void, Void, Void>
    {
        public final EditProfile outer = EditProfile.this;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * Runs off the main thread; an IOException is only logged and leaves updateResponse as it
         * was before the call.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                // The token is read fresh on each call and URL-encoded, so characters such as & or
                // = cannot break the query string.
                accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                String URL = "https://service.example:8017/mobile/GetProfileFields?&accessToken=" + URLEncoder.encode(accessToken, "UTF-8");
                updateResponse = ApiClient.get(URL);


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A null reply or unparsable JSON both end in the generic server-error dialog.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (updateResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(updateResponse);
                    String statusMessage = jsonObject.optString("StatusMessage");

                    // optInt yields 0 when StatusCode is absent or not a number, so such replies
                    // fall into case 0.
                    int statusCode = jsonObject.optInt("StatusCode");
                    switch (statusCode) {

                        case 200:


                            // An empty list hides the save and cancel buttons with INVISIBLE,
                            // which keeps their space in the layout.
                            JSONArray jsonArray = jsonObject.getJSONArray("Fields");
                            if(jsonArray.length() == 0) {
                                buttonsLayout.setVisibility(View.INVISIBLE);
                            }
                            else
                                buttonsLayout.setVisibility(View.VISIBLE);
                            // getString throws if any of the seven keys is missing. That exception
                            // exits the loop and is handled by the JSONException branch, so the
                            // fields built before it stay on screen.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                HashMap<String,String> hashMap = new HashMap<>();
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                String  fieldId        = jsonObject1.getString("FieldID");
                                String  fieldName        = jsonObject1.getString("FieldName");
                                String  required        = jsonObject1.getString("Required");
                                String  dataType        = jsonObject1.getString("DataType");
                                String readOnly = jsonObject1.getString("ReadOnly");
                                String fieldValue = jsonObject1.getString("FieldValue");
                                String IconURL = jsonObject1.getString("IconURL");
                                EditText editText = new EditText(EditProfile.this);
                                TextView textView = new TextView(EditProfile.this);

                                try {
                                    // The id links this input to its entry in profileFields and to
                                    // keys in AppState.selectedFilters. A non-numeric FieldID
                                    // leaves the id unset.
                                    editText.setId(Integer.valueOf(fieldId));
                                }
                                catch (Exception e)
                                {

                                }

                                editText.setHint(fieldName);
                                editText.setText(fieldValue);
                                // Only the exact text "True" marks a field as required; it then
                                // gets a red asterisk after its bold name.
                                if (!required.equals("True")) {

                                    textView.setText(Html.fromHtml("<b>" + fieldName + "</b> "));

                                } else {
                                    textView.setText(Html.fromHtml("<b>" + fieldName + "</b><font color =#F10404 size=20sp><b> * </b></font> "));

                                }


                                textView.setGravity(Gravity.START);
                                textView.setTextColor(Color.parseColor("#353f48"));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                // getting icon from the given URL, off the main thread
                                if(!IconURL.equals("")) {
                                    new IconTask(textView).execute(IconURL);
                                }
                                // Select and Date inputs are not focusable, so the keyboard never
                                // opens for them. Tapping one runs its listener instead. Unknown
                                // types keep the default input type.
                                switch (dataType)
                                {

                                    case "Text":
                                    {
                                        editText.setInputType( InputType.TYPE_CLASS_TEXT);
                                    }
                                    break;
                                    case "Number":
                                    {
                                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    }
                                    break;

                                    case "Select":
                                    {
                                        editText.setFocusable(false);
                                        editText.setOnClickListener(new NationalityPickListener(this,fieldId));
                                    }
                                    break;

                                    case "Date":
                                    {
                                        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
                                        editText.setFocusable(false);
                                        // Converts a value given with a month name into two-digit
                                        // month form. The month name is matched using the device's
                                        // default locale. If parsing fails, the raw FieldValue set
                                        // above stays in the input.
                                        final SimpleDateFormat input = new SimpleDateFormat("dd-MMM-yyyy");
                                        final SimpleDateFormat output = new SimpleDateFormat("dd-MM-yyyy");
                                        try {
                                            Date oneWayTripDate = input.parse(fieldValue);                 // parse input
                                            editText.setText(output.format(oneWayTripDate));    // format output
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        final EditProfileDateSetListener editProfileDateSetListener = new EditProfileDateSetListener(this, editText);
                                        editText.setOnClickListener(new ShowDatePickerListener(this, editProfileDateSetListener));
                                    }
                                    break;

                                }

                                // Read-only inputs are disabled, and their text is set back to the
                                // raw FieldValue. For a Date field this undoes the reformatting
                                // above.
                                if (readOnly.equals("True")) {
                                    editText.setEnabled(false);
                                    editText.setText(fieldValue);
                                }
                                editText.setBackgroundResource(R.drawable.new_request_border_grey);
                                editText.setPadding(30, 0, 30, 0);
                                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                // Sizes and margins here are raw pixels, not dp: inputs are 130 px
                                // tall and labels 50 px.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
                                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50);
                                int margin = 8; // margin in pixels
                                layoutParams.setMargins(0, margin, 0, 28);
                                layoutParams1.setMargins(0, 20, 0, 2);
                                editText.setLayoutParams(layoutParams);
                                textView.setPadding(6, 0, 6, 0);
                                textView.setLayoutParams(layoutParams1);

                                // Attachment fields get no views on screen. Their icon download
                                // above still starts, but its label is never attached to the
                                // layout.
                                if(!dataType.equals("Attachment")) {
                                    dynamicLayout.addView(textView);
                                    dynamicLayout.addView(editText);
                                }
                                // Only the field id is kept; buildFieldsJson reads the current
                                // text from the input itself when saving.
                                ApiResponse apiResponse = new ApiResponse();
                                apiResponse.setBody(fieldId);
                                editText.getText().toString();
                                required.equals("True");
                                // Only the fields shown are sent back on save.
                                if(!dataType.equals("Attachment")) {
                                    profileFields.add(apiResponse);
                                }
                            }
                            // The progress dialog is dismissed only after all fields have been
                            // added.
                            progressDialog.dismiss();
                            break;
                        case 400:
                            getLayoutPlaceholder(EditProfile.this).setVisibility(View.VISIBLE);
                            break;
                        case 401:
                            progressDialog.dismiss();
                            NetworkUtils.handleUnauthorized(EditProfile.this, true);
                            break;
                        // Reached when StatusCode is 0 or absent.
                        case 0:
                            progressDialog.dismiss();
                            getLayoutPlaceholder(EditProfile.this).setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    DialogUtils.showDialog(EditProfile.this, getString(R.string.server_error), "");
                }
            } else {
                progressDialog.dismiss();
                DialogUtils.showDialog(EditProfile.this, getString(R.string.server_error), "");
            }
        }


    }

    /** Fetches a field's icon and puts it beside the field's name; a field whose icon fails keeps none. */
    public class IconTask extends AsyncTask<String, Void, Bitmap>
    {
        public final TextView textView;

        public IconTask(TextView textView) {
            this.textView = textView;
        }

        /**
         * Only the first URL passed to execute is used; any download failure becomes a null
         * result.
         */
        @Override
        public Bitmap doInBackground(String... urls) {
            try {
                return downloadBitmap(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null bitmap, from a failed download or an undecodable image, leaves the label without
         * an icon.
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            Drawable img = new BitmapDrawable(EditProfile.this.getResources(), bitmap);
            // Bounds must be set before setCompoundDrawables, which unlike the intrinsic-bounds
            // variant draws nothing at zero size. Here the icon is 50 by 50 px.
            img.setBounds(0, 0, 50, 50);
            String  language = prefs.getAppLanguagePrefs(AppState.appLanguageKey);
            // With the app language set to "Arabic" the icon goes on the right of the label,
            // otherwise on the left.
            if(!language.equals("Arabic"))
                textView.setCompoundDrawables(img, null, null, null);
            else
                textView.setCompoundDrawables(null, null, img, null);
            textView.setCompoundDrawablePadding(24);
        }
    }

    /**
     * Sends the current text of every input recorded in profileFields and reports the outcome.
     */
    public class UpdateProfileTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The fields' reply is held in the same field: a call that fails must not leave it to be read as this one's.
            updateResponse = null;
            try {
                accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                // The whole fields text from buildFieldsJson is URL-encoded as a single query
                // value.
                String URL = "https://service.example:8017/mobile/UpdateProfile?accessToken="+URLEncoder.encode(accessToken, "UTF-8")+"&fields="+URLEncoder.encode(buildFieldsJson(EditProfile.this, profileFields), "UTF-8");
                updateResponse = ApiClient.get(URL);


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (updateResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(updateResponse);
                    String statusMessage = jsonObject.optString("StatusMessage");

                    int statusCode = jsonObject.optInt("StatusCode");
                    // Success shows a dialog whose button clears the cache and goes to the login
                    // screen, rather than simply closing this screen.
                    switch (statusCode) {

                        case 200:
                            progressDialog.dismiss();
                            successDialog = new SuccessDialog(EditProfile.this, statusMessage);
                            successDialog.setCancelable(false);
                            successDialog.show();
                            break;
                        case 401:
                            progressDialog.dismiss();
                            // The login screen is opened here only when handleUnauthorized returns
                            // true.
                            if (NetworkUtils.handleUnauthorized(EditProfile.this, true)) {
                                startActivity(new Intent(EditProfile.this, LoginActivity.class));
                                finish();
                            }
                            break;
                        case 400:
                        // A 400 and any other code not handled above show the server's own
                        // StatusMessage.
                        default:
                            progressDialog.dismiss();
                            DialogUtils.showDialog(EditProfile.this, statusMessage, "");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    DialogUtils.showDialog(EditProfile.this, getString(R.string.server_error), "");
                }
            } else {
                progressDialog.dismiss();
                DialogUtils.showDialog(EditProfile.this, getString(R.string.server_error),"");
            }
        }


    }

    /**
     * Shows the server's success message as a non-cancelable dialog with one button.
     */
    public class SuccessDialog extends Dialog {
        public Button okButton;
        public String message;
        public TextView messageView;


        public SuccessDialog(Context context, String message) {
            super(context);
            this.message = message;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The title feature has to be requested before setContentView, because Android rejects
            // feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success_documents);

            okButton = findViewById(R.id.btn_yes);
            messageView = findViewById(R.id.txt_dia);
            messageView.setText(message);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        try {
                            // getCacheDir resolves to the activity here. deleteRecursive removes
                            // the cache directory itself as well as its contents. The exception is
                            // logged, and the code goes on to the login screen either way.
                            deleteRecursive(getCacheDir());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e)
                    {

                    }
                    // After a successful update, the user is sent to the login screen and this
                    // screen is closed.
                    Intent intent = new Intent(EditProfile.this, LoginActivity.class);
                    startActivity(intent);
                    EditProfile.this.finish();
                }
            });


        }

    }


    public static ConstraintLayout getLayoutPlaceholder(EditProfile a)
    {
        return null;
    }
    /**
     * Sends a fixed User-agent header and decodes the stream straight into a bitmap; decodeStream
     * returns null for data it cannot decode.
     */
    public Bitmap downloadBitmap(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url1 = new URL(url);
            connection = (HttpURLConnection) url1.openConnection();
            connection.setRequestProperty("User-agent", "Mozilla/4.0");

            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        }
        catch (Exception e) // retry once with a fresh connection
        {
            // Any exception on the first attempt leads to exactly one more attempt. An IOException
            // from this second attempt propagates to the caller.
            final HttpURLConnection connection1 = (HttpURLConnection) new URL(url).openConnection();
            connection1.setRequestProperty("User-agent", "Mozilla/4.0");
            connection1.connect();
            return BitmapFactory.decodeStream(connection1.getInputStream());
        }
    }
    /**
     * A dialog still showing when its activity is destroyed leaks its window, so it is dismissed
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (successDialog != null) {
            successDialog.dismiss();
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        // Each key is parsed as a view id. Inputs found get the mapped value, and keys with no
        // matching view on this screen are skipped.
        if(AppState.selectedFilters != null)
            for(String a : AppState.selectedFilters.keySet()) {
                EditText c = findViewById(Integer.parseInt(a));
                if(c != null)
                    c.setText(AppState.selectedFilters.get(a));
            }
    }

}
