package app.list;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.RequestDetails;

/**
 * Row click for RequestAdapter2. In "REQUEST" mode (previous requests) the tapped request opens in
 * RequestDetails, with the row's "ID" as the "requestID" extra; "ITEMS" rows are not opened.
 */
public class RequestClickListener2 implements View.OnClickListener {
    public final RequestAdapter2 adapter;
    public final int position;

    public RequestClickListener2(RequestAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // mode must not be null; any value other than "REQUEST" makes the tap do nothing.
        if (this.adapter.mode.equals("REQUEST")) {
            Intent intent = new Intent(this.adapter.context, RequestDetails.class);
            // The row key is "ID" but RequestDetails reads the extra "requestID".
            intent.putExtra("requestID", this.adapter.items.get(this.position).get("ID"));
            this.adapter.context.startActivity(intent);
        }
    }
}
