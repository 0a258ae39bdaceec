/*
 * Builds and shows a fresh confirmation dialog on every tap. The dialog has no title, shows the
 * dialog_reset layout, and takes its message from the are_you_sure string.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.tmf.R;
import com.norvarix.tmf.RequestDetails;

public final class ResetDialogClickListener implements View.OnClickListener {

    private final RequestDetails details;

    @Override
    public final void onClick(View view) {

        Dialog dialog = new Dialog(details);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and taps outside cannot close the dialog, so it closes only through one of
        // the two buttons below.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reset);

        TextView txt_msg = dialog.findViewById(R.id.textView185);
        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("");
        txt_msg.setText(details.getString(R.string.are_you_sure));

        Button no = dialog.findViewById(R.id.btn_no);

        // btn_no runs the approve flow, which checks the network, calls the API and then dismisses
        // the dialog, while button40 only dismisses it.
        no.setOnClickListener(new ApproveRequestClickListener(details, dialog));

        Button maybelater = dialog.findViewById(R.id.button40);
        maybelater.setOnClickListener(new RequestDialogDismissListener(details, dialog));

        dialog.show();
    }

    public ResetDialogClickListener(RequestDetails details) {
        this.details = details;
    }
}
