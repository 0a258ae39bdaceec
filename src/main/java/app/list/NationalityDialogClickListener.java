/*
 * Opens a QuoteDialogFragment for one row of a QuoteAdapter2. On click it copies that row's "ID"
 * into the fragment's arguments and shows it through a new transaction from the activity's support
 * fragment manager, under the tag "FullScreenDialogNationality".
 */
package app.list;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.quote.QuoteDialogFragment;

public class NationalityDialogClickListener implements View.OnClickListener {

    public final QuoteAdapter2 adapter;
    public final int position;

    public NationalityDialogClickListener(QuoteAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        QuoteDialogFragment quoteDialog = new QuoteDialogFragment();
        // The cast requires adapter.activity to be an AppCompatActivity; any other type throws
        // ClassCastException.
        FragmentManager fm = ((AppCompatActivity) adapter.activity).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle args = new Bundle();
        args.putString("ID", adapter.quotes.get(position).get("ID"));
        quoteDialog.setArguments(args);
        int defaultStyle = QuoteDialogFragment.DEFAULT_STYLE;
        quoteDialog.show(ft, "FullScreenDialogNationality");
    }
}
