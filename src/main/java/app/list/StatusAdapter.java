/*
 * Shows status options as rows of a name and a coloured value, highlighting the row whose index
 * matches selectedPosition. The selection is held as a string index, so "2" highlights the third
 * row. Tapping a row hands its StatusID and position to the KeyValueWriter through
 * StatusClickListener2; the adapter never changes selectedPosition itself, so the highlight moves
 * only if the owner updates the field and rebinds.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.KeyValueWriter;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusAdapter extends RecyclerView.Adapter {
    public Context context;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public String selectedPosition = "";
    public KeyValueWriter listener;

    public StatusAdapter(Context context, ArrayList<HashMap<String, String>> items, KeyValueWriter listener, String selectedPosition) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.selectedPosition = selectedPosition;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_adapter, parent, false);
        return new StatusAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        StatusAdapter.ViewHolder vh = (StatusAdapter.ViewHolder) holder;
        vh.statusNameText.setText(items.get(position).get("StatusName"));
        vh.statusValueText.setText(items.get(position).get("StatusValue"));
        // StatusColor must be a colour string that Color.parseColor accepts; a missing or
        // malformed one throws during binding.
        vh.statusValueText.setTextColor(Color.parseColor(items.get(position).get("StatusColor")));

        // Both branches set a background, so a recycled row never keeps an earlier row's
        // highlight; an empty selectedPosition matches no row.
        if (selectedPosition.equals(String.valueOf(position)))
            vh.container.setBackground(context.getResources().getDrawable(R.drawable.status_border_light_gray));
        else
            vh.container.setBackground(context.getResources().getDrawable(R.drawable.chip_rounded_gr));
        // Each bind attaches a new listener, so the reported position matches the row shown.
        vh.clickableLayout.setOnClickListener(new StatusClickListener2(this, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView statusNameText, statusValueText;
        public LinearLayout clickableLayout;
        public ConstraintLayout container;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            statusNameText = itemView.findViewById(R.id.textView62);
            statusValueText = itemView.findViewById(R.id.textView71);
            ImageView statusImage = itemView.findViewById(R.id.imageView19);
            container = itemView.findViewById(R.id.constraintLayout);
            clickableLayout = itemView.findViewById(R.id.linearLayout);
        }
    }
}
