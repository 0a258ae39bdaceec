/*
 * Supplies PaymentViewModel instances to the Android ViewModelProvider, handing each one the
 * repository and configuration details captured when the factory was built.
 */
package com.payment.paymentsdk.i.c.factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.payment.paymentsdk.shared.config.ConfigDataValidator;
import com.payment.paymentsdk.ui.data.repository.PaymentRepository;
import com.payment.paymentsdk.ui.viewmodel.PaymentViewModel;
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    private final PaymentRepository repository;
    private final PaymentSdkConfigurationDetails configDetails;

    public ViewModelFactory(PaymentRepository paymentRepository,
                            ConfigDataValidator configDataValidator,
                            PaymentSdkConfigurationDetails configDetails) {
        this.repository = paymentRepository;
        this.configDetails = configDetails;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts PaymentViewModel or any supertype, so a request for ViewModel
        // itself also yields a PaymentViewModel; any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(PaymentViewModel.class)) {
            // Each call constructs a new instance sharing the same repository and configDetails
            // references.
            return (T) new PaymentViewModel(repository, configDetails);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
