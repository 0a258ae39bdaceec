/*
 * Binds each TimelineItem to an item_timeline row: a marker image, date and title text in the
 * item's size and colors, and a vertical line whose width and color come from the item.
 */
package app.timeline;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ListView adapter of TimelineItems. The list is shown in the order given, or reversed when
 * reverseOrder is true; the line under the marker is hidden on the last row.
 */
public class TimelineAdapter extends ArrayAdapter<TimelineItem> {
    public final Context context;
    public final ArrayList<TimelineItem> items;

    public TimelineAdapter(Context context, int resource, ArrayList<TimelineItem> items, boolean reverseOrder) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        // Reverses the caller's list in place, since this same list backs the adapter; the caller
        // sees the new order too.
        if (reverseOrder) {
            Collections.reverse(items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView passes one and inflates a new row only
        // otherwise.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_timeline, parent, false);
        TimelineItem item = items.get(position);
        ImageView marker = row.findViewById(R.id.timeline_image);
        View line = row.findViewById(R.id.timeline_line);
        TextView dateView = row.findViewById(R.id.timeline_date);
        TextView titleView = row.findViewById(R.id.timeline_title);

        if (item.image != null) {
            marker.setImageBitmap(item.image);
            marker.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so rows without an image stay aligned with those
            // that have one.
            marker.setVisibility(View.INVISIBLE);
        }
        dateView.setText(item.date);
        // textSize is taken in sp, so it follows the user's font scale.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
        dateView.setTextColor(item.dateColor);
        titleView.setText(item.title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
        titleView.setTextColor(item.titleColor);

        // lineColor is a color resource id. 0 means none, and the line keeps the background it
        // already has.
        if (item.lineColor != 0) {
            line.setBackgroundColor(ContextCompat.getColor(context, item.lineColor));
        }
        ViewGroup.LayoutParams params = line.getLayoutParams();
        // lineSize is in dp and converted to pixels: 2 dp at density 2.75 gives 5.5, rounded to 6
        // px.
        params.width = Math.round(item.lineSize * context.getResources().getDisplayMetrics().density);
        line.setLayoutParams(params);
        // The last row has no line below its marker, so the timeline ends there; INVISIBLE leaves
        // the row's layout unchanged.
        line.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        return row;
    }
}
