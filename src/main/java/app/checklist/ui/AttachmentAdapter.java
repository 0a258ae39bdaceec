/*
 * Shows one row per attachment map in a RecyclerView and gives each row two click handlers tied to
 * its position. The preview image goes to ImageClickListener and the remove icon goes to
 * AttachmentRemoveListener, and both are given this adapter. The row count follows the list's
 * size.
 */
package app.checklist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.listeners.AttachmentListener;

public class AttachmentAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * The constructor replaces this with the caller's list, which is shared with the caller and
     * not copied.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public AttachmentListener listener;

    public AttachmentAdapter(Context context, ArrayList<HashMap<String, String>> mDataset, AttachmentListener listener) {
        this.context = context;
        items = mDataset;
        this.listener = listener;
    }

    /**
     * Only clicks are wired here; no row content is set. Each position is captured at bind time
     * and stays fixed until that row is bound again.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        ((AttachmentViewHolder) holder).previewView.setOnClickListener(new ImageClickListener(this, position));
        ((AttachmentViewHolder) holder).removeView.setOnClickListener(new AttachmentRemoveListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addattachment, parent, false);
        AttachmentViewHolder vh = new AttachmentViewHolder(v);
        return vh;
    }

    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        public ImageView previewView;
        public ImageView removeView;
        public AttachmentViewHolder(View v) {
            super(v);
            previewView = v.findViewById(R.id.imageView11);
            removeView = v.findViewById(R.id.imageView26);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
