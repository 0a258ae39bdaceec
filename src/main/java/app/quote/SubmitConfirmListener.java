/*
 * Shows a confirmation dialog when a search-result row is clicked. One of its two buttons copies
 * that row's "ID" into the owning SubmitQuoteDialog's userId and then calls
 * SubmitQuoteDialog.submitQuote with that dialog; the other only closes the confirmation. The
 * adapter and row position are fixed when the listener is built, so each row needs its own
 * instance.
 */
package app.quote;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.tmf.R;

/**
 * OnClickListener to confirm quote submission in SubmitQuoteDialog.
 *
 */
public class SubmitConfirmListener implements View.OnClickListener {
    public final SubmitQuoteDialog.SearchResultAdapter adapter;
    /**
     * Index into adapter.items, read only when a button is clicked, so it must still point at the
     * same row then.
     */
    public final int position;

    public SubmitConfirmListener(SubmitQuoteDialog.SearchResultAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        final Dialog dialog = new Dialog(adapter.submitQuoteDialog.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and taps outside cannot close it, so only the two buttons can.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_adapters);

        TextView name = dialog.findViewById(R.id.textView185);
        TextView message = dialog.findViewById(R.id.txt_dia);
        name.setText(R.string.submit_quote);
        message.setText(R.string.are_you_sure);

        Button no = dialog.findViewById(R.id.btn_no);
        Button yes = dialog.findViewById(R.id.button40);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // userId is stored on the dialog object before submitQuote is called with that
                // same object.
                adapter.submitQuoteDialog.userId =
                        adapter.items.get(position).get("ID");
                SubmitQuoteDialog.submitQuote(adapter.submitQuoteDialog);
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
