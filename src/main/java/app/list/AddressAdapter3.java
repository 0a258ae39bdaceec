/*
 * Binds address maps into the shared item_address layout so that one address can be chosen. Each
 * bind fills the texts, hides the delete icon, tints the row whose position equals
 * AppState.requestCode and attaches SelectAddressListener for that position. The listeners read
 * and reset that shared field, and this adapter redraws from it. The last bound position is
 * reported to the pager.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.callback.Refreshable;
import app.common.AppState;
import app.common.OnSelectionListener;

/**
 * The rows of the address picker (LocationAddNewActivity). A tap marks the row as chosen
 * (AppState.requestCode) and asks for confirmation (SelectAddressListener); confirming runs the
 * screen's refresh, which hands the address back. Reaching the last row asks for the next page.
 */
public class AddressAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> addresses;
    /**
     * Run by DismissRefreshListener when the choice is confirmed.
     */
    public Refreshable refresher;
    public OnSelectionListener pager;

    public AddressAdapter3(Context context, ArrayList<HashMap<String, String>> addresses,
                           Refreshable refresher, OnSelectionListener pager) {
        this.context = context;
        this.addresses = addresses;
        this.refresher = refresher;
        this.pager = pager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        AddressViewHolder row = (AddressViewHolder) holder;
        HashMap<String, String> address = addresses.get(position);
        row.nameText.setText(address.get("Name"));
        row.locationText.setText(address.get("LocationString"));
        row.unitText.setText(address.get("Tower") + " - " + address.get("Unit"));
        row.contactText.setText(address.get("ContactName") + " " + address.get("ContactMobile"));
        // The layout also carries a delete icon; hiding it leaves no delete action on these rows.
        row.deleteIcon.setVisibility(View.GONE);
        // The chosen row is tinted; the others keep a plain background.
        row.rowLayout.setBackgroundColor(AppState.requestCode == position ? Color.parseColor("#FFE0CC") : Color.TRANSPARENT);
        row.rowLayout.setOnClickListener(new SelectAddressListener(this, position));
        // Runs on every bind of the last row, re-binds while scrolling included, so the pager
        // decides whether a page is due.
        if (position == addresses.size() - 1) {
            pager.onSelected(position);
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public TextView nameText, locationText, unitText, contactText;
        public ImageView deleteIcon;

        /**
         * The views are found once per inflated row, so binds only set values.
         */
        public AddressViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.address_row);
            nameText = itemView.findViewById(R.id.address_name);
            locationText = itemView.findViewById(R.id.address_location);
            unitText = itemView.findViewById(R.id.address_unit);
            contactText = itemView.findViewById(R.id.address_contact);
            deleteIcon = itemView.findViewById(R.id.address_delete);
        }
    }
}
