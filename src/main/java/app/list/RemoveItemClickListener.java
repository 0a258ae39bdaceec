/*
 * Deletes the quote item at a fixed position from AppState.quoteItems, then calls
 * notifyDataSetChanged so QuoteAdapter rebinds its rows with renumbered positions.
 */
package app.list;

import android.view.View;

import app.common.AppState;

public class RemoveItemClickListener implements View.OnClickListener {

    public final QuoteAdapter adapter;
    public final int position;

    public RemoveItemClickListener(QuoteAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        AppState.quoteItems.remove(position);
        adapter.notifyDataSetChanged();
    }
}
