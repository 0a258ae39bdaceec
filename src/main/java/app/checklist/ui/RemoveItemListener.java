/*
 * Attachment listener that removes the attachment at the given position from the item's list and
 * then tells the item's attachment adapter to redraw its rows.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import app.listeners.AttachmentListener;

public final class RemoveItemListener implements AttachmentListener{
    public final NewCheckListItem item;
    public RemoveItemListener(NewCheckListItem item){
        this.item = item;
    }
    @Override
    public final void removeAttachment(int i) {
        item.attachments.remove(i);
        item.attachmentsAdapter.notifyDataSetChanged();
    }
}
