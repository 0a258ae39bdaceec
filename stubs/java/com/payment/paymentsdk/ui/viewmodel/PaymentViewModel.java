// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails;
import com.payment.paymentsdk.ui.data.repository.PaymentRepository;

/** The card screen's model, made by ConfigViewModelFactory from a repository and a configuration. */
public class PaymentViewModel extends ViewModel {
    private final PaymentRepository repository;
    private final PaymentSdkConfigurationDetails config;

    public PaymentViewModel(PaymentRepository repository, PaymentSdkConfigurationDetails config) {
        this.repository = repository;
        this.config = config;
    }
}
