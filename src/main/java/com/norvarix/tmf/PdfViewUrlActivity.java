package com.norvarix.tmf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pdfview.PDFView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.listeners.PdfDownloadReceiver;

/**
 * Shows a PDF given by URL (extra "url", e.g. a ViewAttachment link). The file is downloaded with
 * the system DownloadManager into Downloads/Fixora under a name made from the current time;
 * PdfDownloadReceiver shows it in the PDF view when the download completes, then unregisters
 * itself and hides the progress bar.
 */
public class PdfViewUrlActivity extends AppCompatActivity {
    /** Static so the download receiver can hide it. */
    public static ProgressBar progressBar;
    public PDFView pdfView;
    public ImageView backButton;
    /** Name of the download: "/" and a time stamp, under the "Fixora" prefix PdfDownloadReceiver reads. */
    public String fileName;
    public Boolean downloadComplete = Boolean.FALSE;
    public BroadcastReceiver downloadReceiver;
    /**
     * -1 until enqueue returns the id of the download.
     */
    public long downloadId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view_url);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        pdfView = findViewById(R.id.pdfView);
        progressBar = findViewById(R.id.progressBar);
        backButton = findViewById(R.id.imageView7);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        // Without a URL the screen closes and nothing is downloaded.
        if (url == null) {
            finish();
            return;
        }
        // The stamp has one-second resolution. Two downloads started in the same second get the
        // same name, and the later one deletes the earlier file first.
        fileName = "/" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
        downloadPdf(url);
    }

    /** Enqueues the download and registers the receiver that shows the file once it is there. */
    public final void downloadPdf(String url) {
        progressBar.setVisibility(View.VISIBLE);
        // Same path PdfDownloadReceiver opens: Downloads + "/Fixora" + fileName + ".pdf".
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Fixora" + fileName + ".pdf");
        // Removes any file left at that path before the download is written there. delete()
        // returns false, with no error, when there is nothing to remove.
        target.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Fixora");
        request.setDescription("Downloading....");
        request.setMimeType("application/pdf");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Fixora" + fileName + ".pdf");
        // The receiver is registered before enqueue, so a completion cannot arrive before anything
        // listens for it.
        downloadReceiver = new PdfDownloadReceiver(this);
        // The completion broadcast comes from the download provider, another app.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once. The file arrives later, through the receiver.
        downloadId = manager.enqueue(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver clears itself after the first completion; one still waiting goes with the
        // screen.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }
}
