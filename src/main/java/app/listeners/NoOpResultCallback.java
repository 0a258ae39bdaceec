package app.listeners;

import com.norvarix.tmf.TicketDetails;

import app.image.ImageCallback;

/**
 * Image callback that ignores both success and failure; the task argument is not kept.
 */
public class NoOpResultCallback implements ImageCallback { //NO OP : No Operation

    @Override
    public void onSuccess() {
        //do nothing
    }

    @Override
    public void onFailure(Exception exception) {
        //do nothing
    }

    public NoOpResultCallback(TicketDetails.TicketFetchTask ticketFetchTask) {
    }
}
