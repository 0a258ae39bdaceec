/*
 * Binds request rows held as string maps, with behaviour chosen by the mode string. A row whose
 * ImageURL is empty or "null" always shows a coloured status badge; otherwise "REQUEST" mode loads
 * the image with Picasso behind a progress bar, while other modes fall back to the badge. In
 * "ITEMS" mode the badge is a fixed colour with white 1-based numbering; in any other mode it
 * takes ImageColor and ImageText from the row. Name, description, date and status text follow, and
 * each row's container opens RequestClickListener2 for its position.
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

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.squareup.picasso.Picasso;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class RequestAdapter2 extends RecyclerView.Adapter {
    /**
     * Must be set before any holder is built, since the ViewHolder constructor decodes the
     * progress image from this context's resources.
     */
    public Context context;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * Compared with equals on every bind, so a null mode throws; "REQUEST" and "ITEMS" are the
     * values with their own handling.
     */
    public String mode = "";

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_item, parent, false);
        return new RequestAdapter2.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final @SuppressLint("RecyclerView") int position) {
        RequestAdapter2.ViewHolder vh = (RequestAdapter2.ViewHolder) holder;
        // Both an empty string and the literal text "null" count as no image; a missing key gives
        // null, which equals neither and goes to the image branch.
        if (Objects.equals(items.get(position).get("ImageURL"), "") || Objects.equals(items.get(position).get("ImageURL"), "null")) {
            if (mode.equals("ITEMS")) {
                // The background is replaced before the cast, so getBackground returns the
                // drawable just set, whose fill can then be changed; this depends on that resource
                // inflating to a GradientDrawable.
                vh.statusButton.setBackgroundResource(R.drawable.button_border_request_new);
                ((GradientDrawable) vh.statusButton.getBackground()).setColor(Color.parseColor("#0B3667"));
                // Numbering is 1-based: the row at position 2 shows "3".
                vh.statusButton.setText(String.valueOf(position + 1));
                vh.statusButton.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                vh.statusButton.setBackgroundResource(R.drawable.button_border_request_new);
                ((GradientDrawable) vh.statusButton.getBackground()).setColor(Color.parseColor(items.get(position).get("ImageColor")));
                vh.statusButton.setText(items.get(position).get("ImageText"));
            }
            // All three views get a visibility in every branch, so a recycled row never keeps the
            // previous row's image or spinner.
            vh.requestImage.setVisibility(View.GONE);
            vh.statusButton.setVisibility(View.VISIBLE);
            vh.progressBar.setVisibility(View.GONE);
        } else {
            if (mode.equals("REQUEST")) {
                vh.requestImage.setVisibility(View.VISIBLE);
                vh.statusButton.setVisibility(View.VISIBLE);
                // Clearing the badge's background and text leaves it visible but blank in image
                // rows.
                vh.statusButton.setBackgroundResource(0);
                vh.statusButton.setText("");
                // The progress bar stays visible until HideProgressCallback3 handles the load
                // result.
                vh.progressBar.setVisibility(View.VISIBLE);
                Picasso.get().load(items.get(position).get("ImageURL"))
                        .into(vh.requestImage, new HideProgressCallback3(this, vh));
            } else {
                // Outside REQUEST mode a row with an image URL is styled exactly like one without,
                // so the URL is ignored.
                if (mode.equals("ITEMS")) {
                    vh.statusButton.setBackgroundResource(R.drawable.button_border_request_new);
                    ((GradientDrawable) vh.statusButton.getBackground()).setColor(Color.parseColor("#0B3667"));
                    vh.statusButton.setText(String.valueOf(position + 1));
                    vh.statusButton.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    vh.statusButton.setBackgroundResource(R.drawable.button_border_request_new);
                    ((GradientDrawable) vh.statusButton.getBackground()).setColor(Color.parseColor(items.get(position).get("ImageColor")));
                    vh.statusButton.setText(items.get(position).get("ImageText"));
                }
                vh.requestImage.setVisibility(View.GONE);
                vh.statusButton.setVisibility(View.VISIBLE);
                vh.progressBar.setVisibility(View.GONE);
            }
        }
        // requireNonNull makes a missing Name throw NullPointerException at once; trim removes
        // surrounding whitespace.
        vh.nameText.setText(Objects.requireNonNull(items.get(position).get("Name")).trim());
        // Description is only set when it isn't the text "null"; otherwise the recycled view's
        // text is cleared.
        if (!Objects.equals(items.get(position).get("Description"), "null")) {
            vh.descriptionText.setText(Objects.requireNonNull(items.get(position).get("Description")).trim());
            try {
                // A bad or missing ValueColor is only logged, so the description keeps its text
                // with whatever colour the view already had.
                vh.descriptionText.setTextColor(Color.parseColor(items.get(position).get("ValueColor")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            vh.descriptionText.setText("");
        }
        // requireNonNull throws if "Date" is missing; the text "null" clears the date view.
        if (!Objects.requireNonNull(items.get(position).get("Date")).equals("null"))
            vh.dateText.setText(items.get(position).get("Date"));
        else
            vh.dateText.setText("");
        // An absent or empty StatusColor skips parsing, which would otherwise throw.
        if (items.get(position).get("StatusColor") != null && !Objects.equals(items.get(position).get("StatusColor"), ""))
            vh.statusText.setTextColor(Color.parseColor(items.get(position).get("StatusColor")));
        vh.statusText.setText(items.get(position).get("StatusName"));
        // A new listener is attached on every bind, so its stored position matches the row now
        // shown.
        vh.container.setOnClickListener(new RequestClickListener2(this, position));
    }

    public RequestAdapter2(Context context, ArrayList<HashMap<String, String>> items, String mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container;
        public TextView nameText,
                descriptionText,
                dateText,
                statusText, statusButton;
        public ImageView requestImage;
        public ArchedImageProgressBar progressBar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            statusButton = itemView.findViewById(R.id.textView244);
            nameText = itemView.findViewById(R.id.textView30);
            descriptionText = itemView.findViewById(R.id.textView135);
            dateText = itemView.findViewById(R.id.date);
            LinearLayout l = itemView.findViewById(R.id.linearLayout);
            container = itemView.findViewById(R.id.constrainLayout);
            ImageButton v = itemView.findViewById(R.id.imageButton3);
            TextView j = itemView.findViewById(R.id.textView4);
            ImageButton b = itemView.findViewById(R.id.imageButton);
            ImageButton b1 = itemView.findViewById(R.id.imageButton2);
            requestImage = itemView.findViewById(R.id.imageView7);
            View v5 = itemView.findViewById(R.id.view4);
            progressBar = itemView.findViewById(R.id.progressBar3);
            ImageView call = itemView.findViewById(R.id.call);
            statusText = itemView.findViewById(R.id.textView34);
            // The logo bitmap is decoded for each holder created and set as the image inside the
            // arched progress spinner; the settings that follow fix the spinner's sizes, circle
            // and arc colours, arc length and speed for all rows.
            Bitmap mIcon1 = BitmapFactory.decodeResource(RequestAdapter2.this.context.getResources(), R.drawable.logosplash);
            progressBar.setProgressImage(mIcon1, 10f);
            progressBar.setCircleSize(16f);
            progressBar.setArchSize(18.75f);
            progressBar.setCircleColor(Color.parseColor("#FFFFFFFF"));
            progressBar.setArchColor(Color.parseColor("#FF5100"));
            progressBar.setArchLength(210);
            progressBar.setArchStroke(6.85f);
            progressBar.setArchSpeed(6);
        }
    }
}
