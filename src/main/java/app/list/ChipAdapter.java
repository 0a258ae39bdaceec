/*
 * Renders status chips in a RecyclerView, each with a name from "StatusName", a count badge
 * coloured from "BadgeColor", and an icon Picasso loads from "IconURL". The chip whose index
 * equals selectedPosition gets a light gray border background; every other chip gets the rounded
 * one. A tap on a chip's clickable layout goes to a StatusClickListener built with this adapter
 * and the position.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.callback.PairEmitter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ChipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public PairEmitter listener;
    /**
     * Holds a row index as text, for example "2" to highlight the third chip; the empty default
     * matches no index, so no chip is highlighted.
     */
    public String selectedPosition="";

    public Context context;

    public ChipAdapter(Context context, ArrayList<HashMap<String, String>> statuses, PairEmitter listener, String selectedPosition) {
        this.context = context;
        this.items = statuses;
        this.listener= listener;
        this.selectedPosition=selectedPosition;
    }

    public class ChipViewHolder extends RecyclerView.ViewHolder {


        public TextView statusText,badgeText;
        public ImageView iconView;
        public ConstraintLayout container;
        public LinearLayout clickableLayout;

        public ChipViewHolder(View itemView) {
            super(itemView);
            statusText = itemView.findViewById(R.id.textView62);
            badgeText = itemView.findViewById(R.id.textView71);
            iconView = itemView.findViewById(R.id.imageView19);
            container=itemView.findViewById(R.id.constraintLayout);
            clickableLayout=itemView.findViewById(R.id.linearLayout);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chip_adapter, parent, false);

        return new ChipViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        final ChipViewHolder viewHolder = (ChipViewHolder) holder;

        viewHolder.statusText.setText(items.get(position).get("StatusName"));


        // Only the exact text "0" takes this path; the badge is still shown with "0", and its
        // colour is parsed outside the try below.
        if(items.get(position).get("Count").equals("0")){

            viewHolder.badgeText.setVisibility(View.VISIBLE);
            viewHolder.badgeText.setText("0");

            viewHolder.badgeText.setTextColor(Color.parseColor(items.get(position).get("BadgeColor")));
        }
        else
        {

            viewHolder.badgeText.setVisibility(View.VISIBLE);

            // The count is parsed outside the try block, so the catch below covers only the colour
            // parsing and the text updates.
            int count=Integer.parseInt(items.get(position).get("Count"));
            try {

                // Counts above 999 are capped in the text: "1500" shows "999+", while "999" and
                // "42" show as they are.
                if(count>999) {
                    viewHolder.badgeText.setText("999+");
                    viewHolder.badgeText.setTextColor(Color.parseColor(items.get(position).get("BadgeColor")));
                }
                else{

                    viewHolder.badgeText.setText(items.get(position).get("Count"));

                    viewHolder.badgeText.setTextColor(Color.parseColor(items.get(position).get("BadgeColor")));
                }

            }
            catch (Exception e){

                // A BadgeColor that Color.parseColor rejects throws, and the badge is then hidden
                // with INVISIBLE, keeping its space in the layout.
                viewHolder.badgeText.setVisibility(View.INVISIBLE);
            }

        }

        // Both branches set a background on every bind, so a recycled holder never keeps the
        // background of the row it showed before.
        if(selectedPosition.equals(String.valueOf(position)))
            viewHolder.container.setBackground(context.getResources().getDrawable(R.drawable.status_border_light_gray));
        else
            viewHolder.container.setBackground(context.getResources().getDrawable(R.drawable.chip_rounded_gr));


        String url=items.get(position).get("IconURL");

        // The icon is loaded afresh into the recycled ImageView on each bind, with no completion
        // callback.
        Picasso.get().load(url).into(viewHolder.iconView,null);

        // The click listener receives the position fixed at bind time.
        viewHolder.clickableLayout.setOnClickListener(new StatusClickListener(this,position));

    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
