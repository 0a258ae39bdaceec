/*
 * Binds address maps into item_address rows and hands row taps to listeners that carry the row
 * position. Each bind fills four text views from fixed map keys and tints the colour bar. It also
 * wires the delete icon and the row, and reports the last position to the pager. DeleteAddressTask
 * does the network part: doInBackground stores the body in its response field and returns null, so
 * onPostExecute reads that field and not its argument. The task uses the outer adapter's context
 * for dialogs, broadcasts and activity starts.
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.AddressDetails;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.Refreshable;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.OnSelectionListener;
import app.common.PrefStore;
import app.network.NetworkUtils;
import app.util.StringUtils;

/**
 * The rows of the Addresses screen. A row opens AddressDetails; its delete icon asks for
 * confirmation (ResetDialogListener) and deletes the address (DeleteAddressListener, then
 * DeleteAddressTask). Reaching the last row asks the screen for the next page.
 */
public class AddressAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * The caller's list, kept as given; rows are read from it by index on every bind and click, so
     * the caller's changes show after a notify call.
     */
    public ArrayList<HashMap<String, String>> addresses;
    public Refreshable refresher;
    public OnSelectionListener pager;
    public PrefStore loader;
    /**
     * Dismissed by DeleteAddressTask when its request returns, whatever the outcome.
     */
    public LoadingDialog progressDialog;

    public AddressAdapter2(Context context, ArrayList<HashMap<String, String>> addresses,
                           Refreshable refresher, OnSelectionListener pager) {
        this.context = context;
        this.addresses = addresses;
        this.refresher = refresher;
        this.pager = pager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        AddressViewHolder row = (AddressViewHolder) holder;
        // Keys are read with get, so a missing key gives null; setText shows a lone null as empty,
        // but the concatenations below write it as the text null, for example "null - 12".
        HashMap<String, String> address = addresses.get(position);
        row.nameText.setText(address.get("Name"));
        row.locationText.setText(address.get("LocationString"));
        row.unitText.setText(address.get("Tower") + " - " + address.get("Unit"));
        row.contactText.setText(address.get("ContactName") + " " + address.get("ContactMobile"));
        // BorderColor is a colour text such as "#FF5100"; an empty or unknown one keeps the row's
        // own background.
        try {
            row.colorBar.setBackgroundColor(Color.parseColor(address.get("BorderColor")));
        } catch (Exception e) {
        }
        // Each bind makes a new listener holding this adapter and the row's position, replacing
        // the one a recycled holder carried.
        row.deleteIcon.setOnClickListener(new ResetDialogListener(this, position));
        row.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address id goes to AddressDetails as the ID extra; the position captured at
                // bind time picks the map, which is read from the list when the row is tapped.
                Intent intent = new Intent(context, AddressDetails.class);
                intent.putExtra("ID", addresses.get(position).get("ID"));
                context.startActivity(intent);
            }
        });
        // The last row asks for the next page; the screen stops when a page comes back empty.
        if (position == addresses.size() - 1) {
            pager.onSelected(position);
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Finds the row's views once when the layout is inflated, so each bind only sets values.
     */
    public class AddressViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public View colorBar;
        public TextView nameText, locationText, unitText, contactText;
        public ImageView deleteIcon;

        public AddressViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.address_row);
            colorBar = itemView.findViewById(R.id.address_color);
            nameText = itemView.findViewById(R.id.address_name);
            locationText = itemView.findViewById(R.id.address_location);
            unitText = itemView.findViewById(R.id.address_unit);
            contactText = itemView.findViewById(R.id.address_contact);
            deleteIcon = itemView.findViewById(R.id.address_delete);
        }
    }

    /**
     * The logo wait dialog shown while an address is deleted.
     */
    public class LoadingDialog extends Dialog {
        public LoadingDialog(Context context, String text) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, since Android throws if a window feature is
            // requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar progressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
            // The logo drawable becomes the image inside the arch; its resources come from the
            // outer adapter's context.
            progressBar.setProgressImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo), 18);
            progressBar.setCircleSize(24f);
            progressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }

    /**
     * Sends the DeleteAddress request built by DeleteAddressListener. On success the screen is told
     * through the "addrr" broadcast, which reloads its list from the first page; a rejected token
     * ends the session.
     */
    public class DeleteAddressTask extends AsyncTask<String, Void, String> {
        /**
         * Set by doInBackground only on HTTP 200 and left null on any other code or an IO failure.
         */
        public String response;

        @Override
        public String doInBackground(String... urls) {
            try {
                // urls[0] is the full request URL with its query.
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuffer sb = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    response = sb.toString();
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
            // Dismissed before any branch, so the wait dialog closes on success, on error and on
            // bad JSON alike.
            progressDialog.dismiss();
            if (response == null) {
                DialogUtils.showDialog(context, context.getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // optInt gives 0 when StatusCode is missing or not a number, which falls to the
                // default case and shows StatusMessage, or an empty text when that is absent too.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        Intent intent = new Intent("addrr");
                        // setPackage keeps the broadcast inside this app, so only its own
                        // receivers of addrr get it.
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                        break;
                    case 401:
                        // The login screen opens only when handleUnauthorized returns true;
                        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the
                        // back stack so Back cannot return to the list.
                        if (NetworkUtils.handleUnauthorized(context, true)) {
                            Intent login = new Intent(context, LoginActivity.class);
                            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(login);
                        }
                        break;
                    default:
                        DialogUtils.showDialog(context, json.optString("StatusMessage"), "OK");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not a JSON object is reported as the service being unavailable,
                // the same as no body.
                DialogUtils.showDialog(context, context.getString(R.string.service_not_available), "OK");
            }
        }
    }
}
