/*
 * Shows one fixed web page full screen, with its own title bar in place of the action bar. The
 * back image closes the activity. A progress bar stays visible until the WebView reports that a
 * page has finished loading.
 */
package com.norvarix.tmf.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.R;

/**
 * Shows the terms and conditions page of the company's site, opened from the registration
 * check box and from the profile screen.
 */
public class TermsWebView extends AppCompatActivity {

    /**
     * This is the only page loaded. Links followed from it open inside this WebView, because a
     * WebViewClient is set.
     */
    public static final String TERMS_URL = "https://portal.example/terms";

    public WebView webView;
    public ProgressBar progressBar;
    public ImageView backButton;
    public TextView titleView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_web_view);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        webView = findViewById(R.id.terms_web_view);
        progressBar = findViewById(R.id.terms_progress);
        backButton = findViewById(R.id.terms_back);
        titleView = findViewById(R.id.terms_title);
        titleView.setText(getString(R.string.read_terms_conditions));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The client is set before loadUrl so the finish callback is ready for the first page.
        // Later navigations fire it again, and hiding a bar that is already gone changes nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        // A WebView has JavaScript off by default, so the page's scripts run only because of this
        // setting.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(TERMS_URL);
    }
}
