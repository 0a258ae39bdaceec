/*
 * A RecyclerView adapter for request-style rows, each a map of string fields, with requestType
 * deciding what a tap opens. Binding shows either a remote image loaded with Picasso, with a logo
 * progress bar visible while it loads, or a coloured text badge when no image URL is given. It
 * then fills the name, description, date and status. Each row's container gets a
 * RequestClickListener holding the adapter and the row position.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.R;

import app.common.OnSelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public OnSelectionListener loadMoreListener;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public String requestType = "";

    /**
     * An inner class, because its constructor reads RequestAdapter.this.context to decode the
     * logo. The logo is decoded and the progress bar styled once per created holder, not on each
     * bind. Several views found here are not stored.
     */
    public class RequestViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container;
        public ImageView imageView;
        public ArchedImageProgressBar progressBar;
        public TextView dateView;
        public TextView descriptionView;
        public TextView nameView;
        public TextView statusView;
        public TextView titleView;

        public RequestViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.textView244);
            this.nameView = (TextView) view.findViewById(R.id.textView30);
            this.descriptionView = (TextView) view.findViewById(R.id.textView135);
            this.dateView = (TextView) view.findViewById(R.id.date);
            LinearLayout horizontalLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            this.container = (ConstraintLayout) view.findViewById(R.id.constrainLayout);
            ImageButton likeButton = (ImageButton) view.findViewById(R.id.imageButton3);
            TextView heartCountText = (TextView) view.findViewById(R.id.textView4);
            ImageButton heartButton = (ImageButton) view.findViewById(R.id.imageButton);
            ImageButton commentButton = (ImageButton) view.findViewById(R.id.imageButton2);
            this.imageView = (ImageView) view.findViewById(R.id.imageView7);
            View bottomSpacer = view.findViewById(R.id.view4);
            this.progressBar = (ArchedImageProgressBar) view.findViewById(R.id.progressBar3);
            ImageView callIcon = (ImageView) view.findViewById(R.id.call);
            this.statusView = (TextView) view.findViewById(R.id.textView34);
            Bitmap logo = BitmapFactory.decodeResource(RequestAdapter.this.context.getResources(), R.drawable.logosplash);
            this.progressBar.setProgressImage(logo, 10.0f);
            this.progressBar.setCircleSize(16.0f);
            this.progressBar.setArchSize(18.75f);
            this.progressBar.setCircleColor(Color.parseColor("#FFFFFFFF"));
            this.progressBar.setArchColor(Color.parseColor("#FF5100"));
            this.progressBar.setArchLength(210);
            this.progressBar.setArchStroke(6.85f);
            this.progressBar.setArchSpeed(6);
        }
    }

    /**
     * The given list is used directly as the backing store. RequestClickListener later compares
     * requestType with "REQUESTS", "QUOTES" and "INVOICES".
     */
    public RequestAdapter(Context context2, ArrayList<HashMap<String, String>> request, OnSelectionListener loadMoreListener2, String requestType2) {
        this.context = context2;
        this.items = request;
        this.loadMoreListener = loadMoreListener2;
        this.requestType = requestType2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.request_item, viewGroup, false);
        return new RequestViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint({"RecyclerView"}) final int position) {
        // The image path runs when ImageURL is neither "" nor "null", and a missing key also takes
        // it, since Objects.equals(null, "") is false. That path clears the title's badge
        // background and text, so a recycled holder doesn't keep an old badge. Otherwise the title
        // becomes the badge: its background is cast to GradientDrawable and tinted from
        // ImageColor. An unparsable color such as "red1" throws, since nothing catches it there.
        if (!Objects.equals(this.items.get(position).get("ImageURL"), "") && !Objects.equals(this.items.get(position).get("ImageURL"), "null")) {
            ((RequestViewHolder) holder).imageView.setVisibility(View.VISIBLE);
            ((RequestViewHolder) holder).titleView.setVisibility(View.VISIBLE);
            ((RequestViewHolder) holder).titleView.setBackgroundResource(0);
            ((RequestViewHolder) holder).titleView.setText("");
            ((RequestViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
            // Completion of the load is reported to a RequestImageCallback built with this adapter
            // and this holder.
            com.squareup.picasso.Picasso.get().load(this.items.get(position).get("ImageURL")).into(((RequestViewHolder) holder).imageView, new RequestImageCallback(this, (RequestViewHolder) holder));
        } else {
            ((RequestViewHolder) holder).titleView.setBackgroundResource(R.drawable.button_border_request_new);
            ((GradientDrawable) ((RequestViewHolder) holder).titleView.getBackground()).setColor(Color.parseColor(this.items.get(position).get("ImageColor")));
            ((RequestViewHolder) holder).titleView.setText((CharSequence) this.items.get(position).get("ImageText"));
            ((RequestViewHolder) holder).imageView.setVisibility(View.GONE);
            ((RequestViewHolder) holder).titleView.setVisibility(View.VISIBLE);
            ((RequestViewHolder) holder).progressBar.setVisibility(View.GONE);
        }
        ((RequestViewHolder) holder).nameView.setText(((String) Objects.requireNonNull(this.items.get(position).get("Name"))).trim());
        // The server sends the text "null" for absent values, so those rows show an empty
        // description.
        if (!"null".equals(this.items.get(position).get("Description"))) {
            ((RequestViewHolder) holder).descriptionView.setText(((String) Objects.requireNonNull(this.items.get(position).get("Description"))).trim());
            // A bad ValueColor only skips the recoloring, because the text is already set and the
            // error is just logged. A missing Description throws at requireNonNull above, since
            // null is not "null".
            try {
                ((RequestViewHolder) holder).descriptionView.setTextColor(Color.parseColor(this.items.get(position).get("ValueColor")));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            ((RequestViewHolder) holder).descriptionView.setText("");
        }
        // Unlike Description, a missing Date fails here: requireNonNull throws before the "null"
        // text check runs.
        if (!((String) Objects.requireNonNull(this.items.get(position).get("Date"))).equals("null")) {
            ((RequestViewHolder) holder).dateView.setText(this.items.get(position).get("Date"));
        } else {
            ((RequestViewHolder) holder).dateView.setText("");
        }
        // The status color is set only when StatusColor is present and non-empty. Otherwise the
        // text keeps whatever color the view last had, possibly from a recycled row.
        if (this.items.get(position).get("StatusColor") != null && !Objects.equals(this.items.get(position).get("StatusColor"), "")) {
            ((RequestViewHolder) holder).statusView.setTextColor(Color.parseColor(this.items.get(position).get("StatusColor")));
        }
        ((RequestViewHolder) holder).statusView.setText(this.items.get(position).get("StatusName"));
        ((RequestViewHolder) holder).container.setOnClickListener(new RequestClickListener(this, position));
        // Binding the last row asks the listener for the next page.
        if (position == this.items.size() - 1) {
            // The listener receives the last index, for example 19 for a 20-row list. It runs on
            // every bind of that row, including rebinds after scrolling back.
            this.loadMoreListener.onSelected(position);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

}
