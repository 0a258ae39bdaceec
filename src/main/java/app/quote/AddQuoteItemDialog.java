/*
 * Builds one quote line from the user's picks, stores it as a map of strings in
 * AppState.quoteItems and tells RequestQuoteFragment.adapter to redraw. Search dialogs opened from
 * the form get this fragment and hand choices back through writeRow, receive and accept, which
 * fill the id fields that submit later reads; a category must be chosen before the part search
 * opens. A nested dialog lists the stores that hold the chosen part: loadStores starts
 * StoresFetchTask, a 401 reply starts TokenRefreshTask, which saves new tokens and calls
 * loadStores again, and a 400 from the refresh clears the user id and opens login. All of these
 * share the fragment's public fields, so the nested dialog must assign its views before a fetch
 * runs.
 */
package app.quote;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.callback.KeyValueAcceptor;
import app.callback.PairReceiver;
import app.callback.SixFieldWriter;
import app.common.AppState;
import app.common.DialogUtils;
import app.list.StoreAdapter;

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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtils;
import app.network.NetworkUtils;
import ui.search.dialog.CategorySearchDialog;

/**
 * A full-screen fragment that also implements the three picker callbacks, so child search dialogs
 * built with it can write their results into its fields. Fields and views are public, and the
 * nested dialog and both tasks read and write them directly instead of getting them as arguments.
 */
public class AddQuoteItemDialog extends DialogFragment implements SixFieldWriter, KeyValueAcceptor, PairReceiver {

    public ImageView closeImage;
    /**
     * Set from getDialog in onStart; the close icon's handler dismisses through this field, so it
     * relies on onStart having run before the user can tap.
     */
    public Dialog dialog;
    public static final int DEFAULT_STYLE = 0;
    /**
     * availableQuantityText shows the stock count passed to writeRow and is cleared by accept; the
     * store link reads it to decide whether the store list may open.
     */
    public EditText availableQuantityText, serialText;
    public TextView titleText, storeLink;
    public EditText serviceText, categoryText, quantityText;
    public CardView serviceCard, categoryCard, partCard;
    public Button cancelButton, submitButton;
    /**
     * quantityTypeSpinner holds the fixed unit names set in onCreateView, while spinnerMaterial
     * holds the names parsed from the quoteString argument.
     */
    public MaterialSpinner quantityTypeSpinner, spinnerMaterial;
    public EditText hoursText, minutesText, serviceTypeText;
    /**
     * The views from here to storeAdapter stay null until a StoreListDialog runs its onCreate,
     * which assigns them; loadStores and both tasks use them, so they must run after that.
     */
    public ProgressBar progressBar;
    public CheckBox misuseCheck;
    public TextView noStoresText;
    public RecyclerView storeRecycler;
    public StoreAdapter storeAdapter;

    /**
     * Ids and names filled by the picker callbacks; the empty string means nothing is chosen yet,
     * which is what the store link and the part search handlers test for.
     */
    public String serviceId = "", serviceName = "", categoryId = "", partId = "", quoteString = "";
    /**
     * Filled together in one loop over quoteString; the spinner's position is used as the index
     * into materialRecords, so both lists are appended in the same order.
     */
    public List<String> materialNames = new ArrayList<>();
    public List<HashMap<String, String>> materialRecords = new ArrayList<>();
    /**
     * noteId and materialRequired come from the material spinner, quantityId and quantityType from
     * the unit spinner. quantityType starts as null, and HashMap accepts null as the TYPE value if
     * no unit is picked.
     */
    public String noteId = "", materialRequired = "", quantityId = "", quantityType, misuseText = "";

    /**
     * Backs storeAdapter; each StoreListDialog clears it on open and StoresFetchTask appends one
     * map per store with keys Store and AvailableQuantity.
     */
    public ArrayList<HashMap<String, String>> storeList = new ArrayList<>();


