package com.norvarix.tmf;

/**
 * The pending quotes: opened from the bell and the pending-count button of the quotes screen.
 */
public class PendingQuotes extends PendingListActivity {
    /**
     * Only the endpoint, request type and title set this screen apart from the pending requests.
     */
    @Override
    public String endpoint() {
        return "GetUserQuotes";
    }

    @Override
    public String requestType() {
        return "QUOTES";
    }

    @Override
    public int titleRes() {
        return R.string.quotes;
    }

    /**
     * The status name of the rows waiting for the customer's decision.
     */
    @Override
    public String pendingStatus() {
        return "Pending";
    }
}
