/*
 * Full-screen dialog fragment that builds one quote line item and sends it to a server for the
 * quote it was opened with. The item is made from a chosen service, a service type taken from a
 * materials JSON array, an optional category, part and quantity, a working duration and a misuse
 * check box. Picker dialogs are handed this fragment, and its writeRow, accept and receive methods
 * fill the fields that the create button later reads. The create button appends the item to the
 * shared AppState.messageList, serialises that whole list into itemsJson and calls postQuoteItem,
 * whose AddQuoteItemTask sends it; a StatusCode 401 reply runs refreshToken, and RefreshTokenTask
 * saves new tokens and posts again. A store dialog lists stock per store for the chosen part
 * through loadStores and PartStoresTask, with StoresRetryTask doing the token refresh and reload,
 * and the loader and progressBar fields these tasks share must exist before a request starts.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkUtils;
import ui.search.dialog.CategorySearchDialog;

/**
 * Implements SixFieldWriter, KeyValueAcceptor and PairReceiver so that the part, category and
 * service pickers can be given this instance and write their selection back into its fields. The
 * public fields below are the state shared between the view listeners, the inner dialogs and
 * tasks, and the static request helpers, which reach them through the fragment reference they are
 * passed.
 */
public class AddQuoteItemFragment extends DialogFragment implements SixFieldWriter, KeyValueAcceptor, PairReceiver {
    /**
     * Window of this fragment, captured in onStart; the close icon dismisses through it, so it is
     * null until onStart has run.
     */
    public Dialog dialog;
    public ImageView imageViewIcon;
    /**
     * The part, category and service text fields are clicked to open pickers and are filled by the
     * callback methods; the create button reads them all as plain text, with "" meaning not filled
     * in.
     */
    public EditText editTextPart, editTextCategory, editTextQuantity, editTextRemarks, editTextMinutes, editTextHours,
            editTextServiceName;
    /**
     * editTextQuantityType offers three fixed units; editTextMaterial lists the names parsed from
     * materialsJson, and its selected position indexes materials_items.
     */
    public MaterialSpinner editTextQuantityType, editTextMaterial;
    /**
     * cardViewSearchPart opens the category picker, cardViewQuantity opens the part picker and
     * cardViewService opens the service picker.
     */
    public CardView cardViewSearchPart, cardViewQuantity, cardViewService;
    public Button buttonCreate, buttonCancel;
    /**
     * Not bound in onCreateView: StoreListDialog.onCreate assigns storesList, noStoresText and
     * progressBar from its own layout, and loadStores, PartStoresTask and StoresRetryTask then
     * work on those views.
     */
    public RecyclerView storesList;
    public TextView textViewTitle, noStoresText, storesLink;
    /**
     * Null until a StoreListDialog has been created; loadStores, PartStoresTask and
     * StoresRetryTask toggle its visibility, so they depend on that dialog having been built
     * first.
     */
    public ProgressBar progressBar;
    /**
     * Holds the stock value written by writeRow; the stores link parses it as a double and opens
     * the store list just when it is above zero. accept empties it when the category changes.
     */
    public EditText stockEdit;
    /**
     * Non-cancelable progress dialog made in onCreateView; postQuoteItem and refreshToken show it,
     * and the onPostExecute of AddQuoteItemTask and RefreshTokenTask dismiss it.
     */
    public LoaderDialog loader;
    /**
     * quoteId and materialsJson come from the constructor or the argument bundle. itemsJson is
     * rebuilt by the create button just before postQuoteItem reads it. partId and categoryId are
     * set by writeRow and accept, materialId and materialRequired by the service-type spinner.
     * partType starts as null and becomes a unit label from the quantity-type spinner or "" from
     * writeRow.
     */
    public String quoteId = "", itemsJson = "", materialsJson = "", partId = "", partType, categoryId = "", materialId = "", materialRequired = "";
    /**
     * serviceId and serviceName are set together by receive; misuseText is rewritten to "yes" or
     * "no" from the check box on each create press.
     */
    public String serviceId = "", serviceName = "", misuseText = "";
    /**
     * Parallel lists filled in the same loop from materialsJson: position i of materials_list is
     * the spinner label, and position i of materials_items holds that entry's ID and
     * MaterialRequired.
     */
    public List<String> materials_list = new ArrayList<>();
    public List<HashMap<String, String>> materials_items = new ArrayList<>();
    /**
     * Backing list handed to StoreAdapter; StoreListDialog empties it and PartStoresTask appends
     * one map per store with the keys Store and AvailableQuantity.
     */
    public ArrayList<HashMap<String, String>> storesItems = new ArrayList<>();
    public StoreAdapter storeAdapter;
    /**
     * Set to "1", "2" or "3" by the quantity-type spinner (position plus one) and reset to "-1" by
     * writeRow; it is sent as QuantityId when the chosen service type requires a part, and "-1" is
     * sent otherwise.
     */
    public String quantityId = "";
    /**
     * Its state becomes misuseText, "yes" or "no", when the create button is pressed.
     */
    public CheckBox checkBox;

    /**
     * Reads quoteId and materialsJson back from the argument bundle, keeping the current field
     * values as defaults; this is what restores them when the framework recreates the fragment
     * through the no-argument constructor. The full-screen style is set here because setStyle has
     * no effect once the dialog has been created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            quoteId = args.getString("quoteId", quoteId);
            materialsJson = args.getString("materials", materialsJson);
        }
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    /**
     * Stretches the dialog window to match the parent in both directions so the fragment fills the
     * screen. getDialog returns null when the fragment is not shown as a dialog, and the null
     * check then skips the resize.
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
     * Keeps quote_id and materials both in fields and in the argument bundle; the fields serve
     * this instance at once, while the bundle survives recreation and is read back in onCreate.
     */
    public AddQuoteItemFragment(String quote_id, String materials) {
        this.quoteId = quote_id;
        this.materialsJson = materials;
        Bundle args = new Bundle();
        args.putString("quoteId", quote_id);
        args.putString("materials", materials);
        setArguments(args);
    }

    /**
     * Public no-argument constructor the framework uses to recreate the fragment; the state then
     * comes from the arguments in onCreate.
     */
    public AddQuoteItemFragment() {
    }

