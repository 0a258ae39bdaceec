/*
 * Receives Dexter's callbacks for the multi-permission check that the camera button starts. The
 * report's two status queries are called but neither result is used, so a grant does not launch
 * the camera. When Dexter asks about a rationale, the request continues at once without showing
 * one.
 */
package app.ticket;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionsListener implements MultiplePermissionsListener {
    public PermissionsListener(ServiceDetailsFragment fragment) {
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {

        report.areAllPermissionsGranted();
        report.isAnyPermissionPermanentlyDenied();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Dexter keeps the request pending until the token is continued or cancelled; continuing
        // lets the system permission dialog appear.
        token.continuePermissionRequest();
    }
}
