/*
 * RecyclerView adapter that draws chat-style message rows from a list of string maps, one map per
 * row. Each map supplies Message, FromUsername, SentDateTime and Direction. onCreateViewHolder
 * inflates the item_note row into a MessageViewHolder, and onBindViewHolder fills its text views
 * and uses Direction to decide which of the row's two layouts is visible. The list is shared with
 * whoever built the adapter, so rows change only when that list is edited and the adapter is
 * notified.
 */
package app.checklist.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppState;
import com.norvarix.tmf.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.StringUtils;

public class MessageAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this empty list, so after construction items refers to the caller's
     * list unless this public field is reassigned.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    /**
     * The context is used only inside the constructor; the adapter does not keep it.
     */
    public MessageAdapter(Context context, ArrayList<HashMap<String, String>> message){
        // Stores the caller's list by reference without copying it. getItemCount and binding read
        // it directly, so the caller must notify the adapter after changing it.
        items = message;
        SharedPreferences prefLocation = context.getSharedPreferences("Location", context.MODE_PRIVATE);
        SharedPreferences prefID = context.getSharedPreferences(AppState.idKey, context.MODE_PRIVATE);
        SharedPreferences prefType = context.getSharedPreferences(AppState.typeKey, context.MODE_PRIVATE);
        SharedPreferences prefAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
        SharedPreferences prefRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
        SharedPreferences prefName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
        SharedPreferences prefMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
        SharedPreferences prefDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);

        SharedPreferences prefEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
        SharedPreferences prefVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
        SharedPreferences prefCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
        SharedPreferences prefServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
        SharedPreferences prefAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
        SharedPreferences prefCancelTicket = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
        SharedPreferences prefStatusTicket = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
        SharedPreferences prefUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
        SharedPreferences prefUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
        SharedPreferences prefColor = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
        SharedPreferences prefCarType = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
        SharedPreferences prefDeclineReason = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
        SharedPreferences prefShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
        SharedPreferences prefUpdateAlert = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
        SharedPreferences prefImage = context.getSharedPreferences("ProImagePref",context.MODE_PRIVATE);
        SharedPreferences prefTicketId = context.getSharedPreferences(AppState.ticketIdKey,
                context.MODE_PRIVATE);
        SharedPreferences prefMessage = context.getSharedPreferences(AppState.showMessageKey,
                context.MODE_PRIVATE);
        SharedPreferences prefTracking = context.getSharedPreferences(AppState.showTrackingKey,
                context.MODE_PRIVATE);
        SharedPreferences prefTrip = context.getSharedPreferences(AppState.showTripKey,
                context.MODE_PRIVATE);
        SharedPreferences prefCurrentTrip = context.getSharedPreferences(AppState.tripKey,
                context.MODE_PRIVATE);
        SharedPreferences prefHow = context.getSharedPreferences(AppState.howKey,
                context.MODE_PRIVATE);
        SharedPreferences prefLoadServices = context.getSharedPreferences(AppState.showServicesKey,
                context.MODE_PRIVATE);
        SharedPreferences prefHoli = context.getSharedPreferences(AppState.offDaysKey,
                context.MODE_PRIVATE);
        SharedPreferences prefChangePassword = context.getSharedPreferences(AppState.changePasswordKey,
                context.MODE_PRIVATE);
        SharedPreferences prefRemember= context.getSharedPreferences(AppState.rememberKey,
                context.MODE_PRIVATE);
        SharedPreferences prefPassowrd = context.getSharedPreferences(AppState.passwordKey,
                context.MODE_PRIVATE);
        SharedPreferences prefLog = context.getSharedPreferences(AppState.logNumKey,
                context.MODE_PRIVATE);
        SharedPreferences prefLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
        SharedPreferences prefContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
        SharedPreferences prefContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
        SharedPreferences prefContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
        SharedPreferences prefPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
        SharedPreferences prefInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
        SharedPreferences prefMaxImageSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i) {

        // This cast holds because onCreateViewHolder only returns MessageViewHolder and
        // getItemViewType is not overridden, so there is a single view type.
        MessageViewHolder holderView = (MessageViewHolder) viewHolder;
        // Every row writes the message into two text views and the sender name into two more.
        // Which of them the user sees depends on the visibility set below.
        holderView.messageText.setText(items.get(i).get("Message"));
        holderView.messageTextSecondary.setText(items.get(i).get("Message"));
        holderView.senderNameBlue.setText(items.get(i).get("FromUsername"));
        holderView.senderNameGray.setText(items.get(i).get("FromUsername"));

        // Direction must be present because equals is called on it. The value right takes the
        // first branch and left the second. Any other value changes no visibility, so a recycled
        // holder keeps the state it had before.
        if(items.get(i).get("Direction").equals("right")){
            // Each branch hides one layout and shows the other, so recycled holders do not keep
            // a stale state.
            holderView.rightLayout.setVisibility(View.GONE);
            holderView.leftLayout.setVisibility(View.VISIBLE);
            // For right, the sender label is the fixed text You rather than FromUsername, and
            // SentDateTime fills both right-side time views.
            holderView.rightSenderName.setText("You");
            holderView.rightSentTime.setText(items.get(i).get("SentDateTime"));
            holderView.rightTime.setText(items.get(i).get("SentDateTime"));
        }
        else if(items.get(i).get("Direction").equals("left")){
            holderView.leftLayout.setVisibility(View.GONE);
            holderView.rightLayout.setVisibility(View.VISIBLE);
            // For left, the sender label comes from FromUsername, and SentDateTime fills both
            // left-side time views.
            holderView.leftSenderName.setText(items.get(i).get("FromUsername"));
            holderView.leftTimeLabel.setText(items.get(i).get("SentDateTime"));
            holderView.leftTime.setText(items.get(i).get("SentDateTime"));
        }
    }



    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row, left or right, uses the same item_note layout. Direction is expressed only
        // through visibility in onBindViewHolder.
        View itemView = StringUtils.inflate(viewGroup, R.layout.item_note, viewGroup, false);
        return  new MessageViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // The count is the shared list's current size, so the displayed rows stay in step with it
        // only if the owner notifies the adapter after each change.
        return items.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row so that binding a recycled holder
     * needs no further findViewById calls.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {


        public TextView messageText;
        public TextView messageTextSecondary;
        public TextView leftTimeLabel;
        public TextView leftSenderName;

        public TextView rightSentTime;
        public TextView rightSenderName;

        public TextView senderNameGray;
        public TextView senderNameBlue;
        public TextView leftTime;
        public TextView rightTime;
        /**
         * These are the two alternative row layouts. onBindViewHolder shows one and hides the
         * other according to Direction.
         */
        public ConstraintLayout leftLayout;
        public ConstraintLayout rightLayout;

        public MessageViewHolder(View v) {
            super(v);
            // Each field is found by its id in item_note. Note the pairing: rightLayout comes from
            // layout1 and leftLayout from layout2, so any change to those ids in the layout must
            // keep it.
            leftSenderName = (TextView) v.findViewById(R.id.textView146);
            leftTimeLabel = (TextView) v.findViewById(R.id.textView120);
            messageText = (TextView) v.findViewById(R.id.textView111);
            leftTime = (TextView) v.findViewById(R.id.textView170);

            messageTextSecondary = (TextView) v.findViewById(R.id.textView1118);
            rightTime = (TextView) v.findViewById(R.id.textView1708);
            rightSentTime = (TextView) v.findViewById(R.id.textView1208);
            rightSenderName = (TextView) v.findViewById(R.id.textView1468);
            rightLayout = (ConstraintLayout) v.findViewById(R.id.layout1);
            leftLayout = (ConstraintLayout) v.findViewById(R.id.layout2);
            senderNameGray = (TextView) v.findViewById(R.id.senderGray);
            senderNameBlue = (TextView) v.findViewById(R.id.senderBlue);
        }
    }
}
