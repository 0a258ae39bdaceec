package com.norvarix.tmf;

/**
 * The pending invoices: opened from the bell and the pending-count button of the invoices screen.
 */
public class PendingInvoices extends PendingListActivity {
    @Override
    public String endpoint() {
        // The same list call as InvoicesNew, here filtered to unpaid rows.
        return "GetMyInvoices";
    }

    @Override
    public String requestType() {
        // The row type RequestAdapter uses, so a tap opens an invoice.
        return "INVOICES";
    }

    @Override
    public int titleRes() {
        return R.string.invoices;
    }

    /**
     * Invoices waiting for payment: the "unpaid" status value of GetInvoiceStatuses.
     */
    @Override
    public String pendingStatus() {
        return "unpaid";
    }
}
