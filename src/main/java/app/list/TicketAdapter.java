/*
 * Lists tickets in a RecyclerView, where each row is a string map read by key. Binding copies
 * status, address, date and number into cached views, colours the status, and toggles the track
 * and quote buttons from flag strings. It also loads the icon with Picasso and a
 * HideProgressCallback2, and joins the names from the JSON "Service" array. It then wires four
 * listeners that hold this adapter and the row position and read the row again when tapped. When
 * the last row binds, pageCallback.select receives its position.
 */
package app.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.callback.IndexCallback;
import app.common.AppState;
import app.util.StringUtils;
import com.squareup.picasso.Picasso;

public class TicketAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Receives the position of the last row whenever that row is bound.
     */
    public IndexCallback pageCallback;
    public ArrayList<HashMap<String, String>> tickets;

    /**
     * Stores the caller's list itself. getItemCount and every bind read it directly, so the
     * caller's later edits reach the adapter.
     */
    public TicketAdapter(Context context, ArrayList<HashMap<String, String>> tickets, IndexCallback pageCallback) {
        this.tickets = new ArrayList<>();
        this.context = context;
        this.tickets = tickets;
        this.pageCallback = pageCallback;
        this.context.getSharedPreferences("Location", 0);
        this.context.getSharedPreferences(AppState.idKey, 0);
        this.context.getSharedPreferences(AppState.typeKey, 0);
        this.context.getSharedPreferences(AppState.accessTokenKey, 0);
        this.context.getSharedPreferences(AppState.refreshTokenKey, 0);
        this.context.getSharedPreferences(AppState.nameKey, 0);
        this.context.getSharedPreferences(AppState.mobileKey, 0);
        this.context.getSharedPreferences(AppState.defaultKey, 0);
        this.context.getSharedPreferences(AppState.emailKey, 0);
        this.context.getSharedPreferences(AppState.verifiedKey, 0);
        this.context.getSharedPreferences(AppState.countryKey, 0);
        this.context.getSharedPreferences(AppState.servicesKey, 0);
        this.context.getSharedPreferences(AppState.addressesKey, 0);
        this.context.getSharedPreferences(AppState.cancelTicketKey, 0);
        this.context.getSharedPreferences(AppState.statusTicketKey, 0);
        this.context.getSharedPreferences(AppState.usersKey, 0);
        this.context.getSharedPreferences(AppState.unitTypeKey, 0);
        this.context.getSharedPreferences(AppState.colorsKey, 0);
        this.context.getSharedPreferences(AppState.carTypesKey, 0);
        this.context.getSharedPreferences(AppState.declineReasonKey, 0);
        this.context.getSharedPreferences(AppState.showJobsKey, 0);
        this.context.getSharedPreferences(AppState.updatePrefKey, 0);
        this.context.getSharedPreferences("ProImagePref", 0);
        this.context.getSharedPreferences(AppState.ticketIdKey, 0);
        this.context.getSharedPreferences(AppState.showMessageKey, 0);
        this.context.getSharedPreferences(AppState.showTrackingKey, 0);
        this.context.getSharedPreferences(AppState.showTripKey, 0);
        this.context.getSharedPreferences(AppState.tripKey, 0);
        this.context.getSharedPreferences(AppState.howKey, 0);
        this.context.getSharedPreferences(AppState.showServicesKey, 0);
        this.context.getSharedPreferences(AppState.offDaysKey, 0);
        this.context.getSharedPreferences(AppState.changePasswordKey, 0);
        this.context.getSharedPreferences(AppState.rememberKey, 0);
        this.context.getSharedPreferences(AppState.passwordKey, 0);
        this.context.getSharedPreferences(AppState.logNumKey, 0);
        this.context.getSharedPreferences(AppState.appLanguageKey, 0);
        this.context.getSharedPreferences(AppState.contactTelephoneKey, 0);
        this.context.getSharedPreferences(AppState.contactEmailKey, 0);
        this.context.getSharedPreferences(AppState.contactWebsiteKey, 0);
        this.context.getSharedPreferences(AppState.paymentsKey, 0);
        this.context.getSharedPreferences(AppState.showInvoicesKey, 0);
        this.context.getSharedPreferences("MaxFileSize", 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TicketViewHolder(StringUtils.inflateView(parent, R.layout.ticket_sample, parent, false));
    }

    /**
     * Looks up the ticket_sample views once per holder, so each bind only sets values.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder {
        public TextView addressView;
        public TextView dateView;
        public ImageView iconView;
        public LinearLayout pendingLayout;
        public ProgressBar progressBar;

        public Button openButton;
        public Button quoteButton;
        public TextView servicesView;
        public TextView statusView;
        public TextView numberView;
        public Button trackButton;

        public TicketViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.imageView);
            this.dateView = (TextView) itemView.findViewById(R.id.textView28);
            this.servicesView = (TextView) itemView.findViewById(R.id.textView14);
            this.addressView = (TextView) itemView.findViewById(R.id.textView8);
            this.statusView = (TextView) itemView.findViewById(R.id.textView9);
            this.pendingLayout = (LinearLayout) itemView.findViewById(R.id.cvPending);
            this.trackButton = (Button) itemView.findViewById(R.id.button19);
            this.numberView = (TextView) itemView.findViewById(R.id.textView156);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar9);
            this.openButton = (Button) itemView.findViewById(R.id.button14);
            this.quoteButton = (Button) itemView.findViewById(R.id.button24);
        }
    }

    /**
     * Counts the shared list at call time, so it reflects the caller's additions.
     */
    @Override
    public int getItemCount() {
        return this.tickets.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
        final TicketViewHolder holder = (TicketViewHolder) viewHolder;
        // TextView shows null as empty text, so a missing key here blanks the view rather than
        // throwing.
        holder.statusView.setText(this.tickets.get(position).get("Status"));
        holder.addressView.setText(this.tickets.get(position).get("Address"));
        holder.dateView.setText(this.tickets.get(position).get("ScheduledDate"));
        holder.numberView.setText(this.tickets.get(position).get("Number"));

        // StatusColor must be a format Color.parseColor accepts, such as "#FF0000" or "red". Any
        // other value throws IllegalArgumentException and aborts this bind.
        holder.statusView.setTextColor(Color.parseColor(this.tickets.get(position).get("StatusColor")));

        // Only the exact string "false" hides tracking, so "true", "0" or any other text shows it.
        // A missing key throws NullPointerException.
        if (this.tickets.get(position).get("ShowTracking").equals("false")) {
            holder.trackButton.setVisibility(View.GONE);
        } else {
            holder.trackButton.setVisibility(View.VISIBLE);
        }

        // The opposite rule applies here: only the exact string "true" shows the quote button.
        if (this.tickets.get(position).get("ShowViewQuote").equals("true")) {
            holder.quoteButton.setVisibility(View.VISIBLE);
        } else {
            holder.quoteButton.setVisibility(View.GONE);
        }

        String imgURL = this.tickets.get(position).get("IconURL");
        // Picasso cancels an earlier load into the same ImageView, so a recycled row does not
        // later receive the previous ticket's icon.
        Picasso.get().load(imgURL).into(holder.iconView, new HideProgressCallback2(this, holder));

        try {
            StringBuilder str = new StringBuilder();
            JSONArray array = new JSONArray(this.tickets.get(position).get("Service"));

            // An empty array clears the text, so a recycled holder does not show another row's
            // services.
            if (array.length() > 0) {
                for (int index = 0; index < array.length(); index++) {
                    str.append(array.getJSONObject(index).getString("Name"));
                    str.append(", ");
                }
                // Drops the trailing separator: [{"Name":"A"},{"Name":"B"}] builds "A, B, " and
                // the substring keeps "A, B".
                holder.servicesView.setText(str.substring(0, str.length() - 2));
            } else {
                holder.servicesView.setText("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Listeners are recreated on each bind so they carry this row's position, not the one the
        // holder last showed.
        holder.quoteButton.setOnClickListener(new QuoteDialogClickListener(this, position));

        // The open button and the pending area both get the icon URL captured above.
        holder.openButton.setOnClickListener(new TicketClickListener(this, position, imgURL));

        holder.pendingLayout.setOnClickListener(new TicketDetailClickListener(this, position, imgURL));

        holder.trackButton.setOnClickListener(new TicketMapClickListener(this, position));

        // reaching the last item asks the owner for the next page
        if (position == this.tickets.size() - 1) {
            // This runs on every bind of the last position, so scrolling away and back repeats the
            // call; with 10 tickets it passes 9 each time.
            pageCallback.select(position);
        }
    }
}
