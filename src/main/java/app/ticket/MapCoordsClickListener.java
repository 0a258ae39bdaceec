package app.ticket;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Same flow as the location listener, but it reads the host's Sharjah branch fields, so both listeners
 * must build identical URLs from different point pairs.
 */
public final class MapCoordsClickListener implements View.OnClickListener {
  public final HelpFragment host;

  public MapCoordsClickListener(HelpFragment host) {
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    HelpFragment host = this.host;
    try {
      String uri = "http://maps.google.com/maps?q=" + host.sharjahLatitude + "," + host.sharjahLongitude;
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      // An explicit component throws when Maps is not installed; the catch below depends on that
      // to offer the chooser.
      intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
      host.getActivity().startActivity(intent);
    } catch (Exception e) {
      // Google Maps is not available, let the user pick another app
      String uri = "http://maps.google.com/maps?q=" + host.sharjahLatitude + "," + host.sharjahLongitude;
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      host.getActivity().startActivity(Intent.createChooser(intent, "Select an application"));
    }
  }
}
