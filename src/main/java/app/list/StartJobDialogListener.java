/*
 * Shows a non-cancelable confirmation dialog before starting one job from JobAdapter2. The btn_no
 * handler dismisses the dialog, reloads the user id and access token from PrefStore into the
 * adapter, takes the row's "ID" as jobId and calls JobAdapter2.startJob with AppState.searchQuery;
 * the button40 handler only dismisses.
 */
package app.list;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.common.AppState;
import app.common.PrefStore;
import com.norvarix.tmf.R;

public class StartJobDialogListener implements View.OnClickListener {

    public final JobAdapter2 adapter;
    public final int position;

    public StartJobDialogListener(JobAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Dialog dialog = new Dialog(adapter.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so a back press or outside tap cannot close it; one of the two buttons
        // must be pressed.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_adapters);
        TextView txtTitle = dialog.findViewById(R.id.textView185);
        TextView txtMsg = dialog.findViewById(R.id.txt_dia);
        txtTitle.setText(R.string.starting_job);
        txtMsg.setText(R.string.are_you_sure);

        Button no = dialog.findViewById(R.id.btn_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Credentials are read at click time rather than when the adapter was built, so
                // values saved to preferences since then are the ones used.
                adapter.prefs = new PrefStore(adapter.context);
                adapter.userId = adapter.prefs.getIdPrefs(AppState.idKey);
                adapter.ticketId = adapter.prefs.getAccessTokenPrefs(AppState.accessTokenKey);
                adapter.jobId = adapter.jobs.get(position).get("ID");
                JobAdapter2.startJob(adapter, adapter.userId, adapter.ticketId, AppState.searchQuery, adapter.jobId);
            }
        });


        Button yes = dialog.findViewById(R.id.button40);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }
}
