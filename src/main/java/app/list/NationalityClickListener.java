/*
 * Stores the tapped EmployeeAdapter row's Name under the adapter's category in the shared
 * AppState.selectedFilters map, then finishes the host activity. The adapter's context must
 * therefore be a Nationality activity, or the cast throws.
 */
package app.list;

import android.view.View;

import com.norvarix.tmf.Nationality;

import app.common.AppState;

public class NationalityClickListener implements View.OnClickListener {
    public final EmployeeAdapter owner;
    public final int position;

    public NationalityClickListener(EmployeeAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        AppState.selectedFilters.put(this.owner.category, this.owner.items.get(this.position).get("Name"));
        ((Nationality) this.owner.context).finish();

    }

}
