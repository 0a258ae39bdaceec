package app.ticket;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the host's Dubai branch coordinates in Google Maps. If launching that app throws, falls back
 * to a chooser over any app that handles the same maps URL.
 */
public final class MapLocationClickListener implements View.OnClickListener {
  public final HelpFragment host;

  public MapLocationClickListener(HelpFragment host) {
    this.host = host;
  }

  @Override
  public final void onClick(View view) {
    HelpFragment host = this.host;
    try {
      String uri = "http://maps.google.com/maps?q=" + host.dubaiLatitude + "," + host.dubaiLongitude;
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      // Pinning the class name makes startActivity throw when the Maps app is absent, which is
      // what routes control into the chooser fallback below.
      intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
      host.getActivity().startActivity(intent);
    } catch (Exception e) {
      // Google Maps is not available, let the user pick another app
      String uri = "http://maps.google.com/maps?q=" + host.dubaiLatitude + "," + host.dubaiLongitude;
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      host.getActivity().startActivity(Intent.createChooser(intent, "Select an application"));
    }
  }
}
