package app.expandable.listener;

/**
 * Listener for {@link app.expandable.model.ExpandableGroup} status changes (a group being expanded or collapsed).
 */
public interface GroupStateListener {
}
