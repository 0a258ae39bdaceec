/*
 * Shows a full-screen dialog that lists the countries returned by the service's GetCountries
 * endpoint and lets the user narrow them by name and pick one. onCreateView sets up the list and
 * calls load(). load() checks connectivity and starts FetchTask with the stored user id and access
 * token. FetchTask parses the rows into items, or on StatusCode 401 starts TokenRefreshTask, which
 * stores a new token pair and calls load() again. A tapped row updates several fields of the
 * AddressFormDialog held as listener and dismisses the dialog.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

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

import app.callback.AddressPickListener;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.network.NetworkUtils;

/**
 * Full-screen, searchable list of the countries the service covers, for the address form. The pick
 * becomes the form's country; the form keeps its id in cityId, which the city search is given, and
 * the city and area picked before are cleared.
 */
public class CountrySearchDialog extends DialogFragment {

    public ProgressBar progressBar;
    public ImageView closeButton;
    public TextView titleView;
    public RecyclerView itemList;
    public EditText searchField;
    /**
     * Cast to AddressFormDialog when a row is tapped; a non-null listener of any other
     * AddressPickListener type throws ClassCastException at that point.
     */
    public AddressPickListener listener;
    public String parentId = "";
    /**
     * Holds every loaded country as a map with "Id" and "Name"; the search watcher copies matching
     * maps out of it but never removes any.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    /**
     * Shown list is either items itself or the watcher's filtered copy, whichever was assigned
     * last.
     */
    public ItemAdapter adapter;

    /**
     * Kept because the framework re-instantiates a dialog fragment through its public no-argument
     * constructor.
     */
    public CountrySearchDialog() {
    }

    public CountrySearchDialog(AddressPickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen style only applies if set before the dialog is built, which happens
        // after onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window is only laid out once shown; without it
            // the dialog keeps the theme's default size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_search, parent, false);

        closeButton = (ImageView) view.findViewById(R.id.imageView10);
        titleView = (TextView) view.findViewById(R.id.textView11);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar6);
        itemList = view.findViewById(R.id.list);
        searchField = view.findViewById(R.id.search);

        titleView.setText("Select country");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        itemList.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Adapter and fragment share one list object at first, so FetchTask's later additions show
        // after notifyDataSetChanged.
        adapter = new ItemAdapter(getActivity(), items);
        itemList.setAdapter(adapter);

