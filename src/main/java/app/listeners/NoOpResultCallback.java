package app.listeners;

import com.norvarix.tmf.activity.TicketDetail;

import com.squareup.picasso.Callback;

/**
 * Image callback that ignores both success and failure; the task argument is not kept.
 */
public class NoOpResultCallback implements Callback { //NO OP : No Operation

    @Override
    public void onSuccess() {
        //do nothing
    }

    @Override
    public void onError(Exception exception) {
        //do nothing
    }

    public NoOpResultCallback(TicketDetail.TicketDetailTask ticketFetchTask) {
    }
}
