/*
 * Click handler that starts the chat activity class from its host fragment, using the fragment's
 * activity as the Intent context.
 */
package app.ticket;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.chat;

public final class ChatClickListener implements View.OnClickListener {
  public final HelpFragment host;

  public ChatClickListener(HelpFragment host) {
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    host.startActivity(new Intent(host.getActivity(), chat.class));
  }
}
