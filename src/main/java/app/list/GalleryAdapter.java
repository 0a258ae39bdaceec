/*
 * Lists attachments in a RecyclerView, each row showing a file name and a thumbnail that Picasso
 * loads from "ThumbnailURL". A tap on the thumbnail goes to AttachmentClickListener, which reads
 * this adapter's items, activity, permissions and permissionRequestCode to open the file as an
 * image or a PDF.
 */
package app.list;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.callback.Resettable;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    public Activity activity;
    /**
     * Request code handed to ActivityCompat.requestPermissions when a document tap finds a storage
     * permission missing; the activity's permission result callback sees this value.
     */
    public int permissionRequestCode = 1;
    /**
     * Every permission in this array must be granted before a document opens in the PDF screen.
     */
    public String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public GalleryAdapter(Activity activity, ArrayList<HashMap<String, String>> arr, Resettable listener) {
        this.activity = activity;
        // The caller's list is kept by reference; the listener argument is not stored.
        this.items = arr;
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView dateText;
        public ImageView thumbnailView;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textView30);
            dateText = itemView.findViewById(R.id.textView25);
            ProgressBar progressBar = itemView.findViewById(R.id.progressBar4);
            thumbnailView = itemView.findViewById(R.id.img);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        return new GalleryViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final GalleryViewHolder viewHolder = (GalleryViewHolder) holder;
        viewHolder.nameText.setText(items.get(position).get("CreatedByName"));
        // FileName is set after CreatedByName, so the row ends up showing the file name.
        viewHolder.nameText.setText(items.get(position).get("FileName"));
        viewHolder.dateText.setText(items.get(position).get("CreatedOn"));
        // The date text is filled in and then hidden with GONE, so it takes no space in the row.
        viewHolder.dateText.setVisibility(View.GONE);
        RequestCreator request = Picasso.get().load(items.get(position).get("ThumbnailURL"));
        // Every request skips the memory cache and the HTTP cache, so a thumbnail is always
        // fetched again.
        request.memoryPolicy(MemoryPolicy.NO_CACHE);
        request.networkPolicy(NetworkPolicy.NO_CACHE);
        // The callback passed here takes no action on either success or error.
        request.into(viewHolder.thumbnailView, new GalleryThumbnailCallback(this));
        // The position is fixed at bind time and used by the listener to pick the row's map.
        viewHolder.thumbnailView.setOnClickListener(new AttachmentClickListener(this, position));
    }
}
