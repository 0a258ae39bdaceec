/*
 * Closes the dialog whose button was clicked, then finishes the activity given at construction,
 * whichever button index arrives.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissFinishListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DismissFinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        this.activity.finish();
    }
}
