/*
 * Shows the help page and fills it from the server: after binding the contact and branch views it
 * starts HelpLoadTask with the stored access token, but only when the device is connected. The
 * task downloads the reply on a background thread and, back on the main thread, stores the company
 * phone and email and the first two branches' names, addresses and coordinates. The row click
 * listeners are created with this fragment and attached before any reply arrives, so until then
 * those string fields hold their empty defaults. A missing, failed or unparsable reply ends in a
 * service-not-available dialog.
 */
package app.ticket;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvarix.tmf.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

public class HelpFragment extends Fragment {
    public LinearLayout callLayout, chatLayout, emailLayout, sharjahLayout,
            dubaiLayout;

    public PrefStore prefs;
    /**
     * Set from CompanyTel and CompanyEmail only on a status-200 reply; otherwise they stay empty.
     */
    public String companyTel = "";
    public String companyEmail = "";

    public TextView dubaiName, sharjahName, dubaiAddress, sharjahAddress;

    /**
     * Raw coordinate strings from the reply: Branches entry 0 fills the dubai pair, entry 1 the
     * sharjah pair.
     */
    public String dubaiLatitude="", dubaiLongitude="",sharjahLatitude="", sharjahLongitude="";

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks are
     * lost; an IOException ends reading and returns what was collected so far, possibly an empty
     * string. Closing the reader also closes the stream.
     */
    public static String readStream(HelpFragment fragment, InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View v = inflater.inflate(R.layout.fragment_help, container, false);

        callLayout = (LinearLayout) v.findViewById(R.id.callLayout);
        chatLayout = (LinearLayout) v.findViewById(R.id.chatLayout);
        emailLayout = (LinearLayout) v.findViewById(R.id.emailLayout);
        sharjahLayout = (LinearLayout) v.findViewById(R.id.sharjahLayout);
        dubaiLayout = (LinearLayout) v.findViewById(R.id.DubaiLayout);

        dubaiName = (TextView) v.findViewById(R.id.dubai_txt);
        sharjahName = (TextView) v.findViewById(R.id.shj_txt);
        dubaiAddress = (TextView) v.findViewById(R.id.dubaiLocation);
        sharjahAddress = (TextView) v.findViewById(R.id.shjLocation);

        prefs = new PrefStore(getActivity());

        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        // Offline, no request is sent, so the branch texts and stored fields keep their defaults
        // and no error dialog from the task appears.
        if (NetworkUtils.isConnected(getActivity(), true)) {
            HelpFragment.HelpLoadTask helpLoadTask = new HelpFragment.HelpLoadTask();
            String url = "https://service.example:8017/mobile/GetHelp?accessToken=" + accessToken;
            helpLoadTask.execute(new String[]{url});

        }

        // Listeners go on after the task starts but before it can finish, so a tap before the
        // reply finds empty phone, email and coordinate fields.
        callLayout.setOnClickListener(new DialPhoneClickListener(this));

        chatLayout.setOnClickListener(new ChatClickListener(this));

        emailLayout.setOnClickListener(new PaymentQuoteDialog(this));

        sharjahLayout.setOnClickListener(new MapCoordsClickListener(this));

        dubaiLayout.setOnClickListener(new MapLocationClickListener(this));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Declared inner so both phases can reach the fragment's views and fields. doInBackground
     * keeps the body in response and returns null; onPostExecute reads that field, which AsyncTask
     * makes visible on the main thread.
     */
    public class HelpLoadTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            try {
                URL url = new URL(args[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(HelpFragment.this, connection.getInputStream());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // A reply that arrives after the page was detached is ignored.
            if (getActivity() == null) {
                return;
            }
            if (response != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    //get the statusCode and statusMessage of the json object

                    String statusMessage = jsonResponse.optString("StatusMessage");
                    int statusCode = jsonResponse.optInt("StatusCode");

                    // Only 200 and 400 are handled; any other code, including 0 when StatusCode is
                    // missing, skips both cases and returns without a dialog.
                    switch (statusCode) {
                        case 200:
                            companyTel = jsonResponse.optString("CompanyTel");
                            companyEmail = jsonResponse.optString("CompanyEmail");

                            // A missing Branches array or fewer than two entries throws here,
                            // sending control to the error dialog after companyTel and
                            // companyEmail were already set.
                            JSONArray branches = jsonResponse.getJSONArray("Branches");

                            JSONObject dubaiArr = branches.getJSONObject(0);

                            dubaiName.setText(dubaiArr.optString("Name"));
                            dubaiAddress.setText(dubaiArr.optString("Address"));
                            dubaiLatitude = dubaiArr.optString("Latitude");
                            // JSON keys are case-sensitive: latitude is read from "Latitude" but
                            // longitude from "longitude"; an absent key gives an empty string, not
                            // an exception.
                            dubaiLongitude = dubaiArr.optString("longitude");

                            JSONObject sharjahArr = branches.getJSONObject(1);
                            sharjahName.setText(sharjahArr.optString("Name"));
                            sharjahAddress.setText(sharjahArr.optString("Address"));
                            sharjahLatitude = sharjahArr.optString("Latitude");
                            sharjahLongitude = sharjahArr.optString("longitude");

                            break;
                        // Shows the server's StatusMessage, which is empty if the key is absent.
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                    }
                    // Stops a handled reply from also reaching the generic dialog below.
                    return;

                } catch (JSONException e) {
                    // Parse errors fall through to the service-not-available dialog.
                    e.printStackTrace();
                }
            }
            // reached when there is no response or it could not be parsed
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }
}
