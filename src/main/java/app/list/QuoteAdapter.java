/*
 * Reads every row from the shared AppState.quoteItems; both getItemCount and onBindViewHolder use
 * that list. Each row shows a 1-based index, a joined info string and a quantity with optional
 * type. Its remove icon gets a RemoveItemClickListener that deletes the entry from the shared list
 * and refreshes this adapter.
 */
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

import app.common.AppState;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

public class QuoteAdapter extends RecyclerView.Adapter {
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public QuoteAdapter(Context context) {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quote, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // The info text joins serName, note, CATEGORY and PART with " - "; a missing key shows as
        // "null" through string concatenation, e.g. "Pipe - urgent - null - A2".
        vh.infoText.setText(AppState.quoteItems.get(position).get("serName") + " - " + AppState.quoteItems.get(position).get("note") + " - " + AppState.quoteItems.get(position).get("CATEGORY") + " - " + AppState.quoteItems.get(position).get("PART"));
        vh.indexText.setText(String.valueOf(position+1));
        String qty  = AppState.quoteItems.get(position).get("QUANTITY");
        String type  = AppState.quoteItems.get(position).get("TYPE");
        // A QUANTITY of "-1" means no quantity, so the field is cleared; a missing QUANTITY
        // or TYPE throws here.
        if(!qty.equals("-1")) {
            // A TYPE of "-1" or the placeholder "Select type" shows the quantity alone; otherwise
            // the type follows after a space, so QUANTITY "3" and TYPE "kg" give "3 kg".
            if(type.equals("-1") || type.equals("Select type")) {
                vh.quantityText.setText(AppState.quoteItems.get(position).get("QUANTITY"));
            }else {
                vh.quantityText.setText(AppState.quoteItems.get(position).get("QUANTITY")+ " " +AppState.quoteItems.get(position).get("TYPE"));
            }

        } else {
            vh.quantityText.setText("");
        }
        // The listener keeps the bind-time position; it stays correct because removal calls
        // notifyDataSetChanged, which rebinds every row.
        vh.removeImage.setOnClickListener(new RemoveItemClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return AppState.quoteItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indexText, infoText, quantityText;
        public ImageView removeImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.textView122);
            infoText = itemView.findViewById(R.id.textView123);
            quantityText = itemView.findViewById(R.id.textView124);
            removeImage = itemView.findViewById(R.id.imageView57);
            LinearLayout parentLayout = itemView.findViewById(R.id.parent);
        }
    }
}
