/*
 * Reports a Dexter permission-request error by showing a short generic toast in the context of the
 * fragment given at construction. The DexterError itself is not inspected, so every kind of error
 * produces the same message.
 */
package app.ticket;

import android.widget.Toast;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

public class PermissionErrorHandler implements PermissionRequestErrorListener {
    public final ServiceDetailsFragment fragment;

    public PermissionErrorHandler(ServiceDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DexterError error) {
        Toast.makeText(fragment.getContext(), "Some Error! ", Toast.LENGTH_SHORT).show();

    }
}