    /**
     * Inflates the form, binds views, wires the handlers, then parses quoteString into the
     * material spinner. The view ids do not match the roles of the fields they fill, so the
     * assignments below are the only record of which widget is which.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.dialog_request_material_new, container, false);

        closeImage = (ImageView) rootView.findViewById(R.id.imageView10);

        categoryText = (EditText) rootView.findViewById(R.id.id_type);
        serviceText = (EditText) rootView.findViewById(R.id.editText32);
        serviceCard = (CardView) rootView.findViewById(R.id.cardView35);
        CardView quantityCard = (CardView) rootView.findViewById(R.id.cardView36);
        availableQuantityText = (EditText) rootView.findViewById(R.id.id_partss);
        quantityText = (EditText) rootView.findViewById(R.id.id_part);
        EditText quantityTypeText = (EditText) rootView.findViewById(R.id.id_partsss);
        submitButton = (Button) rootView.findViewById(R.id.button9);
        categoryCard = (CardView) rootView.findViewById(R.id.cardView8);
        cancelButton = (Button) rootView.findViewById(R.id.button11);
        quantityTypeSpinner = (MaterialSpinner) rootView.findViewById(R.id.id_quantity_type);
        titleText = (TextView) rootView.findViewById(R.id.textView11);
        ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBar17);
        minutesText = (EditText) rootView.findViewById(R.id.editText33);
        hoursText = (EditText) rootView.findViewById(R.id.editText38);
        spinnerMaterial = (MaterialSpinner) rootView.findViewById(R.id.editText12);
        partCard = (CardView) rootView.findViewById(R.id.cardViewService);
        serviceTypeText = (EditText) rootView.findViewById(R.id.editTextService);
        storeLink = (TextView) rootView.findViewById(R.id.button36);
        serialText = (EditText) rootView.findViewById(R.id.editText37);
        misuseCheck = (CheckBox) rootView.findViewById(R.id.productMisuse);

        titleText.setText(R.string.add_quote_item);

        // The fragment must be created with an arguments Bundle holding quoteString; getArguments
        // returns null otherwise and the next line throws.
        Bundle bundle = getArguments();
        quoteString = bundle.getString("quoteString");

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the field set in onStart rather than calling dismiss on the fragment.
                dialog.dismiss();
            }
        });

        storeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no part picked the user is told to select one. With a part, an empty stock
                // field does nothing, and the text is parsed as a double: "0" shows
                // parts_not_available, while "2.5" opens the store list.
                if (!partId.equals("")) {
                    String quantity = availableQuantityText.getText().toString();
                    if (!quantity.equals("")) {
                        if (Double.valueOf(quantity) > 0) {
                            // StoreListDialog is an inner class, so its onCreate writes the store
                            // views into this fragment's fields and then calls loadStores with
                            // this fragment.
                            new StoreListDialog(getActivity()).show();
                        } else
                            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.parts_not_available));
                    }
                } else DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_part));
            }
        });


        partCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card and the text field open the same ServiceSearchDialog2, with this
                // fragment passed in; receive is the method that takes a service name and id.
                DialogFragment newFragment = new ServiceSearchDialog2(AddQuoteItemDialog.this);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                newFragment.show(transaction, "FullScreenDialogSearch");
            }
        });

        serviceTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same picker as the card above, so a tap on either gives the same result.
                DialogFragment newFragment = new ServiceSearchDialog2(AddQuoteItemDialog.this);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                newFragment.show(transaction, "FullScreenDialogSearch");
            }
        });


        // Checks run in a fixed order and the first failure shows its message and stops: service,
        // then material, then the duration, then, when the material needs parts, category, part
        // and quantity. A row is added only when every check passes.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fields are read under the names of the values they are stored as.
                // serviceText holds the chosen category and categoryText holds the chosen part.
                // hoursText feeds hour, and minutesText feeds minutesEntry. The map keys below
                // follow this pairing, so CATEGORY gets partName and PART gets category.
                String partName = serviceText.getText().toString();
                String category = categoryText.getText().toString();
                String quantity = quantityText.getText().toString();
                String hourString = quantityText.getText().toString();
                String hour = hoursText.getText().toString();
                String minutesEntry = minutesText.getText().toString();
                String materialText = spinnerMaterial.getText().toString();
                String serviceType = serviceTypeText.getText().toString();

                // Stored as the text "yes" or "no" under misuseTxt in the row.
                misuseText = misuseCheck.isChecked() ? "yes" : "no";

                // An empty service field shows select_service; a material spinner still reading
                // "Select" shows select_service_type.
                if (!serviceType.equals("")) {
                    if (!materialText.equals("Select")) {
                        // An empty hours field needs minutes, and they must parse above zero; a
                        // filled hours field must parse above zero and the minutes are optional.
                        // Both branches build the same map and differ only in the duration math.
                        if (hour.equals("")) {
                            if (!minutesEntry.equals("")) {
                                if (Integer.parseInt(minutesEntry) > 0) {
                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case; an empty materialRequired gives false, which
                                    // takes the placeholder branch.
                                    Boolean requested = Boolean.parseBoolean(materialRequired);
                                    String duration = "";
                                    final HashMap<String, String> map = new HashMap<>();
                                    map.put("serID", serviceId);
                                    map.put("serName", serviceName);

                                    map.put("misuseTxt", misuseText);

                                    // When the material needs parts, the category text, then the
                                    // part text, then the quantity must be non-empty. Ids come
                                    // from the fields set by the callbacks, the names from the
                                    // text fields.
                                    if (requested) {
                                        if (!partName.equals("")) {

                                            map.put("Cat_ID", categoryId);
                                            map.put("CATEGORY", partName);

                                            if (!category.equals("")) {
                                                if (!quantity.equals("")) {
                                                    map.put("ID", partId);
                                                    map.put("PART", category);
                                                    map.put("QUANTITY", quantity);
                                                    map.put("TYPE", quantityType);
                                                    map.put("QuantityId", quantityId);
                                                } else {
                                                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.enter_quantity));
                                                    return;
                                                }
                                            } else {
                                                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_part));
                                                return;
                                            }
                                        } else {
                                            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
                                            return;
                                        }
                                    } else {
                                        // Placeholder values mark a row with no part: ids of "-1",
                                        // empty names and type, and a quantity of "0".
                                        map.put("Cat_ID", "-1");
                                        map.put("CATEGORY", "");
                                        map.put("ID", "-1");
                                        map.put("PART", "");
                                        map.put("QUANTITY", "0");
                                        map.put("TYPE", "");
                                        map.put("QuantityId", "-1");
                                    }
                                    // Duration in hours, the minutes given as a fraction of an hour
                                    try {
                                        // This branch runs only with the hours field empty, so hrs
                                        // becomes "0" and the duration comes from minutes alone;
                                        // 45 minutes gives 45 / 60 = 0.75, written as "0.75".
                                        String hrs = !hour.equals("") ? hour : "0";
                                        Double hours = Double.valueOf(hrs);
                                        Double minutes = Double.valueOf(minutesEntry);
                                        if (hours > 0) {
                                            Double total = minutes / 60 + hours;
                                            // Locale.ENGLISH keeps a dot as the decimal mark
                                            // whatever the device locale is.
                                            duration = String.format(Locale.ENGLISH, "%.2f", total);
                                        } else {
                                            Double minuteDecimal = minutes / 60;
                                            duration = String.format(Locale.ENGLISH, "%.2f", minuteDecimal);
                                        }
                                    } catch (Exception e) {
                                    }

                                    // If parsing threw, the empty catch leaves duration as "" and
                                    // the row is still added with that value.
                                    map.put("hour", duration);
                                    // note holds the material name shown on the spinner and noteId
                                    // its ID from the quoteString array.
                                    map.put("note", materialText);
                                    map.put("noteId", noteId);
                                    // The new row is added to the shared static list, and the
                                    // adapter's static instance is told to redraw.
                                    // RequestQuoteFragment.adapter must already exist while this
                                    // dialog is open.
                                    AppState.quoteItems.add(map);
                                    RequestQuoteFragment.adapter.notifyDataSetChanged();
                                    // Closes only this fragment; the caller sees the new row
                                    // through the shared list and the redraw above.
                                    dismiss();
                                } else {
                                    // Minutes of zero or below end the click with no message and
                                    // no row.
                                    return;
                                }
                            } else
                                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_working_duration));
                        } else {
                            // The hours text is parsed as an int here, so a value like "1.5" is
                            // not accepted by this check.
                            if (Integer.parseInt(hour) > 0) {

                                Boolean requested = Boolean.parseBoolean(materialRequired);
                                String duration = "";
                                final HashMap<String, String> map = new HashMap<>();
                                map.put("serID", serviceId);
                                map.put("serName", serviceName);
                                map.put("misuseTxt", misuseText);
                                // Same part checks as the minutes-only branch: category, then
                                // part, then quantity, each missing one stopping with its message.
                                if (requested) {
                                    if (!partName.equals("")) {

                                        map.put("Cat_ID", categoryId);
                                        map.put("CATEGORY", partName);

                                        if (!category.equals("")) {
                                            if (!quantity.equals("")) {
                                                map.put("ID", partId);
                                                map.put("PART", category);
                                                map.put("QUANTITY", quantity);
                                                map.put("TYPE", quantityType);
                                                map.put("QuantityId", quantityId);
                                            } else {
                                                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.enter_quantity));
                                                return;
                                            }
                                        } else {
                                            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_part));
                                            return;
                                        }
                                    } else {
                                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
                                        return;
                                    }
                                } else {
                                    // Same placeholder set as the minutes-only branch for a
                                    // material that needs no part.
                                    map.put("Cat_ID", "-1");
                                    map.put("CATEGORY", "");
                                    map.put("ID", "-1");
                                    map.put("PART", "");
                                    map.put("QUANTITY", "0");
                                    map.put("TYPE", "");
                                    map.put("QuantityId", "-1");
                                }
                                // Duration in hours, the minutes given as a fraction of an hour
                                try {
                                    // Minutes may be empty here and count as zero. Hours "1" with
                                    // minutes "15" gives 15 / 60 + 1 = 1.25, written as "1.25".
                                    String min = minutesEntry.equals("") ? "0" : minutesEntry;
                                    Double hours = Double.valueOf(hour);
                                    Double minutes = Double.valueOf(min);
                                    if (minutes > 0) {
                                        Double total = minutes / 60 + hours;
                                        duration = String.format(Locale.ENGLISH, "%.2f", total);
                                    } else {
                                        // With no minutes the value is written by String.valueOf,
                                        // so hours "3" becomes "3.0" with one decimal instead of
                                        // the two that the format above gives.
                                        duration = String.valueOf(hours);
                                    }
                                } catch (Exception e) {
                                }

                                map.put("hour", duration);
                                map.put("note", materialText);
                                map.put("noteId", noteId);
                                // Same shared list and adapter redraw as the minutes-only branch.
                                AppState.quoteItems.add(map);
                                RequestQuoteFragment.adapter.notifyDataSetChanged();
                                dismiss();
                            } else {
                                // Hours of zero or below end the click with no message and no row.
                                return;
                            }
                        }
                    } else
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_service_type));
                } else
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_service));
            }
        });

        // The part search needs the category id from accept, passed in as the "ID" argument; with
        // none chosen the user is told to select a category.
        categoryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!categoryId.equals("")) {
                    DialogFragment newFragment = new PartSearchDialog(AddQuoteItemDialog.this);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle arguments = new Bundle();
                    arguments.putString("ID", categoryId);
                    newFragment.setArguments(arguments);
                    newFragment.show(transaction, "FullScreenDialogCategoryParts");
                } else
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
            }
        });

        // Same action as the category card above, opened from the text field.
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!categoryId.equals("")) {
                    DialogFragment newFragment = new PartSearchDialog(AddQuoteItemDialog.this);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle arguments = new Bundle();
                    arguments.putString("ID", categoryId);
                    newFragment.setArguments(arguments);
                    newFragment.show(transaction, "FullScreenDialogCategoryParts");
                } else
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
            }
        });

        // The category picker gets this fragment; accept is the method that takes a category name
        // and id.
        serviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new CategorySearchDialog(AddQuoteItemDialog.this);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                newFragment.show(transaction, "FullScreenDialogSearch");
            }
        });


        // Same picker as the text field above, opened from the card.
        serviceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new CategorySearchDialog(AddQuoteItemDialog.this);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                newFragment.show(transaction, "FullScreenDialogSearch");
            }
        });

        // Asks for confirmation in a separate plain dialog instead of closing at once, so entered
        // values are not lost by a single tap.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final android.app.Dialog dialog = new android.app.Dialog(getActivity());
                ((TextView) StringUtils.setUpDialog(dialog, Window.FEATURE_NO_TITLE, false, R.layout.dialog_reset, R.id.textView185))
                        .setText(R.string.cancel_add_quote_item);

                ((TextView) dialog.findViewById(R.id.txt_dia)).setText(getString(R.string.are_you_sure));
                ((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This button closes the confirmation and then the whole form, dropping
                        // the entries.
                        dialog.dismiss();
                        dismiss();
                    }
                });

                ((Button) dialog.findViewById(R.id.button40)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This button closes only the confirmation and leaves the form open with
                        // its entries.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // These fixed unit names fill the spinner. Picking one copies its text onto the spinner and
        // keeps it as the row's TYPE, with its id ("Pieces" 1, "Liters" 2, "Meters" 3).
        quantityTypeSpinner.setItems(new String[]{"Pieces", "Liters", "Meters"});
        quantityTypeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                String selectedText = (String) item;
                quantityTypeSpinner.setText(selectedText);
                quantityType = selectedText;
                quantityId = String.valueOf(position + 1);
            }
        });

        // quoteString must be a JSON array of objects with Name, ID and MaterialRequired; Name
        // goes to the spinner list and the other two to the matching record.
        JSONArray array = null;
        try {
            array = new JSONArray(quoteString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                materialNames.add(object.getString("Name"));
                HashMap<String, String> map = new HashMap<>();
                map.put("ID", object.getString("ID"));
                map.put("MaterialRequired", object.getString("MaterialRequired"));
                materialRecords.add(map);
            }
        } catch (JSONException e) {
            // On a parse error the loop stops and the entries read before it stay in both lists.
            e.printStackTrace();
        }

        spinnerMaterial.setItems(materialNames);
        spinnerMaterial.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                String selectedText = (String) item;
                spinnerMaterial.setText(selectedText);
                // The spinner position indexes materialRecords, so the record at that position
                // supplies the noteId and the materialRequired flag that submit tests.
                noteId = materialRecords.get(position).get("ID");
                materialRequired = materialRecords.get(position).get("MaterialRequired");
            }
        });

        // Adds the underline flag to the existing paint flags so the store link looks like a link.
        storeLink.setPaintFlags(storeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return rootView;
    }

    /**
     * Takes the picked part: col1 is the part name shown in categoryText, col2 the part id and
     * col3 its available quantity; the other three columns are not used. The unit is reset to "-1"
     * and "" and the serial field cleared, so a unit must be chosen again for the new part.
     */
    @Override
    public void writeRow(String col1, String col2, String col3, String col4, String col5, String col6) {
        categoryText.setText(col1);
        partId = col2;
        availableQuantityText.setText(col3);
        quantityId = "-1";
        quantityType = "";
        serialText.setText("");
    }

