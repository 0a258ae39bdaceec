// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.integrationmodels;

/**
 * The outcome of a finished card payment: the gateway's transaction reference and the result,
 * whose response status the app compares with the success codes its backend gave.
 */
public class PaymentSdkTransactionDetails {
    private final String transactionReference;
    private final PaymentResult paymentResult;

    public PaymentSdkTransactionDetails(String transactionReference, PaymentResult paymentResult) {
        this.transactionReference = transactionReference;
        this.paymentResult = paymentResult;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public PaymentResult getPaymentResult() {
        return paymentResult;
    }

    public static class PaymentResult {
        private final String responseStatus;

        public PaymentResult(String responseStatus) {
            this.responseStatus = responseStatus;
        }

        public String getResponseStatus() {
            return responseStatus;
        }
    }
}
