/*
 * Shows one row per store with its name and available quantity, read from the "Store" and
 * "AvailableQuantity" keys of each map; rows have no click handling.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> stores = new ArrayList<>();

    /**
     * The context argument is not kept; only the list is stored, by reference.
     */
    public StoreAdapter(Context context, ArrayList<HashMap<String, String>> stores) {

        this.stores = stores;
    }

    public class StoreViewHolder extends RecyclerView.ViewHolder {

        public TextView storeText, quantityText;

        public StoreViewHolder(View itemView) {

            super(itemView);

            storeText = itemView.findViewById(R.id.textView165);
            quantityText = itemView.findViewById(R.id.textView167);

        }
    }

    @Override
    public int getItemCount() {

        return stores.size();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store, parent, false);

        return new StoreViewHolder(convertView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final StoreViewHolder viewHolder = (StoreViewHolder) holder;

            viewHolder.storeText.setText(stores.get(position).get("Store"));
            // The quantity is shown as the raw string; a missing key sets null, which the TextView
            // shows as empty.
            viewHolder.quantityText.setText(stores.get(position).get("AvailableQuantity"));

    }
}
