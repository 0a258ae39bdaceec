/*
 * Holds one process-wide PaymentSdkRegion, starting as GLOBAL; setRegion overwrites it with
 * whatever value is passed, null included.
 */
package com.payment.paymentsdk.config;

import com.payment.paymentsdk.integrationmodels.PaymentSdkRegion;

public final class RegionStore {
    private static PaymentSdkRegion region = PaymentSdkRegion.GLOBAL;

    public static final PaymentSdkRegion getRegion() {
        return region;
    }

    public static final void setRegion(PaymentSdkRegion newRegion) {
        region = newRegion;
    }
}
