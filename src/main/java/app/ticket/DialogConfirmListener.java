/*
 * Click handler that dismisses its dialog, then calls loadTicket on owner.outer with the two
 * stored strings and AppState.searchQuery.
 */
package app.ticket;

import android.app.Dialog;
import android.view.View;

import app.common.AppState;

public class DialogConfirmListener implements View.OnClickListener {
  public final TicketDetailFragment.SubmitReviewTask owner;
  public final Dialog dialog;
  public final String value1;
  public final String value2;

  public DialogConfirmListener(TicketDetailFragment.SubmitReviewTask owner, Dialog dialog, String value1,
      String value2) {
    this.owner = owner;
    this.dialog = dialog;
    this.value1 = value1;
    this.value2 = value2;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
    // AppState.searchQuery is read at click time, not when the listener is built.
    owner.outer.loadTicket(value1, value2,AppState.searchQuery);
  }
}