    /**
     * Takes the picked service: the first argument is the name shown in the service field and the
     * second is its id.
     */
    @Override
    public void receive(String id, String key1) {
        serviceId = key1;
        serviceName = id;
        serviceTypeText.setText(id);
    }

    /**
     * Takes the picked category and clears the part name and stock fields, so the part check at
     * submit fails until a part is picked again for the new category.
     */
    @Override
    public void accept(String s, String catId) {
        serviceText.setText(s);
        categoryId = catId;
        availableQuantityText.setText("");
        categoryText.setText("");

    }

    /**
     * Applies the full-screen dialog style before the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    /**
     * Stretches the window to fill the screen in both directions and keeps the dialog in the field
     * the close icon uses; getDialog can be null, so the layout call is guarded.
     */
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * A plain dialog showing the stores for partId; each open builds a fresh list view and starts
     * a new fetch.
     */
    public class StoreListDialog extends Dialog {

        public Button closeButton;

        public StoreListDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_store);

            closeButton = (Button) findViewById(R.id.button37);
            storeRecycler = (RecyclerView) findViewById(R.id.recyclerView2);
            progressBar = (ProgressBar) findViewById(R.id.progressBar24);
            noStoresText = (TextView) findViewById(R.id.textView166);

            // Clearing first keeps stores from an earlier open out of this list; the fetch then
            // appends to it.
            storeList.clear();
            // getActivity resolves to the outer fragment's method, so the adapter and layout
            // manager use the hosting activity.
            storeAdapter = new StoreAdapter(getActivity(), storeList);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            storeRecycler.setLayoutManager(mLayoutManager);
            storeRecycler.addItemDecoration(new DividerItemDecoration(storeRecycler.getContext(), DividerItemDecoration.VERTICAL));
            StringUtils.configureRecycler(storeRecycler);
            storeRecycler.setAdapter(storeAdapter);

