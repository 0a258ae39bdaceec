/*
 * Immutable card data serialized by Gson under snake_case keys, with value equality, a 31-based
 * hash and a readable toString over all four fields.
 */
package com.payment.paymentsdk.result.request;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import app.util.StringUtils;

public final class CardDetails {

    @SerializedName("cvv")
    private final String cvv;
    @SerializedName("expiry_month")
    private final Integer expiryMonth;
    @SerializedName("expiry_year")
    private final Integer expiryYear;
    @SerializedName("pan")
    private final String pan;

    public CardDetails(String cvv, Integer expiryMonth, Integer expiryYear, String pan) {
        this.cvv = cvv;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.pan = pan;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CardDetails) {
                CardDetails that = (CardDetails) other;
                // Intrinsics.areEqual is null-safe, so two cards with the same null fields are
                // equal.
                if (Intrinsics.areEqual(this.cvv, that.cvv) && Intrinsics.areEqual(this.expiryMonth, that.expiryMonth) && Intrinsics.areEqual(this.expiryYear, that.expiryYear) && Intrinsics.areEqual(this.pan, that.pan)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order as ((h(cvv)*31 + h(month))*31 + h(year))*31 +
        // h(pan), with null counting as 0 and int overflow wrapping; e.g. cvv "a" (97) with every
        // other field null gives 97*29791 = 2889727.
        String text = this.cvv;
        int last = 0;
        int result;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        int partial = result * 31;
        Integer number = this.expiryMonth;
        if (number != null) {
            result = number.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        number = this.expiryYear;
        if (number != null) {
            partial = number.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.pan;
        if (text != null) {
            last = text.hashCode();
        }

        return partial + last;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, cvv and pan as given.
        return StringUtils.appendAndBuild(StringUtils.builderOf("CardDetails(cvv=").append(this.cvv).append(", expiryMonth=").append(this.expiryMonth).append(", expiryYear=").append(this.expiryYear).append(", pan="), this.pan, ")");
    }
}
