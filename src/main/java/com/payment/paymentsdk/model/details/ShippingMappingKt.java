/*
 * Builds a PaymentSdkShippingDetails from a ShippingDetails by copying eight fields through its
 * getters; ip is not passed on, and a null argument throws NullPointerException.
 */
package com.payment.paymentsdk.model.details;

import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails;

public final class ShippingMappingKt {
    public static final PaymentSdkShippingDetails toPaymentSdkShippingDetails(ShippingDetails shippingDetails) {
        return new PaymentSdkShippingDetails(shippingDetails.getCity(), shippingDetails.getCountry(), shippingDetails.getEmail(), shippingDetails.getName(), shippingDetails.getPhone(), shippingDetails.getState(), shippingDetails.getStreet1(), shippingDetails.getZip());
    }
}
