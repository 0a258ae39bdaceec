package com.payment.paymentsdk.livedata;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * <p>This LiveData only calls the observer if there's an explicit call to setValue().
 *
 * <p>Note that only one observer is going to be notified of changes.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

  private static final String TAG = "SingleLiveEvent";

  private final AtomicBoolean pending = new AtomicBoolean(false);

  @Override
  public void observe(LifecycleOwner owner, Observer<? super T> observer) {

    if (hasActiveObservers()) {
      Log.w(TAG, "Multiple observers registered but only one will be notified of changes.");
    }

    // Every observer is wrapped with the same pending flag, so the first active one to receive a
    // value consumes it and the rest are skipped.
    super.observe(owner, (T t) -> dispatchPending(observer, t));
  }

  private void dispatchPending(Observer<? super T> observer, T data) {
    // The compare-and-set clears the flag in one step, so each setValue is delivered at most once,
    // even across config changes.
    if (pending.compareAndSet(true, false)) {
      observer.onChanged(data);
    }
  }

  @Override
  public void setValue(T t) {
    // The flag is set before dispatch so that the observers triggered by super.setValue see the
    // value as pending.
    pending.set(true);
    super.setValue(t);
  }

}
