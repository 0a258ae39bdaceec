/*
 * Forwards a tap on a status chip to the ChipAdapter's listener as the item's StatusID and its
 * bound position as text, for example "2" for the third chip.
 */
package app.list;

import android.view.View;

public class StatusClickListener implements View.OnClickListener {
    public final ChipAdapter adapter;
    public final int position;

    public StatusClickListener(ChipAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        this.adapter.listener.emit(this.adapter.items.get(this.position).get("StatusID"), String.valueOf(this.position));
    }
}
