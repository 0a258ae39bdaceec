/*
 * Opens the SubscriptionDetail activity for a tapped SubscriptionAdapter row, passing the row's
 * "Id" value as the "ID" extra and starting it from the adapter's context.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.SubscriptionDetail;

public class SubscriptionClickListener implements View.OnClickListener {
    public final int position;
    public final SubscriptionAdapter adapter;

    public SubscriptionClickListener(final SubscriptionAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(adapter.context, SubscriptionDetail.class);
        intent.putExtra("ID", adapter.items.get(position).get("Id"));
        adapter.context.startActivity(intent);
    }
}
