/*
 * Lists the part categories fetched from the backend, narrows them to those whose name contains
 * the typed text, and reports a tapped category to the KeyValueAcceptor given at construction.
 * onData fills categories, filter copies the matches into shown, and CategoryAdapter renders only
 * shown, so nothing appears until filter runs after createAdapter. Each row's click carries its
 * item and the dialog's ItemAction, which passes the name and id to the acceptor.
 */
package ui.search.dialog;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.callback.KeyValueAcceptor;
import app.ticket.FullScreenSearchDialog;
import ui.search.view.SearchItem;
import unnamed.DispatchingClickListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen search over the part categories, opened from the quote item forms
 * (AddQuoteItemDialog, AddQuoteItemFragment). A tap hands the category's name and id to the
 * form's accept(name, id) and closes the dialog.
 */
public class CategorySearchDialog extends FullScreenSearchDialog {

    /**
     * What a tapped row does with its item.
     */
    public interface ItemAction {
        void onItemSelected(SearchItem item);
    }

    /**
     * Receives the chosen category's name and id; it must not be null, since the default action
     * calls it without a check.
     */
    public KeyValueAcceptor listener;
    /**
     * Full list from the last onData call; shown is the filtered copy that the adapter reads.
     */
    public ArrayList<SearchItem> categories = new ArrayList<>();
    public ArrayList<SearchItem> shown = new ArrayList<>();
    public CategoryAdapter adapter;
    public ItemAction action;

    public CategorySearchDialog(KeyValueAcceptor listener) {
        this.listener = listener;
        // Default action; the field is public, and onBindViewHolder reads it at bind time, so a
        // replacement takes effect for rows bound afterwards.
        this.action = new ItemAction() {
            @Override
            public void onItemSelected(SearchItem item) {
                CategorySearchDialog.this.listener.accept(item.name, item.id);
            }
        };
    }

    /**
     * A row's click: runs the action on the item, then closes the dialog.
     */
    public static void handleItemClick(CategorySearchDialog dialog, SearchItem item, ItemAction action) {
        // The action runs first, so the choice is handed over before the dialog closes.
        action.onItemSelected(item);
        dialog.dismiss();
    }

    @Override
    public String url(String userId, String accessToken) {
        // The user id and token are concatenated into the query string as given.
        return "https://service.example:8017/mobile/GetPartCategories?loggedInUserID=" + userId + "&accessToken=" + accessToken;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onData(JSONObject json) throws JSONException {
        // Clearing first makes a second response replace the list instead of adding to it. A
        // missing "Categories" array, or a row without "ID" or "Name", throws JSONException out of
        // the method. Only categories changes here; shown and the adapter stay as they are until
        // filter runs.
        categories.clear();
        JSONArray array = json.getJSONArray("Categories");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            categories.add(new SearchItem(o.getString("ID"), o.getString("Name")));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void filter(String text) {
        // Matching is a case-insensitive substring test, so an empty text keeps every category:
        // "bra" against "Brakes" and "Air filters" keeps only "Brakes". This needs the adapter
        // from createAdapter, which is notified without a null check.
        shown.clear();
        for (SearchItem item : categories) {
            if (item.name.toLowerCase().contains(text.toLowerCase())) {
                shown.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        // Kept in the field so that filter can notify it.
        adapter = new CategoryAdapter();
        return adapter;
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public ConstraintLayout itemLayout;

            public CategoryViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.textView72);
                itemLayout = itemView.findViewById(R.id.layout);
            }
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            SearchItem item = shown.get(position);
            holder.nameText.setText(item.name);
            // A fresh listener is made on each bind, so a recycled row is tied to the item now at
            // its position.
            holder.itemLayout.setOnClickListener(new DispatchingClickListener(0, CategorySearchDialog.this, item, action));
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
