/*
 * Handles a tap on one row of the users list by copying that user's "ID" and "Name" entries into
 * static AppState fields and finishing the adapter's activity.
 */
package app.quote;

import android.view.View;

import app.common.AppState;
import dialogs.FullScreenDialogFinishJobUsers;

public class UserSelectClickListener implements View.OnClickListener {

    public final FullScreenDialogFinishJobUsers.UsersAdapter owner;
    public final int position;

    public UserSelectClickListener(FullScreenDialogFinishJobUsers.UsersAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The ID goes into the field named totalCount and the name into pickupAddress; code
        // reading the choice must look there.
        AppState.totalCount = owner.activity.users.get(position).get("ID");
        AppState.pickupAddress = owner.activity.users.get(position).get("Name");
        owner.activity.finish();
    }
}
