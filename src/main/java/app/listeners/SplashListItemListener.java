package app.listeners;

import android.content.Intent;

import com.norvarix.tmf.WebViewActivity;
import com.norvarix.tmf.splashScreen;

import com.denzcoskun.imageslider.interfaces.ItemClickListener;

/**
 * Opens the url for a tapped slide in WebViewActivity with the slide title.
 */
public class SplashListItemListener implements ItemClickListener {

    private final splashScreen.SplashLoadTask splashHolder;

    @Override
    public void onItemSelected(int position) {

        // visitUrls and slides are indexed by the same position, so both lists must stay in step.
        String url = splashHolder.outer.visitUrls.get(position);

        //create an intent to launch an Activity for showing the
        //url on a WebView Widget
        Intent openWebView = new Intent(splashHolder.outer, WebViewActivity.class);
        //pass in the url via the intent as Extras
        openWebView.putExtra("visitURL", url);
        //pass the slide title
        openWebView.putExtra("title", splashHolder.outer.slides.get(position).key);
        //show the WebView
        splashHolder.outer.startActivity(openWebView);
    }

    public SplashListItemListener(splashScreen.SplashLoadTask splashHolder) {
        this.splashHolder = splashHolder;
    }
}
