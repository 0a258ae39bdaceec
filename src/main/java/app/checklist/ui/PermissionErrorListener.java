/*
 * Reports any Dexter permission-request error with a short toast on the activity passed in. The
 * error details are not shown to the user.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.widget.Toast;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

public class PermissionErrorListener implements PermissionRequestErrorListener {

    public final NewCheckListItem activity;

    public PermissionErrorListener(NewCheckListItem activity) {
        this.activity = activity;
    }

    @Override
    public void onError(DexterError error) {
        Toast.makeText(activity, "Some Error! ", Toast.LENGTH_SHORT).show();
    }

}
