// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.model.request;

/**
 * The shipping part of a wallet token's shipping address (PaymentShippingAddress keeps it under the
 * JSON key "shipping"). Nothing in the app reads its fields, so it has none.
 */
public final class PaymentShippingDetail {
}
