package app.ticket;

import android.widget.Toast;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

/**
 * Reports a failure of the profile screen's Dexter permission request itself, not a denied
 * permission.
 */
public class PermissionErrorListener implements PermissionRequestErrorListener {
    public final UserProfileFragment fragment;

    public PermissionErrorListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DexterError error) {
        // getContext() is null once the fragment is detached. The toast carries no detail from the
        // DexterError.
        Toast.makeText(fragment.getContext(), "Some Error! ", Toast.LENGTH_SHORT).show();
    }
}
