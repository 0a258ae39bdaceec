/*
 * Pairs an email string with a nested PaymentShippingDetail under the JSON keys email and
 * shipping. Nothing in this class assigns either field. equals and hashCode hand the nested object
 * to its own equals and hashCode.
 */
package com.payment.paymentsdk.model.request;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class PaymentShippingAddress {

    @SerializedName("email")
    private String email;

    @SerializedName("shipping")
    private PaymentShippingDetail paymentShippingDetail;

    @Override
    public boolean equals(Object obj) {
        // The nested detail is compared with Intrinsics.areEqual, so both nulls count as a match,
        // and a non-null detail decides equality through its own equals.
        if (this != obj) {
            if (obj instanceof PaymentShippingAddress) {
                PaymentShippingAddress paymentShippingAddress = (PaymentShippingAddress) obj;
                if (Intrinsics.areEqual(this.email, paymentShippingAddress.email) && Intrinsics.areEqual(this.paymentShippingDetail, paymentShippingAddress.paymentShippingDetail)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String email = this.email;
        int shippingHash = 0;
        // The email hash, with 0 for null, is multiplied by 31 and then the detail's hash is
        // added. With a null detail and email "a", the result is 97 * 31 = 3007.
        int emailHash = (email != null ? email.hashCode() : 0) * 31;
        PaymentShippingDetail shippingDetail = this.paymentShippingDetail;
        if (shippingDetail != null) {
            shippingHash = shippingDetail.hashCode();
        }
        return emailHash + shippingHash;
    }

    @Override
    public String toString() {
        return new StringBuilder("PaymentShippingAddress(email=").append(this.email).append(", shipping=").append(this.paymentShippingDetail).append(")").toString();
    }
}
