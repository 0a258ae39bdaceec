// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.integrationmodels;

/** Why a card payment could not be made, as reported through CallbackPaymentInterface.onError. */
public class PaymentSdkError {
    private final Integer code;
    private final String msg;

    public PaymentSdkError(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "PaymentSdkError(code=" + code + ", msg=" + msg + ")";
    }
}
