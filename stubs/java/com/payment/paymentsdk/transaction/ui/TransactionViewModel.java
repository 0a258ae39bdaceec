// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.transaction.ui;

import androidx.lifecycle.ViewModel;

import com.payment.paymentsdk.transaction.data.repository.TransactionRepository;

/** The transaction screen's model, made by RepositoryViewModelFactory from a repository. */
public class TransactionViewModel extends ViewModel {
    private final TransactionRepository repository;

    public TransactionViewModel(TransactionRepository repository) {
        this.repository = repository;
    }
}
