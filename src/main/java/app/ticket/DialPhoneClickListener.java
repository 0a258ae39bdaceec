package app.ticket;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer prefilled with the host's phone number. ACTION_DIAL only fills the number; the
 * user still has to place the call.
 */
public final class DialPhoneClickListener implements View.OnClickListener {
  public final HelpFragment host;

  public DialPhoneClickListener(HelpFragment host) {
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    Intent intent = new Intent(Intent.ACTION_DIAL);
    // The number is concatenated unescaped, so a null companyTel produces the literal URI
    // "tel:null".
    intent.setData(Uri.parse("tel:" + host.companyTel));
    host.requireContext().startActivity(intent);
  }
}
