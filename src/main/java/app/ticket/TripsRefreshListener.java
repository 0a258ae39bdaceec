/*
 * Lets another component, such as the trip adapter, reset a TripsFragment by emptying its shared
 * trip list, redrawing and fetching trips again.
 */
package app.ticket;

import app.callback.Startable;

public final class TripsRefreshListener
    implements Startable
{

    @Override
    public final void start() {
        fragment.trips.clear();
        fragment.tripsAdapter.notifyDataSetChanged();
        fragment.loadTrips();
    }

    public final TripsFragment fragment;

    public TripsRefreshListener(TripsFragment fragment) {
        this.fragment = fragment;
    }
}
