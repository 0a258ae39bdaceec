package app.ticket;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Camera and storage permission result handler of the profile screen. Like the other screens'
 * handlers it does not launch the camera: the user taps the picture again after granting.
 */
public class PermissionsListener2 implements MultiplePermissionsListener {

    public PermissionsListener2(UserProfileFragment fragment) {
    }

    /**
     * No dialog or action follows from the report, granted or denied. As the class note says, the
     * user taps the picture again to go on.
     */
    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        report.areAllPermissionsGranted();
        report.isAnyPermissionPermanentlyDenied();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Goes straight on to the system prompt without a rationale.
        token.continuePermissionRequest();
    }
}
