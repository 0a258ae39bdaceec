/*
 * Lists subscriptions as rows with an address, a type, an optional status and a coloured border
 * strip. Each row's values come from a string map. A tap on the row's layout opens
 * SubscriptionDetail through a SubscriptionClickListener, which passes the row's "Id".
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Maps are read by the keys "address", "type", "BorderColor" and "status" here, and "Id" in
     * the click listener.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public Context context;

    public SubscriptionAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        public TextView addressText, typeText, statusText;
        public LinearLayout borderLayout, mainLayout;

        public SubscriptionViewHolder(View itemView) {
            super(itemView);
            // The view ids differ from the field names: the address goes in R.id.date and the type
            // in R.id.branch.
            addressText = itemView.findViewById(R.id.date);
            typeText = itemView.findViewById(R.id.branch);
            TextView timeText = itemView.findViewById(R.id.time);
            statusText = itemView.findViewById(R.id.status);
            mainLayout = itemView.findViewById(R.id.layout);
            borderLayout = itemView.findViewById(R.id.shape);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, parent, false);
        return new SubscriptionViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final SubscriptionViewHolder viewHolder = (SubscriptionViewHolder) holder;
        viewHolder.addressText.setText(items.get(position).get("address"));
        viewHolder.typeText.setText(items.get(position).get("type"));
        // An empty BorderColor skips the colour; any other value must be a form Color.parseColor
        // accepts, such as "#FF0000", or the call throws.
        if (!Objects.equals(items.get(position).get("BorderColor"), "")) {
            viewHolder.borderLayout.setBackgroundColor(Color.parseColor(items.get(position).get("BorderColor")));
        }

        // A null status leaves the status text as it is.
        if (items.get(position).get("status") != null) {
            viewHolder.statusText.setText(items.get(position).get("status"));
        }
        // The listener keeps the position from bind time.
        viewHolder.mainLayout.setOnClickListener(new SubscriptionClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
