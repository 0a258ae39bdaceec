/*
 * Reports a failed Dexter permission request by showing a short toast, with the
 * InspectionItemAttachments activity as the Context.
 */
package app.listeners;

import android.widget.Toast;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.norvarix.tmf.InspectionItemAttachments;

public class PermissionErrorToastListener implements PermissionRequestErrorListener {

    private final InspectionItemAttachments attachments;

    @Override
    public void onError(DexterError error) {
        // The same fixed text is shown whatever the DexterError value is.
        CharSequence text = "Some Error! ";
        Toast.makeText(this.attachments, text, Toast.LENGTH_SHORT).show();
    }

    public PermissionErrorToastListener(InspectionItemAttachments attachments) {
        this.attachments = attachments;
    }
}
