/*
 * Closes the dialog, then transfers the owner's ticket to the user at selectedUserIndex, passing
 * the owner's user ID, access token, the comment text and that user's "ID" entry to
 * transferTicket.
 */
package app.quote;

import android.app.Dialog;
import android.view.View;

public class SubmitClickListener implements View.OnClickListener {

    public final TransferTicketDialog owner;
    public final Dialog dialog;

    public SubmitClickListener(TransferTicketDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        String comment = owner.commentInput.getText().toString();
        // selectedUserIndex must be a valid position in owner.users, or get throws.
        String transferredTo = owner.users.get(owner.selectedUserIndex).get("ID");
        owner.transferTicket(owner.userId, owner.accessToken, owner.ticketId, transferredTo, comment);
    }
}
