package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;
import com.squareup.picasso.Picasso;

import app.callback.IndexCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Invoice rows of the Invoices screen, one map per invoice with the keys ID, CreatedDateTime,
 * Number, Amount, Description and IconURL. Binding the last row asks the callback for the next
 * page; a tap opens the invoice detail dialog.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * The caller's list itself, so rows the caller appends show after a notify call.
     */
    public ArrayList<HashMap<String, String>> invoices = new ArrayList<>();
    /**
     * Receives the index of the last row each time that row is bound.
     */
    public IndexCallback callback;

    public InvoiceAdapter(Context context, ArrayList<HashMap<String, String>> invoices, IndexCallback callback) {
        this.context = context;
        this.invoices = invoices;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_item, parent, false);
        return new InvoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        InvoiceViewHolder vh = (InvoiceViewHolder) holder;
        HashMap<String, String> invoice = invoices.get(position);
        vh.numberText.setText(invoice.get("Number"));
        vh.dateText.setText(invoice.get("CreatedDateTime"));
        // Shown as sent, without formatting.
        vh.amountText.setText(invoice.get("Amount"));
        // The server sends the text "null" for an absent description.
        if ("null".equals(invoice.get("Description"))) {
            vh.descriptionText.setText("");
        } else {
            vh.descriptionText.setText(invoice.get("Description"));
        }
        String iconUrl = invoice.get("IconURL");
        // Only a non-empty URL other than "null" loads; otherwise the view is hidden so a recycled
        // row does not keep an earlier invoice's icon.
        if (iconUrl != null && !iconUrl.equals("") && !iconUrl.equals("null")) {
            vh.iconView.setVisibility(View.VISIBLE);
            // Picasso cancels an earlier load into the same recycled view, so a late image cannot
            // land on the wrong row.
            Picasso.get().load(iconUrl).into(vh.iconView, new NoOpImageCallback(this));
        } else {
            vh.iconView.setVisibility(View.GONE);
        }
        // The position is fixed at bind time.
        vh.container.setOnClickListener(new InvoiceClickListener(this, position));
        // Binding the last row asks for the next page; the callback decides whether one is due.
        if (position == invoices.size() - 1) {
            // Runs on every bind of the last row, so the callback can see the same index more than
            // once.
            callback.select(position);
        }
    }

    @Override
    public int getItemCount() {
        return invoices.size();
    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public ImageView iconView;
        public TextView numberText, dateText, amountText, descriptionText;

        public InvoiceViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.invoiceContainer);
            iconView = itemView.findViewById(R.id.invoiceIcon);
            numberText = itemView.findViewById(R.id.invoiceNumber);
            dateText = itemView.findViewById(R.id.invoiceDate);
            amountText = itemView.findViewById(R.id.invoiceAmount);
            descriptionText = itemView.findViewById(R.id.invoiceDescription);
        }
    }
}
