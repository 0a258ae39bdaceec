/*
 * Picasso image callback that does nothing on either success or error of a load.
 */
package app.list;

import com.squareup.picasso.Callback;

public class NoOpImageCallback implements Callback {
    public NoOpImageCallback(InvoiceAdapter invoiceAdapter) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onSuccess() {
    }
}
