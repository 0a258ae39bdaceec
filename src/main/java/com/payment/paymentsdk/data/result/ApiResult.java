/*
 * Models the state of an API call as one of four subclasses: Success carrying a value, Error
 * carrying a non-null error body, and the stateless Loading and Idle singletons. Callers branch on
 * the concrete type to decide what to show.
 */
package com.payment.paymentsdk.data.result;

import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ApiResult {

    private ApiResult() {
    }

    /**
     * Subclasses reach the private constructor through this one, passing null for the marker
     * argument, which is ignored.
     */
    public ApiResult(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Success<T> extends ApiResult {
        private final T value;

        public Success(T t) {
            super(null);
            this.value = t;
        }

        public final T getValue() {
            return this.value;
        }

    }

    public static final class Error extends ApiResult {
        private final ErrorResponseBody errorResponseBody;

        public Error(ErrorResponseBody errorResponseBody) {
            super(null);
            Intrinsics.checkNotNullParameter(errorResponseBody, "errorResponseBody");
            this.errorResponseBody = errorResponseBody;
        }

        public final ErrorResponseBody getErrorResponseBody() {
            return this.errorResponseBody;
        }

    }

    public static final class Loading extends ApiResult {
        /**
         * A single shared instance, so Loading and Idle states can be compared by identity.
         */
        public static final Loading INSTANCE = new Loading();

        private Loading() {
            super(null);
        }
    }

    public static final class Idle extends ApiResult {
        public static final Idle INSTANCE = new Idle();

        private Idle() {
            super(null);
        }
    }
}
