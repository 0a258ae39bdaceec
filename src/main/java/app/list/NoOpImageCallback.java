package app.list;

import k.n.a.e_2;

/**
 * Image callback that ignores both success and failure.
 */
public class NoOpImageCallback implements e_2 {
    public NoOpImageCallback(InvoiceAdapter invoiceAdapter) {
    }

    @Override
    public void a(Exception e) {
    }

    @Override
    public void b() {
    }
}
