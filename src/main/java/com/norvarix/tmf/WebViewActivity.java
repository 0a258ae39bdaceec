/*
 * Shows one web page full-screen. The page URL and the header title come from the launching
 * intent, and the page loads with JavaScript on. A back image closes the screen. The stored
 * language preference is read once into a field, and applyLanguage pushes its locale into the
 * resources at startup and again when the screen closes. Page events go to WebViewActivityClient,
 * and a ChromeClient is attached for browser-chrome callbacks.
 */
package com.norvarix.tmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.common.AppState;
import app.common.PrefStore;
import app.listeners.WebViewActivityClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class WebViewActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public ImageView backButton;
    public TextView titleView;
    public String language;
    public PrefStore preferences;
    public static final int DEFAULT_VALUE = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The layout draws its own header with the back image and title, so the toolbar is hidden.
        getSupportActionBar().hide();

        Window window = WebViewActivity.this.getWindow();
        // The status bar colour set on the next line only shows once the window draws the system
        // bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        preferences = new PrefStore(getApplicationContext());
        // This must be set before the first applyLanguage call, because that method reads the
        // field with no null check.
        language = preferences.getAppLanguagePrefs(AppState.appLanguageKey);

        // The launching intent must carry extras: visitURL is the page loaded at the end of
        // onCreate, and title fills the header text.
        final String visitURL = getIntent().getExtras().getString("visitURL");
        final String title = getIntent().getExtras().getString("title");
        webView = findViewById(R.id.terms);
        progressBar = findViewById(R.id.progressBar15);
        backButton = findViewById(R.id.imageView7);
        titleView = findViewById(R.id.textView13);
        titleView.setText(title);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.this.finish();
                applyLanguage();


            }
        });
        // The locale is applied before setTitle, so the string resolved on the next line comes
        // from the chosen language's resources.
        applyLanguage();
        setTitle(getString(R.string.tasleeh_services));
         webView.setWebChromeClient(new ChromeClient(this));
        webView.setWebViewClient(new WebViewActivityClient(this));
        // The cache and history are cleared before loading, so each opening fetches the page anew
        // and starts with no back history.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.loadUrl(visitURL);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyLanguage();
        this.finish();

    }

    // Applies the stored app language ("Arabic" or "English") to the resources' locale.
    public final void applyLanguage() {
        // Only the exact values "Arabic" and "English" change anything; any other stored value
        // leaves the current locale as it is.
        if(language.equals("Arabic")){
            Locale locale = new Locale("ar");
            Configuration conf = new Configuration();
            // The check is strictly above API 24. On 25 and later, a fresh Configuration holding
            // only the locale is applied to the base context's resources. On 24 and below, the
            // existing resource configuration is changed in place.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
                conf.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
            }else{
                Resources res = getResources();
                android.content.res.Configuration configuration = res.getConfiguration();
                DisplayMetrics metrics = res.getDisplayMetrics();
                configuration.setLocale(locale);
                res.updateConfiguration(configuration, metrics);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                }

            }
        }else if(language.equals("English")){
            // Same steps as the Arabic branch, with the "en" locale.
            Locale locale = new Locale("en");
            Configuration conf = new Configuration();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N){
                conf.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
            }else{
                Resources res = getResources();
                android.content.res.Configuration configuration = res.getConfiguration();
                DisplayMetrics metrics = res.getDisplayMetrics();
                configuration.setLocale(locale);
                res.updateConfiguration(configuration, metrics);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    getApplicationContext().createConfigurationContext(configuration);
                }

            }
        }
    }

    /**
     * Overrides nothing, so WebChromeClient's default behaviour applies; the context argument is
     * not kept.
     */
    public class ChromeClient extends WebChromeClient {
        public ChromeClient(Context context) { }
    }
}
