/*
 * Builds the PaymentViewModel for a ViewModelProvider, handing it the repository and configuration
 * captured at construction, and refuses any other requested class.
 */
package com.payment.paymentsdk.ui.config;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails;
import com.payment.paymentsdk.shared.config.ConfigDataValidator;
import com.payment.paymentsdk.ui.data.repository.PaymentRepository;
import com.payment.paymentsdk.ui.viewmodel.PaymentViewModel;

import kotlin.jvm.internal.Intrinsics;

public final class ConfigViewModelFactory implements ViewModelProvider.Factory {

    private final PaymentRepository repository;
    private final PaymentSdkConfigurationDetails config;

    public ConfigViewModelFactory(PaymentRepository repo, ConfigDataValidator configDataValidator, PaymentSdkConfigurationDetails config) {
        Intrinsics.checkNotNullParameter(repo, "repo");
        Intrinsics.checkNotNullParameter(configDataValidator, "configDataValidator");
        this.repository = repo;
        this.config = config;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // isAssignableFrom passes when the requested class is PaymentViewModel or one of its
        // supertypes, such as ViewModel itself; a sibling ViewModel class throws.
        if (!modelClass.isAssignableFrom(PaymentViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        // The unchecked cast holds because the check above guarantees T is a supertype of
        // PaymentViewModel; each call builds a new instance.
        return (T) new PaymentViewModel(this.repository, config);
    }
}
