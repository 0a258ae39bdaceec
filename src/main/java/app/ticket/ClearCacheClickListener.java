/*
 * Handles a confirm click by closing the dialog, deleting the activity's cache directory tree, and
 * then calling UserProfileFragment.logout on the fragment, in that order.
 */
package app.ticket;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class ClearCacheClickListener implements View.OnClickListener {

    public final Dialog dialog;
    public final UserProfileFragment fragment;

    public ClearCacheClickListener(UserProfileFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        Context context = fragment.getActivity();
        int defaultCode = UserProfileFragment.DEFAULT_CODE;
        try {
            // Any exception here is swallowed, including one from a null activity, so logout still
            // runs when the cache cannot be removed.
            UserProfileFragment.deleteRecursively(context.getCacheDir());
        } catch (Exception unused) {
        }
        UserProfileFragment.logout(fragment);
    }
}
