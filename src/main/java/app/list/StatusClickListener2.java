/*
 * Reports a tapped status row to the adapter's KeyValueWriter, passing the row's "StatusID" value
 * and its position as a decimal string.
 */
package app.list;

import android.view.View;

public class StatusClickListener2 implements View.OnClickListener {

    public final StatusAdapter adapter;
    public final int position;

    public StatusClickListener2(StatusAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.write(adapter.items.get(position).get("StatusID"), String.valueOf(position));
    }
}
