/*
 * Builds a lookup table that turns each PaymentSdkRegion ordinal into a fixed case number from 1
 * to 7, filled once when the class initializes.
 */
package com.payment.paymentsdk.config.regionmap;

import com.payment.paymentsdk.integrationmodels.PaymentSdkRegion;

// Maps PaymentSdkRegion ordinals to switch case indices.
public final class RegionSwitchMap {
    /**
     * Indexed by ordinal(); a slot for any ordinal not assigned below keeps the default 0.
     */
    public static final int[] $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion;

    static {
        PaymentSdkRegion.values();
        // Sized 7, so each of the seven named constants must have an ordinal from 0 to 6, or class
        // initialization throws ArrayIndexOutOfBoundsException.
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion = new int[7];
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.EGYPT.ordinal()] = 1;
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.JORDAN.ordinal()] = 2;
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.OMAN.ordinal()] = 3;
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.KSA.ordinal()] = 4;
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.GLOBAL.ordinal()] = 5;
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.DEMO.ordinal()] = 6;
        $SwitchMap$com$payment$paymentsdk$integrationmodels$PaymentSdkRegion[PaymentSdkRegion.UAE.ordinal()] = 7;
    }

    public RegionSwitchMap() {
    }
}
