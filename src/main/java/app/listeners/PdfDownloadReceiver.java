package app.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pdfview.PDFView;
import com.norvarix.tmf.PdfViewUrlActivity;

import java.io.File;

import app.util.StringUtils;

//BroadcastReceiver to respond to the asynchronous download of the pdf file
public class PdfDownloadReceiver extends BroadcastReceiver {

    /**
     * Receives the download broadcast, then shows the saved pdf and clears itself.
     */
    private final PdfViewUrlActivity activity;

    @Override
    public void onReceive(Context context, Intent intent) {

        //the download has finished
        activity.downloadComplete = Boolean.TRUE;

        //get the created file location on the device
        File file = new File(StringUtils.appendAll(new StringBuilder().append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).append("/Fixora"), activity.fileName, ".pdf"));

        //attempt to view the file
        PDFView pdfView = activity.pdfView;
        pdfView.fromFile(file);
        pdfView.show();

        //unregister receiver from service
        activity.unregisterReceiver(activity.downloadReceiver);
        // Unregistered and nulled so it runs once and a later unregister finds no stale receiver.
        activity.downloadReceiver = null;

        //hide the progressbar
        PdfViewUrlActivity.progressBar.setVisibility(android.view.View.GONE);
    }

    public PdfDownloadReceiver(PdfViewUrlActivity activity) {
        super();
        this.activity = activity;
    }
}
