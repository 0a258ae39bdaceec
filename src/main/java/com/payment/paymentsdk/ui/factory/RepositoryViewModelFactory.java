/*
 * Supplies ViewModelProvider with a TransactionViewModel bound to the non-null
 * TransactionRepository given at construction, and rejects any other requested class.
 */
package com.payment.paymentsdk.ui.factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.payment.paymentsdk.transaction.data.repository.TransactionRepository;
import com.payment.paymentsdk.transaction.ui.TransactionViewModel;

import kotlin.jvm.internal.Intrinsics;

public final class RepositoryViewModelFactory implements ViewModelProvider.Factory {
    private final TransactionRepository repository;

    public RepositoryViewModelFactory(TransactionRepository repo) {
        Intrinsics.checkNotNullParameter(repo, "repo");
        this.repository = repo;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // Accepts TransactionViewModel or any of its supertypes, so the cast below cannot fail;
        // anything else throws IllegalArgumentException.
        if (!modelClass.isAssignableFrom(TransactionViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        // Each call creates a fresh view model sharing the same repository.
        return (T) new TransactionViewModel(this.repository);
    }
}
