/*
 * Shows quotes as list rows, each a map of string fields, and passes row actions to click
 * listeners and to a QuoteCallback. Binding fills the texts, shows the submit and add-item buttons
 * only when ShowSubmit is "true", and loads each row's icon with Picasso when IconURL is not
 * empty.
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.callback.QuoteCallback;
import app.util.StringUtils;
import com.squareup.picasso.Picasso;

public class QuoteAdapter2 extends RecyclerView.Adapter<QuoteAdapter2.QuoteViewHolder> {

    /**
     * The constructor swaps in the caller's list, so rows always reflect that list once the
     * adapter is notified.
     */
    public ArrayList<HashMap<String, String>> quotes = new ArrayList<>();
    public Activity activity;
    public QuoteCallback callback;

    public QuoteAdapter2(Activity activity, ArrayList<HashMap<String, String>> quotes, QuoteCallback callback) {

        this.quotes = quotes;
        this.activity = activity;
        this.callback = callback;

    }

    /**
     * Holds the eight views of one item_quote_first row so rebinding a recycled row needs no new
     * lookups.
     */
    public class QuoteViewHolder extends RecyclerView.ViewHolder {

        public Button viewButton, submitButton, addItemButton;
        public TextView numberText, statusText, createdText, totalText;
        public ImageView iconImage;

        public QuoteViewHolder(View view) {

            super(view);

            viewButton = view.findViewById(R.id.button29);
            numberText = view.findViewById(R.id.textView135);
            createdText = view.findViewById(R.id.textView137);
            totalText = view.findViewById(R.id.textView112);
            statusText = view.findViewById(R.id.textView136);
            submitButton = view.findViewById(R.id.button18);
            addItemButton = view.findViewById(R.id.addItem);
            iconImage = view.findViewById(R.id.imageView9);

        }

    }

    @Override
    public QuoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = StringUtils.inflate(parent, R.layout.item_quote_first, parent, false);

        return new QuoteViewHolder(view);

    }

    /**
     * Each row map must contain ShowSubmit and IconURL. A missing key returns null, and the equals
     * call then throws. Only "true" (a Draft quote) shows the submit and add-item buttons.
     */
    @Override
    public void onBindViewHolder(QuoteViewHolder holder, @SuppressLint("RecyclerView") int position) {

        int itemPosition = position;
        QuoteViewHolder quoteViewHolder2 = holder;

        // Listeners are rebuilt on each bind and carry that bind's position.
        quoteViewHolder2.viewButton.setOnClickListener(new NationalityDialogClickListener(this, itemPosition));
        quoteViewHolder2.submitButton.setOnClickListener(new SubmitQuoteDialogListener(this, itemPosition));
        // The lambda reads the ID when the button is clicked, not when the row is bound. It gets
        // the row sitting at itemPosition at that moment.
        quoteViewHolder2.addItemButton.setOnClickListener(v -> callback.addQuoteItem(quotes.get(itemPosition).get("ID")));
        quoteViewHolder2.numberText.setText(quotes.get(position).get("Number"));
        quoteViewHolder2.statusText.setText(quotes.get(position).get("Status"));
        quoteViewHolder2.createdText.setText(quotes.get(position).get("CreatedDateTime"));
        quoteViewHolder2.totalText.setText(quotes.get(position).get("TotalQuoteAmount"));

        if (quotes.get(position).get("ShowSubmit").equals("true")) {
            quoteViewHolder2.submitButton.setVisibility(View.VISIBLE);
            quoteViewHolder2.addItemButton.setVisibility(View.VISIBLE);
        } else {
            quoteViewHolder2.submitButton.setVisibility(View.GONE);
            quoteViewHolder2.addItemButton.setVisibility(View.GONE);
        }

        // An empty IconURL skips the load and leaves iconImage as it is, so a recycled row keeps
        // the icon drawn for its earlier row.
        if (!quotes.get(position).get("IconURL").equals("")) {

            // Picasso loads the image in the background and puts it into the view later, then
            // notifies ImageLoadCallback with this adapter.
            Picasso.get().load(quotes.get(position).get("IconURL")).into(quoteViewHolder2.iconImage, new ImageLoadCallback(this));

        }

    }

    @Override
    public int getItemCount() {

        return quotes.size();

    }

}
