/*
 * Shows services in a RecyclerView, where each row is a string map read by key: "Name" for the
 * title, "IconURL" for the icon and "Soon" for a badge. Each bind starts a Picasso icon load with
 * a HideViewCallback holding the holder, and attaches a ServiceItemClickListener2 for that
 * position. That listener creates the inner SoonDialog for rows whose "Soon" value is "true".
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ServiceAdapter2 extends RecyclerView.Adapter {
    public Context context;
    public ArrayList<HashMap<String, String>> services = new ArrayList<>();

    public ServiceAdapter2(Context context, ArrayList<HashMap<String, String>> services) {
        this.context = context;
        this.services = services;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringUtils.inflateView(parent, R.layout.item_home_new, parent, false);

        return new ServiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        ServiceViewHolder holder = (ServiceViewHolder) viewHolder;
        holder.titleView.setText(services.get(position).get("Name"));
        // Reset to visible on every bind because holders are reused across positions.
        holder.progressBar.setVisibility(View.VISIBLE);

        String imgURL = services.get(position).get("IconURL");
        RequestCreator request = Picasso.get().load(imgURL);
        // The policy calls modify this same RequestCreator, so they apply without chaining.
        // NO_CACHE on both skips the memory and HTTP caches, so the icon is fetched again on each
        // bind.
        request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
        request.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
        request.into(holder.iconView, new HideViewCallback(this, holder));

        // A row without a "Soon" key makes get return null and equals throw NullPointerException.
        // Only the exact text "true" shows the label, so "TRUE" or "1" hides it.
        if (services.get(position).get("Soon").equals("true")) {
            holder.soonLabel.setVisibility(View.VISIBLE);
        } else {
            holder.soonLabel.setVisibility(View.GONE);
        }

        // A new listener on each bind captures the current position, replacing the one set when
        // the holder served another row.
        holder.cardView.setOnClickListener(new ServiceItemClickListener2(this, position));
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView iconView;
        public ProgressBar progressBar;
        public TextView soonLabel;
        public TextView titleView;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_item);
            iconView = itemView.findViewById(R.id.pic);
            titleView = itemView.findViewById(R.id.titles);
            soonLabel = itemView.findViewById(R.id.textView134);
            progressBar = itemView.findViewById(R.id.progressBar29);
        }
    }

    /**
     * This is an inner class, so creating it needs an enclosing adapter, as in adapter.new
     * SoonDialog(...). Its only control is a button that dismisses it.
     */
    public class SoonDialog extends Dialog {
        public Button confirmButton;

        public SoonDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView adds content; Android throws
            // if the order is reversed.
            requestWindowFeature(1);
            setContentView(R.layout.dialog_soon);

            confirmButton = (Button) findViewById(R.id.btn_no);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
