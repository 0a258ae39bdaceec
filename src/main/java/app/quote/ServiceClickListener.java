/*
 * Handles a tap on one row of the service search list: when the owning dialog has a listener, it
 * passes that row's Name and ID to it, then dismisses the dialog either way.
 */
package app.quote;

import android.view.View;

public class ServiceClickListener implements View.OnClickListener {

    public final ServiceSearchDialog2.ServiceAdapter adapter;
    public final int position;

    public ServiceClickListener(final ServiceSearchDialog2.ServiceAdapter adapter, final int position) {

        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        if (this.adapter.dialog.listener != null)
            this.adapter.dialog.listener.receive(this.adapter.items.get(this.position).get("Name"), this.adapter.items.get(this.position).get("ID"));
        this.adapter.dialog.dismiss();
    }
}
