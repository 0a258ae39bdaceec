/*
 * Shows a list of TripRecord entries as numbered rows with name and date. Each bind hides the
 * checkbox and subtitle, disables the locked text, and fills the index, name and value views from
 * the record at that position. The list is held by reference, so a caller that changes it must
 * notify the adapter itself.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.TripRecord;
import com.norvarix.tmf.R;

import java.util.ArrayList;

public class NewQuoteAdapter extends RecyclerView.Adapter {
    public ArrayList<TripRecord> quotes = new ArrayList<>();

    public NewQuoteAdapter(Context context, ArrayList<TripRecord> quotes) {
        this.quotes = quotes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_quote, parent, false);
        return new NewQuoteAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        NewQuoteAdapter.ViewHolder vh = (NewQuoteAdapter.ViewHolder) holder;
        TripRecord quote = quotes.get(position);
        // These resets run on every bind, so a recycled row never keeps a visible checkbox or
        // subtitle.
        vh.checkBox.setVisibility(View.GONE);
        vh.subtitleText.setVisibility(View.GONE);
        vh.lockedText.setEnabled(false);
        // Any exception while filling the texts is swallowed, leaving the remaining views with
        // whatever they showed before.
        try {
            // The index is 1-based and the addition runs before the concatenation: position 4
            // gives (4 + 1) + "" = "5", not "41".
            vh.indexText.setText(position + 1 + "");
            vh.nameText.setText(quote.name);
            vh.valueText.setText(quote.date);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indexText, nameText, subtitleText, valueText;
        public TextView lockedText;
        public CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox5);
            nameText = itemView.findViewById(R.id.textView122);
            subtitleText = itemView.findViewById(R.id.textView123);
            valueText = itemView.findViewById(R.id.textView124);
            lockedText = itemView.findViewById(R.id.textView63);
            indexText = itemView.findViewById(R.id.textView211);

        }
    }
}
