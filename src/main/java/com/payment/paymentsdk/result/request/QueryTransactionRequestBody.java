/*
 * Request payload naming a profile and a transaction reference, serialized by Gson as profile_id
 * and tran_ref, with value-based equality, hashing and toString.
 */
package com.payment.paymentsdk.result.request;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import app.util.StringUtils;

public final class QueryTransactionRequestBody {

    @SerializedName("profile_id")
    private final String profileId;
    @SerializedName("tran_ref")
    private final String transactionReference;

    public QueryTransactionRequestBody(String profileId, String transactionReference) {
        this.profileId = profileId;
        this.transactionReference = transactionReference;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof QueryTransactionRequestBody) {
                QueryTransactionRequestBody that = (QueryTransactionRequestBody) other;
                // Both fields are compared null-safely, so two bodies with null profileId and
                // equal references are equal.
                if (Intrinsics.areEqual(this.profileId, that.profileId) && Intrinsics.areEqual(this.transactionReference, that.transactionReference)) {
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
        // Computes h(profileId)*31 + h(transactionReference), null counting as 0; e.g. "a" and "b"
        // give 97*31 + 98 = 3105.
        String text = this.profileId;
        int last = 0;
        int result;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result *= 31;
        text = this.transactionReference;
        if (text != null) {
            last = text.hashCode();
        }

        return result + last;
    }

    @Override
    public String toString() {
        // Prints both fields under their Java names, not the tran_ref JSON key.
        return StringUtils.appendAndBuild(StringUtils.builderOf("QueryTransactionRequestBody(profileId=").append(this.profileId).append(", transactionReference="), this.transactionReference, ")");
    }
}
