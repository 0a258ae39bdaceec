package app.expandable.listener;

/**
 * Communicates upward (from a group view holder to the adapter) that the
 * user has tapped an {@link app.expandable.model.ExpandableGroup} and its visibility should toggle.
 */
public interface ItemToggleListener {
}
