/*
 * Binds a list that mixes folders and images to recycled rows and keeps the set of picked image
 * ids. onBindViewHolder fills a row by the item's type and installs a click handler. For images
 * the handler toggles the selection; for every row it stores the tapped position and calls the
 * listener, which reads clickedPosition and getSelectedItems back from this adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.gallery.ClickListener;
import app.media.model.ImageItem;
import app.media.model.MediaFolder;

/**
 * Rows of GalleryFragment: MediaFolders (thumbnail of the newest image, title and count) or
 * ImageItems (thumbnail, selectable). A tap on an image toggles its selection; every tap records
 * the position in clickedPosition and tells the click listener. Thumbnails load through the
 * fragment's Glide request manager, so they pause while the list scrolls fast.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    public final Context context;
    public final RequestManager requestManager;
    /**
     * Holds MediaFolder and ImageItem objects; any other type fails the ImageItem cast in
     * onBindViewHolder.
     */
    public List items;
    public final boolean useGrid;
    public ClickListener clickListener;
    /**
     * -1 until the first tap. GalleryFragment treats any value outside the list as no tap.
     */
    public int clickedPosition = -1;
    /** Media-store ids of the selected images, in the order they were picked. */
    public final LinkedHashSet<Long> selectedIds = new LinkedHashSet<>();

    public PhotoAdapter(Context context, RequestManager requestManager, List items, boolean useGrid) {
        this.context = context;
        this.requestManager = requestManager;
        this.items = items;
        this.useGrid = useGrid;
    }

    /**
     * Swaps the list without notifying RecyclerView. selectedIds keeps ids from the old list, and
     * getSelectedItems returns only those found in the new one.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /** The selected images among the items shown, in the order they were picked. */
    public ArrayList<ImageItem> getSelectedItems() {
        ArrayList<ImageItem> result = new ArrayList<>();
        // The outer loop over selectedIds keeps pick order, so picking ids 7 then 3 returns the
        // item for 7 first. Ids whose images are not in the current list are skipped but stay
        // selected.
        for (Long id : selectedIds) {
            for (Object item : items) {
                if (item instanceof ImageItem && ((ImageItem) item).id == id) {
                    result.add((ImageItem) item);
                }
            }
        }
        return result;
    }

    public void setOnClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView title, subtitle;
        public View checkMark;

        public PhotoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.photoThumb);
            title = view.findViewById(R.id.photoTitle);
            subtitle = view.findViewById(R.id.photoSubtitle);
            checkMark = view.findViewById(R.id.photoCheck);
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // useGrid is fixed at construction, so every row uses the same layout and a single view
        // type is enough.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(useGrid ? R.layout.item_photo_grid : R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof MediaFolder) {
            MediaFolder folder = (MediaFolder) item;
            requestManager.load(folder.uri).into(holder.thumbnail);
            holder.title.setText(folder.title);
            // The subtitle is the folder's media count, for example "12" for a folder of twelve.
            holder.subtitle.setText(String.valueOf(folder.medias.size()));
            // Set on every bind because rows are recycled; a row last used for a selected image
            // would otherwise keep its check mark.
            holder.checkMark.setVisibility(View.GONE);
        } else {
            ImageItem image = (ImageItem) item;
            requestManager.load(image.uri).into(holder.thumbnail);
            holder.title.setText(image.name);
            holder.subtitle.setText("");
            holder.checkMark.setVisibility(selectedIds.contains(image.id) ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, because inserts
                // or removals can move the row. NO_POSITION means the row is being removed or is
                // not yet laid out.
                int at = holder.getAdapterPosition();
                if (at == RecyclerView.NO_POSITION) {
                    return;
                }
                clickedPosition = at;
                Object clicked = items.get(at);
                if (clicked instanceof ImageItem) {
                    long id = ((ImageItem) clicked).id;
                    // remove returns false when the id was not selected, so a single tap toggles.
                    // Re-selecting moves the id to the end of the pick order: pick 5, pick 9,
                    // unpick 5, pick 5 gives 9, 5.
                    if (!selectedIds.remove(id)) {
                        selectedIds.add(id);
                    }
                    // Rebinds only this row so its check mark follows the new state.
                    notifyItemChanged(at);
                }
                if (clickListener != null) {
                    clickListener.onClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
