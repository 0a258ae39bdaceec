package app.quote;

import android.view.View;

/**
 * OnClickListener class for part item in PartSearchDialog.
 *
 */
public class PartClickListener implements View.OnClickListener {
    public final PartSearchDialog.PartsAdapter adapter;
    /**
     * Index into adapter.items captured at bind time and read again on click, so it must still be
     * valid for the adapter's current list.
     */
    public final int position;

    /**
     * Constructs a new PartClickListener with the given PartsAdapter and position.
     *
     * @param adapter  The PartsAdapter associated with the dialog.
     * @param position The position of the clicked item in the RecyclerView.
     */
    public PartClickListener(PartSearchDialog.PartsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Hands the picked row's six fields to the dialog's listener under the same keys the
        // search results use. writeRow runs before dismiss, so the dialog is still open while the
        // row is written.
        adapter.partSearchDialog.listener.writeRow(adapter.items.get(position).get("PartName")
                , adapter.items.get(position).get("PartID"),
                adapter.items.get(position).get("AvailableQuantity"),
                adapter.items.get(position).get("Store"),
                adapter.items.get(position).get("QuantityTypeText"),
                adapter.items.get(position).get("QuantityType"));
        adapter.partSearchDialog.dismiss();
    }
}
