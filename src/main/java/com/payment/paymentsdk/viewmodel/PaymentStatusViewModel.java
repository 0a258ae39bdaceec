/*
 * Holds the state of the payment status screen: a loading flag as plain LiveData, the DeviceInfo
 * set by callers, and error, success and close notifications as SingleLiveEvent. Because these are
 * SingleLiveEvent, each value set reaches an observer only once and is not delivered again when
 * observation restarts.
 */
package com.payment.paymentsdk.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.payment.paymentsdk.result.request.DeviceInfo;
import com.payment.paymentsdk.sharedclasses.model.response.ErrorResponseBody;
import com.payment.paymentsdk.livedata.SingleLiveEvent;

import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

public class PaymentStatusViewModel extends ViewModel {

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();

    /**
     * Null until setProcessor is called; the getter returns whatever was last set.
     */
    private DeviceInfo processor;

    /**
     * Not final, but assigned only in the constructor and exposed through getErrorEvent.
     */
    private SingleLiveEvent<ErrorResponseBody> errorEvent;
    private final SingleLiveEvent<Boolean> successEvent = new SingleLiveEvent<>();
    private final SingleLiveEvent<Boolean> closeEvent = new SingleLiveEvent<>();

    public PaymentStatusViewModel() {
        new SingleLiveEvent<>();
        this.errorEvent = new SingleLiveEvent<>();
        new SingleLiveEvent<>();
        new SingleLiveEvent<>();
        Intrinsics.checkNotNullExpressionValue(Executors.newFixedThreadPool(5), "Executors.newFixedThreadPool(5)");
    }

    /**
     * Returns the mutable instance, so callers can set the loading state directly.
     */
    public final MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public final void setProcessor(DeviceInfo deviceInfo) {
        this.processor = deviceInfo;
    }

    public final DeviceInfo getProcessor() {
        return this.processor;
    }

    public final SingleLiveEvent<ErrorResponseBody> getErrorEvent() {
        return this.errorEvent;
    }

    public final SingleLiveEvent<Boolean> getSuccessEvent() {
        return this.successEvent;
    }

    public final SingleLiveEvent<Boolean> getCloseEvent() {
        return this.closeEvent;
    }
}
