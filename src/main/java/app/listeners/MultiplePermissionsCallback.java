package app.listeners;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.norvarix.tmf.InspectionItemAttachments;

import java.util.List;

/**
 * Permission callback for the attachments screen; the activity argument is not kept.
 */
public class MultiplePermissionsCallback implements MultiplePermissionsListener {


    public MultiplePermissionsCallback(InspectionItemAttachments attachments) {

    }

    /**
     * Both results are computed but not used, so nothing changes after the permission check.
     */
    @Override
    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

        // check if all permissions are granted (the result is not used)

        boolean hasGrantedPermissions = multiplePermissionsReport.areAllPermissionsGranted();

        // check for permanent denial of any permission (the result is not used)

        boolean anyPermanentlyDenied = multiplePermissionsReport.isAnyPermissionPermanentlyDenied();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
        // Continues the request without showing a rationale, so the system prompt still appears.
        permissionToken.continuePermissionRequest();
    }
}
