/*
 * Opens the AddressDetails screen for one row of an AddressAdapter. On click it reads that row's
 * "ID" from the adapter's items and passes it to the started activity as the "ID" extra.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.AddressDetails;

public class AddressDetailsClickListener implements View.OnClickListener {

    public final AddressAdapter adapter;
    public final int position;

    public AddressDetailsClickListener(AddressAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Intent addressDetailsIntent = new Intent(adapter.context, AddressDetails.class);
        addressDetailsIntent.putExtra("ID", adapter.items.get(position).get("ID"));
        adapter.context.startActivity(addressDetailsIntent);
    }
}
