/*
 * Shows a list of records, each a map of string keys to string values, as RecyclerView rows with a
 * name, a details line and a cost text. Tapping a row's main layout hands the adapter and the
 * row's position to a DiscountClickListener, which reads more keys from the same map.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map is read by key: "Name", "details" and "NetAmountText" here, and others by
     * DiscountClickListener; a missing key gives null, which the TextView shows as empty.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public Context context;

    public AddressAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        // The caller's list replaces the empty default by reference, so later changes to it show
        // once the adapter is notified.
        this.items = items;
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText, detailsText, costText;
        public LinearLayout mainLayout;

        public AddressViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            detailsText = itemView.findViewById(R.id.details);
            costText = itemView.findViewById(R.id.cost);
            mainLayout = itemView.findViewById(R.id.mainlayout);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_per_address_item, parent, false);
        return new AddressViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final AddressViewHolder viewHolder = (AddressViewHolder) holder;
        viewHolder.nameText.setText(items.get(position).get("Name"));
        viewHolder.detailsText.setText(items.get(position).get("details"));
        viewHolder.costText.setText(items.get(position).get("NetAmountText"));
        // The listener keeps the position from bind time, so a tap reads whatever row sits at that
        // index in items when it fires.
        viewHolder.mainLayout.setOnClickListener(new DiscountClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
