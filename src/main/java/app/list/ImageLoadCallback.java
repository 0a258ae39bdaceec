/*
 * Picasso load callback whose success and error handlers both do nothing.
 */
package app.list;

import com.squareup.picasso.Callback;

public class ImageLoadCallback implements Callback {

    public ImageLoadCallback(QuoteAdapter2 adapter) {
    }

    @Override
    public void onError(Exception e) {
    }


    @Override
    public void onSuccess() {
    }
}