        // Filters the loaded rows by name, without a new request.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test: "AN" becomes "an" and keeps
                // "Ghana" and "Japan" but not "Peru". An empty field matches all rows.
                String text = s.toString().toLowerCase();
                ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> item : items) {
                    if (item.get("Name").toLowerCase().contains(text)) {
                        found.add(item);
                    }
                }
                // A new list is assigned instead of trimming items, so each keystroke filters from
                // the complete set.
                adapter.items = found;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // No arguments are read first; the countries request needs only the stored user id and
        // access token.
        load();
        return view;
    }

    public final void load() {
        // When offline, a toast explains why and the method returns before the spinner is shown or
        // any request is made.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            return;
        }
        PrefStore prefs = new PrefStore(getActivity());
        String userId = prefs.getIdPrefs(AppState.idKey);
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        progressBar.setVisibility(View.VISIBLE);
        // User id and access token are added to the query exactly as stored;
        // FetchTask.onPostExecute hides the spinner again.
        new FetchTask().execute("https://api.service.example:8017/mobile/GetCountries?loggedInUserID=" + userId
                + "&accessToken=" + accessToken);
    }

    /**
     * Line breaks are lost because lines are appended back to back, which does not change how the
     * JSON parses. An IOException part-way returns the text read so far. Closing the reader closes
     * the underlying stream as well.
     */
    public static String readStream(InputStream in) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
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

    // GET of the given URL; the body is kept only on HTTP 200.
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // A non-200 HTTP answer, 401 included, falls through to null. A 401 reaches the
            // refresh logic only as StatusCode inside a 200 body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null covers a malformed URL, an I/O failure and a non-200 code; each task turns it into
        // the service-not-available dialog.
        return null;
    }

    /**
     * Loads the rows. On 401 the tokens are refreshed and the load runs again.
     */
    public class FetchTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute on the main thread once the background
         * step has finished; doInBackground always returns null, so result is unused.
         */
        public String response;

        @Override
        public String doInBackground(String... urls) {
            response = fetch(urls[0]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // A dismissed fragment has no activity, and getString and the dialogs below need one,
            // so the answer is dropped.
            if (getActivity() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // Missing or non-numeric StatusCode reads as 0 through optInt, which like any code
                // outside 200, 401 and 400 matches no case: nothing is shown and the spinner is
                // already hidden.
                switch (json.optInt("StatusCode")) {
                    case 200:
                        JSONArray array = json.getJSONArray("Countries");
                        // Cleared in place so the adapter's reference stays valid. If "Countries",
                        // "ID" or "Name" is missing, JSONException leads to the
                        // service-not-available dialog.
                        items.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject row = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("Id", row.getString("ID"));
                            map.put("Name", row.getString("Name"));
                            items.add(map);
                        }
                        // Any filtered view is replaced by the full list, even with text still in
                        // the search field, until that text is edited again.
                        adapter.items = items;
                        adapter.notifyDataSetChanged();
                        break;
                    case 401:
                        PrefStore prefs = new PrefStore(getActivity());
                        // Spinner is shown again to cover the refresh request and the reload after
                        // it.
                        progressBar.setVisibility(View.VISIBLE);
                        new TokenRefreshTask().execute("https://api.service.example:8017/mobile/RefreshToken?accessToken="
                                + prefs.getAccessTokenPrefs(AppState.accessTokenKey)
                                + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
                        break;
                    case 400:
                        // An absent StatusMessage gives an empty message through optString.
                        DialogUtils.showSimpleDialog(getActivity(), json.optString("StatusMessage"));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Stores the new token pair and loads again; a rejected refresh clears the stored user id and
     * opens LoginActivity.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {
        public String response;

        @Override
        public String doInBackground(String... urls) {
            response = fetch(urls[0]);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                PrefStore prefs = new PrefStore(getActivity());
                // The new access and refresh tokens are stored before load() runs, so the retry
                // reads the new access token.
                if (json.optInt("StatusCode") == 200) {
                    prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                    prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                    load();
                } else {
                    // Any status other than 200 from the refresh clears only the stored user id;
                    // the access and refresh tokens are left as they were.
                    prefs.setIdPrefs(AppState.idKey, "");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // CLEAR_TASK with NEW_TASK drops the existing activities, including the one
                    // hosting this dialog, so Back cannot return to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        public Context context;
        /**
         * Replaced as a whole by the search watcher and by FetchTask, never edited in place, so
         * row count and taps follow the list last assigned.
         */
        public ArrayList<HashMap<String, String>> items;

        public ItemAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.nameView.setText(items.get(position).get("Name"));
            // position belongs to the list held at bind time; since each list swap comes with
            // notifyDataSetChanged, the tapped row and the name read match.
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only AddressFormDialog opens this dialog; a recreated one has no listener.
                    AddressFormDialog form = (AddressFormDialog) listener;
                    if (form != null) {
                        // A null listener skips all five writes and only dismisses. Otherwise the
                        // form's country label is set, its cityId takes this country's "Id",
                        // countryId is emptied, and the city and area labels are blanked.
                        form.countryLabel.setText(items.get(position).get("Name"));
                        form.cityId = items.get(position).get("Id");
                        form.countryId = "";
                        form.cityLabel.setText("");
                        form.contactLabel.setText("");
                    }
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public ConstraintLayout layoutView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.textView72);
                layoutView = (ConstraintLayout) itemView.findViewById(R.id.layout);
            }
        }
    }
}
