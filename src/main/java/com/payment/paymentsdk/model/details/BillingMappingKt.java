/*
 * Builds a PaymentSdkBillingDetails from a CustomerDetails by copying eight fields in the
 * constructor's argument order; ip is not passed on, and a null argument throws
 * NullPointerException.
 */
package com.payment.paymentsdk.model.details;

import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails;

public final class BillingMappingKt {
    public static final PaymentSdkBillingDetails toPaymentSdkBillingDetails(CustomerDetails customerDetails) {
        return new PaymentSdkBillingDetails(customerDetails.getCity(), customerDetails.getCountry(), customerDetails.getEmail(), customerDetails.getName(), customerDetails.getPhone(), customerDetails.getState(), customerDetails.getStreet1(), customerDetails.getZip());
    }
}
