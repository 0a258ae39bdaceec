/*
 * Opens NewCheckListItem in "view" mode for one child item. Its id, floor, unit, details,
 * category, action flags, priority, status and note count travel as intent extras, together with
 * AppState.driverPhone under "name".
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.content.Intent;
import android.view.View;

import app.common.AppState;

public class ItemViewClickListener implements View.OnClickListener {

    public final GroupAdapter adapter;
    public final ChildItem item;

    public ItemViewClickListener(GroupAdapter adapter, ChildItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {

        // The intent starts from the adapter's context, so that context must be able to start
        // activities. Extras are read back by key, so renaming a key here means changing it where
        // it is read as well.
        Intent i = new Intent(adapter.context, NewCheckListItem.class);
        i.putExtra("tag", "view");
        i.putExtra("ID", item.id);
        i.putExtra("name", AppState.driverPhone);
        i.putExtra("floor", item.floorNumber);
        i.putExtra("unit", item.unit);
        i.putExtra("details", item.details);
        i.putExtra("category", item.service);
        i.putExtra("ShowIgnore", item.showIgnoreItem);
        i.putExtra("ShowRemove", item.showRemoveItem);
        i.putExtra("ShowCompleted", item.showMakeitComplete);
        i.putExtra("ShowTicket", item.showCreateTicket);
        i.putExtra("ShowMakeitPending", item.showMakeitPending);
        i.putExtra("AllowAddAttachment", item.allowAddAttachment);

        i.putExtra("Priority", item.priority);
        i.putExtra("Status", item.status);
        i.putExtra("NotesCount", item.totalNotesCount);

        adapter.context.startActivity(i);
    }


}
