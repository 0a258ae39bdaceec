/*
 * Receives the result of a Dexter multiple-permission request made for the checklist item screen;
 * the activity argument is not stored.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionsListener implements MultiplePermissionsListener {

    public PermissionsListener(NewCheckListItem activity) {
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.areAllPermissionsGranted()) {
        }

        // check for permanent denial of any permission
        if (report.isAnyPermissionPermanentlyDenied()) {
        }
    }

    /**
     * Continuing the token at once lets the request go on to the system prompt without showing any
     * rationale first.
     */
    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
    token.continuePermissionRequest();
    }
}
