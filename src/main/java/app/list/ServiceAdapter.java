/*
 * Shows services in a RecyclerView as cards with name, description, icon and a label for services
 * marked Soon. Icons load through Picasso with caching off, each request paired with a
 * HideProgressCallback built from this adapter and the holder. Taps go to
 * ServiceItemClickListener, which opens the service or the SoonDialog defined here, and binding
 * the last position also notifies the OnSelectionListener.
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.OnSelectionListener;

import app.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public Context context;
    public OnSelectionListener listener;

    public ServiceAdapter(Context context, ArrayList<HashMap<String, String>> items, OnSelectionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ServiceViewHolder) holder).nameView.setText(items.get(position).get("Name"));
        ((ServiceViewHolder) holder).descriptionView.setText(items.get(position).get("Description"));
        // Memory and network caches are both skipped, so each bind downloads the icon again; a row
        // scrolled out and back in reloads its icon.
        String iconUrl = items.get(position).get("IconURL");
        RequestCreator request = Picasso.get().load(iconUrl);
        request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
        request.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
        // into() loads asynchronously and then calls the callback; binding a recycled holder
        // starts a new request for the same ImageView, and Picasso cancels the earlier one for
        // that view. The next line shows the Soon label only for the exact string "true".
        request.into(((ServiceViewHolder) holder).iconView, new HideProgressCallback(ServiceAdapter.this, (ServiceViewHolder) holder));
        ((ServiceViewHolder) holder).soonLabel.setVisibility(items.get(position).get("Soon")
                .equals("true") ? View.VISIBLE : View.GONE);
        ((ServiceViewHolder) holder).cardView.setOnClickListener(new ServiceItemClickListener(this, position));
        // Tell the listener once the last item has been bound
        if (position == items.size() - 1) {
            // Fires on every bind of the last position, not only the first: with 5 items,
            // onSelected(4) runs each time position 4 is bound, for example after scrolling back
            // to the end.
            this.listener.onSelected(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = StringUtils.inflate(parent, R.layout.service_item, parent, false);
        return new ServiceViewHolder(itemView);
    }

    /**
     * Looks up its six views once per row so binding only sets content; the holder is also handed
     * to the icon's HideProgressCallback.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView, soonLabel, descriptionView;
        public ProgressBar loadingBar;
        public CardView cardView;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_item);
            iconView = itemView.findViewById(R.id.pic);
            nameView = itemView.findViewById(R.id.titles);
            soonLabel = itemView.findViewById(R.id.textView134);
            loadingBar = itemView.findViewById(R.id.progressBar29);
            descriptionView = itemView.findViewById(R.id.desc);
        }
    }

    /**
     * Being an inner class, it is created through an adapter instance, as ServiceItemClickListener
     * does. The title feature is removed before setContentView, which Dialog requires, and the
     * single button only dismisses it.
     */
    public class SoonDialog extends Dialog {
        public Button noButton;

        public SoonDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_soon);
            this.noButton = findViewById(R.id.btn_no);
            this.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
