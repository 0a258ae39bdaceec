/*
 * A Picasso load callback that does nothing on success or on error.
 */
package app.checklist.ui;

import com.squareup.picasso.Callback;

public class EmptyCallback implements Callback {
    @Override
    public void onSuccess() {

    }

    @Override
    public void onError(Exception e) {

    }
    public EmptyCallback(TowerDetailViewHolder holder) {

    }
}
