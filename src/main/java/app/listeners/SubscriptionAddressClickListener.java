/*
 * Opens AddressDetails for the address id given at construction, passing it under the "ID" extra.
 * Before launching, it calls applyLocale on the outer SubscriptionDetail activity, reached through
 * its fetch task.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.AddressDetails;
import com.norvarix.tmf.SubscriptionDetail;

public class SubscriptionAddressClickListener implements View.OnClickListener {

    private final SubscriptionDetail.SubscriptionFetchTask holder;
    private final String id;

    @Override
    public void onClick(View view) {

        //take it to the address details screen
        Intent subDetail = new Intent(holder.outer, AddressDetails.class);
        subDetail.putExtra("ID", this.id);

        holder.outer.applyLocale();
        holder.outer.startActivity(subDetail);
    }

    public SubscriptionAddressClickListener(SubscriptionDetail.SubscriptionFetchTask holder, String id) {
        this.holder = holder;
        this.id = id;
    }
}
