/*
 * Click handler for one row of a ServiceTypeAdapter: on click it passes that row's "Name" and "ID"
 * values to the search dialog's listener, then closes the dialog.
 */
package app.quote;

import android.view.View;

public class ServiceItemClickListener implements View.OnClickListener {

    public final ServiceSearchDialog.ServiceTypeAdapter holder;
    public final int position;

    public ServiceItemClickListener(ServiceSearchDialog.ServiceTypeAdapter holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        holder.searchDialog.listener.consume(holder.items.get(position).get("Name"), holder.items.get(position).get("ID"));
        holder.searchDialog.dismiss();
    }
}
