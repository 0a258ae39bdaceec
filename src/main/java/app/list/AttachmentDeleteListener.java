/*
 * Asks the user to confirm removing one attachment row of an AttachmentAdapter. On confirmation it
 * passes that row's GUID to AttachmentAdapter.deleteAttachment. The row is looked up again at
 * click time, using the position stored when the listener was created.
 */
package app.list;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.tmf.R;

public class AttachmentDeleteListener implements View.OnClickListener {
    public final AttachmentAdapter host;
    public final int position;

    public AttachmentDeleteListener(AttachmentAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = new Dialog(this.host.context);
        // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before setContentView.
        // setCancelable(false) leaves the two buttons as the only way to close the dialog.
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_adapters);
        TextView textView5 = (TextView) dialog.findViewById(R.id.textView185);
        TextView textView6 = (TextView) dialog.findViewById(R.id.txt_dia);
        textView5.setText(R.string.delete_attachment);
        textView6.setText(R.string.are_you_sure);
        // The btn_no view confirms deletion: it closes the dialog, records the row's GUID on
        // host.guid, then hands the same GUID to the adapter's delete call.
        Button yes = (Button) dialog.findViewById(R.id.btn_no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                host.guid = host.attachments.get(position).get("GUID");
                AttachmentAdapter.deleteAttachment(host, (String) host.attachments.get(position).get("GUID"));
            }
        });
        ((Button) dialog.findViewById(R.id.button40)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

}
