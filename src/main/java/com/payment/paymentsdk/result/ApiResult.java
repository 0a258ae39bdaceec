/*
 * Models the states of an API call as a closed set of nested subclasses: Idle and Loading as
 * shared singletons, Value and Success wrapping a payload, and Error wrapping an
 * ErrorResponseBody.
 */
package com.payment.paymentsdk.result;

import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ApiResult {
    /**
     * The marker constructor only forwards here; each nested subclass calls it with null, since
     * the argument is never read.
     */
    private ApiResult() {
    }

    public ApiResult(DefaultConstructorMarker constructorMarker) {
        this();
    }

    public static final class Idle extends ApiResult {
        /**
         * Shared instance; the private constructor allows no others, so == comparison works.
         */
        public static final Idle instance = new Idle();
        private Idle() {
            super(null);
        }
    }

    public static final class Loading extends ApiResult {
        public static final Loading instance = new Loading();
        private Loading() {
            super(null);
        }
    }

    /**
     * Value and Success have the same shape; callers tell them apart only by class, and neither
     * checks the wrapped value for null.
     */
    public static final class Value<T> extends ApiResult {
        private final T value;

        public Value(T value) {
            super(null);
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }
    }

    public static final class Success<T> extends ApiResult {
        private final T value;

        public Success(T value) {
            super(null);
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }
    }

    public static final class Error extends ApiResult {
        private final ErrorResponseBody errorResponseBody;
        public Error(ErrorResponseBody errorResponseBody) {
            super(null);
            this.errorResponseBody = errorResponseBody;
        }

        public final ErrorResponseBody getErrorResponseBody() {
            return this.errorResponseBody;
        }
    }
}
