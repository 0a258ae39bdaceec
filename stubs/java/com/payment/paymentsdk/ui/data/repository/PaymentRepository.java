// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.ui.data.repository;

/**
 * Where the card screen's payment requests would go. There is no billing service in this build, so
 * it holds nothing; the factories only pass it on to PaymentViewModel.
 */
public class PaymentRepository {
}
