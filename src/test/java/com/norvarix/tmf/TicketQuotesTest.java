/*
 * Robolectric tests that walk a signed-in technician through the quotes of ticket 1001. They cover
 * opening the ticket's action sheet, adding a line with a part from a store, saving a draft,
 * submitting it to a customer, checking the form's refusals and adding a line from the ticket
 * detail's Quotes tab. The helpers build on each other: quotesOf signs in and launches the quotes
 * screen, createDraft drives draft through the action sheet and counts quotes on a fresh screen,
 * and submitForm finds the draft row and opens its submit form. Confirmations are answered by
 * clicking the btn_no view of the latest ShadowDialog, then settle() lets the replies arrive. The
 * static flag expireBeforeSending is the only state shared between a test and draft.
 */
package com.norvarix.tmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.ticket.TicketQuotesFragment;
import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.activity.TicketDetailTest;
import app.quote.AddQuoteItemDialog;
import app.quote.RequestQuoteFragment;
import app.ticket.FullScreenSearchDialog;
import app.ticket.TicketActionsSheet;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class TicketQuotesTest extends AppTest {

    /**
     * Returns the text of the most recent dialog only while it is still showing. It returns an
     * empty string when no dialog was made or it was dismissed, so a failed contains check reports
     * "" instead of throwing.
     */
    private static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
     * throw here. For that reason submitForm scrolls to the row before calling this.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Signs in again and launches a fresh screen on each call. The ticket id is put in
     * AppState.searchQuery before the launch, so it is in place when TicketQuotes starts.
     */
    private static TicketQuotes quotesOf(String ticketId) throws Exception {
        signInAsTechnician();
        AppState.searchQuery = ticketId;
        return launch(TicketQuotes.class);
    }

    /**
     * Returns the first fragment of the type in the manager's list order. When there is none, it
     * fails with the fragments that were present, which shows what screen the test actually
     * reached.
     */
    private static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + manager.getFragments());
    }

    /**
     * Taps adapter row 0, so the test depends on the order of the stub data; for example, the
     * first service type is Plumbing.
     */
    private static void pickFirst(RecyclerView list) {
        tapRow(list, 0);
    }

    @Test
    public void technicianCreatesAQuoteWithAPartFromAStore() throws Exception {
        createDraft();
    }

    @Test
    public void theStoresAndTheQuoteAreFetchedAndSavedOnceEachAfterTheTokenExpired() throws Exception {
        // The flag is static, so the finally block clears it even when createDraft fails;
        // otherwise later tests in this class would also expire tokens.
        expireBeforeSending = true;
        try {
            createDraft();
        } finally {
            expireBeforeSending = false;
        }
    }

    /** Whether draft lets the access token expire before the store lookup and before saving. */
    private static boolean expireBeforeSending;

    /** Creates a quote on ticket 1001 through the ticket's action sheet; answers the ticket's quotes after. */
    private static TicketQuotes createDraft() throws Exception {
        // The count is taken before saving and compared with a newly launched screen, which must
        // hold exactly one more quote.
        TicketQuotes quotes = quotesOf("1001");
        int before = quotes.quotes.size();
        quotes.menuButton.performClick();
        settle();
        draft(shown(quotes.getSupportFragmentManager(), TicketActionsSheet.class));
        TicketQuotes again = quotesOf("1001");
        assertEquals(before + 1, again.quotes.size());
        assertTrue(screen(again), screen(again).contains("Draft"));
        return again;
    }

    /** Saves a quote with a part from a store through the actions sheet's Request quote. */
    private static void draft(TicketActionsSheet sheet) throws Exception {
        // The activity's manager is used because RequestQuoteFragment is looked up there. The item
        // dialog, by contrast, lives in the quote fragment's manager.
        FragmentManager manager = sheet.getActivity().getSupportFragmentManager();
        sheet.quoteButton.performClick();
        settle();
        RequestQuoteFragment quote = shown(manager, RequestQuoteFragment.class);

        quote.addButton.performClick();
        settle();
        AddQuoteItemDialog item = shown(quote.getFragmentManager(), AddQuoteItemDialog.class);
        // The search dialogs opened from the item form are found by tag in this manager. Two
        // classes use the tag "FullScreenDialogSearch", so each cast depends on which field was
        // tapped.
        FragmentManager fm = item.getFragmentManager();

        item.serviceTypeText.performClick();
        settle();
        pickFirst(((app.quote.ServiceSearchDialog2) fm.findFragmentByTag("FullScreenDialogSearch")).recyclerView);
        settle();
        assertEquals("Plumbing", item.serviceTypeText.getText().toString());

        // Clicking row 0 of the material list sets materialRequired to the string "true", not a
        // boolean.
        item.spinnerMaterial.getListView().performItemClick(null, 0, 0);
        assertEquals("true", item.materialRequired);

        item.serviceText.performClick();
        settle();
        pickFirst(((FullScreenSearchDialog) fm.findFragmentByTag("FullScreenDialogSearch")).recyclerView);
        settle();
        assertEquals("Plumbing parts", item.serviceText.getText().toString());

        item.categoryText.performClick();
        settle();
        pickFirst(((FullScreenSearchDialog) fm.findFragmentByTag("FullScreenDialogCategoryParts")).recyclerView);
        settle();
        assertEquals("Copper pipe 1/2 inch", item.categoryText.getText().toString());
        // Choosing the first part also fills the available quantity; the stub data gives 29 for
        // it.
        assertEquals("29", item.availableQuantityText.getText().toString());

        // With the flag set, tokens expire just before the store lookup. The store list must still
        // open and name the store, as the lines below check.
        if (expireBeforeSending) stub.backend.BackendServer.expireAccessTokens();
        item.storeLink.performClick();
        settle();
        String stores = latestDialog();
        assertTrue(stores, stores.contains("Sharjah store"));
        // The store list is dismissed so that it is not left as the latest showing dialog.
        ShadowDialog.getLatestDialog().dismiss();

        item.quantityTypeSpinner.getListView().performItemClick(null, 0, 0);
        item.quantityText.setText("3");
        item.hoursText.setText("2");
        item.submitButton.performClick();
        settle();
        assertEquals(1, AppState.quoteItems.size());
        // The drop-down leaves out the unit shown (Pieces): its first row is Liters.
        assertTrue(text(quote.getView()), text(quote.getView()).contains("3 Liters"));
        // The saved line keeps the id of the chosen row as a string; that id is 2 for Liters.
        assertEquals("2", AppState.quoteItems.get(0).get("QuantityId"));

        quote.notesInput.setText("Replace the pipe");
        // A second expiry just before saving means the save request also starts with an expired
        // token.
        if (expireBeforeSending) stub.backend.BackendServer.expireAccessTokens();
        quote.saveButton.performClick();
        // Saving asks for confirmation first, and nothing is sent until btn_no is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
    }

    @Test
    public void aDraftQuoteIsSubmittedToTheCustomer() throws Exception {
        submitDraft(false);
    }

    @Test
    public void aDraftQuoteSubmittedAfterTheTokenExpiredReachesTheCustomer() throws Exception {
        submitDraft(true);
    }

    @Test
    public void closingTheSubmitFormBeforeItsReplyArrivesIsQuiet() throws Exception {
        app.quote.SubmitQuoteDialog to = submitForm(createDraft());
        // Inside withSilentBackend, the submit request is sent but not answered. The form is
        // dismissed and its removal executed before any reply, so the late reply must find the
        // dialog gone without failing the test.
        withSilentBackend(() -> {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
            to.dismiss();
            to.getParentFragmentManager().executePendingTransactions();
        });
        assertTrue(!to.isAdded());
    }

    /**
     * The flag expires tokens after the customer is picked but before the confirmation sends the
     * submission.
     */
    private static void submitDraft(boolean expireBeforeSubmitting) throws Exception {
        submitForm(createDraft());
        if (expireBeforeSubmitting) stub.backend.BackendServer.expireAccessTokens();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();

        // The result is checked from the customer's side: their list holds two quotes and the
        // first has the status Pending.
        signInAsCustomer();
        Quotes customer = launch(Quotes.class);
        assertEquals(2, customer.items.size());
        assertEquals("Pending", customer.items.get(0).get("StatusName"));
    }

    /** Opens the draft's submit form and picks the customer: the confirmation is shown. */
    private static app.quote.SubmitQuoteDialog submitForm(TicketQuotes quotes) throws Exception {
        // The loop keeps the last row whose Status is Draft. If there is none, draft stays -1 and
        // the row lookup below fails.
        int draft = -1;
        for (int i = 0; i < quotes.quotes.size(); i++) {
            if ("Draft".equals(quotes.quotes.get(i).get("Status"))) {
                draft = i;
            }
        }
        // Scrolling first makes sure a view holder exists for the draft row before row() asks for
        // it.
        quotes.recyclerView.scrollToPosition(draft);
        settle();
        // The button with id button18 must be visible on a draft row; this is the button that
        // starts the submission.
        View submit = row(quotes.recyclerView, draft).findViewById(R.id.button18);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        // The first confirmation is answered here. The submit form is then found by its tag in the
        // activity's manager, and its list must name Sara Customer before the first result is
        // picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        settle();
        app.quote.SubmitQuoteDialog to = (app.quote.SubmitQuoteDialog) quotes.getSupportFragmentManager()
                .findFragmentByTag("FullScreenDialogUserSubmitQuote");
        assertTrue(text(to.getDialog().getWindow().getDecorView()).contains("Sara Customer"));
        pickFirst(to.resultList);
        return to;
    }

    @Test
    public void aLineIsAddedToADraftQuoteFromTheTicketsQuotesTab() throws Exception {
        signInAsTechnician();
        // The draft is made through TicketDetailTest's helpers, so the ticket then has a draft to
        // extend.
        draft(TicketDetailTest.actions(TicketDetailTest.open("1001")));
        Tickets tickets = launch(Tickets.class);
        assertTrue(text(row(tickets.pendingList, 0)), text(row(tickets.pendingList, 0)).contains("T-1001"));
        // The ticket is opened by tapping the row's details text. The activity that opens is
        // launched from the intent the Tickets screen started.
        tap(row(tickets.pendingList, 0), tickets.getString(R.string.details));
        TicketDetail detail = launch(TicketDetail.class, nextStarted(tickets));
        TicketQuotesFragment tab = TicketDetailTest.tab(detail, "Quotes", TicketQuotesFragment.class);
        // Unlike submitForm, draft starts at 0 and keeps the last Draft index, so with no draft
        // row, row 0 is used.
        int draft = 0;
        for (int i = 0; i < tab.quotes.size(); i++) {
            draft = "Draft".equals(tab.quotes.get(i).get("Status")) ? i : draft;
        }
        // The total is kept as a string and parsed as a double for the comparison, so "120" and
        // "120.0" are treated the same.
        String total = tab.quotes.get(draft).get("TotalQuoteAmount");
        tap(row(tab.quotesList, draft), detail.getString(R.string.add_quote_item));
        settle();
        app.quote.AddQuoteItemFragment line = shown(detail.getSupportFragmentManager(), app.quote.AddQuoteItemFragment.class);
        tap(line.getView(), detail.getString(R.string.service_type));
        settle();
        pickFirst(((app.quote.ServiceSearchDialog2) line.getFragmentManager().findFragmentByTag("FullScreenDialogSearch")).recyclerView);
        settle();
        // Tapping the material field by its own text opens its drop-down, and "Labour hour" is
        // then tapped in the popup's content.
        tap(line.editTextMaterial, line.editTextMaterial.getText().toString());
        tap(line.editTextMaterial.getPopupWindow().getContentView(), "Labour hour");
        settle();
        assertEquals("Labour hour", line.editTextMaterial.getText().toString());
        line.editTextHours.setText("1");
        tap(line.getView(), line.buttonCreate.getText().toString());
        settle();
        // The failure message shows the old and new totals; the test needs only that the total
        // grows.
        assertTrue(total + " -> " + tab.quotes.get(draft).get("TotalQuoteAmount"),
                Double.parseDouble(tab.quotes.get(draft).get("TotalQuoteAmount")) > Double.parseDouble(total));
        tap(row(tab.quotesList, draft), detail.getString(R.string.view_quote));
        settle();
        app.quote.QuoteDialogFragment view = shown(detail.getSupportFragmentManager(), app.quote.QuoteDialogFragment.class);
        // The quote view lists two items: the store part from draft and the labour line just
        // added.
        assertEquals(2, view.itemsList.getAdapter().getItemCount());
    }

    @Test
    public void aQuoteNeedsItemsAndAnItemNeedingMaterialNeedsItsCategoryPartAndQuantity() throws Exception {
        TicketQuotes quotes = quotesOf("1001");
        quotes.menuButton.performClick();
        settle();
        shown(quotes.getSupportFragmentManager(), TicketActionsSheet.class).quoteButton.performClick();
        settle();
        RequestQuoteFragment quote = shown(quotes.getSupportFragmentManager(), RequestQuoteFragment.class);
        // Saving an empty quote is refused after the confirmation, with a dialog that contains the
        // add_part text.
        quote.saveButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        String addPart = quotes.getString(R.string.add_part);
        assertTrue(latestDialog(), latestDialog().contains(addPart));

        quote.addButton.performClick();
        settle();
        AddQuoteItemDialog item = shown(quote.getFragmentManager(), AddQuoteItemDialog.class);
        item.serviceTypeText.performClick();
        settle();
        pickFirst(((app.quote.ServiceSearchDialog2) item.getFragmentManager().findFragmentByTag("FullScreenDialogSearch")).recyclerView);
        settle();
        // Without a part chosen, the store link shows "Select part"; without a category chosen,
        // the category field shows "Select category".
        item.storeLink.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Select part"));
        item.categoryText.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Select category"));

        // Submitting before the material choice shows the select_service_type message. After the
        // material choice and hours are set, it still refuses with "Select category" and adds no
        // line.
        item.submitButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains(quotes.getString(R.string.select_service_type)));
        item.spinnerMaterial.getListView().performItemClick(null, 0, 0);
        item.hoursText.setText("1");
        item.submitButton.performClick();
        assertTrue(latestDialog(), latestDialog().contains("Select category"));
        assertEquals(0, AppState.quoteItems.size());

        // A fresh screen shows the same number of quotes, so none of the refused steps saved
        // anything.
        TicketQuotes again = quotesOf("1001");
        assertEquals(quotes.quotes.size(), again.quotes.size());
    }
}
