// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.sharedclasses.interfaces;

import com.payment.paymentsdk.integrationmodels.PaymentSdkError;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionDetails;

/** How PaymentSdkActivity.startCardPayment reports back, on the main thread. */
public interface CallbackPaymentInterface {
    void onPaymentFinish(PaymentSdkTransactionDetails paymentSdkTransactionDetails);

    /**
     * This stub never calls it; the SDK calls it when the user closes its card screen.
     */
    void onPaymentCancel();

    void onError(PaymentSdkError paymentSdkError);
}
