package app.listeners;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvarix.tmf.WebViewActivity;

//hides the activity's progress bar once a page has loaded or failed
public class WebViewActivityClient extends WebViewClient {

    private final WebViewActivity activity;

    /**
     * Each page event refreshes the options menu so it can reflect the current load state.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        //hide progress bar when the page has finished loading
        activity.progressBar.setVisibility(View.GONE);
        // Rebuilds the menu after loading ends so menu items match the finished page.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        //hide progress bar
        activity.progressBar.setVisibility(View.GONE);
        // Errors end loading too, so the progress bar is hidden and the menu refreshed as on
        // success.
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        //load the url in the activity's own web view
        activity.webView.loadUrl(url);
        // Returning true tells WebView the listener handled the url, after loading it into the
        // activity's own view.
        return true;
    }

    public WebViewActivityClient(WebViewActivity webViewActivity) {
        super();
        this.activity = webViewActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.invalidateOptionsMenu();
    }
}
