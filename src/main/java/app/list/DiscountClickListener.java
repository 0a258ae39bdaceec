/*
 * Handles a tap on an AddressAdapter row by copying the row's "Id" and "Name" into the shared
 * AppState fields vehicleNumber and customerName, then finishing the hosting activity.
 */
package app.list;

import android.app.Activity;
import android.view.View;

import app.common.AppState;

public class DiscountClickListener implements View.OnClickListener {
    public final int position;
    /**
     * The adapter supplies the row maps and the context, which onClick casts to an Activity in
     * order to finish it.
     */
    public final AddressAdapter adapter;

    public DiscountClickListener(final AddressAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;

    }

    @Override
    public void onClick(View view) {


        // The AppState writes come before finish(), so both values are already set when the
        // activity begins to close.
        AppState.vehicleNumber = adapter.items.get(position).get("Id");
        AppState.customerName = adapter.items.get(position).get("Name");

        ((Activity) adapter.context).finish();

        // The remaining discount, fee, image, net and VAT values are read into locals from keys
        // such as "DiscountAmount" and "VATText"; a missing key gives null.
        String sel = adapter.items.get(position).get("DiscountAmount");
        int selectedIndex = AppState.selectedIndex;
        String discountAmount = sel;

        sel = adapter.items.get(position).get("DiscountText");
        String discountText = sel;

        sel = adapter.items.get(position).get("FeesAmount");
        String feesAmount = sel;

        sel = adapter.items.get(position).get("FeesText");
        String feesText = sel;

        sel = adapter.items.get(position).get("ImageURL");
        String imageURL = sel;

        sel = adapter.items.get(position).get("NetAmount");
        String netAmount = sel;

        sel = adapter.items.get(position).get("NetText");
        String netText = sel;

        sel = adapter.items.get(position).get("VATAmount");
        String vatAmount = sel;

        sel = adapter.items.get(position).get("VATText");
        String vatText = sel;
    }
}
