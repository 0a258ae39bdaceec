/*
 * A RecyclerView adapter that binds a list of MenuItem2 entries into item_menu cards, each with a
 * title, an icon and an optional count badge. The list passed to the constructor becomes the
 * backing store, so that list drives both getItemCount and each binding. Each card's tap is
 * handled by a MenuClickListener built with the adapter and the row position.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.common.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<MenuItem2> items = new ArrayList<MenuItem2>();

    public MenuAdapter(Context context2, List<MenuItem2> request) {
        this.context = context2;
        this.items = request;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_menu, viewGroup, false);
        MenuViewHolder vh = new MenuViewHolder(v);
        return vh;
    }

    /**
     * The icon is a drawable resource ID, applied as the ImageView's background rather than its
     * image content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint({"RecyclerView"}) final int position) {
        ((MenuViewHolder) holder).titleView.setText(this.items.get(position).title);
        ((MenuViewHolder) holder).picView.setBackgroundResource(this.items.get(position).icon);
        // A count of "0" or "" hides the badge, while any other value, for example "3", shows the
        // button with that text. Visibility is set in both branches because recycled holders keep
        // the last row's state. A null count throws here, since equals is called on it.
        if (this.items.get(position).count.equals("0") || this.items.get(position).count.equals("")) {
            ((MenuViewHolder) holder).actionButton.setVisibility(View.GONE);
        } else {
            ((MenuViewHolder) holder).actionButton.setVisibility(View.VISIBLE);
            ((MenuViewHolder) holder).actionButton.setText(this.items.get(position).count);
        }
        ((MenuViewHolder) holder).cardItem.setOnClickListener(new MenuClickListener(this, position));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the card's views once per inflated item so that binding doesn't search the view
     * tree again. The progress bar is found but not kept in a field.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        public AppCompatButton actionButton;
        public CardView cardItem;
        public ImageView picView;
        public TextView titleView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            this.cardItem = (CardView) itemView.findViewById(R.id.card_item);
            this.titleView = (TextView) itemView.findViewById(R.id.titles);
            this.actionButton = (AppCompatButton) itemView.findViewById(R.id.button38);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar29);
            this.picView = (ImageView) itemView.findViewById(R.id.pic);
        }

    }

}
