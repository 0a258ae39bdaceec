package com.norvarix.tmf;

/**
 * The pending requests: opened from the bell and the pending-count button of the requests screen.
 */
public class PendingRequests extends PendingListActivity {
    /**
     * Only the endpoint, request type and title differ from the pending quotes; both wait on
     * "Pending".
     */
    @Override
    public String endpoint() {
        return "GetUserRequests";
    }

    @Override
    public String requestType() {
        return "REQUESTS";
    }

    @Override
    public int titleRes() {
        return R.string.requests;
    }

    /**
     * The status name of the rows waiting for the customer's decision.
     */
    @Override
    public String pendingStatus() {
        return "Pending";
    }
}
