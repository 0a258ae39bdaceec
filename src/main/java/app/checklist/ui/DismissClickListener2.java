/*
 * Closes the dialog given at construction when the clicked view is tapped; the rating argument is
 * not stored.
 */
package app.checklist.ui;

import SylaRix.rating;

import android.app.Dialog;
import android.view.View;

public class DismissClickListener2 implements View.OnClickListener {
    public final Dialog dialog;
    public DismissClickListener2(rating rating, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
