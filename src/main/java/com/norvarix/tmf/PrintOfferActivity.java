/*
 * Reads the page address and title from the extras and loads the page in a web view with
 * JavaScript and zoom controls on, showing a progress bar until a page finishes. Links followed
 * inside the view stay there, so the print icon prints whatever page the web view currently holds,
 * not necessarily the first one. Printing hands the web view's own print adapter to PrintManager
 * as a single job.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a report page (an inspection report from PrintReportClickListener or
 * ViewReportClickListener) from the "Url" extra under the "title" extra, and hands the loaded page
 * to Android's print service when the print icon is tapped.
 */
public class PrintOfferActivity extends AppCompatActivity {
    public WebView webView;
    public ProgressBar progressBar;
    public ImageView backButton, printButton;
    public TextView titleView;
    /**
     * Both stay empty when the extras bundle or its key is missing; an empty title leaves the
     * header blank and makes the print job use the app name instead.
     */
    public String url = "", title = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_offer);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar15);
        backButton = (ImageView) findViewById(R.id.imageView10);
        printButton = (ImageView) findViewById(R.id.print);
        titleView = (TextView) findViewById(R.id.textView11);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default argument covers a bundle that exists but lacks the key, so neither field
            // becomes null.
            url = extras.getString("Url", "");
            title = extras.getString("title", "");
        }
        titleView.setText(title);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printReport();
            }
        });

        webView.setWebViewClient(new ReportClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Passing true also drops cached disk files, so the report is fetched again rather than
        // served from an earlier load.
        webView.clearCache(true);
        // Hidden again by ReportClient.onPageFinished.
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /** Prints the page the web view holds, as one job named after the report title. */
    public final void printReport() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Without a print service the tap does nothing.
        if (printManager == null) {
            return;
        }
        // For example, a "title" extra of "" gives a job named after R.string.app_name_mine, while
        // "Inspection 12" is used as is.
        String jobName = title.equals("") ? getString(R.string.app_name_mine) : title;
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        // An empty attribute set leaves paper size and orientation to the system print dialog.
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /** Keeps links inside the web view and hides the progress bar once a page has loaded. */
    public class ReportClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String link) {
            view.loadUrl(link);
            // Returning true after loading the link ourselves keeps navigation in this view
            // instead of handing it to a browser.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String link) {
            super.onPageFinished(view, link);
            // Runs for every finished page, including followed links; hiding an already hidden bar
            // has no effect.
            progressBar.setVisibility(View.GONE);
        }
    }
}
