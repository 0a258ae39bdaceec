/*
 * Shows a non-cancelable confirmation dialog for submitting one quote from QuoteAdapter2. The
 * btn_no handler dismisses it, reads the row's "ID" and shows a SubmitQuoteDialog built with that
 * id under the tag "FullScreenDialogUserSubmitQuote"; the button40 handler only dismisses. Both
 * buttons close the dialog before doing anything else.
 */
package app.list;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.quote.SubmitQuoteDialog;
import com.norvarix.tmf.R;

public class SubmitQuoteDialogListener implements View.OnClickListener {

    public final QuoteAdapter2 adapter;
    public final int position;

    public SubmitQuoteDialogListener(QuoteAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The dialog uses adapter.activity as its context, and the later cast requires that
        // activity to be an AppCompatActivity.
        Dialog dialog = new Dialog(adapter.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_adapters);
        TextView txtTitle = dialog.findViewById(R.id.textView185);
        TextView txtMsg = dialog.findViewById(R.id.txt_dia);
        txtTitle.setText(R.string.submit_quote);
        txtMsg.setText(R.string.are_you_sure_submit_quote);

        Button no = dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The id is read when the button is pressed, using the position captured at bind
                // time.
                String quoteId = adapter.quotes.get(position).get("ID");
                SubmitQuoteDialog submitQuoteDialog = new SubmitQuoteDialog(quoteId);
                FragmentManager fm = ((AppCompatActivity) adapter.activity).getSupportFragmentManager();
                // A fresh transaction is begun for each show; DialogFragment.show adds the
                // fragment and commits it.
                FragmentTransaction ft = fm.beginTransaction();
                int defaultIndex = SubmitQuoteDialog.DEFAULT_INDEX;
                submitQuoteDialog.show(ft, "FullScreenDialogUserSubmitQuote");
            }
        });


        Button yes = dialog.findViewById(R.id.button40);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }
}