            // Runs after progressBar is assigned, since loadStores shows it on the first line that
            // touches a view.
            loadStores(AddQuoteItemDialog.this);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Builds the store lookup URL and starts StoresFetchTask on the given fragment. It needs a
     * StoreListDialog to have assigned progressBar and the list views, and it is called again by
     * TokenRefreshTask after new tokens are saved.
     */
    public static void loadStores(AddQuoteItemDialog activity) {
        Context context = activity.getActivity();
        SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences userTypePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences accessPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences refreshPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences defaultCountryPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences colorsPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences declineReasonsPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences showJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences trackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences languagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences contactTelPref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences contactWebPref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences paymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences invoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);


        // The user id and access token are read from their preference files, with "" as the
        // default when a value is missing.
        String idDriver = idPref != null ? idPref.getString(AppState.idKey, "") : "";
        String accesstoken = accessPref != null ? accessPref.getString(AppState.accessTokenKey, "") : "";
        String apiUrl = StringUtils.concat("https://service.example:8017/mobile/GetStoresForPart?loggedInUserID=", idDriver, "&accessToken=", accesstoken, "&partID=").toString();
        // The part id from writeRow is appended last, after the partID parameter name.
        apiUrl += activity.partId;
        activity.progressBar.setVisibility(View.VISIBLE);

