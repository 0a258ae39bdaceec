/*
 * Builds the home page: it binds the views, hides most shortcut rows, starts HomeLoadTask for the
 * GetHome reply, and meanwhile fills a horizontal service strip from a services JSON string saved
 * in preferences. When the reply arrives on the main thread, its Show flags and counts decide
 * which entries buildMenu puts in the two-column menu grid and which hidden rows become visible,
 * and a status-200 reply also fills the banner slider. Banner data is split across three lists
 * that stay index-aligned, which BannerClickListener relies on when a slide is tapped. Each
 * shortcut row opens its own activity.
 */
package app.ticket;

import SylaRix.CheckList;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.denzcoskun.imageslider.ImageSlider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvarix.tmf.Addresses;
import com.norvarix.tmf.Invoices;
import com.norvarix.tmf.R;
import com.norvarix.tmf.Services;
import com.norvarix.tmf.Subscriptions;
import com.norvarix.tmf.Requests;
import com.norvarix.tmf.Tickets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppState;
import app.common.DialogUtils;
import app.common.KeyValuePair;
import app.common.MenuItem2;
import app.common.PrefStore;
import app.list.MenuAdapter;
import app.list.ServiceAdapter2;
import app.util.StringUtils;

public class HomeFragment extends Fragment {

    /**
     * SERVICES
     */
    public RecyclerView iconRecycler;
    /**
     * Two-column grid for menuRecycler; the service strip uses its own horizontal manager.
     */
    public RecyclerView.LayoutManager gridManager;
    public ServiceAdapter2 iconAdapter;
    /**
     * One map per saved service, keyed Id, Name, Soon, SortOrder, img and IconURL, all values as
     * strings, in the order of the saved JSON array.
     */
    public ArrayList<HashMap<String, String>> iconItems = new ArrayList<HashMap<String, String>>();


    public PrefStore prefs;

    /**
     * BANNERS
     */
    public ArrayList bannerImages = new ArrayList<>();
    /**
     * Key is the banner Title, value its ImageURL; the key becomes the web page title on tap.
     */
    public List<KeyValuePair> banners = new ArrayList<KeyValuePair>();
    public List<String> bannerUrls = new ArrayList<>();
    public FloatingActionButton scrollFab;
    public List<MenuItem2> menuItems = new ArrayList<>();

    /**
     * MENU
     */
    public RecyclerView menuRecycler;
    public MenuAdapter menuAdapter;
    public ImageSlider slider;

    public LinearLayout invoicesLayout, reportsLayout, ticketsLayout, showAllLayout,
            addressesLayout, subscriptionLayout, requestsLayout;

