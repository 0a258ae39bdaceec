package app.checklist.ui;

import android.view.View;

/**
 * Remove icon of one attachment row: asks the adapter's listener to drop the attachment at the
 * position the row was bound with.
 */
public class AttachmentRemoveListener implements View.OnClickListener {
    public final AttachmentAdapter adapter;
    public final int position;

    public AttachmentRemoveListener(AttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Uses the position the row was bound with, so rows must be rebound after a removal for it
        // to point at the right attachment.
        adapter.listener.removeAttachment(position);
    }
}
