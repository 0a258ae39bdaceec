package app.ui.handlers;

import android.view.View;

import com.norvarix.tmf.activity.PaymentCheckoutActivity;
import com.squareup.picasso.Callback;

/**
 * Load callback of the call-out image after a discount code was applied: hides the image's
 * progress bar once the image has loaded or failed.
 */
public class PaymentHideListener implements Callback {
    /**
     * Kept only to reach the activity's progress bar through outer.
     */
    public final PaymentCheckoutActivity.CalculateCalloutCharge task;

    public PaymentHideListener(PaymentCheckoutActivity.CalculateCalloutCharge task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        // Success and failure end the wait the same way, so a failed load leaves no spinner
        // behind. The exception is not reported.
        task.outer.imageProgress.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {
        task.outer.imageProgress.setVisibility(View.GONE);
    }
}
