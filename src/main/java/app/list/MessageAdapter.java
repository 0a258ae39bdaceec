/*
 * A RecyclerView adapter for a message thread, where each message is a map of string fields such
 * as Message, FromUserID, FromUsername, SentDateTime and SentTime. The constructor reads the
 * signed-in user's ID from PrefStore once. Binding then compares that ID with each message's
 * FromUserID to decide which of the two layouts in item_message_detail is shown. Only the visible
 * layout's name and time fields are filled, while both message text views always get the body.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.R;

import app.common.AppState;
import app.common.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public String currentUserId;
    public ArrayList<HashMap<String, String>> messages = new ArrayList<>();
    public PrefStore userPrefs;

    public MessageAdapter(Context context, ArrayList<HashMap<String, String>> messages2) {
        this.messages = messages2;
        this.userPrefs = new PrefStore(context);
        // The ID is read once here, so it is fixed for the adapter's lifetime. It must be
        // non-null, because binding calls equals on it.
        this.currentUserId = this.userPrefs.getIdPrefs(AppState.idKey);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_detail, viewGroup, false);
        return new MessageViewHolder(v);
    }

    /**
     * The body goes into both text views before the branch, so whichever layout becomes visible
     * already shows the message.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MessageViewHolder) holder).messageText.setText(this.messages.get(position).get("Message"));
        ((MessageViewHolder) holder).messageTextAlt.setText(this.messages.get(position).get("Message"));
        // For the current user's own messages, myLayout is hidden and otherLayout is shown, filled
        // through the my* views with the fixed name "You". The full time line joins SentDateTime
        // and SentTime with one space. Both layouts' visibility is set on every bind because
        // holders are recycled between own and other messages.
        if (this.currentUserId.equals(this.messages.get(position).get("FromUserID"))) {
            ((MessageViewHolder) holder).myLayout.setVisibility(View.GONE);
            ((MessageViewHolder) holder).otherLayout.setVisibility(View.VISIBLE);
            ((MessageViewHolder) holder).myName.setText("You");
            ((MessageViewHolder) holder).myDate.setText(this.messages.get(position).get("SentDateTime"));
            ((MessageViewHolder) holder).myDateTime.setText(this.messages.get(position).get("SentDateTime") + " " + this.messages.get(position).get("SentTime"));
            // Returning here keeps the other-sender branch below from overwriting the layouts just
            // set.
            return;
        }
        ((MessageViewHolder) holder).otherLayout.setVisibility(View.GONE);
        ((MessageViewHolder) holder).myLayout.setVisibility(View.VISIBLE);
        ((MessageViewHolder) holder).senderName.setText(this.messages.get(position).get("FromUsername"));
        ((MessageViewHolder) holder).senderDate.setText(this.messages.get(position).get("SentDateTime"));
        ((MessageViewHolder) holder).receiverDateTime.setText(this.messages.get(position).get("SentDateTime") + " " + this.messages.get(position).get("SentTime"));
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * Holds views for both layouts. The my* fields are filled for the current user's messages, and
     * senderName, senderDate and receiverDateTime for everyone else's.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout myLayout;
        public TextView myDate;
        public TextView myDateTime;
        public TextView myName;
        public ConstraintLayout otherLayout;
        public TextView receiverDateTime;
        public TextView senderDate;
        public TextView senderName;
        public TextView messageText;
        public TextView messageTextAlt;

        public MessageViewHolder(View view) {
            super(view);
            this.senderName = (TextView) view.findViewById(R.id.textView146);
            this.senderDate = (TextView) view.findViewById(R.id.textView120);
            this.messageText = (TextView) view.findViewById(R.id.textView111);
            this.receiverDateTime = (TextView) view.findViewById(R.id.textView170);
            this.messageTextAlt = (TextView) view.findViewById(R.id.textView1118);
            this.myDateTime = (TextView) view.findViewById(R.id.textView1708);
            this.myDate = (TextView) view.findViewById(R.id.textView1208);
            this.myName = (TextView) view.findViewById(R.id.textView1468);
            this.myLayout = (ConstraintLayout) view.findViewById(R.id.layout1);
            this.otherLayout = (ConstraintLayout) view.findViewById(R.id.layout2);
        }
    }
}
