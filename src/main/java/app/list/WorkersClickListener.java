/*
 * Opens the Workers screen for one job row: on click it stores the row's "ID" as the adapter's
 * jobId and passes it to the started activity as the "jobID" extra.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.Workers;

public class WorkersClickListener implements View.OnClickListener {

    public final JobAdapter2 adapter;
    public final int position;

    public WorkersClickListener(JobAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.jobId = adapter.jobs.get(position).get("ID");
        Intent workerIntent = new Intent(adapter.context, Workers.class);
        workerIntent.putExtra("jobID", adapter.jobId);
        adapter.context.startActivity(workerIntent);
    }
}
