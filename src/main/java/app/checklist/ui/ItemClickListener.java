/*
 * Click handler that asks the owning adapter's listener to remove the attachment at the position
 * captured when this handler was created.
 */
package app.checklist.ui;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {
    public final AttachmentAdapter owner;

    public final int i;

    public ItemClickListener(AttachmentAdapter owner, int i) {
        this.owner = owner;
        this.i = i;

    }

    @Override
    public void onClick(View view) {
        owner.listener.removeAttachment(i);
    }


}