        // The request starts only when NetworkUtils.isNetworkAvailable returns true for the
        // hosting activity.
        if (NetworkUtils.isNetworkAvailable(activity.getActivity(), true))
            activity.new StoresFetchTask().execute(apiUrl);
    }

    /**
     * Fetches the stores for one part. The body is kept in the response field rather than
     * returned, and onPostExecute reads that field on the main thread.
     */
    public class StoresFetchTask extends AsyncTask<String, Void, String> {

        public String response;

        @Override
        public String doInBackground(String... args) {
            URL url;
            HttpURLConnection urlConnection;

            try {
                url = new URL(args[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Only an HTTP 200 reply is read; for any other code response stays null and the
                // post step shows service_not_available.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(AddQuoteItemDialog.this, urlConnection.getInputStream());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned value is not used; the result travels through the response field.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // Hides the spinner whatever the outcome; the 401 branch shows it again for the token
            // refresh.
            progressBar.setVisibility(View.GONE);

            // The body must be a JSON object with StatusCode; optInt gives 0 when it is absent,
            // which falls to the silent default case.
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    String message = object.optString("StatusMessage");
                    final int statusCode = object.optInt("StatusCode");
                    switch (statusCode) {
                        // Each store adds its name and available quantity to storeList; a store
                        // missing either key throws JSONException, which skips the redraw and ends
                        // in the service_not_available dialog.
                        case 200:
                            JSONArray array = object.optJSONArray("PartStores");
                            // A missing PartStores array adds nothing, so the empty-list message
                            // is shown.
                            for (int i = 0; array != null && i < array.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject store = array.getJSONObject(i);
                                map.put("Store", store.getString("Store"));
                                map.put("AvailableQuantity", store.getString("AvailableQuantity"));

                                storeList.add(map);
                            }

                            storeAdapter.notifyDataSetChanged();
                            // Either the list or the no-stores text is shown, never both.
                            if (storeList.size() == 0) {
                                storeRecycler.setVisibility(View.GONE);
                                noStoresText.setVisibility(View.VISIBLE);
                            } else {
                                storeRecycler.setVisibility(View.VISIBLE);
                                noStoresText.setVisibility(View.GONE);
                            }
                            return;
                        case 400:
                            // A 400 reply shows the server's StatusMessage as it stands.
                            DialogUtils.showDialog(getActivity(), message, "OK");
                            return;
                        case 401:
                            // Access token rejected: refresh it, then the store list is loaded again
                            Context context = getActivity();
                            SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userTypePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultCountryPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineReasonsPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences trackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences languagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelPref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebPref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences invoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Both tokens come from their own preference files, with "" when
                            // absent, and go into the refresh request's query.
                            String accesstoken = accessPref != null ? accessPref.getString(AppState.accessTokenKey, "") : "";
                            String refreshToken = refreshPref != null ? refreshPref.getString(AppState.refreshTokenKey, "") : "";

                            // Shown again while the refresh runs; TokenRefreshTask hides it in its
                            // post step.
                            progressBar.setVisibility(View.VISIBLE);
                            TokenRefreshTask refreshTask = new TokenRefreshTask();
                            refreshTask.execute("https://service.example:8017/mobile/RefreshToken?accessToken=" + accesstoken + "&refreshToken=" + refreshToken);
                            return;
                        // Any other status ends here with no message.
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the body was missing or its JSON could not be read.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Asks the server for new tokens after a 401 from the store lookup; the reply body is kept in
     * the response field, just as in StoresFetchTask.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {

        public String response;

        @Override
        public String doInBackground(String... args) {
            URL url;
            HttpURLConnection urlConnection;

            try {
                url = new URL(args[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                // As in the store lookup, only an HTTP 200 body is read and any other code leaves
                // response null.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    response = readStream(AddQuoteItemDialog.this, urlConnection.getInputStream());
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

            // Hides the spinner; loadStores shows it again on a successful refresh.
            progressBar.setVisibility(View.GONE);

            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    object.optString("StatusMessage");
                    final int statusCode = object.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // The new tokens are stored, and loadStores reads them from preferences.
                            // StoreAdapter's list is not cleared here, but the failed 401 attempt
                            // added nothing to it.
                            Context tokenContext = getActivity();
                            // Both tokens are written before loadStores runs, since it reads the
                            // access token back from these same preference files.
                            tokenContext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.accessTokenKey, object.getString("AccessToken")).commit();
                            tokenContext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.refreshTokenKey, object.getString("RefreshToken")).commit();
                            loadStores(AddQuoteItemDialog.this);
                            return;
                        case 400:
                            // Refresh failed: clear the stored user id and go back to login
                            Context context = getActivity();
                            SharedPreferences locationPref = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences idPref = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences userTypePref = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences accessPref = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences refreshPref = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences namePref = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences mobilePref = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences defaultCountryPref = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences emailPref = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences verifiedPref = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences countryPref = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences servicesPref = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences addressPref = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences cancelPref = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences statusPref = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences usersPref = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences unitPref = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences colorsPref = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences carTypesPref = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences declineReasonsPref = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences showJobsPref = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences updatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences proImagePref = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences ticketIdPref = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences showMessagePref = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences trackingPref = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences showTripPref = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences tripPref = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences howPref = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences showServicesPref = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences offDaysPref = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences changePasswordPref = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences rememberPref = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences passwordPref = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences logNumPref = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences languagePref = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences contactTelPref = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences contactEmailPref = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences contactWebPref = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences paymentsPref = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences invoicesPref = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences maxFileSizePref = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                            // Only the stored user id is blanked here; the tokens stay as they
                            // were.
                            SharedPreferences.Editor editor = idPref.edit();
                            editor.putString(AppState.idKey, "");
                            editor.commit();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK starts login in a fresh task and removes
                            // the activities of the old one, so back does not return to this form.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        // Any other refresh status ends here with no message and no retry.
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the refresh reply was missing or its JSON could not be read.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks in the
     * body are dropped. On a read error it returns what was read so far, and the reader is closed
     * in the finally block either way.
     */
    public static String readStream(AddQuoteItemDialog activity, InputStream inputStream) {
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // InputStreamReader without a charset uses the platform default to decode the bytes.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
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
        return buffer.toString();
    }
}
