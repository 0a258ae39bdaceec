// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.shared.config;

/** Checks a payment configuration; the factories take it and keep nothing from it. */
public class ConfigDataValidator {
}
