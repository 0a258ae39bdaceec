// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkError;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails;
import com.payment.paymentsdk.sharedclasses.interfaces.CallbackPaymentInterface;

/**
 * The card payment. There is no billing service behind this stand-in, so no card is ever charged:
 * startCardPayment answers unpaid, through the callback's onError, on the main thread.
 * Only a test can make one payment go through, by calling payNextForTest before it starts the
 * payment; nothing in the app (no start-up, setting or date) can.
 */
public final class PaymentSdkActivity {
    /** The answer armed by payNextForTest for the next payment; null answers unpaid. */
    private static volatile PaymentSdkTransactionDetails nextPaidAnswer;

    private PaymentSdkActivity() {
    }

    public static void startCardPayment(Activity activity, PaymentSdkConfigurationDetails config,
                                        CallbackPaymentInterface callback) {
        // One payment per arming: the answer is taken and cleared at once.
        final PaymentSdkTransactionDetails paid = nextPaidAnswer;
        nextPaidAnswer = null;
        // Unlike the SDK, no card screen opens here; the callback follows at once and is never
        // onPaymentCancel.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid != null && config != null && config.getAmount() > 0) {
                    callback.onPaymentFinish(paid);
                } else {
                    callback.onError(new PaymentSdkError(503,
                            "No payment service is available: the card was not charged"));
                }
            }
        });
    }

    /**
     * For tests only: the next startCardPayment (for an amount above 0) finishes with this
     * transaction reference and response status, instead of answering unpaid.
     */
    public static void payNextForTest(String transactionReference, String responseStatus) {
        nextPaidAnswer = new PaymentSdkTransactionDetails(transactionReference,
                new PaymentSdkTransactionDetails.PaymentResult(responseStatus));
    }
}
