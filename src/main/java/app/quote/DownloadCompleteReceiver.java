/*
 * Handles a download-complete broadcast for an ImageViewDialog by marking it downloaded,
 * unregistering itself from the hosting activity when one is attached, and hiding the progress
 * bar.
 */
package app.quote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    public final ImageViewDialog owner;

    public DownloadCompleteReceiver(ImageViewDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        owner.downloaded = true;

        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/ExampleApp" + owner.timestamp + ".jpg");
        if (owner.getActivity() != null)
            owner.getActivity().unregisterReceiver(this);
        // Only clears the reference if it still points here, so a newer receiver registered by a
        // later click is kept.
        if (owner.downloadReceiver == this)
            owner.downloadReceiver = null;
        owner.progressBar.setVisibility(View.GONE);
    }
}
