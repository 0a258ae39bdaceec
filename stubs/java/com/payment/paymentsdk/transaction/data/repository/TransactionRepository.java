// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.transaction.data.repository;

/**
 * Where transaction queries would go. There is no billing service in this build, so it holds
 * nothing; RepositoryViewModelFactory only passes it on to TransactionViewModel.
 */
public class TransactionRepository {
}