    /**
     * Inflates the layout, binds the views, wires the click and selection listeners and fills the
     * service-type spinner from materialsJson. The listeners read the fragment fields when they
     * fire, not when they are set up, so values written later by the picker callbacks are seen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_request_material_new, container, false);
        imageViewIcon = rootView.findViewById(R.id.imageView10);
        editTextPart = rootView.findViewById(R.id.id_type);
        editTextCategory = rootView.findViewById(R.id.editText32);
        cardViewSearchPart = rootView.findViewById(R.id.cardView35);
        CardView cardViewSearchCategory = rootView.findViewById(R.id.cardView36);
        stockEdit = rootView.findViewById(R.id.id_partss);
        editTextQuantity = rootView.findViewById(R.id.id_part);
        EditText editTextParts = rootView.findViewById(R.id.id_partsss);
        buttonCreate = rootView.findViewById(R.id.button9);
        cardViewQuantity = rootView.findViewById(R.id.cardView8);
        buttonCancel = rootView.findViewById(R.id.button11);
        editTextQuantityType = rootView.findViewById(R.id.id_quantity_type);
        textViewTitle = rootView.findViewById(R.id.textView11);
        ProgressBar progressBarMain = rootView.findViewById(R.id.progressBar17);
        editTextMinutes = rootView.findViewById(R.id.editText33);
        editTextHours = rootView.findViewById(R.id.editText38);
        editTextMaterial = rootView.findViewById(R.id.editText12);
        cardViewService = rootView.findViewById(R.id.cardViewService);
        editTextServiceName = rootView.findViewById(R.id.editTextService);
        storesLink = rootView.findViewById(R.id.button36);
        editTextRemarks = rootView.findViewById(R.id.editText37);
        checkBox = rootView.findViewById(R.id.productMisuse);
        textViewTitle.setText(R.string.add_quote_item);
        // The loader is made here with the hosting activity, so postQuoteItem and refreshToken
        // need this view to exist first; setCancelable(false) keeps the user from closing it while
        // a request is pending.
        loader = new LoaderDialog(getActivity());
        loader.setCancelable(false);
        // Empties the shared queue of pending items when the view is built, so a create press
        // sends the items queued since then. Items stay in the list after any reply other than
        // StatusCode 200, so a later create press sends them again together with the new item.
        AppState.messageList.clear();
        // The close icon dismisses the window captured in onStart without asking, unlike the
        // cancel button, and leaves the queue as it is.
        imageViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The stores link needs a part, meaning a non-empty partId, and a positive stock. With an
        // empty stock field it does nothing; for example stock "0" shows parts_not_available, and
        // stock "3" opens StoreListDialog, whose onCreate starts loadStores.
        storesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (partId.equals("")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_part));
                } else {
                    String stock_text = stockEdit.getText().toString();
                    if (stock_text.equals("")) {
                        return;
                    }
                    // Double.valueOf accepts decimals, so a stock of "0.5" counts as available
                    // while "0" or a negative value does not.
                    double stock_num = Double.valueOf(stock_text);
                    if (stock_num > 0) {
                        new StoreListDialog(getActivity()).show();
                    } else {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.parts_not_available));
                    }
                }
            }
        });
        // The service card and the service text field below both open ServiceSearchDialog2 with
        // this fragment as its target and the same tag; receive is the PairReceiver method that
        // stores serviceId and serviceName.
        cardViewService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceSearchDialog2 dialog2 = new ServiceSearchDialog2(AddQuoteItemFragment.this);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                dialog2.show(transaction, "FullScreenDialogSearch");
            }
        });
        editTextServiceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceSearchDialog2 dialog2 = new ServiceSearchDialog2(AddQuoteItemFragment.this);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                dialog2.show(transaction, "FullScreenDialogSearch");
            }
        });
        // Checks run in a fixed order: service name, service type, duration, then category, part
        // and quantity when the service type requires material. A failed check shows a message and
        // returns before anything is queued, except a zero duration, which returns silently. Once
        // they pass, the item map joins AppState.messageList, the whole list is serialised into
        // itemsJson and postQuoteItem sends it.
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String category = editTextCategory.getText().toString();
                String part = editTextPart.getText().toString();
                String quantity = editTextQuantity.getText().toString();
                editTextQuantity.getText().toString();
                String hours = editTextHours.getText().toString();
                String minutes = editTextMinutes.getText().toString();
                String material = editTextMaterial.getText().toString();
                String serviceName_text = editTextServiceName.getText().toString();
                // The new item's map gets this value; items already queued keep the misuse value
                // they were created with.
                if (checkBox.isChecked()) {
                    misuseText = "yes";
                } else {
                    misuseText = "no";
                }
                // Stays "" if the number parsing below fails, and is then sent as an empty hour
                // value.
                String duration = "";
                if (serviceName_text.equals("")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_service));
                    return;
                }
                // The spinner text "Select" is treated as no service type chosen.
                if (material.equals("Select")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_service_type));
                    return;
                }
                // The branch depends on which duration field is empty. With hours empty, minutes
                // are required and must be above zero; with hours given, hours must be above zero
                // and minutes are optional. For example hours "" with minutes "0", or hours "0"
                // with any minutes, passes neither test and the press ends with no message.
                if (hours.equals("")) {
                    if (minutes.equals("")) {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_working_duration));
                    } else {
                        int minutes_num = Integer.parseInt(minutes);
                        if (minutes_num > 0) {
                            // Boolean.parseBoolean yields true just for "true" in any letter case,
                            // so an empty materialRequired or any other text takes the placeholder
                            // branch below.
                            Boolean required_bool = Boolean.parseBoolean(materialRequired);
                            HashMap<String, String> fillMap = new HashMap<>();
                            fillMap.put("serID", serviceId);
                            fillMap.put("serName", serviceName);
                            fillMap.put("misuseTxt", misuseText);
                            // When the service type requires material, the category, part and
                            // quantity must all be filled in. The map built so far is dropped on a
                            // failed check, since it is added to the queue further down.
                            if (required_bool) {
                                if (category.equals("")) {
                                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
                                    return;
                                }
                                fillMap.put("Cat_ID", categoryId);
                                fillMap.put("CATEGORY", category);
                                if (part.equals("")) {
                                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_part));
                                    return;
                                } else if (quantity.equals("")) {
                                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.enter_quantity));
                                    return;
                                } else {
                                    fillMap.put("ID", partId);
                                    fillMap.put("PART", part);
                                    fillMap.put("QUANTITY", quantity);
                                    fillMap.put("TYPE", partType);
                                    fillMap.put("QuantityId", quantityId);
                                }
                            } else {
                                // Without a required part the item still carries the part fields,
                                // filled with placeholders: "-1" for the ids, "0" for the quantity
                                // and "" for the texts, so each serialised item has the same
                                // twelve fields.
                                fillMap.put("Cat_ID", "-1");
                                fillMap.put("CATEGORY", "");
                                fillMap.put("ID", "-1");
                                fillMap.put("PART", "");
                                fillMap.put("QUANTITY", "0");
                                fillMap.put("TYPE", "");
                                fillMap.put("QuantityId", "-1");
                            }
                            try {
                                // In this branch hours is known to be empty, so it becomes "0",
                                // hours_db is 0 and the minutes-only format below is the one used;
                                // for example 45 minutes gives 45/60 = "0.75", and 20 minutes
                                // gives "0.33".
                                if (hours.equals("")) {
                                    hours = "0";
                                }
                                Double minutes_db = Double.valueOf(minutes);
                                Double hours_db = Double.valueOf(hours);
                                if (hours_db > 0) {
                                    // Duration is in decimal hours with two places. For example, 1
                                    // hour and 30 minutes gives 30/60 + 1 = "1.50". String.format
                                    // uses Locale.US, so the decimal mark is always '.'.
                                    duration = String.format(Locale.US, "%.2f", (minutes_db / 60) + hours_db);
                                } else {
                                    // Minutes alone are divided by 60 and rounded to two decimals,
                                    // so 90 minutes gives "1.50", carrying minutes above 59 into
                                    // whole hours.
                                    duration = String.format(Locale.US, "%.2f", (minutes_db / 60));
                                }
                            } catch (Exception e) {

                            }
                            // "hour" holds the duration string, "note" the service-type label and
                            // "noteId" its ID from materials_items.
                            fillMap.put("hour", duration);
                            fillMap.put("note", material);
                            fillMap.put("noteId", materialId);
                            // The item joins the static AppState.messageList, which outlives this
                            // fragment; this class clears it in onCreateView and after a
                            // StatusCode 200 reply.
                            AppState.messageList.add(fillMap);
                            String serId = null, serName = null, catId = null, category1 = null, id = null, part1 = null, quantity1 = null, quantityId_text = null,
                                    hour = null, note = null, noteId = null, misuseTxt = null;
                            // Every queued item becomes "[...]", items are joined with ';'
                            StringBuilder sb = new StringBuilder();
                            // Fields go into the brackets in this order: serID, serName, noteId,
                            // note, Cat_ID, CATEGORY, ID, PART, QUANTITY, QuantityId, hour,
                            // misuseTxt. For example an item that needs no part could read
                            // [12,Repair,3,Labour,-1,,-1,,0,-1,0.75,no], and the TYPE entry of the
                            // map is not written.
                            for (int i = 0; i < AppState.messageList.size(); i++) {
                                serId = AppState.messageList.get(i).get("serID");
                                serName = AppState.messageList.get(i).get("serName");
                                catId = AppState.messageList.get(i).get("Cat_ID");
                                category1 = AppState.messageList.get(i).get("CATEGORY");
                                id = AppState.messageList.get(i).get("ID");
                                part1 = AppState.messageList.get(i).get("PART");
                                quantity1 = AppState.messageList.get(i).get("QUANTITY");
                                quantityId_text = AppState.messageList.get(i).get("QuantityId");
                                hour = AppState.messageList.get(i).get("hour");
                                note = AppState.messageList.get(i).get("note");
                                noteId = AppState.messageList.get(i).get("noteId");
                                misuseTxt = AppState.messageList.get(i).get("misuseTxt");
                                sb.append("[").append(serId).append(",").append(serName).append(",")
                                        .append(noteId).append(",").append(note).append(",")
                                        .append(catId).append(",").append(category1).append(",")
                                        .append(id).append(",").append(part1).append(",")
                                        .append(quantity1).append(",").append(quantityId_text).append(",")
                                        .append(hour).append(",").append(misuseTxt).append("]");
                                sb.append(";");
                            }
                            // Drops the trailing ';' left by the loop; the list holds at least the
                            // item just added, so the builder is not empty here. Two queued items
                            // give "[...];[...]".
                            itemsJson = sb.substring(0, sb.length() - 1);

                            // postQuoteItem reads quoteId and this itemsJson from the fragment, so
                            // both must be set before the call.
                            postQuoteItem(AddQuoteItemFragment.this);
                        }
                    }
                } else {
                    // Hours branch: minutes are optional here, and an hours value of 0 ends the
                    // press without a message even when minutes are filled in.
                    int hours_num = Integer.parseInt(hours);
                    if (hours_num > 0) {
                        // Same part handling as the minutes-only branch above: required material
                        // needs category, part and quantity, and otherwise the placeholders are
                        // sent.
                        Boolean required_bool = Boolean.parseBoolean(materialRequired);
                        HashMap<String, String> fillMap = new HashMap<>();
                        fillMap.put("serID", serviceId);
                        fillMap.put("serName", serviceName);
                        fillMap.put("misuseTxt", misuseText);
                        if (required_bool) {
                            if (category.equals("")) {
                                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
                                return;
                            }
                            fillMap.put("Cat_ID", categoryId);
                            fillMap.put("CATEGORY", category);
                            if (part.equals("")) {
                                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_part));
                                return;
                            } else if (quantity.equals("")) {
                                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.enter_quantity));
                                return;
                            } else {
                                fillMap.put("ID", partId);
                                fillMap.put("PART", part);
                                fillMap.put("QUANTITY", quantity);
                                fillMap.put("TYPE", partType);
                                fillMap.put("QuantityId", quantityId);
                            }
                        } else {
                            fillMap.put("Cat_ID", "-1");
                            fillMap.put("CATEGORY", "");
                            fillMap.put("ID", "-1");
                            fillMap.put("PART", "");
                            fillMap.put("QUANTITY", "0");
                            fillMap.put("TYPE", "");
                            fillMap.put("QuantityId", "-1");
                        }
                        // Empty minutes count as 0. With minutes above zero the result has two
                        // decimals, for example 2 hours 15 minutes gives 2 + 15/60 = "2.25"; with
                        // zero minutes the hours are written by String.valueOf, so 2 hours gives
                        // "2.0" with one decimal place.
                        try {
                            if (minutes.equals("")) {
                                minutes = "0";
                            }
                            Double minutes_db = Double.valueOf(minutes);
                            Double hours_db = Double.valueOf(hours);
                            if (minutes_db > 0) {
                                duration = String.format(Locale.US, "%.2f", hours_db + (minutes_db / 60));
                            } else {
                                duration = String.valueOf(hours_db);
                            }
                        } catch (Exception e) {

                        }
                        fillMap.put("hour", duration);
                        fillMap.put("note", material);
                        fillMap.put("noteId", materialId);
                        // Queued, serialised and posted the same way as in the minutes-only
                        // branch, with the same bracket field order.
                        AppState.messageList.add(fillMap);
                        String serId = null, serName = null, catId = null, category1 = null, id = null, part1 = null,
                                quantity1 = null, quantityId_text = null, hour = null, note = null, noteId = null, misuseTxt = null;
                        // Every queued item becomes "[...]", items are joined with ';'
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < AppState.messageList.size(); i++) {
                            serId = AppState.messageList.get(i).get("serID");
                            serName = AppState.messageList.get(i).get("serName");
                            catId = AppState.messageList.get(i).get("Cat_ID");
                            category1 = AppState.messageList.get(i).get("CATEGORY");
                            id = AppState.messageList.get(i).get("ID");
                            part1 = AppState.messageList.get(i).get("PART");
                            quantity1 = AppState.messageList.get(i).get("QUANTITY");
                            quantityId_text = AppState.messageList.get(i).get("QuantityId");
                            hour = AppState.messageList.get(i).get("hour");
                            note = AppState.messageList.get(i).get("note");
                            noteId = AppState.messageList.get(i).get("noteId");
                            misuseTxt = AppState.messageList.get(i).get("misuseTxt");
                            sb.append("[").append(serId).append(",").append(serName).append(",")
                                    .append(noteId).append(",").append(note).append(",")
                                    .append(catId).append(",").append(category1).append(",")
                                    .append(id).append(",").append(part1).append(",")
                                    .append(quantity1).append(",").append(quantityId_text).append(",")
                                    .append(hour).append(",").append(misuseTxt).append("]");
                            sb.append(";");
                        }
                        itemsJson = sb.substring(0, sb.length() - 1);

                        postQuoteItem(AddQuoteItemFragment.this);
                    }
                }
            }
        });
        // The quantity card and the part field below open PartSearchDialog after a category is
        // chosen, passing categoryId under the key "ID" in its arguments. The arguments are set
        // before show so the dialog has them when it starts; writeRow is the SixFieldWriter method
        // that stores the chosen part.
        cardViewQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryId.equals("")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
                } else {
                    PartSearchDialog dialog = new PartSearchDialog(AddQuoteItemFragment.this);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    Bundle info = new Bundle();
                    info.putString("ID", categoryId);
                    dialog.setArguments(info);
                    dialog.show(trans, "FullScreenDialogCategoryParts");
                }
            }
        });
        editTextPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryId.equals("")) {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_category));
                } else {
                    PartSearchDialog dialog = new PartSearchDialog(AddQuoteItemFragment.this);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    Bundle info = new Bundle();
                    info.putString("ID", categoryId);
                    dialog.setArguments(info);
                    dialog.show(trans, "FullScreenDialogCategoryParts");
                }
            }

        });
        // The category field and cardViewSearchPart below both open CategorySearchDialog; accept
        // is the KeyValueAcceptor method that stores the category and empties the part text and
        // stock.
        editTextCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategorySearchDialog dialog2 = new CategorySearchDialog(AddQuoteItemFragment.this);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                dialog2.show(transaction, "FullScreenDialogSearch");
            }
        });
        cardViewSearchPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategorySearchDialog dialog2 = new CategorySearchDialog(AddQuoteItemFragment.this);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                dialog2.show(transaction, "FullScreenDialogSearch");
            }
        });
        // Asks for confirmation in a plain dialog. The button with id btn_no dismisses the prompt
        // and then this fragment, while button40 dismisses the prompt alone; neither changes
        // AppState.messageList.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_reset);
                TextView textView = dialog.findViewById(R.id.textView185);
                TextView txt_dia = dialog.findViewById(R.id.txt_dia);
                textView.setText(R.string.cancel_add_quote_item);
                txt_dia.setText(getString(R.string.are_you_sure));
                Button dialogButton_can = dialog.findViewById(R.id.btn_no);
                dialogButton_can.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        dismiss();
                    }
                });
                Button dialogButton_ok = dialog.findViewById(R.id.button40);
                dialogButton_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Fixed unit list: the selected position plus one becomes quantityId, so "Pieces" gives
        // "1", "Liters" "2" and "Meters" "3", while the label itself goes into partType.
        editTextQuantityType.setItems(new String[]{"Pieces", "Liters", "Meters"});
        editTextQuantityType.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int pos, long id, Object item) {
                String posString = (String) item;
                editTextQuantityType.setText(posString);
                int type_value = pos + 1;
                String position = String.valueOf(type_value);
                partType = posString;
                quantityId = position;
            }
        });
        // Each array entry must have Name, ID and MaterialRequired. A JSONException, for example
        // from an empty or malformed materialsJson or a missing key, is printed and ends the loop,
        // keeping the entries read before it; the spinner is then filled with what was read.
        try {
            JSONArray jArray = new JSONArray(materialsJson);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                materials_list.add(jsonObject.getString("Name"));
                HashMap<String, String> jsonMap = new HashMap<>();
                jsonMap.put("ID", jsonObject.getString("ID"));
                jsonMap.put("MaterialRequired", jsonObject.getString("MaterialRequired"));
                materials_items.add(jsonMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editTextMaterial.setItems(materials_list);
        // The selected position indexes materials_items, which was filled in the same order as the
        // labels; materialRequired later decides on create whether a category, part and quantity
        // are needed.
        editTextMaterial.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int pos, long id, Object item) {
                String posString = (String) item;
                editTextMaterial.setText(posString);
                materialId = materials_items.get(pos).get("ID");
                materialRequired = materials_items.get(pos).get("MaterialRequired");
            }
        });
        // ORs the underline flag into the existing paint flags so the other text flags are kept.
        storesLink.setPaintFlags(storesLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        return rootView;
    }

    /**
     * Title-less progress dialog; requestWindowFeature is called before setContentView because
     * window features cannot be requested once content is set.
     */
    public class LoaderDialog extends Dialog {
        public LoaderDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_loader);
        }
    }

    /**
     * Dialog listing the stores for the current partId. Its onCreate points the fragment's
     * storesList, progressBar and noStoresText fields at its own views, empties storesItems,
     * attaches a new StoreAdapter over that same list and then calls loadStores; PartStoresTask
     * later fills the list and switches between the list and the empty text.
     */
    public class StoreListDialog extends Dialog {
        public Button closeButton;

        public StoreListDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_store);
            closeButton = findViewById(R.id.button37);
            storesList = findViewById(R.id.recyclerView2);
            progressBar = findViewById(R.id.progressBar24);
            noStoresText = findViewById(R.id.textView166);
            // Emptied before the adapter is attached, so reopening the dialog shows the stores of
            // the new request alone.
            storesItems.clear();
            storeAdapter = new StoreAdapter(getActivity(), storesItems);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            storesList.setLayoutManager(layoutManager);
            // 1 is the vertical orientation constant, matching the vertical default of the
            // LinearLayoutManager above.
            storesList.addItemDecoration(new DividerItemDecoration(storesList.getContext(), 1));
            storesList.setItemAnimator(new DefaultItemAnimator());
            storesList.setAdapter(storeAdapter);
            // loadStores runs at the end of onCreate, after the views and adapter exist, because
            // it shows progressBar and PartStoresTask writes into storesItems.
            loadStores(AddQuoteItemFragment.this);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Sends the queued items. doInBackground does a GET, the HttpURLConnection default, and keeps
     * the body in the result field for HTTP 200; any other HTTP status, a bad URL or an
     * IOException leaves result null. The method itself returns null, so onPostExecute checks the
     * field, not its argument.
     */
    public class AddQuoteItemTask extends AsyncTask<String, String, String> {
        public String result;

        @Override
        public String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getResponseCode opens the connection and sends the request; the body stream is
                // read just for HTTP 200.
                int status_code = connection.getResponseCode();
                if (status_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    result = readStream(AddQuoteItemFragment.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // The loader is dismissed first, so it is gone whichever branch follows; refreshToken
            // shows it again for the refresh request.
            loader.dismiss();
            // The server puts its own code in the JSON StatusCode field. 200 empties the queue,
            // closes the fragment and broadcasts the action "newQuote" with no extras; 400 shows
            // StatusMessage; 401 starts a token refresh when the network is available, which
            // reposts on success. optInt gives 0 for a missing code, which matches none of these,
            // so the loader dismissal is then the sole effect.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status_message = jsonObject.optString("StatusMessage");
                    int status_code = jsonObject.optInt("StatusCode");
                    if (status_code == 200) {
                        AppState.messageList.clear();
                        dismiss();
                        Intent broadcastIntent = new Intent("newQuote");
                        getActivity().sendBroadcast(broadcastIntent);
                    } else if (status_code == 400) {
                        DialogUtils.showSimpleDialog(getActivity(), status_message);
                    } else if (status_code == 401) {
                        // Reads the stored access and refresh tokens, "" when missing, and passes
                        // them to refreshToken, which sends them as query parameters.
                        Context contextFile = getActivity();
                        SharedPreferences sharedPreferencesLoc = contextFile.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesId = contextFile.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesType = contextFile.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAccessToken = contextFile.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRefreshToken = contextFile.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesName = contextFile.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesMobile = contextFile.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDefault = contextFile.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesEmail = contextFile.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesVerified = contextFile.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCountry = contextFile.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesServices = contextFile.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAddresses = contextFile.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCancel = contextFile.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesStatus = contextFile.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUsers = contextFile.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUnitType = contextFile.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesColors = contextFile.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCar = contextFile.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDecline = contextFile.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowJobs = contextFile.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUpdatePref = contextFile.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesImage = contextFile.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTicketId = contextFile.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowMessage = contextFile.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTracking = contextFile.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTrip = contextFile.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTrip = contextFile.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesHow = contextFile.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowServices = contextFile.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesOffDays = contextFile.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesChangePass = contextFile.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRemember = contextFile.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPassword = contextFile.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLogNum = contextFile.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLang = contextFile.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactTel = contextFile.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactEmail = contextFile.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactWeb = contextFile.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPayments = contextFile.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowInvoices = contextFile.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesFileSize = contextFile.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                        String accessToken_val = (sharedPreferencesAccessToken != null) ? sharedPreferencesAccessToken.getString(AppState.accessTokenKey, "") : "";
                        String refreshToken_val = (sharedPreferencesRefreshToken != null) ? sharedPreferencesRefreshToken.getString(AppState.refreshTokenKey, "") : "";
                        refreshToken(AddQuoteItemFragment.this, accessToken_val, refreshToken_val);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON shows the service_not_available dialog, the
                    // same as an HTTP failure.
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Reads the stream line by line with the platform default charset and joins the lines without
     * separators, so a body of three lines holding {, "a":1 and } comes back as {"a":1}. An
     * IOException in the middle returns what was read so far. The reader, and with it the stream,
     * is closed in finally.
     */
    public static String readStream(AddQuoteItemFragment newRequestsActivity, InputStream in) {
        BufferedReader reader = null;
        StringBuffer data = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                data.append(line);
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
        return data.toString();
    }

    /**
     * URL-encodes a query value as UTF-8, with spaces as '+'; for example "a b&c" becomes
     * "a+b%26c". String.valueOf turns null into the text "null", which is then encoded as it is.
     * Java platforms must support UTF-8, so the "" fallback is not expected to be reached.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Token refresh for the quote-item post, with the same HTTP handling as AddQuoteItemTask.
     * StatusCode 200 saves both new tokens and posts the queue again; StatusCode 400 blanks the
     * stored user id and opens LoginActivity.
     */
    public class RefreshTokenTask extends AsyncTask<String, String, String> {
        public String result;

        @Override
        public String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int status_code = connection.getResponseCode();
                if (status_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    result = readStream(AddQuoteItemFragment.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // The loader is dismissed here and shown again by postQuoteItem when the repost
            // starts.
            loader.dismiss();
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status_message = jsonObject.optString("StatusMessage");
                    // StatusCode comes from the JSON body, not the HTTP status, which already had
                    // to be 200 for result to be set.
                    int status_code = jsonObject.optInt("StatusCode");
                    if (status_code == 200) {
                        // getString throws JSONException when either token is absent, which leads
                        // to the service_not_available dialog below without saving anything.
                        String accessToken = jsonObject.getString("AccessToken");
                        String refreshToken = jsonObject.getString("RefreshToken");
                        Context contextFile = getContext();
                        SharedPreferences sharedPreferencesLoc = contextFile.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesId = contextFile.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesType = contextFile.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAccessToken = contextFile.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRefreshToken = contextFile.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesName = contextFile.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesMobile = contextFile.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDefault = contextFile.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesEmail = contextFile.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesVerified = contextFile.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCountry = contextFile.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesServices = contextFile.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAddresses = contextFile.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCancel = contextFile.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesStatus = contextFile.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUsers = contextFile.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUnitType = contextFile.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesColors = contextFile.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCar = contextFile.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDecline = contextFile.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowJobs = contextFile.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUpdatePref = contextFile.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesImage = contextFile.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTicketId = contextFile.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowMessage = contextFile.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTracking = contextFile.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTrip = contextFile.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTrip = contextFile.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesHow = contextFile.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowServices = contextFile.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesOffDays = contextFile.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesChangePass = contextFile.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRemember = contextFile.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPassword = contextFile.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLogNum = contextFile.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLang = contextFile.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactTel = contextFile.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactEmail = contextFile.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactWeb = contextFile.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPayments = contextFile.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowInvoices = contextFile.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesFileSize = contextFile.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                        // Both tokens are written with commit, which writes synchronously, before
                        // postQuoteItem runs; postQuoteItem reads the access token back from this
                        // preference file, so the order matters.
                        SharedPreferences.Editor editor = sharedPreferencesAccessToken.edit();
                        editor.putString(AppState.accessTokenKey, accessToken);
                        editor.commit();
                        editor = sharedPreferencesRefreshToken.edit();
                        editor.putString(AppState.refreshTokenKey, refreshToken);
                        editor.commit();
                        String id_val = (sharedPreferencesId != null) ? sharedPreferencesId.getString(AppState.idKey, "") : "";
                        String accessToken_val = sharedPreferencesAccessToken.getString(AppState.accessTokenKey, "");
                        // Reposts the same itemsJson, which still holds the queue serialised
                        // before the 401 reply.
                        postQuoteItem(AddQuoteItemFragment.this);
                    } else if (status_code == 400) {
                        // Refresh rejected: forget the logged-in user and go back to login
                        try {
                            // Just the id entry is blanked; the other preference files, tokens
                            // included, keep their values. An exception in this block is
                            // swallowed, and the user then stays on the current screen.
                            Context contextFile = getContext();
                            SharedPreferences sharedPreferencesLoc = contextFile.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesId = contextFile.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesType = contextFile.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesAccessToken = contextFile.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesRefreshToken = contextFile.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesName = contextFile.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesMobile = contextFile.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesDefault = contextFile.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesEmail = contextFile.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesVerified = contextFile.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesCountry = contextFile.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesServices = contextFile.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesAddresses = contextFile.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesCancel = contextFile.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesStatus = contextFile.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesUsers = contextFile.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesUnitType = contextFile.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesColors = contextFile.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesCar = contextFile.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesDecline = contextFile.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesShowJobs = contextFile.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesUpdatePref = contextFile.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesImage = contextFile.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesTicketId = contextFile.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesShowMessage = contextFile.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesShowTracking = contextFile.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesShowTrip = contextFile.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesTrip = contextFile.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesHow = contextFile.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesShowServices = contextFile.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesOffDays = contextFile.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesChangePass = contextFile.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesRemember = contextFile.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesPassword = contextFile.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesLogNum = contextFile.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesLang = contextFile.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesContactTel = contextFile.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesContactEmail = contextFile.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesContactWeb = contextFile.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesPayments = contextFile.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesShowInvoices = contextFile.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences sharedPreferencesFileSize = contextFile.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferencesId.edit();
                            editor.putString(AppState.idKey, "");
                            editor.commit();
                            // NEW_TASK together with CLEAR_TASK finishes the existing activities
                            // of the task and starts LoginActivity as its root, so Back does not
                            // return here.
                            Intent intentOpenLogin = new Intent(getActivity(), LoginActivity.class);
                            intentOpenLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentOpenLogin);
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * The refresh is only sent when NetworkUtils.isNetworkAvailable reports true. Otherwise nothing happens and the loader
     * stays hidden.
     */
    public static void refreshToken(AddQuoteItemFragment addQuoteItem, String accessToken_val, String refreshToken_val) {
        boolean isConnect = NetworkUtils.isNetworkAvailable(addQuoteItem.getActivity(), true);
        if (isConnect) {
            // Shows the loader before the request so the user is held until
            // RefreshTokenTask.onPostExecute dismisses it.
            addQuoteItem.loader.show();
            String URL_REFRESH_TOKEN = "https://quotes.example:8017/mobile/RefreshToken?accessToken=" + encodeParam(accessToken_val) + "&refreshToken=" + encodeParam(refreshToken_val);
            // addQuoteItem.new binds the task to that fragment instance, whose loader and fields
            // its onPostExecute uses; both tokens travel in the query string, each through
            // encodeParam.
            addQuoteItem.new RefreshTokenTask().execute(URL_REFRESH_TOKEN);
        }
    }

    /**
     * Reads the user id and access token from their own preference files, with "" when missing.
     * The request goes out only when NetworkUtils.isNetworkAvailable reports true. All queued items are sent as a single
     * URL-encoded "item" parameter.
     */
    public static void postQuoteItem(AddQuoteItemFragment fragment) {
        // Needs an attached fragment: the activity supplies the preference files and the network
        // check, and the loader must already exist from onCreateView.
        Context context = fragment.getActivity();
        SharedPreferences sharedPreferencesLoc = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesId = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesType = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesAccessToken = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesName = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesMobile = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesDefault = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesEmail = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesVerified = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCountry = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesServices = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesAddresses = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCancel = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesStatus = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesUsers = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesUnitType = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesColors = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCar = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesDecline = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowJobs = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesUpdatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesImage = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesTicketId = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesTrip = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesHow = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesOffDays = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesChangePass = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesRemember = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesPassword = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesLogNum = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesLang = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesContactEmail = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesContactWeb = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesPayments = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesFileSize = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
        // The user id and access token come from preference files named by AppState keys, each
        // storing its value under the same key as the file name.
        String id_val = (sharedPreferencesId != null) ? sharedPreferencesId.getString(AppState.idKey, "") : "";
        String accessToken_val = (sharedPreferencesAccessToken != null) ? sharedPreferencesAccessToken.getString(AppState.accessTokenKey, "") : "";
        boolean isConnect = NetworkUtils.isNetworkAvailable(fragment.getActivity(), true);
        if (isConnect) {
            // The loader is shown before execute and dismissed in AddQuoteItemTask.onPostExecute.
            fragment.loader.show();
            // The four query values are encoded separately; for example an itemsJson of "[1,A]" is
            // sent as %5B1%2CA%5D.
            String URL_ADD_QUOTE_ITEM = "https://quotes.example:8017/mobile/NewQuoteItem?loggedInUserID=" + encodeParam(id_val) + "&accessToken=" + encodeParam(accessToken_val) + "&quoteID=" + encodeParam(fragment.quoteId) + "&item=" + encodeParam(fragment.itemsJson);
            fragment.new AddQuoteItemTask().execute(URL_ADD_QUOTE_ITEM);
        }
    }

    /**
     * Fetches the stores for partId for StoreListDialog, with the same HTTP handling as the other
     * tasks. StatusCode 200 fills storesItems and switches between the list and the empty text;
     * 400 shows StatusMessage; 401 starts StoresRetryTask with the stored tokens.
     */
    public class PartStoresTask extends AsyncTask<String, String, String> {
        public String result;

        @Override
        public String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int status_code = connection.getResponseCode();
                if (status_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    result = readStream(AddQuoteItemFragment.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // Hidden before the reply is checked, so it is gone on each outcome except a 401,
            // which shows it again for the retry.
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status_message = jsonObject.optString("StatusMessage");
                    int status_code = jsonObject.optInt("StatusCode");
                    if (status_code == 200) {
                        // Each PartStores entry must have Store and AvailableQuantity; a missing
                        // key throws JSONException, which stops the loop and shows the
                        // service_not_available dialog.
                        JSONArray jsonArray = jsonObject.optJSONArray("PartStores");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> jsonMap = new HashMap<>();
                            JSONObject jobSon = jsonArray.getJSONObject(i);
                            jsonMap.put("Store", jobSon.getString("Store"));
                            jsonMap.put("AvailableQuantity", jobSon.getString("AvailableQuantity"));
                            storesItems.add(jsonMap);
                        }
                        // The adapter shares storesItems, so notifying it is enough to show the
                        // new rows; an empty array shows noStoresText in place of the list.
                        storeAdapter.notifyDataSetChanged();
                        if (storesItems.size() == 0) {
                            storesList.setVisibility(View.GONE);
                            noStoresText.setVisibility(View.VISIBLE);
                        } else {
                            storesList.setVisibility(View.VISIBLE);
                            noStoresText.setVisibility(View.GONE);
                        }
                    } else if (status_code == 400) {
                        DialogUtils.showDialog(getActivity(), status_message, "OK");
                    } else if (status_code == 401) {
                        Context contextFile = getActivity();
                        SharedPreferences sharedPreferencesLoc = contextFile.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesId = contextFile.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesType = contextFile.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAccessToken = contextFile.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRefreshToken = contextFile.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesName = contextFile.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesMobile = contextFile.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDefault = contextFile.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesEmail = contextFile.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesVerified = contextFile.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCountry = contextFile.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesServices = contextFile.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAddresses = contextFile.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCancel = contextFile.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesStatus = contextFile.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUsers = contextFile.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUnitType = contextFile.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesColors = contextFile.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCar = contextFile.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDecline = contextFile.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowJobs = contextFile.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUpdatePref = contextFile.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesImage = contextFile.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTicketId = contextFile.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowMessage = contextFile.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTracking = contextFile.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTrip = contextFile.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTrip = contextFile.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesHow = contextFile.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowServices = contextFile.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesOffDays = contextFile.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesChangePass = contextFile.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRemember = contextFile.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPassword = contextFile.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLogNum = contextFile.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLang = contextFile.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactTel = contextFile.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactEmail = contextFile.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactWeb = contextFile.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPayments = contextFile.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowInvoices = contextFile.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesFileSize = contextFile.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                        // Unlike refreshToken, this path skips the network check and the loader
                        // and sends the refresh at once, showing the progress bar meanwhile.
                        String accessToken_val = (sharedPreferencesAccessToken != null) ? sharedPreferencesAccessToken.getString(AppState.accessTokenKey, "") : "";
                        String refreshToken_val = (sharedPreferencesRefreshToken != null) ? sharedPreferencesRefreshToken.getString(AppState.refreshTokenKey, "") : "";
                        progressBar.setVisibility(View.VISIBLE);
                        String URL_REFRESH_TOKEN = "https://quotes.example:8017/mobile/RefreshToken?accessToken=" + encodeParam(accessToken_val) + "&refreshToken=" + encodeParam(refreshToken_val);
                        // The inner task is bound to this fragment; after a 200 reply it saves the
                        // tokens and runs loadStores again.
                        new StoresRetryTask().execute(URL_REFRESH_TOKEN);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Shows the progress bar before the network check. If NetworkUtils.isNetworkAvailable reports false, the bar stays visible
     * and no request is made.
     */
    public static void loadStores(AddQuoteItemFragment fragment) {
        // Needs the view fields of StoreListDialog: progressBar is set visible here, so that
        // dialog's onCreate must have run, and it is the place that calls this method.
        Context context = fragment.getActivity();
        SharedPreferences sharedPreferencesLoc = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesId = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesType = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesAccessToken = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesName = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesMobile = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesDefault = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesEmail = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesVerified = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCountry = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesServices = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesAddresses = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCancel = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesStatus = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesUsers = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesUnitType = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesColors = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesCar = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesDecline = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowJobs = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesUpdatePref = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesImage = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesTicketId = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowMessage = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowTracking = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowTrip = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesTrip = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesHow = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowServices = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesOffDays = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesChangePass = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesRemember = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesPassword = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesLogNum = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesLang = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesContactEmail = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesContactWeb = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesPayments = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesShowInvoices = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences sharedPreferencesFileSize = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
        String id_val = (sharedPreferencesId != null) ? sharedPreferencesId.getString(AppState.idKey, "") : "";
        String accessToken_val = (sharedPreferencesAccessToken != null) ? sharedPreferencesAccessToken.getString(AppState.accessTokenKey, "") : "";
        fragment.progressBar.setVisibility(View.VISIBLE);
        // partId is the part chosen through writeRow, sent with the user id and access token, each
        // encoded on its own.
        String URL_PART_STORES = "https://quotes.example:8017/mobile/GetStoresForPart?loggedInUserID=" + encodeParam(id_val) + "&accessToken=" + encodeParam(accessToken_val) + "&partID=" + encodeParam(fragment.partId);
        if (NetworkUtils.isNetworkAvailable(fragment.getActivity(), true)) {
            fragment.new PartStoresTask().execute(URL_PART_STORES);
        }
    }

    /**
     * Refresh step for the store list. StatusCode 200 saves the new tokens, then calls loadStores
     * again. StatusCode 400 clears the user id and returns to
     * login.
     */
    public class StoresRetryTask extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground just for an HTTP 200 response; onPostExecute reads it on the main
         * thread after the background work ends.
         */
        public String result;

        @Override
        public String doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int status_code = connection.getResponseCode();
                if (status_code == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    result = readStream(AddQuoteItemFragment.this, inputStream);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status_message = jsonObject.optString("StatusMessage");
                    int status_code = jsonObject.optInt("StatusCode");
                    // Tokens are committed before loadStores because loadStores reads the access
                    // token from the preference file; it then builds a new URL and starts a fresh
                    // PartStoresTask, which appends to storesItems.
                    if (status_code == 200) {
                        Context contextTokens = getActivity();
                        SharedPreferences.Editor tokenEditor = contextTokens.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE).edit();
                        tokenEditor.putString(AppState.accessTokenKey, jsonObject.getString("AccessToken"));
                        tokenEditor.commit();
                        tokenEditor = contextTokens.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE).edit();
                        tokenEditor.putString(AppState.refreshTokenKey, jsonObject.getString("RefreshToken"));
                        tokenEditor.commit();
                        loadStores(AddQuoteItemFragment.this);
                    } else if (status_code == 400) {
                        Context contextFile = getActivity();
                        SharedPreferences sharedPreferencesLoc = contextFile.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesId = contextFile.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesType = contextFile.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAccessToken = contextFile.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRefreshToken = contextFile.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesName = contextFile.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesMobile = contextFile.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDefault = contextFile.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesEmail = contextFile.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesVerified = contextFile.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCountry = contextFile.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesServices = contextFile.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesAddresses = contextFile.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCancel = contextFile.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesStatus = contextFile.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUsers = contextFile.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUnitType = contextFile.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesColors = contextFile.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesCar = contextFile.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesDecline = contextFile.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowJobs = contextFile.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesUpdatePref = contextFile.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesImage = contextFile.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTicketId = contextFile.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowMessage = contextFile.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTracking = contextFile.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowTrip = contextFile.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesTrip = contextFile.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesHow = contextFile.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowServices = contextFile.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesOffDays = contextFile.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesChangePass = contextFile.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesRemember = contextFile.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPassword = contextFile.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLogNum = contextFile.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesLang = contextFile.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactTel = contextFile.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactEmail = contextFile.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesContactWeb = contextFile.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesPayments = contextFile.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesShowInvoices = contextFile.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences sharedPreferencesFileSize = contextFile.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
                        // The user id entry alone is blanked before LoginActivity is opened with
                        // the task cleared, the same as in RefreshTokenTask.
                        SharedPreferences.Editor editor = sharedPreferencesId.edit();
                        editor.putString(AppState.idKey, "");
                        editor.commit();
                        Intent intentOpenLogin = new Intent(getActivity(), LoginActivity.class);
                        intentOpenLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentOpenLogin);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                }
            } else {
                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * SixFieldWriter callback: name becomes the part text, code becomes partId and stock fills
     * stockEdit for the stores link. The unit choice is reset to quantityId "-1" and partType "",
     * and the remarks field is emptied.
     */
    @Override
    public void writeRow(String name, String code, String stock, String store1, String store2, String unit) {
        editTextPart.setText(name);
        partId = code;
        stockEdit.setText(stock);
        quantityId = "-1";
        partType = "";
        editTextRemarks.setText("");
    }

    /**
     * KeyValueAcceptor callback: item is shown as the category and value becomes categoryId. The
     * part text and stock are emptied, so the create button's part check fails until a part from
     * the new category is chosen.
     */
    @Override
    public void accept(String item, String value) {
        editTextCategory.setText(item);
        categoryId = value;
        stockEdit.setText("");
        editTextPart.setText("");
    }

    /**
     * PairReceiver callback: stores the service code and name sent as serID and serName, and shows
     * the name in the text field that the create button checks first.
     */
    @Override
    public void receive(String nameService, String codeService) {
        serviceId = codeService;
        serviceName = nameService;
        editTextServiceName.setText(nameService);
    }
}
