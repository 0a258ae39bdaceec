// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.integrationmodels;

/** The payment gateway's regions (config.regionmap.RegionSwitchMap indexes seven of them by ordinal). */
public enum PaymentSdkRegion {
    UAE, KSA, EGYPT, OMAN, JORDAN, GLOBAL, DEMO
}
