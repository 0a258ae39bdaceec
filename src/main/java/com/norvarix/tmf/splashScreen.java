/*
 * Runs the splash screen: it fetches a list of splash images on a background AsyncTask and shows
 * them in an image slider, while a skip button leaves for the next screen. SplashLoadTask
 * downloads the body only on HTTP 200 and keeps it in a field. Its onPostExecute then parses the
 * body and acts on the "StatusCode" inside it. For 200, it fills imageList, slides and visitUrls
 * in matching order and attaches a SplashListItemListener. For 400 it shows the server message,
 * and for 401 it defers to NetworkUtils before going to login. Skip picks LoginActivity or
 * MainActivity depending on whether an ID is stored in PrefStore. The loading dialog is shown on
 * skip and dismissed when the task finishes or the activity is destroyed.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.listeners.SplashListItemListener;
import app.util.StringUtils;

import com.denzcoskun.imageslider.ImageSlider;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.KeyValuePair;
import app.common.PrefStore;

import app.network.NetworkUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class splashScreen extends AppCompatActivity {

    public com.norvarix.tmf.LoadingDialog loadingDialog;
    public ArrayList imageList = new ArrayList();
    public TextView skipButton;
    public PrefStore prefs;
    public ImageSlider imageSlider;

    public List<KeyValuePair> slides = new ArrayList<>();
    public List<String> visitUrls = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getSupportActionBar().hide();

        loadingDialog = new com.norvarix.tmf.LoadingDialog(this, "");
        loadingDialog.setCancelable(false);
        imageSlider = findViewById(R.id.card_slider);

        SplashLoadTask mTask = new SplashLoadTask();
        // The request runs off the main thread; the UI is updated only in onPostExecute.
        mTask.execute(new String[]{"https://api.example:8017/mobile/GetSplashScreens?"});

        skipButton = findViewById(R.id.idBtnSkip);
        prefs = new PrefStore(getApplicationContext());
        // The stored ID is read once here, so the skip button uses the value from when the screen
        // was created.
        final String id = prefs.getIdPrefs(AppState.idKey);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                Intent intent;
                // An empty stored ID counts as not logged in, so the user is sent to the login
                // screen instead of the main screen.
                if (id.equals("")) {
                    intent = new Intent(splashScreen.this, LoginActivity.class);
                } else {
                    intent = new Intent(splashScreen.this, MainActivity.class);
                }
                splashScreen.this.startActivity(intent);
                // Finishing the splash keeps Back from returning to it.
                splashScreen.this.finish();
            }
        });

    }

    public class SplashLoadTask extends AsyncTask {

        // outer activity, read by SplashListItemListener
        public final splashScreen outer = splashScreen.this;

        /**
         * This is set only on an HTTP 200 reply; otherwise it stays null and onPostExecute shows
         * the service-not-available dialog.
         */
        public String responseBody;

        @Override
        public Object doInBackground(Object[] objects) {
            // execute() was given a String[] as its Object varargs array, so the same array
            // arrives here and the cast succeeds.
            String urlString = ((String[]) objects)[0];
            URL url = null;
            try {
                url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == 200) {
                    // get the inputStream, call readStream
                    InputStream responseBody = connection.getInputStream();
                    this.responseBody = readStream(splashScreen.this, responseBody);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The body is passed through the responseBody field, not this return value, so
            // onPostExecute always receives null.
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(Object mString) {
            String result = (String) mString;
            super.onPostExecute(result);
            // This closes the dialog the skip button may have opened, whatever the outcome of the
            // request.
            loadingDialog.dismiss();
            try {
                if (this.responseBody != null) {
                    try {
                        JSONObject response = new JSONObject(this.responseBody);
                        String msg = response.optString("StatusMessage");
                        // This status comes from the JSON body, separate from the HTTP code; if it
                        // is missing, optInt gives 0, no case matches and nothing is shown.
                        int statusCode = response.optInt("StatusCode");
                        switch (statusCode) {
                            case 200:
                                // A missing "Screens" array throws JSONException, which leads to
                                // the service-not-available dialog below.
                                JSONArray array = response.getJSONArray("Screens");

                                for (int i = 0; i < array.length(); i++) {
                                    KeyValuePair items = new KeyValuePair();
                                    JSONObject obj = array.getJSONObject(i);
                                    String index = String.valueOf(i);
                                    items.value = obj.getString("ImageURL");
                                    String linkUrl = obj.getString("VisitURL");
                                    // slide with the image URL, an empty title and scale type FIT
                                    imageList.add(new com.denzcoskun.imageslider.models.SlideModel(items.value, "", com.denzcoskun.imageslider.constants.ScaleTypes.FIT));
                                    // Index i in imageList, slides and visitUrls refers to the
                                    // same screen entry, so a slide's position identifies its
                                    // data.
                                    visitUrls.add(obj.getString("VisitURL"));
                                    slides.add(items);
                                }
                                imageSlider.setImageList(imageList);
                                imageSlider.setItemClickListener(new SplashListItemListener(this));

                                break;
                            case 400:
                                DialogUtils.showDialog(splashScreen.this, msg, "OK");
                                break;
                            case 401:
                                // The user is sent to login only when handleUnauthorized returns
                                // true.
                                if (NetworkUtils.handleUnauthorized(splashScreen.this, true)) {
                                    Intent intent = new Intent(splashScreen.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtils.showDialog(splashScreen.this, getString(R.string.service_not_available), "OK");
                    }

                } else {
                    DialogUtils.showDialog(splashScreen.this, getString(R.string.service_not_available), "OK");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the stream line by line with the platform default charset and joins the lines without
     * separators; for example, the lines "{\"a\":" and "1}" become "{\"a\":1}". This still parses
     * as JSON because newlines there are only whitespace. On an IOException it returns what was
     * read so far, and the reader is always closed.
     */
    public static String readStream(splashScreen context, InputStream is) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * A title-less waiting dialog whose content is an arched progress bar drawn around the app
     * logo.
     */
    public class LoadingDialog extends Dialog {
        public LoadingDialog(Context context, String tag) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar mArch = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            Bitmap smallMarker = BitmapFactory.decodeResource(splashScreen.this.getResources(), R.drawable.logo);
            mArch.setProgressImage(smallMarker,18);
            mArch.setCircleSize(24.0F);
            mArch.setArchSize(26.75F);
            StringUtils.styleProgressBar("#FFFFFFFF", mArch, "#3C3F41", 210, 8.85F, 6);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from staying attached to a destroyed activity.
        loadingDialog.dismiss();
    }
}
