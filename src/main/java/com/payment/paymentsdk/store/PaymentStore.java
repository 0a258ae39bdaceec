/*
 * Holds the base URL and auth token in static fields reached through the Companion instance, so
 * every caller in the process reads and writes the same two values.
 */
package com.payment.paymentsdk.store;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PaymentStore {

    public static final Companion Companion = new Companion(null);

    private static String authToken = "";
    private static String baseUrl = "";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getBaseUrl() { return baseUrl; }

        /**
         * Setters reject null through the Kotlin intrinsic check, and nothing synchronizes writes
         * with reads.
         */
        public final void setBaseUrl(String baseUrl2) {
            Intrinsics.checkNotNullParameter(baseUrl2, "<set-?>");
            baseUrl = baseUrl2;
        }
        public final String getAuthToken() {
            return authToken;
        }

        public final void setAuthToken(String authTokenParam) {
            Intrinsics.checkNotNullParameter(authTokenParam, "<set-?>");
            authToken = authTokenParam;
        }
    }
}
