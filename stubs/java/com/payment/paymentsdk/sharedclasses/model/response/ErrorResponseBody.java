// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.sharedclasses.model.response;

/**
 * The error body a payment request ended with (carried by ApiResult.Error and the error events).
 * Nothing in the app reads its fields, so it has none.
 */
public class ErrorResponseBody {
}