    /**
     * Reads the stream line by line and joins the lines with no separator, dropping line breaks;
     * an IOException stops reading and returns the text collected so far, which may be empty.
     */
    public static String readStream(HomeFragment fragment, InputStream is) {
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

    /**
     * Appends entries to menuItems in a fixed order: maintenance services (id "1") always, then
     * tickets, quotes, invoices, addresses, subscriptions, requests and checklist (ids "2" to
     * "8"), each only when its flag is true. The flag parameters come in a different order from
     * the entries, so callers must match them by name. For example, tickets and invoices true with
     * the rest false gives ids 1, 2 and 4. Needs menuRecycler bound and the fragment attached,
     * since it reads string resources.
     */
    public static void buildMenu(HomeFragment fragment, boolean tickets, boolean addresses, boolean subscriptions, boolean invoices,
                                 boolean checklist, boolean requests, boolean quotes, String quotesCount, String requestsCount,
                                 String ticketsCount, String invoicesCount, String addressesCount, String checkListCount,
                                 String maintenanceCount, String subscriptionsCount) {

        // Only this entry is added unconditionally and takes "no" as its third argument; all
        // others take "yes".
        MenuItem2 serviceItems = new MenuItem2("1", fragment.getString(R.string.maintenance_services), "no",
                maintenanceCount, R.drawable.servieves_icon);
        fragment.menuItems.add(serviceItems);

        if (tickets) {
            MenuItem2 mainTicketsItems = new MenuItem2("2", fragment.getString(R.string.maintenance_tickets), "yes",
                    ticketsCount, R.drawable.tickets_icon);
            fragment.menuItems.add(mainTicketsItems);
        }

        if (quotes) {
            MenuItem2 quotesItems = new MenuItem2("3", fragment.getString(R.string.quotes), "yes",
                    quotesCount, R.drawable.quotes_icon);
            fragment.menuItems.add(quotesItems);
        }

        if (invoices) {
            MenuItem2 invoiceItems = new MenuItem2("4", fragment.getString(R.string.invoices), "yes",
                    invoicesCount, R.drawable.invoice_icon);
            fragment.menuItems.add(invoiceItems);
        }

        if (addresses) {
            MenuItem2 addressItems = new MenuItem2("5", fragment.getString(R.string.myAddresses), "yes",
                    addressesCount, R.drawable.address_icon);
            fragment.menuItems.add(addressItems);
        }
        if (subscriptions) {
            MenuItem2 subscriptionItems = new MenuItem2("6", fragment.getString(R.string.subscriptions), "yes",
                    subscriptionsCount, R.drawable.subscription_icon);
            fragment.menuItems.add(subscriptionItems);
        }
        if (requests) {
            MenuItem2 requestOfferItems = new MenuItem2("7", fragment.getString(R.string.requests), "yes",
                    requestsCount, R.drawable.request_icon);
            fragment.menuItems.add(requestOfferItems);
        }

        if (checklist) {
            MenuItem2 checkListItems = new MenuItem2("8", fragment.getString(R.string.checklist), "yes",
                    checkListCount, R.drawable.inspection_report);
            fragment.menuItems.add(checkListItems);
        }

        // A new adapter over menuItems replaces any previous one, so the grid shows the list as
        // built.
        fragment.menuAdapter = new MenuAdapter(fragment.getActivity(), fragment.menuItems);
        fragment.menuRecycler.setAdapter(fragment.menuAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.home_fragment, container, false);

        ProgressBar spinner = (ProgressBar) fragmentView.findViewById(R.id.progressBar2);

        scrollFab = fragmentView.findViewById(R.id.fab);

        slider = fragmentView.findViewById(R.id.card_slider);

        invoicesLayout = (LinearLayout) fragmentView.findViewById(R.id.invoices_layout);
        // These rows start hidden; HomeLoadTask shows each when its Show flag is true.
        // showAllLayout and requestsLayout are left as the layout defines them.
        invoicesLayout.setVisibility(View.GONE);

        reportsLayout = (LinearLayout) fragmentView.findViewById(R.id.reports_layout);
        reportsLayout.setVisibility(View.GONE);

        ticketsLayout = (LinearLayout) fragmentView.findViewById(R.id.tickets_layout);
        ticketsLayout.setVisibility(View.GONE);

        showAllLayout = (LinearLayout) fragmentView.findViewById(R.id.showall);

        addressesLayout = (LinearLayout) fragmentView.findViewById(R.id.addresses_layout);
        addressesLayout.setVisibility(View.GONE);

        subscriptionLayout = (LinearLayout) fragmentView.findViewById(R.id.subscription_layout);
        subscriptionLayout.setVisibility(View.GONE);

        requestsLayout = (LinearLayout) fragmentView.findViewById(R.id.requests_layout);

        menuRecycler = (RecyclerView) fragmentView.findViewById(R.id.menu);

        prefs = new PrefStore(getActivity());
        /**
         * SERVICES
         */

        iconRecycler = (RecyclerView) fragmentView.findViewById(R.id.rv_view);
        String servicesPref = prefs.getServicesPrefs(AppState.servicesKey);
        String accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        // Started before the service strip is built; the reply is applied later on the main
        // thread, so everything below runs first and the strip comes from saved data alone.
        HomeFragment.HomeLoadTask loadTask = new HomeFragment.HomeLoadTask();
        String url = "https://service.example:8017/mobile/GetHome?accessToken=" + accessToken;
        loadTask.execute(new String[]{url});

        try {

            // If the saved string is not a JSON array, or an entry lacks one of the six keys, the
            // JSON call throws and the catch keeps whatever maps were added before that entry,
            // possibly none.
            JSONArray iconServices = new JSONArray(servicesPref);

            for (int i = 0; i < iconServices.length(); i++) {
                HashMap<String, String> iconMap = new HashMap<>();

                JSONObject iconObjects = iconServices.getJSONObject(i);


                iconMap.put("Id", iconObjects.getString("ID"));
                iconMap.put("Name", iconObjects.getString("Name"));
                iconMap.put("Soon", iconObjects.getString("ComingSoon"));
                iconMap.put("SortOrder", iconObjects.getString("SortOrder"));
                iconMap.put("img", iconObjects.getString("Icon"));
                iconMap.put("IconURL", iconObjects.getString("IconURL"));

                iconItems.add(iconMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        requireActivity().getSupportFragmentManager();

        iconAdapter = new ServiceAdapter2(getActivity(), iconItems);
        gridManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);
        menuRecycler.setLayoutManager((GridLayoutManager) gridManager);
        iconRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        StringUtils.setupRecycler(iconRecycler);
        iconRecycler.setAdapter(iconAdapter);

        scrollFab.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             // Scrolls to the last service icon; with no items
                                             // there is nothing to scroll to.
                                             if (!iconItems.isEmpty()) {
                                                 iconRecycler.smoothScrollToPosition(iconItems.size() - 1);
                                             }

                                         }
                                     }
        );

        // Each row opens one activity. Rows still set to GONE cannot be tapped, so their screens
        // stay unreachable from here until the reply shows them.
        invoicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent invoices = new Intent(getActivity(), Invoices.class);
                requireActivity().startActivity(invoices);
            }
        });

        // This row is shown only when ShowInspectionReports is true.
        reportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent checkList = new Intent(getActivity(), CheckList.class);
                requireActivity().startActivity(checkList);

            }
        });

        ticketsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tickets = new Intent(getActivity(), Tickets.class);
                getActivity().startActivity(tickets);

            }
        });

        showAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent services = new Intent(getActivity(), Services.class);
                startActivity(services);

            }
        });

        addressesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addresses = new Intent(getActivity(), Addresses.class);
                getActivity().startActivity(addresses);

            }
        });

        subscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent subscriptions = new Intent(getActivity(), Subscriptions.class);
                startActivity(subscriptions);

            }
        });
        requestsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent requests = new Intent(getActivity(), Requests.class);
                startActivity(requests);

            }
        });

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Fetches GetHome off the main thread and applies it on the main thread. doInBackground keeps
     * the body in response and returns null, so onPostExecute reads the field, not its argument;
     * AsyncTask makes that write visible to the main thread.
     */
    public class HomeLoadTask extends AsyncTask {

        // outer fragment, read by BannerClickListener
        final HomeFragment homeFragment = HomeFragment.this;

        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            try {
                URL url = new URL(args[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(HomeFragment.this, connection.getInputStream());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // A reply that arrives after the page was detached is ignored.
            if (getActivity() == null) {
                return;
            }
            if (response != null) {
                try {
                    // The reply must be a JSON object; otherwise this throws and nothing on the
                    // page is updated.
                    JSONObject jsonResponse = new JSONObject(response);

                    //get the statusCode and statusMessage of the json object

                    String statusMessage = jsonResponse.optString("StatusMessage");
                    int statusCode = jsonResponse.optInt("StatusCode");

                    // Read with opt methods, so a missing flag is false and a missing count is an
                    // empty string.
                    boolean hasTickets = jsonResponse.optBoolean("ShowTickets");
                    boolean hasAddresses = jsonResponse.optBoolean("ShowAddresses");
                    boolean hasSubscriptions = jsonResponse.optBoolean("ShowSubscriptions");
                    boolean hasInvoices = jsonResponse.optBoolean("ShowInvoices");
                    boolean hasChecklist = jsonResponse.optBoolean("ShowInspectionReports");
                    boolean hasRequests = jsonResponse.optBoolean("ShowRequests");
                    boolean hasQuotes = jsonResponse.optBoolean("ShowQuotes");
                    String quotesCount = jsonResponse.optString("QuotesCount");
                    String requestsCount = jsonResponse.optString("RequestsCount");
                    String ticketsCount = jsonResponse.optString("TicketsCount");
                    String invoicesCount = jsonResponse.optString("InvoicesCount");
                    String addressesCount = jsonResponse.optString("AddressesCount");
                    String checkListCount = jsonResponse.optString("InspectionsReportCount");
                    String maintenanceCount = jsonResponse.optString("MaintenanceServicesCount");
                    String subscriptionsCount = jsonResponse.optString("SubscriptionsCount");

                    // The menu is built before the status is checked, so a 400 reply still
                    // rebuilds it from whatever flags it carries; with none, only the services
                    // entry appears.
                    buildMenu(HomeFragment.this, hasTickets, hasAddresses, hasSubscriptions, hasInvoices, hasChecklist,
                            hasRequests, hasQuotes, quotesCount, requestsCount, ticketsCount, invoicesCount, addressesCount,
                            checkListCount, maintenanceCount, subscriptionsCount);

                    // Rows only go from hidden to visible here; a false flag leaves a row as
                    // onCreateView set it.
                    if(hasTickets){
                        ticketsLayout.setVisibility(View.VISIBLE);
                    }
                    if(hasAddresses){
                        addressesLayout.setVisibility(View.VISIBLE);
                    }
                    if(hasSubscriptions){
                        subscriptionLayout.setVisibility(View.VISIBLE);
                    }
                    if(hasInvoices){
                        invoicesLayout.setVisibility(View.VISIBLE);
                    }
                    if(hasChecklist){
                        reportsLayout.setVisibility(View.VISIBLE);
                    }

                    // Only 200 and 400 are handled; any other code, including 0 for a missing
                    // StatusCode, keeps the menu and rows already applied and shows no dialog.
                    switch (statusCode) {
                        case 200:
                            // A missing Banners array, or a banner without Title, ImageURL or
                            // VisitURL, throws and jumps to the error dialog; banners appended
                            // before it stay in the three lists, but the slider is not updated.
                            JSONArray array = jsonResponse.getJSONArray("Banners");
                            for (int i = 0; i < array.length(); i++) {
                                KeyValuePair keyValuePair = new KeyValuePair();
                                JSONObject banner = array.getJSONObject(i);
                                String.valueOf(i);

                                keyValuePair.key = banner.getString("Title");
                                keyValuePair.value = banner.getString("ImageURL");
                                banner.getString("VisitURL");

                                // ImageURL is the slide image and Title its caption, scaled to
                                // fit.
                                bannerImages.add(new com.denzcoskun.imageslider.models.SlideModel(keyValuePair.value, keyValuePair.key, com.denzcoskun.imageslider.constants.ScaleTypes.FIT));
                                bannerUrls.add(banner.getString("VisitURL"));
                                banners.add(keyValuePair);
                            }

                            // Set once after the loop with every banner of the reply; an empty
                            // Banners array gives an empty slider.
                            slider.setImageList(bannerImages);

                            // The listener is given this task and reaches the banner lists through
                            // homeFragment.
                            slider.setItemClickListener(new BannerClickListener(this));
                            break;
                        // Shows the server's StatusMessage, which is empty if absent.
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                    }
                    // Keeps a handled reply from also reaching the generic dialog below.
                    return;

                } catch (JSONException e) {
                    // Parse errors fall through to the dialog below; the menu and rows may already
                    // have been updated if the failure came after buildMenu.
                    e.printStackTrace();
                }
            }
            // reached when there is no response or it could not be parsed
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }
}
