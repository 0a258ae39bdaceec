/*
 * Feeds a FullScreenSearchDialog with one category's parts. url builds the request, onData turns
 * the Parts array into maps held in parts, and filter copies the matching maps into the adapter's
 * items. createAdapter must have run before filter, because filter writes to adapter. Each row
 * shows a PartName and gets a PartClickListener with the adapter and the row position.
 */
package app.quote;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.callback.SixFieldWriter;
import app.ticket.FullScreenSearchDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen search over the parts of one category (its id comes in the "ID" argument), opened
 * from the quote item forms. A tap (PartClickListener) hands PartName, PartID, AvailableQuantity,
 * Store, QuantityTypeText and QuantityType to the form's writeRow and closes the dialog.
 */
public class PartSearchDialog extends FullScreenSearchDialog {

    public SixFieldWriter listener;
    public ArrayList<HashMap<String, String>> parts = new ArrayList<>();
    public PartsAdapter adapter;

    public PartSearchDialog(SixFieldWriter listener) {
        this.listener = listener;
    }

    @Override
    public String url(String userId, String accessToken) {
        // A missing argument sends an empty categoryID.
        String categoryId = getArguments() != null ? getArguments().getString("ID", "") : "";
        return "https://service.example:8017/mobile/GetCategoryParts?loggedInUserID=" + userId + "&accessToken=" + accessToken
                + "&categoryID=" + categoryId;
    }

    @Override
    public void onData(JSONObject json) throws JSONException {
        // Cleared first so a repeated load replaces the list; parts keeps every part, while the
        // adapter holds only what filter picked.
        parts.clear();
        JSONArray array = json.getJSONArray("Parts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            HashMap<String, String> part = new HashMap<>();
            // PartID and PartName use getString, so a part missing either throws JSONException out
            // of onData; the other four fields become "" when absent.
            part.put("PartID", o.getString("PartID"));
            part.put("PartName", o.getString("PartName"));
            part.put("AvailableQuantity", o.optString("AvailableQuantity"));
            part.put("Store", o.optString("Store"));
            part.put("QuantityTypeText", o.optString("QuantityTypeText"));
            part.put("QuantityType", o.optString("QuantityType"));
            parts.add(part);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void filter(String text) {
        // Case-insensitive substring match on PartName, e.g. "oil" matches "Oil Filter"; an empty
        // text matches every part and so shows the full list.
        ArrayList<HashMap<String, String>> shown = new ArrayList<>();
        for (HashMap<String, String> part : parts) {
            if (part.get("PartName").toLowerCase().contains(text.toLowerCase())) {
                shown.add(part);
            }
        }
        // A new list replaces items instead of narrowing parts, so clearing the text brings every
        // part back.
        adapter.items = shown;
        adapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        adapter = new PartsAdapter();
        return adapter;
    }

    public class PartsAdapter extends RecyclerView.Adapter<PartsAdapter.PartViewHolder> {
        /**
         * Gives code that holds only the adapter access to the enclosing dialog.
         */
        public final PartSearchDialog partSearchDialog = PartSearchDialog.this;
        /**
         * The rows shown: the filtered copy of the parts list.
         */
        public ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public class PartViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ConstraintLayout itemLayout;

            public PartViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.textView72);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }

        @NonNull
        @Override
        public PartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
            return new PartViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PartViewHolder holder, int position) {
            holder.nameText.setText(items.get(position).get("PartName"));
            // The position indexes items, the filtered list, not parts.
            holder.itemLayout.setOnClickListener(new PartClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
